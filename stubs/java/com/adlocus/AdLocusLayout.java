// Stand-in for the AdLocus SDK's com.adlocus.AdLocusLayout: an empty banner view that loads
// nothing.
package com.adlocus;

import android.content.Context;
import android.widget.FrameLayout;

public class AdLocusLayout extends FrameLayout {
	public enum ErrorCode {
		NO_FILL
	}

	public AdLocusLayout(Context context, int adType, String key, int rotateInterval) {
		super(context);
	}

	public void setTransitionAnimation(int animation) {
	}
}
