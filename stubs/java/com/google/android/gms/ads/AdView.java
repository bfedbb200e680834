// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView: an empty view that shows and
// loads nothing, so it measures to 0x0 and leaves the layout's room to the views beside it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
