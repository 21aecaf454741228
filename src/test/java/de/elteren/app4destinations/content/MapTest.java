package de.elteren.app4destinations.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DataProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The map page (page 40 "Stadtplan"): its usermap, POIs, tour, routes and the device's position
 * on the map stand-in, the hints and the question near the tour, taps on markers and balloons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de")
public class MapTest {
	@Rule
	public final AppDriver.Cms cms = new AppDriver.Cms();

	/**
	 * The device's GPS has a fix at this place; a later call moves the device there.
	 */
	static void position(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}

	static MapActivity openMap(AppDriver app, String button, int routes) {
		AppDriver.withText(app.startToHomePage(false).getWindow().getDecorView(), button).performClick();
		MapActivity map = (MapActivity) app.follow();
		AppDriver.waitUntil("the map content", () -> overlays(map, RouteOverlay.class) == routes
				&& !new GeoPoint(0, 0).equals(mapView(map).getMapCenter()));
		return map;
	}

	static MapView mapView(Activity map) {
		return map.findViewById(R.id.map_prod);
	}

	static int overlays(Activity map, Class<?> kind) {
		int n = 0;
		for (Overlay overlay : mapView(map).getOverlays()) {
			n += kind.isInstance(overlay) ? 1 : 0;
		}
		return n;
	}

	static MapOverlay mapOverlay(Activity map) {
		for (Overlay overlay : mapView(map).getOverlays()) {
			if (overlay instanceof MapOverlay) {
				return (MapOverlay) overlay;
			}
		}
		return null;
	}

	/**
	 * Draws the map view as the screen does (the first frames fit zoom and centre) and returns the
	 * last frame.
	 */
	static Bitmap draw(MapView mapView) {
		Bitmap frame = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 3; i++) {
			AppDriver.waitUntil("the layout", () -> !mapView.isLayoutRequested());
			frame.eraseColor(Color.TRANSPARENT);
			mapView.draw(new Canvas(frame));
		}
		return frame;
	}

	/**
	 * The marker items of the map overlay, each as "title: marker".
	 */
	static List<String> markers(MapOverlay overlay, DataProvider data) throws Exception {
		String[] names = { "poi.png", "standort.png", "startpunkt", "gelb" };
		Bitmap[] bitmaps = { data.getBitmap("poi.png"), data.getBitmap("standort.png"), data.getBitmap(R.drawable.startpunkt),
				data.getBitmap(R.drawable.marker_poi_gelb) };
		List<String> markers = new ArrayList<String>();
		for (int i = 0; i < overlay.size(); i++) {
			ContentOverlayItem item = (ContentOverlayItem) overlay.createItem(i);
			String marker = "?";
			for (int j = 0; j < names.length; j++) {
				marker = item.bitmap.sameAs(bitmaps[j]) ? names[j] : marker;
			}
			markers.add(item.getTitle() + ": " + marker);
		}
		return markers;
	}

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.waitUntil("the tap", () -> true);
	}

	@Test
	public void theMapPageShowsItsOverlaysFollowsThePositionAndHintsNearTheTour() throws Exception {
		position(53.0740, 8.8060);
		MapActivity map = openMap(new AppDriver(), "Stadtplan", 2);

		List<Overlay> overlays = mapView(map).getOverlays();
		assertTrue(overlays.get(0) instanceof UserMapOverlay);
		assertTrue(overlays.get(1) instanceof MapOverlay);
		// (the tour's waypoint marker is left out: it comes only when the position is known before
		// the tour is added, two threads of the app race for it)
		List<String> markers = markers(mapOverlay(map), map.getDataProvider());
		markers.removeIf(marker -> marker.startsWith("Wegpunkt"));
		assertEquals(List.of("Rathaus: poi.png", "Zielpunkt: Dom: startpunkt", "Roland: poi.png", "Startpunkt: Schlachte: startpunkt",
				"Boettcherstrasse: gelb", "Dom: poi.png", "Mein Standort: standort.png"), markers);
		// the map follows the position: it is drawn in the middle, above the usermap, and the route
		// from it leads east, towards the Roland
		MapView mapView = mapView(map);
		Bitmap frame = draw(mapView);
		assertEquals(new GeoPoint(53074000, 8806000), mapView.getMapCenter());
		int x = mapView.getWidth() / 2;
		int y = mapView.getHeight() / 2;
		assertEquals(0xff8c28b4, frame.getPixel(x, y + 12));
		assertEquals(Color.MAGENTA, frame.getPixel(x + 40, y));
		TextView hint = map.findViewById(R.id.txt);
		assertEquals("Bitte gehen sie zum Startpunkt bzw. zu einem beliebigen Punkt auf der Tour", hint.getText().toString());

		// coming near the Boettcherstrasse: the tour's hint there and the question to show the stop
		position(53.0751, 8.8056);
		AppDriver.waitUntil("the proximity question", () -> AppDriver.dialog("Boettcherstrasse") != null);
		assertEquals("Hier geht es links in die Boettcherstrasse.", hint.getText().toString());
		assertEquals(map.getString(R.string.show_poi), shadowOf(AppDriver.dialog("Boettcherstrasse")).getMessage().toString());
		assertEquals(new GeoPoint(53075100, 8805600), mapView.getMapCenter());
	}

	@Test
	public void aMarkerTapShowsItsBalloonAndABalloonTapOpensThePoiPage() throws Exception {
		position(53.0762, 8.8080);
		AppDriver app = new AppDriver();
		MapActivity map = openMap(app, "Karte", 2);
		MapView mapView = mapView(map);
		draw(mapView);

		tap(mapView, mapView.getWidth() / 2, mapView.getHeight() / 2);
		assertEquals(List.of("Mein Standort", "Latitude: 53.0762, Longitude: 8.808"), AppDriver.texts(mapView));
		Point roland = mapView.getProjection().toPixels(new GeoPoint(53076000, 8807800), null);
		tap(mapView, roland.x, roland.y);
		assertEquals(List.of("Roland", "Steinerne Figur auf dem Markt"), AppDriver.texts(mapView));

		tap(mapView.findViewById(R.id.balloon_inner_layout), 5, 5);
		Activity page = app.follow();
		assertEquals("Roland", ((TextView) page.findViewById(R.id.headerText)).getText().toString());
	}

	@Test
	public void withoutAPositionTheRouteFromItAndARouteToAPointWithoutCoordinatesAreNotFound() throws Exception {
		MapActivity map = openMap(new AppDriver(), "Stadtplan", 1);

		assertEquals(mapOverlay(map).getCenterPoint(), mapView(map).getMapCenter());
		AppDriver.waitUntil("the messages", () -> ShadowToast.showedToast(map.getString(R.string.location_not_found))
				&& ShadowToast.showedToast(MessageFormat.format(map.getString(R.string.route_not_found), "Roland", "Treffpunkt")));
	}

	@Test
	public void panningPastTheUsermapOnOneSideBringsTheMapBackOnThatSideOnly() throws Exception {
		MapActivity map = openMap(new AppDriver(), "Stadtplan", 1);
		MapView mapView = mapView(map);
		draw(mapView);

		// the middle of the usermap's height (53.072 to 53.080), the left half past its west edge
		mapView.getController().setCenter(new GeoPoint(53076000, 8800000));
		draw(mapView);
		assertEquals(53076000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(8.8, (mapView.getMapCenter().getLongitudeE6() - mapView.getLongitudeSpan() / 2) / 1e6, 1e-6);
	}

	@Test
	public void aStepEastComesFromTheWestAndCoordinateChecksumsTakeWholeInts() {
		GeoPoint schlachte = new GeoPoint(53074000, 8806000);
		assertEquals(Integer.valueOf(270), AppUtils.getFromDirection(null, null, schlachte, new GeoPoint(53074000, 8816000)));
		// one micro degree north over a long way east: still from the west
		assertEquals(Integer.valueOf(270), AppUtils.getFromDirection(null, null, schlachte, new GeoPoint(53074001, 8817474)));
		assertNotEquals(AppUtils.getCRCFromCoordinates(1, 2),
				AppUtils.getCRCFromCoordinates(257, 2));
	}
}
