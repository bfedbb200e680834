// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: keeps the markers,
// camera position, listeners and settings it is given; nothing is drawn.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private boolean mIndoorEnabled;
	private boolean mMyLocationEnabled;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	GoogleMap() {
	}

	public final UiSettings getUiSettings() {
		return mUiSettings;
	}

	public final CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public final boolean setIndoorEnabled(boolean enabled) {
		mIndoorEnabled = enabled;
		return true;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mMarkers, options.getPosition(), options.getTitle(), options.isVisible());
		mMarkers.add(marker);
		return marker;
	}

	public final void animateCamera(CameraUpdate update) {
		mCameraPosition = update.mCameraPosition;
	}

	public final void clear() {
		mMarkers.clear();
	}
}
