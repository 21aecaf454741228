/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): a renderer and host
 * library, written from the app's callers; no tiles are drawn. A Projection turns a GeoPoint
 * into pixels of the MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * Writes the pixel of the point, relative to the view's top left corner, into out (a new
	 * Point when out is null) and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);
}
