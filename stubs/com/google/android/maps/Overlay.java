// Stand-in for the Google Maps v1 add-on (a map renderer that no registry serves): a layer that a
// MapView draws over the map and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the overlay handled the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
