package route;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A route as the list of its points, from start to destination.
 */
public class Route {
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();

	public List<GeoPoint> getPoints() {
		return points;
	}
}
