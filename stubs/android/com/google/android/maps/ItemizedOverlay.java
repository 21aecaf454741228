/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): a renderer and host
 * library, written from the app's callers; no tiles are drawn. An ItemizedOverlay takes its items
 * from size()/createItem(i) in populate(), draws their markers at their points and turns a tap on
 * a marker into onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	/**
	 * Replaced as a whole by populate(), so drawing never sees a list being filled.
	 */
	private volatile List<Item> items = Collections.emptyList();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items from size() and createItem(i).
	 */
	protected final void populate() {
		int count = size();
		List<Item> newItems = new ArrayList<Item>(count);
		for (int i = 0; i < count; i++) {
			newItems.add(createItem(i));
		}
		items = newItems;
	}

	/**
	 * Sets the bounds of the drawable to its intrinsic size, centred on (0,0).
	 */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	/**
	 * Called for a tap on the marker of the item at index. Returns true when it is handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pixel = new Point();
		for (Item item : items) {
			Drawable marker = getItemMarker(item);
			if (marker == null || item.getPoint() == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Hit-tests the markers, the last drawn first, and hands a hit to onTap(index).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pixel = new Point();
		List<Item> current = items;
		for (int i = current.size() - 1; i >= 0; i--) {
			Item item = current.get(i);
			Drawable marker = getItemMarker(item);
			if (marker == null || item.getPoint() == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), pixel);
			if (marker.getBounds().contains(tap.x - pixel.x, tap.y - pixel.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	private Drawable getItemMarker(Item item) {
		Drawable marker = item.getMarker(0);
		if (marker == null) {
			marker = defaultMarker;
		}
		if (marker != null && marker.getBounds().isEmpty()) {
			boundCenter(marker);
		}
		return marker;
	}
}
