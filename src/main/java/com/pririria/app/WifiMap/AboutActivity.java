package com.pririria.app.WifiMap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * About screen, opened with the slide-up animation and closed with the slide-down one.
 */
public class AboutActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViewById(R.id.btn_Close).setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Close:
			finish();
			overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
			break;
		case R.id.send:
			// mail to us, the chooser also covers a device with no mail app
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.email)));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			startActivity(Intent.createChooser(intent, getString(R.string.email)));
			break;
		}
	}
}
