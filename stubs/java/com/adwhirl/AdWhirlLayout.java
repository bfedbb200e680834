// Stand-in for the AdWhirl SDK's com.adwhirl.AdWhirlLayout: an empty banner view that loads nothing.
package com.adwhirl;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {
	public AdWhirlLayout(Activity context, String key) {
		super(context);
	}
}
