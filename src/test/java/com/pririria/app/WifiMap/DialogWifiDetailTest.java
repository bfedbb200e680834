package com.pririria.app.WifiMap;

import static org.junit.Assert.*;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogWifiDetailTest {
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	private WifiConfiguration config(String capabilities, String password) {
		DialogWifiDetail d = new DialogWifiDetail(mActivity);
		d.setScanResult(Device.ap("Net", "02:00:00:00:00:01", capabilities, -60));
		d.setIsWifiSave(-1);
		d.show();
		((EditText) d.mDialog.findViewById(R.id.Dialog_EditPwd)).setText(password);
		return d.getConfig();
	}

	@Test
	public void buildsTheConfigurationOfEachSecurity() {
		WifiConfiguration open = config("[ESS]", "");
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals("\"Net\"", open.SSID);
		assertNull(open.wepKeys[0]);

		assertEquals("0123456789", config("[WEP][ESS]", "0123456789").wepKeys[0]);
		assertEquals("\"wepkey\"", config("[WEP][ESS]", "wepkey").wepKeys[0]);

		String hex = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
		WifiConfiguration psk = config("[WPA2-PSK-CCMP][ESS]", hex);
		assertTrue(psk.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals(hex, psk.preSharedKey);
		assertEquals("\"" + hex.substring(1) + "\"", config("[WPA2-PSK-CCMP][ESS]", hex.substring(1)).preSharedKey);

		assertNull(config("[WPA2-EAP-CCMP][ESS]", "secret"));
	}
}
