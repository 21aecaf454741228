/*
 * Drives the list page of sights under Robolectric: openList puts a GPS fix at the Schlachte,
 * starts the app to its home page and taps the list's button, and each test then works on the
 * returned ListActivity. The first test checks the row texts, the icons and a tap that opens a POI
 * page. The second checks each sort of the options menu, its reset and the typed filter. The third
 * calls the page's data provider directly to check its maximum count and its distance sort. The
 * expected distances hold only for the fix that openList sets before the AppDriver starts.
 */
package de.elteren.app4destinations.content;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DataProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The list page "Sehenswuerdigkeiten": its rows, a tap on a row, and the sorting of the options
 * menu. The device stands at the Schlachte (its GPS has a fix).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-h1500dp")
public class ListActivityTest {
	/**
	 * Serves the CMS content for each test; the row texts, icons and POI page asserted below are
	 * expected from it.
	 */
	@Rule
	public final AppDriver.Cms cms = new AppDriver.Cms();
	/**
	 * Set by openList, so the app.follow() calls in a test use the driver that opened the list.
	 */
	private AppDriver app;

	private ListActivity openList() throws Exception {
		// Enables the GPS provider on the shadow location manager and simulates a fix at 53.0745,
		// 8.8040, the point every expected distance is measured from (the Schlachte row reads 0
		// km).
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location schlachte = new Location(LocationManager.GPS_PROVIDER);
		schlachte.setLatitude(53.0745);
		schlachte.setLongitude(8.8040);
		schlachte.setTime(System.currentTimeMillis());
		gps.simulateLocation(schlachte);
		// The driver is made only after the fix exists; it opens the home page with the false
		// flag, and ListScreens.open taps the button and follows the started activity.
		app = new AppDriver();
		app.startToHomePage(false);
		return (ListActivity) ListScreens.open(app, "Sehenswuerdigkeiten");
	}

	@Test
	public void theListShowsItsRowsAndATapOpensThePoiPage() throws Exception {
		ListActivity list = openList();

		// Polls until the texts of all rows match in page order; on a timeout it asserts again, so
		// the failure shows the difference.
		ListScreens.waitForTexts(list.list, asList(
				"Rathaus", "Historisches Rathaus am Markt", "0,3 km",
				"Dom", "St. Petri Dom mit Turm", "0,3 km",
				"Roland", "Steinerne Figur auf dem Markt", "0,3 km",
				"Schlachte", "Promenade an der Weser", "0 km",
				"Nextbike Marktplatz", "Leihraeder am Markt", "0,4 km", "3 Räder",
				"Merkliste", "Ihre gemerkten Orte"));
		// each row's icon has come from the CMS in place of the loading ring
		AppDriver.waitUntil("the icons", () -> {
			// Any row whose icon is not yet a StateListDrawable ends this poll with false, so the
			// wait goes on.
			for (int i = 0; i < list.list.getChildCount(); i++) {
				if (!(((ImageView) list.list.getChildAt(i).findViewById(R.id.listIcon)).getDrawable() instanceof StateListDrawable)) {
					return false;
				}
			}
			// All six rows must exist as child views, and the h1500dp qualifier gives a screen
			// tall enough to lay them all out.
			return list.list.getChildCount() == 6;
		});

		// Clicks the Dom row through performItemClick and idles the main looper; follow then
		// yields the POI page, whose header and body text are checked.
		ListScreens.tap(list.list, "Dom");
		Activity dom = app.follow();
		assertEquals("Dom", ((TextView) dom.findViewById(R.id.headerText)).getText().toString());
		assertTrue(AppDriver.texts(dom.getWindow().getDecorView())
				.contains("Turmbesteigung bis 17 Uhr. Preis: 2 Euro fuer den Turm. Hoehe: 98 m bis zur Spitze."));
	}

	@Test
	public void eachSortOrdersTheRowsAndResetRestoresThePageOrder() throws Exception {
		ListActivity list = openList();
		assertEquals(asList("Name", "Entfernung", "Preis", "Hoehe", "<Zurücksetzen>"), ListScreens.sortMenu(list));

		// Each sortBy selects the sub-menu item as the window would and idles the looper; labels
		// waits until every adapter row has a child view before it reads the labels.
		ListScreens.sortBy(list, "Name");
		assertEquals(asList("Dom", "Merkliste", "Nextbike Marktplatz", "Rathaus", "Roland", "Schlachte"), ListScreens.labels(list.list));
		ListScreens.sortBy(list, "Entfernung");
		// Ordered by distance from the fix: Schlachte at 0 km, then the three 0,3 km rows, then
		// the 0,4 km station, and the Merkliste row last.
		assertEquals(asList("Schlachte", "Rathaus", "Roland", "Dom", "Nextbike Marktplatz", "Merkliste"), ListScreens.labels(list.list));
		// Preis: Schlachte 0, Roland 0 (equal values keep their order), Dom 2, Rathaus 5; rows without it last
		ListScreens.sortBy(list, "Preis");
		assertEquals(asList("Schlachte", "Roland", "Dom", "Rathaus"), ListScreens.labels(list.list).subList(0, 4));
		ListScreens.sortBy(list, "Hoehe");
		// Only the first four rows are compared; the Dom, whose page gives 98 m, comes last among
		// them.
		assertEquals(asList("Schlachte", "Roland", "Rathaus", "Dom"), ListScreens.labels(list.list).subList(0, 4));

		ListScreens.sortBy(list, "<Zurücksetzen>");
		assertEquals(asList("Rathaus", "Dom", "Roland", "Schlachte", "Nextbike Marktplatz", "Merkliste"), ListScreens.labels(list.list));
		// Reset after Name gives the same page order again, so the reset does not depend on which
		// sort came before it.
		ListScreens.sortBy(list, "Name");
		ListScreens.sortBy(list, "<Zurücksetzen>");
		assertEquals(asList("Rathaus", "Dom", "Roland", "Schlachte", "Nextbike Marktplatz", "Merkliste"), ListScreens.labels(list.list));

		// the filter: the keyboard comes up, the typed letters filter the rows by label and description
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_filter));
		assertTrue(shadowOf((InputMethodManager) list.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		// Sends a key down and up for each uppercased letter to the decor view; "markt" keeps
		// Rathaus and Roland by their descriptions and the station by its label.
		ListScreens.type(list, "markt");
		assertEquals(asList("Rathaus", "Roland", "Nextbike Marktplatz"), ListScreens.labels(list.list));
	}

	@Test
	public void aMaximumCountKeepsTheCachedRowsAndNearlyEqualDistancesAreOrdered() throws Exception {
		ListActivity list = openList();
		DataProvider data = list.getDataProvider();
		// The page element whose "max" value is changed below before each get call on the
		// provider.
		AbstractContentElement page = list.myParentData;
		// at most 2 POIs (with the Merkliste and 3 footer buttons), then 3: the first load has dropped none from the cache
		page.getFirstType("max").value = "2";
		assertEquals(6, data.get(page, null).size());
		page.getFirstType("max").value = "3";
		// Raising the limit from 2 to 3 gives one more row, 6 to 7.
		assertEquals(7, data.get(page, null).size());

		// from here the Rathaus is 197.94 m away, the Roland 197.68 m
		List<AbstractContentElement> rows = new ArrayList<AbstractContentElement>(asList(data.get(null, 2001).get(0), data.get(null, 2003).get(0)));
		// GeoPoint takes micro degrees, so 53074500, 8809380 is 53.0745, 8.80938; the two rows
		// differ by only 0.26 m (197.94 against 197.68), yet the distance sort puts the Roland
		// first.
		assertEquals("Roland", data.sort(rows, null, "distance", new GeoPoint(53074500, 8809380), null).get(0).getLabel());
	}
}
