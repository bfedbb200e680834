package com.pririria.edm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririria.net.HxRequest;

import java.util.Locale;

/**
 * The EDM dialog, built in code: title, content (image, web page or text), a button with the
 * click text that opens the click url, and a close button. One dialog is shown at a time.
 */
class EdmDialog {
	private Dialog mDialog;

	void showImageDialog(Activity activity, Bitmap bitmap, PriririaEdmListener edmListener, EdmData edmData, PriririaEdmClient edmClient){
		ImageView image = new ImageView(activity);
		image.setImageBitmap(bitmap);
		show(activity, image, edmListener, edmData);
	}
	
	void showWebDialog(Activity activity, String url, PriririaEdmListener edmListener, EdmData edmData, PriririaEdmClient edmClient){
		WebView web = new WebView(activity);
		web.loadUrl(url);
		show(activity, web, edmListener, edmData);
	}
	
	void showTextDialog(Activity activity, String text, PriririaEdmListener edmListener, EdmData edmData, PriririaEdmClient edmClient){
		TextView textView = new TextView(activity);
		textView.setText(text);
		show(activity, textView, edmListener, edmData);
	}
	
	private void show(final Activity activity, View content, final PriririaEdmListener edmListener, final EdmData edmData){
		destory();
		final Dialog dialog = new Dialog(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		
		LinearLayout buttons = new LinearLayout(activity);
		// the click button opens click_url, if there is one, and leaves the dialog
		if(!TextUtils.isEmpty(edmData.getClickText())){
			Button click = new Button(activity);
			click.setText(edmData.getClickText());
			click.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!TextUtils.isEmpty(edmData.getClickUrl())){
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(edmData.getClickUrl())));
					}
					dialog.dismiss();
				}
			});
			buttons.addView(click);
		}
		Button close = new Button(activity);
		close.setText(new Lang(Locale.getDefault()).getString(Lang.CLOSE));
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		buttons.addView(close);
		layout.addView(buttons);
		
		// close button and back key both cancel
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				edmListener.onEdmCancel();
			}
		});
		dialog.setTitle(edmData.getTitle());
		dialog.setContentView(layout);
		mDialog = dialog;
		dialog.show();
		edmListener.onEdmShow(edmData);
	}
	
	/**
	 * Reads the image the same way ServerRequestEdmData pre-fetches it, so the cached copy is used.
	 * Null when it cannot be read.
	 */
	static Bitmap getBitmapFromUrl(String url){
		HxRequest request = new HxRequest(url);
		request.setRetByteArray();
		request.setUseCache();
		request.run();
		byte[] data = request.getResultByteArray();
		return (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	void destory(){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
