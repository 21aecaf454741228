package route;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.net.HttpReader;

import org.json.JSONObject;

import utils.NetUtils;

/**
 * Asks the Google directions web service for a route and decodes the points of its overview
 * polyline.
 */
public class GoogleParser implements Parser {

	private static final String DIRECTIONS_URL = "http://maps.googleapis.com/maps/api/directions/json";

	private final String feedUrl;

	public GoogleParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public static Route getDirections(GeoPoint start, GeoPoint dest) {
		String url = DIRECTIONS_URL + "?origin=" + toDegrees(start) + "&destination=" + toDegrees(dest)
				+ "&sensor=true&mode=walking";
		return new GoogleParser(url).parse();
	}

	private static String toDegrees(GeoPoint point) {
		return point.getLatitudeE6() / 1E6 + "," + point.getLongitudeE6() / 1E6;
	}

	/**
	 * Returns an empty route when the service cannot be read or finds no route.
	 */
	@Override
	public Route parse() {
		Route route = new Route();
		try {
			JSONObject json = new JSONObject(NetUtils.getString(HttpReader.openStream(feedUrl)));
			if ("OK".equals(json.getString("status"))) {
				String polyline = json.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline")
						.getString("points");
				decodePolyline(polyline, route);
			} else {
				AppUtils.log(getClass(), Log.WARN, "no route: " + json.getString("status"));
			}
		} catch (Exception e) {
			AppUtils.log(getClass(), Log.ERROR, "cannot read route from " + feedUrl, e);
		}
		return route;
	}

	/**
	 * Encoded polyline: each value is a zigzag encoded difference of 1E5 degrees in chunks of five
	 * bits, with 63 added to each chunk; latitude and longitude alternate.
	 */
	private void decodePolyline(String encoded, Route route) {
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			route.getPoints().add(new GeoPoint(lat * 10, lng * 10));
		}
	}
}
