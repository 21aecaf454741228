/*
 * Checks the app's first start on Robolectric against the CMS server the rule runs. It covers the
 * copy of the prepared database, what each answer to the media question leaves in the file cache
 * and preferences, the update from the server reaching the content page, the prepared data used
 * when the server is stopped, and how the update script runner splits statements. Each test starts
 * from a fresh AppDriver.
 */
package de.elteren.app4destinations.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DBAdapter;
import de.elteren.app4destinations.data.DataProvider;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: the prepared database, the media question and the database update from the
 * CMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class FirstStartTest {
	/**
	 * The db_date preference of the prepared database; with the server stopped, no update replaces
	 * it.
	 */
	private static final String PREPARED_DB_DATE = "2026-12-01T10:00:00";

	/**
	 * Started before each test; the offline test stops it before the app starts.
	 */
	@Rule
	public final AppDriver.Cms cms = new AppDriver.Cms();

	private static String header(Activity activity) {
		return ((TextView) activity.findViewById(R.id.headerText)).getText().toString();
	}

	@Test
	public void firstStartCopiesThePreparedDatabaseAndWithoutMediaShowsTheHomePage() throws Exception {
		Activity home = new AppDriver().startToHomePage(false);

		// Only a non-empty file counts as a copied database.
		assertTrue(home.getDatabasePath("cms.sqlite.mp3").length() > 0);
		assertEquals(ContentActivity.class, home.getClass());
		assertEquals("Willkommen in Bremen", header(home));
		assertTrue(AppDriver.texts(home.getWindow().getDecorView()).contains("Alle Elemente"));
		DataProvider data = ((MainActivity) home).getDataProvider();
		// Declining leaves file_caching unset, while caching all files ends with it set to
		// "false".
		assertNull(data.getPref("file_caching"));
		assertFalse(new File(data.fileCache + "rundgang1.mp3").exists());
	}

	@Test
	public void answeringYesCachesTheSiteFiles() throws Exception {
		Activity home = new AppDriver().startToHomePage(true);

		String ok = home.getString(R.string.load_media_data_ok);
		// The toast marks the end of caching, so the cached files are checked only after it.
		AppDriver.waitUntil("the caching to end", () -> ShadowToast.showedToast(ok));
		DataProvider data = ((MainActivity) home).getDataProvider();
		for (String file : new String[] { "rundgang1.mp3", "film.3gp", "info.html", "mdpi/bild1.png", "mdpi/startpunkt100.png" }) {
			assertTrue(file, new File(data.fileCache + file).length() > 0);
		}
		assertEquals("false", data.getPref("file_caching"));
	}

	@Test
	public void theUpdateFromTheCmsImportsItsStatements() throws Exception {
		AppDriver app = new AppDriver();
		MainActivity home = (MainActivity) app.startToHomePage(false);
		// Waits until db_date holds the value the server's update sets, and only then opens the
		// page, so the page is built from the updated rows.
		AppDriver.waitUntil("the update", () -> "2026-12-10T09:00:00".equals(home.getDataProvider().getPref("db_date")));

		AppDriver.withText(home.getWindow().getDecorView(), "Alle Elemente").performClick();
		Activity page = app.follow();

		assertTrue(AppDriver.texts(page.getWindow().getDecorView())
				.contains("Neu: Ab heute gibt es jeden Samstag eine Fuehrung durch den Dom."));
	}

	@Test
	public void withTheCmsStoppedTheHomePageComesFromThePreparedDatabase() throws Exception {
		cms.stop();
		MainActivity home = (MainActivity) new AppDriver().startToHomePage(false);

		assertEquals("Willkommen in Bremen", header(home));
		assertEquals(PREPARED_DB_DATE, home.getDataProvider().getPref("db_date"));
		// Without the server, no preferences file reaches the file cache.
		assertFalse(new File(home.getDataProvider().fileCache + "preferences.xml").exists());
	}

	@Test
	public void anUpdateScriptBeginningWithALineBreakImportsEachStatement() throws Exception {
		DBAdapter db = ((MainActivity) new AppDriver().startToHomePage(false)).getDataProvider().dbAdapter;

		// The script starts with a line break and spaces, and its two statements are separated by
		// a semicolon with no line break; both must be run, and true is returned.
		assertTrue(db.executeScript("\n  REPLACE INTO type VALUES (101710, '', 'line', 'Eins');REPLACE INTO type VALUES (200410, '', 'line', 'Zwei');"));
		assertEquals("Eins", db.getTypes(10171, "de").get(0).value);
		assertEquals("Zwei", db.getTypes(20041, "de").get(0).value);
	}
}
