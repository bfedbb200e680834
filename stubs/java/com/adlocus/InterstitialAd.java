// Stand-in for the AdLocus SDK's com.adlocus.InterstitialAd: loading always reports that no ad was
// received, so nothing is ever shown.
package com.adlocus;

import android.content.Context;

public class InterstitialAd implements Ad {
	private AdListener mListener;

	public InterstitialAd(Context context, String key, AdLocusTargeting targeting) {
	}

	public void setListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		if (mListener != null)
			mListener.onFailedToReceiveAd(this, AdLocusLayout.ErrorCode.NO_FILL);
	}

	public void show() {
	}
}
