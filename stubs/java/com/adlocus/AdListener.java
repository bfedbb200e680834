// Stand-in for the AdLocus SDK's com.adlocus.AdListener.
package com.adlocus;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdLocusLayout.ErrorCode error);
}
