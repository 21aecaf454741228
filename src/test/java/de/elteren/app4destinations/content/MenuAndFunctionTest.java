/*
 * Exercises the options menu and the page functions on an activity stack driven by AppDriver: the
 * search through its dialog and through the content page, storing notes, help, about, preferences
 * and exit, the language switch, and a bike station's count read from the CMS feed. A fresh driver
 * is made before each test. The static exitApp flag is cleared after each test, since the exit
 * test sets it and, while it is set, returning activities finish too. The bike tests move the main
 * looper's clock on by five minutes so that a cached failed count expires and the count is asked
 * for again.
 */
package de.elteren.app4destinations.content;

import static de.elteren.app4destinations.content.ContentPageTest.click;
import static de.elteren.app4destinations.content.ContentPageTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.elteren.app.Constants;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DataProvider;
import de.elteren.app4destinations.data.Note;

import java.time.Duration;
import java.util.List;

import cms.CmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The options menu (help, search, preferences, about, exit), the functions addNote, search and
 * nextBikeAvailableBikes, and the language change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class MenuAndFunctionTest {
	@Rule
	public final AppDriver.Cms cms = new AppDriver.Cms();
	private AppDriver app;

	@Before
	public void newApp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void noExit() {
		MainActivity.exitApp = false;
	}

	private static String header(Activity activity) {
		return ((TextView) activity.findViewById(R.id.headerText)).getText().toString();
	}

	/** Types the phrase into the shown search dialog and presses its button. */
	private static AlertDialog search(String phrase) {
		// Finds the dialog titled Suche, sets the phrase in its edit view, presses the positive
		// button and idles the looper, so the result has run before the caller checks it.
		AlertDialog dialog = AppDriver.dialog("Suche");
		((EditText) shadowOf(dialog).getView()).setText(phrase);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void theSearchFindsAnElementByItsTextAndRefusesATooShortPhrase() throws Exception {
		Activity home = app.startToHomePage(false);

		shadowOf(home).clickMenuItem(R.id.menu_search);
		// A one-letter phrase is refused with a toast, and a new search dialog takes the place of
		// the first.
		AlertDialog first = search("D");
		assertEquals(home.getString(R.string.insert_correct_search_phrase), ShadowToast.getTextOfLatestToast());
		assertNotSame(first, AppDriver.dialog("Suche"));
		search("Petri");
		Activity results = app.follow();
		assertEquals(ListActivity.class, results.getClass());
		assertEquals("Suche: 'Petri'", header(results));
		ListView list = results.findViewById(R.id.list);
		// Lays out the adapter's rows so their texts can be read.
		shadowOf(list).populateItems();
		assertEquals(List.of("Dom", "St. Petri Dom mit Turm"), AppDriver.texts(list));
		// limited to type names: the Dom's description holds the phrase, no label does
		DataProvider data = ((MainActivity) home).getDataProvider();
		// Searching with the type-names constant finds the Dom when the field is "description" and
		// nothing when it is "label".
		assertEquals(1, data.dbAdapter.findContentElements("de", "Petri", DataProvider.SEARCHCONTENTNAMES, new String[] { "description" }).size());
		assertEquals(0, data.dbAdapter.findContentElements("de", "Petri", DataProvider.SEARCHCONTENTNAMES, new String[] { "label" }).size());

		// the search function of the content page, with no match
		app.back();
		// From the all-elements page, its own Suche button opens the same dialog; a phrase with no
		// match leads to a content page with the no-result text and not to a list.
		click(home, "Alle Elemente");
		Activity page = app.follow();
		click(page, "Suche");
		search("Zeppelin");
		Activity none = app.follow();
		assertEquals(ContentActivity.class, none.getClass());
		assertTrue(AppDriver.texts(none.findViewById(R.id.content)).contains(home.getString(R.string.search_no_result)));
	}

	@Test
	public void addNoteStoresANoteOnceAndRefusesTheSameNoteAgain() throws Exception {
		click(app.startToHomePage(false), "Alle Elemente");
		MainActivity page = (MainActivity) app.follow();
		DataProvider data = page.getDataProvider();

		click(page, "Notiz merken");
		assertEquals(page.getString(R.string.added_note), ShadowToast.getTextOfLatestToast());
		// The same note a second time gives the "already added" toast, and the note list still
		// holds a single entry.
		click(page, "Notiz merken");
		assertEquals(page.getString(R.string.added_already_note), ShadowToast.getTextOfLatestToast());
		List<Note> notes = data.getNotes("note_list", null);
		assertEquals(1, notes.size());
		assertEquals("Marktplatz besuchen", notes.get(0).getText1());

		// a function directly on the page keeps its POI
		click(page, "Rathaus merken");
		assertEquals("Rathaus wurde in Ihre Liste aufgenommen.", ShadowToast.getTextOfLatestToast());
		// The stored POI note keeps the element's description as its second text and the element
		// id as its reference.
		Note poi = data.getNotes("poi_list", null).get(0);
		assertEquals("Historisches Rathaus am Markt", poi.getText2(null));
		assertEquals("2001", poi.getReferenceId());
	}

	@Test
	public void theMenuShowsHelpAndAboutAndOpensThePreferences() throws Exception {
		MainActivity home = (MainActivity) app.startToHomePage(false);
		// Waits for the update to write db_date, because the about toast shows that value.
		AppDriver.waitUntil("the update", () -> "2026-12-10T09:00:00".equals(home.getDataProvider().getPref("db_date")));

		shadowOf(home).clickMenuItem(R.id.menu_help);
		assertEquals("Tippen Sie auf einen Knopf, um eine Seite zu oeffnen.", ShadowToast.getTextOfLatestToast());
		shadowOf(home).clickMenuItem(R.id.menu_about);
		assertEquals("Version: 1.0, Build: 1\nDatenbank: 2026-12-10T09:00:00", ShadowToast.getTextOfLatestToast());
		shadowOf(home).clickMenuItem(R.id.menu_preferences);
		assertEquals(PreferencesActivity.class, app.follow().getClass());
	}

	@Test
	public void exitFinishesTheActivities() throws Exception {
		Activity home = app.startToHomePage(false);

		// Exit finishes the current activity and sets the static exitApp flag.
		shadowOf(home).clickMenuItem(R.id.menu_exit);
		assertTrue(home.isFinishing());
		assertTrue(MainActivity.exitApp);
		// the system brings the activity below back; while exitApp is set it finishes too
		Activity main = app.back();
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(main.isFinishing());
	}

	@Test
	public void choosingEnglishShowsTheEnglishContent() throws Exception {
		Activity home = app.startToHomePage(false);

		AppDriver.withText(home.findViewById(R.id.footer), "Einstellungen").performClick();
		PreferencesActivity preferences = (PreferencesActivity) app.follow();
		// Item 3 of the preferences grid's adapter is the language spinner; idling after the
		// selection lets the queued selection callbacks run before OK is clicked.
		Spinner languages = (Spinner) preferences.grid.getAdapter().getItem(3);
		assertEquals("Deutsch", languages.getItemAtPosition(0));
		assertEquals("English", languages.getItemAtPosition(1));
		languages.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		click(preferences, "OK");
		assertTrue(preferences.isFinishing());
		assertEquals("en", preferences.getDataProvider().getPref("language"));

		// Back on the home page, the header and the page content come in English after the "en"
		// preference.
		home = app.back();
		assertEquals("Welcome to Bremen", header(home));
		click(home, "All elements");
		assertTrue(AppDriver.texts(root(app.follow())).contains("Listen to the tour"));
	}

	/** The station page 2005, opened from its row of the list page 20. */
	private Activity nextbikeStation() {
		click(app.startToHomePage(false), "Sehenswuerdigkeiten");
		ListView list = app.follow().findViewById(R.id.list);
		// Position 4, counted from zero, is the station row after the four sights.
		shadowOf(list).performItemClick(4);
		return app.follow();
	}

	/** Waits until the failed count is cached and its removal planned five minutes from now. */
	private static void waitUntilTheCountIsAskedAgainInFiveMinutes() {
		// The main looper's last scheduled task must lie at least the refresh interval constant
		// after now, which is how the planned removal of the cached count is recognised.
		AppDriver.waitUntil("the count cached for five minutes", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + Constants.READ_NEXTBIKE_INTERVAL);
	}

	@Test
	public void theNextbikeStationShowsTheBikeCountOfTheFeed() throws Exception {
		Activity station = nextbikeStation();

		assertEquals("Nextbike Marktplatz", header(station));
		AppDriver.waitUntil("the bike count", () -> AppDriver.texts(root(station)).contains("3 Räder"));
	}

	@Test
	public void withTheFeedUnreachableTheNextbikeStationSaysSoOnce() throws Exception {
		// With the CMS stopped, the bike feed cannot be reached when the station opens.
		cms.stop();
		Activity station = nextbikeStation();

		String message = station.getString(R.string.nextbike_not_available);
		AppDriver.waitUntil("the message", () -> ShadowToast.showedToast(message));
		waitUntilTheCountIsAskedAgainInFiveMinutes();
		// Toasts shown so far; the count must not grow while the feed stays down or after it comes
		// back.
		int toasts = ShadowToast.shownToastCount();

		// five minutes later the count is asked again, and fails again without a message
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		app.back();
		shadowOf((ListView) app.top().findViewById(R.id.list)).performItemClick(4);
		app.follow();
		waitUntilTheCountIsAskedAgainInFiveMinutes();
		// with the feed back, the next ask shows the count, and no word was shown without one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// Starts the feed again for the last ask and stops it in finally, so it does not outlive
		// the test.
		CmsServer feed = AppDriver.startCms();
		try {
			app.back();
			shadowOf((ListView) app.top().findViewById(R.id.list)).performItemClick(4);
			Activity again = app.follow();
			AppDriver.waitUntil("the bike count", () -> AppDriver.texts(root(again)).contains("3 Räder"));
			// The first station page never showed a bike count, and no further toast came after
			// the first message.
			assertFalse(AppDriver.texts(root(station)).contains(" " + station.getString(R.string.bikes)));
			assertEquals(toasts, ShadowToast.shownToastCount());
		} finally {
			feed.stop();
		}
	}
}
