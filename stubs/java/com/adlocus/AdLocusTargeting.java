// Stand-in for the AdLocus SDK's com.adlocus.AdLocusTargeting: keeps the tag.
package com.adlocus;

public class AdLocusTargeting {
	private String mTag;

	public void setTag(String tag) {
		mTag = tag;
	}
}
