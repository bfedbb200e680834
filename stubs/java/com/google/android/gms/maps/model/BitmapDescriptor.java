// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: an opaque
// handle on the icon's resource id; nothing is loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
