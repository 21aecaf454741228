/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): a renderer and host
 * library, written from the app's callers; no tiles are drawn. An Overlay is drawn on the
 * MapView and gets its touches and taps; by default it draws nothing and handles nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	/**
	 * Called by the MapView for each frame. Calls draw(canvas, mapView, shadow) and returns false.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true when the overlay has handled the event, so that no overlay below gets it.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Called for a tap on the map at the given point. Returns true when the tap is handled.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
