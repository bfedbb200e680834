// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: keeps its title,
// position and visibility; remove() takes it off the map that added it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> mOwner;
	private final String mTitle;
	private LatLng mPosition;
	private boolean mVisible;

	public Marker(List<Marker> owner, LatLng position, String title, boolean visible) {
		mOwner = owner;
		mPosition = position;
		mTitle = title;
		mVisible = visible;
	}

	public String getTitle() {
		return mTitle;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
