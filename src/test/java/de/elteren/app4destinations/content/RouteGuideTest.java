/*
 * Tests the route finder and the museum tour through AppDriver and the map helpers in MapTest. The
 * route helper fills the finder's form: the stops are chosen in three spinners, found in view-tree
 * order as from, via and to. It then waits for the map's centre to leave (0,0), where
 * MapController starts. The checks cover the toast, the header, the overlay's markers and the
 * pixel colours of the drawn frame. The museum test waits for the plan drawn on a background
 * thread. It then records every MediaPlayer created and steps through the stages with OK only
 * after the expected number of players have reached END.
 */
package de.elteren.app4destinations.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The route finder (page 50, from/via/to over tracks, shown on the map) and the museum tour
 * (page 60, indoor stops routed at once over edges, shown on the layout plan).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de")
public class RouteGuideTest {
	/**
	 * JUnit applies this rule around each test; the AppDriver.Cms helper serves the content the
	 * app loads.
	 */
	@Rule
	public final AppDriver.Cms cms = new AppDriver.Cms();

	/**
	 * Walks the tree depth first, parent before children, so the list follows layout order; route
	 * relies on this to tell the spinners apart.
	 */
	private static <T extends View> List<T> views(View view, Class<T> kind, List<T> found) {
		if (kind.isInstance(view)) {
			found.add(kind.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i), kind, found);
		}
		return found;
	}

	private static void select(Spinner spinner, String label) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// The spinner items are content elements compared by label; null items are skipped,
			// and with no match the selection stays.
			AbstractContentElement option = (AbstractContentElement) spinner.getAdapter().getItem(i);
			if (option != null && label.equals(option.getLabel())) {
				spinner.setSelection(i);
			}
		}
	}

	/**
	 * Chooses the stops in the route finder's form, shows the route and returns the map when it
	 * has settled.
	 */
	private static MapActivity route(String from, String via, String to) throws Exception {
		AppDriver app = new AppDriver();
		Activity finder = app.startToHomePage(false);
		AppDriver.withText(finder.getWindow().getDecorView(), "Wegfinder").performClick();
		finder = app.follow();
		// without a start and a destination the button shows no route
		AppDriver.withText(finder.getWindow().getDecorView(), finder.getString(R.string.show_route)).performClick();
		// With no stops chosen, pressing the button starts no activity.
		assertNull(shadowOf(finder).peekNextStartedActivity());
		List<Spinner> spinners = views(finder.getWindow().getDecorView(), Spinner.class, new ArrayList<Spinner>());
		// The via choice is a MultiSpinner whose click opens a dialog with a list of choices.
		assertTrue(spinners.get(1) instanceof MultiSpinner);
		select(spinners.get(0), from);
		if (via != null) {
			spinners.get(1).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView list = dialog.getListView();
			for (int i = 0; i < list.getCount(); i++) {
				// Matches by prefix, and every matching row is clicked.
				if (list.getItemAtPosition(i).toString().startsWith(via)) {
					shadowOf(list).performItemClick(i);
				}
			}
			// The positive button confirms the chosen via stops.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		select(spinners.get(2), to);
		AppDriver.waitUntil("the choice", () -> true);
		// Without a via stop the MultiSpinner shows its own label Über, so Über then stands for
		// the via choice.
		assertTrue(AppDriver.texts(finder.getWindow().getDecorView()).containsAll(List.of("Von", from, "Über", via == null ? "Über" : via, "Nach", to)));
		AppDriver.withText(finder.getWindow().getDecorView(), finder.getString(R.string.show_route)).performClick();
		MapActivity map = (MapActivity) app.follow();
		// The map has settled once its centre has moved away from (0,0).
		AppDriver.waitUntil("the map", () -> !new GeoPoint(0, 0).equals(MapTest.mapView(map).getMapCenter()));
		return map;
	}

	private static void listen(List<MediaPlayer> players, int count) {
		AppDriver.waitUntil("the audio", () -> players.size() == count
				&& players.stream().allMatch(player -> shadowOf(player).getState() == ShadowMediaPlayer.State.END));
	}

	private static String header(Activity activity) {
		return ((TextView) activity.findViewById(R.id.headerText)).getText().toString();
	}

	@Test
	public void theRouteFinderShowsTheShortestTourFromViaToOnTheMap() throws Exception {
		MapActivity map = route("Schlachte", "Rathaus", "Hauptbahnhof");

		String found = "Route von Schlachte nach Hauptbahnhof: 1,2 km";
		// The distance uses the German decimal comma, as set by the de qualifier.
		assertTrue(found, ShadowToast.showedToast(found));
		assertEquals("Schlachte - Hauptbahnhof (1,2 km)", header(map));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Fails if any progress dialog the route search showed is still open.
			assertFalse("a progress dialog left open", dialog instanceof ProgressDialog && dialog.isShowing());
		}
		// One entry per marker, as title and icon; the start and the destination use the
		// startpunkt icon, the via stop the poi.png one.
		assertEquals(List.of("Startpunkt: Schlachte: startpunkt", "Rathaus: poi.png", "Zielpunkt: Hauptbahnhof: startpunkt"),
				MapTest.markers(MapTest.mapOverlay(map), map.getDataProvider()));
		// the tour's line on its way to the station
		Bitmap frame = MapTest.draw(MapTest.mapView(map));
		// GeoPoint takes microdegrees, so this is 53.08025° N, 8.811° E, a point on the line
		// between the via stop and the station.
		Point onTheWay = MapTest.mapView(map).getProjection().toPixels(new GeoPoint(53080250, 8811000), null);
		// Masking with 0xffffff compares red, green and blue only and ignores alpha.
		assertEquals(Color.parseColor("green") & 0xffffff, frame.getPixel(onTheWay.x, onTheWay.y) & 0xffffff);
		// a tap on a second marker: its balloon alone is shown
		MapView mapView = MapTest.mapView(map);
		Point rathaus = mapView.getProjection().toPixels(new GeoPoint(53075700, 8807200), null);
		MapTest.tap(mapView, rathaus.x, rathaus.y);
		Point schlachte = mapView.getProjection().toPixels(new GeoPoint(53074500, 8804000), null);
		MapTest.tap(mapView, schlachte.x, schlachte.y);
		// After the second tap only the Schlachte balloon's title and text are shown; the Rathaus
		// balloon is gone.
		assertEquals(List.of("Startpunkt: Schlachte", "Promenade an der Weser"), AppDriver.texts(mapView));
	}

	@Test
	public void aPlaceThatNoTrackReachesHasNoRoute() throws Exception {
		MapActivity map = route("Schlachte", null, "Werder");

		// The not-found message is route_not_found with the start and the destination filled in.
		assertTrue(ShadowToast.showedToast(MessageFormat.format(map.getString(R.string.route_not_found), "Schlachte", "Werder")));
		// Without a route the header has no distance.
		assertEquals("Schlachte - Werder", header(map));
	}

	@Test
	public void theMuseumTourShowsThePlanWithTheRouteAndGuidesStageByStage() throws Exception {
		AppDriver app = new AppDriver();
		AppDriver.withText(app.startToHomePage(false).getWindow().getDecorView(), "Museum").performClick();
		Activity tour = app.follow();
		// the route is computed on a thread of its own, the plan comes when it is done
		AppDriver.waitUntil("the plan", () -> !views(tour.getWindow().getDecorView(), MainActivity.ImageViewWithPOI.class,
				new ArrayList<MainActivity.ImageViewWithPOI>()).isEmpty());

		String found = "Route von Eingang nach Cafe: 103 m";
		assertTrue(found, ShadowToast.showedToast(found));
		// Below a kilometre the length is given in metres.
		assertEquals("Eingang - Cafe (103 m)", header(tour));
		ImageView plan = views(tour.getWindow().getDecorView(), MainActivity.ImageViewWithPOI.class, new ArrayList<MainActivity.ImageViewWithPOI>()).get(0);
		// The plan is drawn into a bitmap of the view's size, so pixels are in view coordinates.
		Bitmap frame = Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888);
		plan.draw(new Canvas(frame));
		// the marker of the last stop (its tip on the cafe at 85 %, 15 %) and the route on its way
		// from the entrance (10 %, 85 %) to the hall (50 %, 50 %)
		float width = plan.getDrawable().getIntrinsicWidth() / 100f / Math.max(plan.getDrawable().getIntrinsicWidth()
				/ (float) plan.getWidth(), plan.getDrawable().getIntrinsicHeight() / (float) plan.getHeight());
		// Same scale along the height; for the example, 4 × 500 / 1000 = 2 px per percent.
		float height = width * plan.getDrawable().getIntrinsicHeight() / plan.getDrawable().getIntrinsicWidth();
		// The first pixel is 6 px above the cafe marker's tip, so it falls inside the marker. The
		// second is (30 %, 67.5 %), halfway between the entrance and the hall.
		for (int pixel : new int[] { frame.getPixel((int) (85 * width), (int) (15 * height) - 6),
				frame.getPixel((int) (30 * width), (int) (67.5f * height)) }) {
			// Red counts as shown when its channel is more than twice the green one.
			assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 2 * Color.green(pixel));
		}

		// each stage's audio has a player of its own; the visitor listens to its end before going on
		List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AppDriver.withText(tour.getWindow().getDecorView(), "Start").performClick();
		MainActivity guide = (MainActivity) app.follow();
		// Audio file names are appended to this path with no separator in between.
		String cache = guide.getDataProvider().fileCache;
		TextView stage = AppDriver.withText(guide.getWindow().getDecorView(), "Gehen Sie geradeaus in die Halle.");
		View ok = AppDriver.withText(guide.getWindow().getDecorView(), "OK");
		listen(players, 1);
		ok.performClick();
		// After the first player ends, OK still leaves the first stage's text in place.
		assertEquals("Gehen Sie geradeaus in die Halle.", stage.getText().toString());
		listen(players, 3);
		ok.performClick();
		// Only once three players have ended does OK move on to the next stage.
		assertEquals("Bitte gehen Sie von Halle nach Cafe.", stage.getText().toString());
		AppDriver.waitUntil("the audio named after the stage's ends",
				() -> new File(cache + "halle_from.mp3").exists() && new File(cache + "cafe_to.mp3").exists());
		listen(players, 4);
		ok.performClick();
		assertEquals("Sie haben Ihr Ziel erreicht.", stage.getText().toString());
		// After the last stage OK is disabled.
		assertFalse(ok.isEnabled());
		AppDriver.waitUntil("the audio of the end", () -> new File(cache + "ziel_erreicht.mp3").exists());
	}
}
