/*
 * Rebuilds the line on every draw pass: each GeoPoint of the route is projected to pixels with the
 * map's current projection and joined into one Path. Panning or zooming therefore moves the line,
 * and points added to the route later show on the next redraw.
 */
package route;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Draws the points of a route as one line in the given colour.
 */
public class RouteOverlay extends Overlay {
	private final Route route;
	private final Paint paint = new Paint();

	public RouteOverlay(Route route, int colour) {
		this.route = route;
		paint.setColor(colour);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mv, boolean shadow, long when) {
		// Only the non-shadow pass draws, and a route of fewer than two points draws nothing.
		if (!shadow && route.getPoints().size() > 1) {
			Projection projection = mv.getProjection();
			Path path = new Path();
			Point pt = new Point();
			for (int i = 0; i < route.getPoints().size(); i++) {
				projection.toPixels(route.getPoints().get(i), pt);
				if (i == 0) {
					path.moveTo(pt.x, pt.y);
				} else {
					path.lineTo(pt.x, pt.y);
				}
			}
			canvas.drawPath(path, paint);
		}
		return super.draw(canvas, mv, shadow, when);
	}
}
