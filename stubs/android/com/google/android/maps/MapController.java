/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): a renderer and host
 * library, written from the app's callers; no tiles are drawn. The controller keeps the centre
 * and the zoom level of its MapView; animateTo moves at once.
 */
package com.google.android.maps;

public class MapController {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapView mapView;
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * A null point leaves the centre as it is, so the map always has one.
	 */
	public void setCenter(GeoPoint point) {
		if (point != null && !point.equals(center)) {
			center = point;
			mapView.mapChanged();
		}
	}

	/**
	 * Clamps the level to 1..21 and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		int newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		if (newZoom != zoom) {
			zoom = newZoom;
			mapView.mapChanged();
		}
		return newZoom;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}
}
