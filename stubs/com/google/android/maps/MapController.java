// Stand-in for the Google Maps v1 add-on (a map renderer that no registry serves): sets the zoom
// and the centre of its MapView. Safe to call from any thread.
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Zoom 1 shows the whole world; each step doubles the scale. */
	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
		mMapView.postInvalidate();
		return mMapView.mZoom;
	}

	/**
	 * Jumps at once, unlike the add-on's animated pan.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.postInvalidate();
	}
}
