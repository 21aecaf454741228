/*
 * Tests the notes pages through the app's own screens, driven by AppDriver and ListScreens. Each
 * test starts a fresh AppDriver and opens a list from the home page. It then adds entries through
 * the spinner, text field and button below the list, and taps or long-presses rows by their text.
 * A second call to open starts the app again, so anything read afterwards must come from storage.
 * The date test also reads the reminder dialog, the posted notification and the notes stored by
 * DataProvider.
 */
package de.elteren.app4destinations.content;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DataProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The notes pages (EditableListActivity): notes added, toggled and removed, kept across a
 * restart; radio notes; a remembered place opening its page; the reminder of a date note.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-h1500dp")
public class NotesTest {
	/**
	 * JUnit applies this rule around each test; the AppDriver.Cms helper serves the content the
	 * app loads.
	 */
	@Rule
	public final AppDriver.Cms cms = new AppDriver.Cms();
	/**
	 * Set by open and by the place test; enter and the date test read the current screen through
	 * it, so it must point at the latest driver.
	 */
	private AppDriver app;

	/**
	 * Starts the app (again: the notes are kept) and opens the page behind the home page's button.
	 */
	private ListView open(String button) throws Exception {
		// A new driver per call: the second open in a test is a restart, and only stored notes
		// survive it.
		app = new AppDriver();
		app.startToHomePage(false);
		return ListScreens.open(app, button).findViewById(R.id.editlist);
	}

	/**
	 * Picks the option, types the text into the input and taps the button.
	 */
	private void enter(String option, String text, String button) {
		RelativeLayout input = app.top().findViewById(R.id.editlistInput);
		Spinner options = ListScreens.find(input, Spinner.class);
		// Selects every option equal to the text, so with duplicates the last one wins; with no
		// match the spinner keeps its current choice.
		for (int i = 0; i < options.getCount(); i++) {
			if (option.equals(options.getItemAtPosition(i))) {
				options.setSelection(i);
			}
		}
		ListScreens.find(input, EditText.class).setText(text);
		AppDriver.withText(input, button).performClick();
		// The condition is true from the start, so the test goes on after whatever work waitUntil
		// runs before it checks.
		AppDriver.waitUntil("the list to settle", () -> true);
	}

	@Test
	public void aNoteIsAddedToggledAndRemovedAndTheNotesStayAcrossARestart() throws Exception {
		ListView notes = open("Notizen");
		assertEquals(asList("Stadtplan besorgen", "Mit dem Bus fahren", "Mit dem Rad fahren"), ListScreens.labels(notes));

		// An empty text adds nothing, so the three notes of the content remain the only rows.
		enter("Besichtigung", "", "Hinzufuegen");
		assertEquals(3, notes.getChildCount());
		enter("Besichtigung", "Dom ansehen", "Hinzufuegen");
		enter("Einkauf", "Brot", "Hinzufuegen");
		ListScreens.waitForTexts(notes, asList("Stadtplan besorgen", "Mit dem Bus fahren", "Mit dem Rad fahren",
				"Besichtigung", "Dom ansehen", "Einkauf", "Brot"));
		// The input is emptied after each add.
		assertEquals("", ListScreens.find((RelativeLayout) app.top().findViewById(R.id.editlistInput), EditText.class).getText().toString());

		assertFalse(ListScreens.isChecked(notes, "Stadtplan besorgen"));
		ListScreens.tap(notes, "Stadtplan besorgen");
		assertTrue(ListScreens.isChecked(notes, "Stadtplan besorgen"));
		// a long press removes an added note; the notes of the content stay
		ListScreens.longPress(notes, "Einkauf");
		// Fails to remove it: notes from the content have no long-press removal.
		ListScreens.longPress(notes, "Mit dem Bus fahren");
		assertEquals(asList("Stadtplan besorgen", "Mit dem Bus fahren", "Mit dem Rad fahren", "Besichtigung"), ListScreens.labels(notes));

		notes = open("Notizen");
		assertEquals(asList("Stadtplan besorgen", "Mit dem Bus fahren", "Mit dem Rad fahren", "Besichtigung"), ListScreens.labels(notes));
		// Both the list and the checked state come back after the restart: the tapped note stays
		// checked and the added one unchecked.
		assertTrue(ListScreens.isChecked(notes, "Stadtplan besorgen"));
		assertFalse(ListScreens.isChecked(notes, "Besichtigung"));
	}

	@Test
	public void aRadioNoteTurnsTheOtherRadioNotesOff() throws Exception {
		ListView notes = open("Notizen");
		// Not one of the radio notes, so it stays checked when the radio choice changes below.
		ListScreens.tap(notes, "Stadtplan besorgen");
		ListScreens.tap(notes, "Mit dem Bus fahren");
		assertTrue(ListScreens.isChecked(notes, "Mit dem Bus fahren"));

		ListScreens.tap(notes, "Mit dem Rad fahren");
		assertTrue(ListScreens.isChecked(notes, "Mit dem Rad fahren"));
		assertFalse(ListScreens.isChecked(notes, "Mit dem Bus fahren"));
		assertTrue(ListScreens.isChecked(notes, "Stadtplan besorgen"));
	}

	@Test
	public void aRememberedPlaceIsANoteThatOpensItsPage() throws Exception {
		app = new AppDriver();
		app.startToHomePage(false);
		// The sights page is a ListActivity whose list field is read directly.
		ListView list = ((ListActivity) ListScreens.open(app, "Sehenswuerdigkeiten")).list;
		ListScreens.tap(list, "Dom");
		Activity dom = app.follow();
		AppDriver.withText(dom.getWindow().getDecorView(), "Merken").performClick();
		AppDriver.waitUntil("the toast", () -> "Dom wurde in Ihre Liste aufgenommen.".equals(ShadowToast.getTextOfLatestToast()));
		// Back on the sights list, where the Merkliste entry opens the remembered places.
		app.back();

		ListScreens.tap(list, "Merkliste");
		ListView places = app.follow().findViewById(R.id.editlist);
		// A remembered place shows its name and its description text.
		ListScreens.waitForTexts(places, asList("Dom", "St. Petri Dom mit Turm"));
		ListScreens.tap(places, "Dom");
		Activity page = app.follow();
		assertEquals("Dom", ((TextView) page.findViewById(R.id.headerText)).getText().toString());
	}

	@Test
	public void aDueDateNoteShowsTheReminderAndIsDisabledAfterwards() throws Exception {
		ListView dates = open("Termine");
		// Only HH:mm is entered, so the seconds are dropped. At 10:00:30 the start becomes 10:05,
		// which is 4.5 minutes away; the reminder therefore says 4 or 5 minutes.
		Date inFiveMinutes = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
		enter("Konzert", new SimpleDateFormat("HH:mm").format(inFiveMinutes), "Eintragen");
		String date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(inFiveMinutes);
		// A newly entered date note is checked, that is enabled.
		assertTrue(ListScreens.isChecked(dates, "Konzert"));

		// the reminder is due ten minutes before: at once
		String message = reminder("Konzert\n" + date);
		assertTrue(message, message.matches("Der Termin beginnt in [45] Minuten\\."));
		NotificationManager notifications = (NotificationManager) app.top().getSystemService(Context.NOTIFICATION_SERVICE);
		// One reminder so far, so exactly one notification.
		AppDriver.waitUntil("the notification", () -> shadowOf(notifications).size() == 1);
		Date begun = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
		// Entered in a second format, with the full date; the list shows it as dd.MM.yyyy HH:mm
		// like the first.
		enter("Hafenrundfahrt", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(begun), "Eintragen");
		String begunDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(begun);
		assertEquals("Der Termin hat begonnen.", reminder("Hafenrundfahrt\n" + begunDate));
		// the reminder's thread stores the disabled note last
		DataProvider data = ((MainActivity) app.top()).getDataProvider();
		// Waits until no stored note of the kalender_list list is enabled, so the reopened page
		// below reads the disabled state.
		AppDriver.waitUntil("the notes stored", () -> data.getNotes("kalender_list", true).stream().noneMatch(note -> note.isEnabled()));

		app.back();
		dates = ListScreens.open(app, "Termine").findViewById(R.id.editlist);
		// The note from the content comes first; each entered date note shows its option and its
		// date as separate texts.
		ListScreens.waitForTexts(dates, asList("Stadtfuehrung taeglich 11:00 Uhr am Rathaus", "Konzert", date, "Hafenrundfahrt", begunDate));
		assertFalse(ListScreens.isChecked(dates, "Konzert"));
		assertFalse(ListScreens.isChecked(dates, "Hafenrundfahrt"));
	}

	/**
	 * Waits for the reminder with this title, gives its message and closes it.
	 */
	private static String reminder(String title) {
		// The dialog is looked up by title, the note's name and date on two lines.
		AppDriver.waitUntil("the reminder " + title, () -> AppDriver.dialog(title) != null);
		// The message is read before the answer closes the dialog.
		String message = shadowOf(AppDriver.dialog(title)).getMessage().toString();
		// The neutral button closes the reminder.
		AppDriver.answer(title, AlertDialog.BUTTON_NEUTRAL);
		return message;
	}
}
