/*
 * Exercises PriririaEdmClient against ReplacementServer. init first offers a due EDM from the
 * stored set through hasEdm, then syncs with get_edm, sending that set's peid, and reports success
 * or error to a Recorder. The tests read request bodies back to check the peid, open each EDM kind
 * with showEdm and inspect the dialog views, backdate show times in Database to test when an EDM
 * is due, and swap the static API_GET_EDM to force a failed request. Most waits poll the recorded
 * calls while idling the main looper, so posted callbacks run.
 */
package com.pririria.edm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PriririaEdmClientTest {
	/**
	 * Key for reading get_edm request bodies back from ReplacementServer.received.
	 */
	static final String EDM = "edm-testbed.example/edm/get_edm/edm/api/get_edm";

	/** Records the callbacks as "success", "error", "has:id", "show:id", "cancel". */
	static class Recorder implements PriririaEdmListener {
		/**
		 * Call names in arrival order; tests compare the whole list's toString, such as "[has:303,
		 * success]".
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * The EDM last passed to hasEdm, which tests hand back to showEdm.
		 */
		EdmData offered;
		public void onEdmSuccess() { calls.add("success"); }
		public void onEdmError() { calls.add("error"); }
		public void onEdmShow(EdmData e) { calls.add("show:" + e.getId()); }
		public void onEdmCancel() { calls.add("cancel"); }
		public void hasEdm(EdmData e) { offered = e; calls.add("has:" + e.getId()); }
	}

	/**
	 * Returns a package name set by the test, or the real one if none is set, so a client can be
	 * made to sync as another app.
	 */
	public static class OtherPackageActivity extends Activity {
		String pkg;
		@Override
		public String getPackageName() { return pkg != null ? pkg : super.getPackageName(); }
	}

	Activity activity;

	@Before
	public void setUp() {
		ReplacementServer.start();
		ReplacementServer.clearReceived();
		// EDM images are cached on external storage; unmounted, the cache would write into the working directory
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.setupActivity(Activity.class);
	}

	static void waitFor(Recorder r, String call) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round so posted
		// callbacks run, then fails showing the calls recorded so far.
		for (int i = 0; i < 200 && !r.calls.contains(call); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(r.calls + " lacks " + call, r.calls.contains(call));
	}

	/** A new client's init, waited for until its sync has answered. */
	static Recorder sync(Activity a, String end) throws InterruptedException {
		Recorder r = new Recorder();
		new PriririaEdmClient().init(a, r);
		waitFor(r, end);
		return r;
	}

	static int sentPeid(int i) throws Exception {
		// Parses the i-th recorded get_edm body, checks its package name and returns the peid it
		// sent, which is 0 on a first sync or after the set is wiped.
		JSONObject data = new JSONObject(ReplacementServer.received(EDM).get(i)).getJSONObject("data");
		assertEquals("com.pririria.app.WifiMap", data.getString("package_name"));
		return data.getInt("peid");
	}

	@Test
	public void syncStoresTheSetAndTheNextInitOffersTheDueEdm() throws Exception {
		// A first sync has no stored set, so nothing is offered and peid 0 is sent.
		assertEquals("[success]", sync(activity, "success").calls.toString());
		assertEquals(0, sentPeid(0));

		// the stored set is offered before the sync, which then finds peid 3 current (ret 0)
		Recorder r = sync(activity, "success");
		assertEquals("[has:303, success]", r.calls.toString());
		assertEquals(3, sentPeid(1));
		assertEquals("Tip", r.offered.getTitle());
		assertEquals(3, r.offered.getPeid());
		// 43200000 ms is a 12 h show interval.
		assertEquals(43200000L, r.offered.getShowInterval());
		// Nothing was shown, so the same EDM is still due on the next init.
		assertEquals("[has:303, success]", sync(activity, "success").calls.toString());
	}

	@Test
	public void showEdmOpensEachDialogAndMarksTheEdmShown() throws Exception {
		sync(activity, "success");
		Recorder r = new Recorder();
		PriririaEdmClient client = new PriririaEdmClient();
		client.init(activity, r);
		waitFor(r, "success");

		// 303: text; its "OK" button has no url, so it only closes, without onEdmCancel
		client.showEdm(r.offered);
		waitFor(r, "show:303");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tip", shadowOf(dialog).getTitle().toString());
		assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "Report a hotspot to help others find it."));
		button(dialog, "OK").performClick();
		assertTrue(!dialog.isShowing() && !r.calls.contains("cancel"));

		// 302: web page; close cancels
		client.checkHasEdm();
		waitFor(r, "has:302");
		client.showEdm(r.offered);
		dialog = ShadowDialog.getLatestDialog();
		WebView web = find(dialog.getWindow().getDecorView(), WebView.class, null);
		assertEquals("http://edm-testbed.example/edm/pages/302.html", shadowOf(web).getLastLoadedUrl());
		button(dialog, "Close").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(r.calls.contains("cancel"));

		// 301: image read from the server; its button opens click_url
		client.checkHasEdm();
		waitFor(r, "has:301");
		client.showEdm(r.offered);
		waitFor(r, "show:301");
		dialog = ShadowDialog.getLatestDialog();
		ImageView image = find(dialog.getWindow().getDecorView(), ImageView.class, null);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		button(dialog, "See where").performClick();
		// The button starts a view intent for the EDM's click_url.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://edm-testbed.example/edm/pages/301.html", opened.getAction() + " " + opened.getData());

		// all three shown: none is due on the next init
		assertEquals("[success]", sync(activity, "success").calls.toString());
		client.destory();
	}

	@Test
	public void dueRulesFollowShowTypeAndInterval() throws Exception {
		sync(activity, "success");
		long now = System.currentTimeMillis();
		// Backdates each EDM's last showing so only one is due: 301 is shown once, 302 daily and
		// 303 every 12 h.
		Database db = new Database(activity);
		db.open();
		db.updateEdmShowTypeById(301, 1, now - 365 * 86400000L); // show once: shown, never again
		db.updateEdmShowTypeById(302, 1, now - 86400000L - 1000); // every day: a day has passed
		db.updateEdmShowTypeById(303, 1, now - 43200000L + 60000); // every 12 h: not yet
		db.close();

		Recorder r = new Recorder();
		PriririaEdmClient client = new PriririaEdmClient();
		client.init(activity, r);
		waitFor(r, "success");
		assertEquals("[has:302, success]", r.calls.toString());
		client.showEdm(r.offered);
		client.checkHasEdm();
		shadowOf(Looper.getMainLooper()).idle();
		// After 302 is shown, checkHasEdm finds nothing more due, so no has call follows show:302.
		assertEquals("[has:302, success, show:302]", r.calls.toString());
		client.destory();
	}

	@Test
	public void unknownPackageWipesTheSetAndAFailedRequestIsRetried() throws Exception {
		sync(activity, "success");
		OtherPackageActivity other = Robolectric.setupActivity(OtherPackageActivity.class);
		other.pkg = "com.example.other";
		// The stored set is offered before the sync, and the unknown package gets an error; the
		// next sync from the app's own package then sends peid 0, showing the set was wiped.
		assertEquals("[has:303, error]", sync(other, "error").calls.toString());
		assertEquals("[success]", sync(activity, "success").calls.toString());
		assertEquals(0, sentPeid(2));

		// a request that fails is tried again 3 s later
		Recorder r = new Recorder();
		PriririaEdmClient client = new PriririaEdmClient();
		// The static URL is restored in finally as soon as the first failing request reaches the
		// server, so the retry 3 s later goes to the real endpoint.
		String url = ServerRequest.API_GET_EDM;
		ServerRequest.API_GET_EDM = "http://edm-testbed.example/edm/missing";
		try {
			client.init(activity, r);
			for (int i = 0; i < 200 && ReplacementServer.received("edm-testbed.example/edm/missing").isEmpty(); i++) {
				Thread.sleep(50);
			}
		} finally {
			ServerRequest.API_GET_EDM = url;
		}
		waitFor(r, "success");
		// 303, stored again by the preceding sync, is offered twice before the retried request
		// succeeds.
		assertEquals("[has:303, has:303, success]", r.calls.toString());
		client.destory();
	}

	static Button button(Dialog dialog, String text) {
		return find(dialog.getWindow().getDecorView(), Button.class, text);
	}

	/** The first view of the type (with the text, if given) under root. */
	static <T extends View> T find(View root, Class<T> type, String text) {
		// When text is given, root is cast to TextView, so text matching fits TextView types such
		// as Button; the search is depth-first, checking root before its children.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
