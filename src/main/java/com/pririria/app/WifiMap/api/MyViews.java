/*
 * Builds and shows alert dialogs straight away, with button labels taken from string resources: a
 * single OK button, or a Yes/No pair.
 */
package com.pririria.app.WifiMap.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pririria.app.WifiMap.R;

/**
 * Simple alert dialogs. A null listener just closes the dialog.
 */
public class MyViews {

	/**
	 * The caller supplies the title here, while alertYesNoMessage always uses the my_confirmation
	 * string.
	 */
	public static void alertOKMessage(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.my_ok, onOk)
				.show();
	}

	/**
	 * The positive button runs onYes and the negative button runs onNo.
	 */
	public static void alertYesNoMessage(Context context, String message, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.my_confirmation)
				.setMessage(message)
				.setPositiveButton(R.string.my_yes, onYes)
				.setNegativeButton(R.string.my_no, onNo)
				.show();
	}
}
