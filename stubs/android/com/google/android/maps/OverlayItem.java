/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): a renderer and host
 * library, written from the app's callers; no tiles are drawn. An OverlayItem is a point with a
 * title, a snippet and an optional marker of its own.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * A null marker makes the ItemizedOverlay use its default marker.
	 */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * Returns the marker set with setMarker, or null. The state bits are not used.
	 */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
