// Stand-in for the Google Maps v1 add-on (a map renderer that no registry serves). It draws no map
// tiles: a plain background with its overlays on top, a centre and zoom set through its
// MapController, and a tap handed to the overlays as the GeoPoint under the finger.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	volatile int mZoom = 1;
	volatile GeoPoint mCenter = new GeoPoint(0, 0);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/** This stand-in draws no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** 256 pixels show the world's 360 degrees at zoom 1, twice as many at each further step. */
	double pixelsPerDegree() {
		return 256.0 * Math.pow(2, mZoom - 1) / 360.0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unlike the add-on, dragging never pans; only ACTION_UP counts, as a tap.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
