// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: holds the target
// camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition mCameraPosition;

	CameraUpdate(CameraPosition cameraPosition) {
		mCameraPosition = cameraPosition;
	}
}
