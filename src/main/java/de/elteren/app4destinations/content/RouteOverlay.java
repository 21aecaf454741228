/*
 * Draws a route on a Google map and turns taps near it into a navigation request. The constructor
 * hands the route and color to the base overlay and builds a stroke Paint in the same color, which
 * draw() uses only from zoom 18 up. onTap() first builds a navigation URL from the two endpoints
 * and the device location, then checks that some app can handle it. Only then does it test whether
 * the tap lies within 40 pixels of a route point before starting the chooser.
 */
package de.elteren.app4destinations.content;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import de.elteren.app4destinations.AppUtils;

import route.Route;

public class RouteOverlay extends route.RouteOverlay {
	private MainActivity activity;
	/**
	 * Endpoints of the route, which onTap() turns into decimal degrees for the navigation URL.
	 */
	GeoPoint p1;
	GeoPoint p2;
	Route route;
	Paint paint;

	public RouteOverlay(MainActivity activity, GeoPoint gp1, GeoPoint gp2,
			Route route, int colorRgb) {
		super(route, colorRgb);
		this.activity = activity;
		this.p1 = gp1;
		this.p2 = gp2;
		this.route = route;

		// A 3-pixel anti-aliased stroke for the segments that draw() paints itself at high zoom.
		paint = new Paint();
		paint.setColor(colorRgb);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	/*
	 * On tap, just open Google Maps with navigation.
	 * 
	 * @see com.google.android.maps.Overlay#onTap(com.google.android.maps.GeoPoint, com.google.android.maps.MapView)
	 */
	public boolean onTap(GeoPoint gp, MapView mv) { 
		// E6 integers are divided by 1E6 to get decimal degrees, e.g. 52520000 becomes 52.52.
		double lon1 = (double) p1.getLongitudeE6() / 1E6;
		double lat1 = (double) p1.getLatitudeE6() / 1E6;
		double lon2 = (double) p2.getLongitudeE6() / 1E6;
		double lat2 = (double) p2.getLatitudeE6() / 1E6;

		AppUtils.log(getClass(), Log.DEBUG, "onTap(): Location: "
				+ activity.getDataProvider().getLocation(false) + ", p1: " + p1
				+ ", p2: " + p2);

		// calculate right url, depending on available Location
		// if one POI near to current location => points to p2 other way round
		String url;
		// The first matching check wins. If the device is within distance 10 of p1, navigation
		// targets p2; otherwise, if it is within 10 of p2, navigation targets p1. If neither
		// holds, a maps directions URL from p1 to p2 is used.
		if (AppUtils.getDistance(p1, activity.getDataProvider().getLocation(
				true)) < 10) {
			// start at p1
			url = "google.navigation:q=" + lat2 + "," + lon2;
		} else if (AppUtils.getDistance(p2,
				activity.getDataProvider().getLocation(true)) < 10) {
			// start at p2; as a workaround we go to p1
			url = "google.navigation:q=" + lat1 + "," + lon1;
		} else {
			// source to target
			url = "http://maps.google.com/maps?saddr=" + lat1 + "," + lon1
					+ "&daddr=" + lat2 + "," + lon2 + "&dirflg=d";
		}

		AppUtils.log(getClass(), Log.DEBUG, "onTap(): url: " + url);
		Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		if (activity.getDataProvider().isIntentAvailable(navigate)) {

			// Test if the route was tapped at
			double metersPerPixel = 40075004.0 / activity.getDataProvider().screenWidth / Math.pow(2, mv.getZoomLevel());
			int distance; 
			// Only the route's points are tested, not the segments between them. The first point
			// within 40 pixels triggers haptic feedback and the chooser, and the tap is consumed.
			for (GeoPoint routePoint : route.getPoints()) {
				distance = (int) (AppUtils.getDistance(routePoint, gp) / metersPerPixel);
				if (distance < 40) {
					activity.performHapticFeedback(mv, false);
					activity.startActivity(Intent.createChooser(navigate,
							"Navigation..."));
					return true;
				}
			}
			return false; // no tap near to line
			
		} else {
			AppUtils.log(getClass(), "onTap()", Log.INFO,
					"google map navigation intent is not available on device");
			return false;
		}
	}

	@Override
	public boolean draw(Canvas canvas, MapView mv, boolean shadow, long when) {

		// switch to simple lines, if zoomed in too much
		boolean result;
		// Below zoom 18 the base overlay draws. From 18 up, each consecutive pair of points is
		// joined with this class's paint, and a route with fewer than two points draws nothing.
		if (mv.getZoomLevel() < 18) {
			result = super.draw(canvas, mv, shadow, when);
		} else {
			result = true;
			if (route.getPoints().size() > 1) {
				for (int i = 1; i < route.getPoints().size(); i++) {
					drawLine(canvas, mv, route.getPoints().get(i - 1), route
							.getPoints().get(i), paint);
				}
			}
		}
		return result;
	}

	private void drawLine(Canvas canvas, MapView mv, GeoPoint gpt1,
			GeoPoint gpt2, Paint paint) {
		
	    Point pt1 = new Point();
	    Point pt2 = new Point();
		// Both points are projected with the map's current projection, so the line matches the
		// view as it is drawn now.
		Projection projection = mv.getProjection();
		projection.toPixels(gpt1, pt1);
		projection.toPixels(gpt2, pt2);
	    canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
	}
}
