/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): a renderer and host
 * library, written from the app's callers; no tiles are drawn. The MapView keeps its overlays
 * and a controller with centre and zoom, computes spans and a web-mercator-like projection
 * (256 px tiles) from centre, zoom and size, draws its overlays, hands touches and taps to them
 * and places children with MapView.LayoutParams at their GeoPoint.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	private static final double TILE_SIZE = 256;
	private static final double MICRODEGREES_AROUND = 360e6;

	/**
	 * Overlays are added from background threads while the view draws, so the list is copied on
	 * write.
	 */
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			GeoPoint center = controller.getCenter();
			double scale = pixelsPerMicrodegree();
			out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
			out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale / latitudeFactor());
			return out;
		}
	};
	private boolean builtInZoomControls;
	private int touchSlop;
	private float downX;
	private float downY;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}

	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() / pixelsPerMicrodegree());
	}

	public int getLatitudeSpan() {
		return (int) Math.round(getHeight() / pixelsPerMicrodegree() * latitudeFactor());
	}

	/**
	 * Only stored: the stand-in shows no zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	/**
	 * Pixels per microdegree of longitude at the current zoom level.
	 */
	private double pixelsPerMicrodegree() {
		return TILE_SIZE * Math.pow(2, controller.getZoom()) / MICRODEGREES_AROUND;
	}

	/**
	 * Microdegrees of latitude per microdegree of longitude on the screen at the centre's
	 * latitude (the mercator stretch).
	 */
	private double latitudeFactor() {
		return Math.cos(Math.toRadians(controller.getCenter().getLatitudeE6() / 1e6));
	}

	/**
	 * The inverse of the projection.
	 */
	private GeoPoint fromPixels(float x, float y) {
		GeoPoint center = controller.getCenter();
		double scale = pixelsPerMicrodegree();
		int lon = center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale);
		int lat = center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale * latitudeFactor());
		return new GeoPoint(lat, lon);
	}

	/**
	 * Called by the controller when centre or zoom change, possibly from a background thread.
	 */
	void mapChanged() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			requestLayout();
			invalidate();
		} else {
			post(new Runnable() {
				public void run() {
					requestLayout();
					invalidate();
				}
			});
		}
	}

	/**
	 * Draws the overlays, first added first; the children are drawn after this.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		long when = getDrawingTime();
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false, when);
		}
	}

	/**
	 * Hands the event to the overlays, last added first, until one handles it. A tap (ACTION_UP
	 * near the ACTION_DOWN) goes to the overlays' onTap in the same order.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Overlay[] current = overlays.toArray(new Overlay[0]);
		for (int i = current.length - 1; i >= 0; i--) {
			if (current[i].onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				GeoPoint point = fromPixels(event.getX(), event.getY());
				for (int i = current.length - 1; i >= 0; i--) {
					if (current[i].onTap(point, this)) {
						break;
					}
				}
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * A child with MapView.LayoutParams and a point gets its bottom centre on the point's pixel;
	 * any other child fills the view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pixel = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				projection.toPixels(((LayoutParams) params).point, pixel);
				int width = child.getMeasuredWidth();
				int height = child.getMeasuredHeight();
				int left = pixel.x - width / 2;
				int top = pixel.y - height;
				child.layout(left, top, left + width, top + height);
			} else {
				child.layout(0, 0, r - l, b - t);
			}
		}
	}

	/**
	 * Layout parameters that tie a child to a point of the map.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * The child's bottom centre sits on the point; the only alignment the stand-in offers.
		 */
		public static final int BOTTOM_CENTER = 81;

		private final GeoPoint point;
		private final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
