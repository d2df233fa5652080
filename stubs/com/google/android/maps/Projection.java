// Stand-in for the Google Maps v1 add-on (a map renderer that no registry serves): converts between
// map points and the pixels of its MapView, with the map centre in the middle of the view.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = mMapView.pixelsPerDegree();
		out.x = (int) Math.round(mMapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - mMapView.mCenter.getLongitudeE6()) / 1E6 * scale);
		out.y = (int) Math.round(mMapView.getHeight() / 2.0
				- (in.getLatitudeE6() - mMapView.mCenter.getLatitudeE6()) / 1E6 * scale);
		return out;
	}

	/**
	 * Latitude scales linearly here, unlike the add-on's Mercator projection.
	 */
	public GeoPoint fromPixels(int x, int y) {
		double scale = mMapView.pixelsPerDegree();
		int lat = (int) Math.round(mMapView.mCenter.getLatitudeE6() - (y - mMapView.getHeight() / 2.0) / scale * 1E6);
		int lon = (int) Math.round(mMapView.mCenter.getLongitudeE6() + (x - mMapView.getWidth() / 2.0) / scale * 1E6);
		return new GeoPoint(lat, lon);
	}
}
