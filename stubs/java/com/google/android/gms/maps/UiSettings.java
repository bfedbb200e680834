// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: keeps the settings.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mTiltGesturesEnabled = true;
	private boolean mZoomGesturesEnabled = true;
	private boolean mMyLocationButtonEnabled = true;
	private boolean mCompassEnabled = true;
	private boolean mZoomControlsEnabled = true;

	UiSettings() {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		mTiltGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}
