/*
 * Checks the start activity under Robolectric: the splash labels and the media question that
 * follows, a home page id that names no element followed by a normal load, and the order of a
 * tour's stops when one stop has no path to it. Each test makes its own AppDriver; the last two
 * start at the home page and use its data provider directly. The last test fills the static
 * MainActivity.pois list before calling getTourWithShortestPath and reads the order back from that
 * same field afterwards.
 */
package de.elteren.app4destinations.content;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;
import android.widget.TextView;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsTheSplashTexts() throws Exception {
		MainActivity main = new AppDriver().launch();

		assertEquals(main.getString(R.string.main_label1), ((TextView) main.findViewById(R.id.main_label1)).getText().toString());
		assertEquals(main.getString(R.string.main_label2), ((TextView) main.findViewById(R.id.main_label2)).getText().toString());
		// the start goes on in the background until it asks about the media
		AppDriver.waitUntil("the media question", () -> AppDriver.dialog(main.getString(R.string.load_media_data)) != null);
	}

	@Test
	public void aHomePageThatCannotBeLoadedLeavesTheNextCallFree() throws Exception {
		MainActivity home = (MainActivity) new AppDriver().startToHomePage(false);
		// the home page's id names no element
		home.getDataProvider().setPref("homepage_id", "4242");
		home.handleCall(null);
		// Runs a countdown on AsyncTask's serial executor and awaits it, so the test waits until
		// the tasks queued before it, such as the failed load, have run.
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		loaded.await();

		// With the bad id gone, the next handleCall must load the page; the media question shows
		// that the failed call did not block this one.
		home.getDataProvider().deletePref("homepage_id");
		home.handleCall(null);
		// the call is taken: the home page is loaded and, without media, the question comes again
		AppDriver.waitUntil("the media question", () -> AppDriver.dialog(home.getString(R.string.load_media_data)) != null);
	}

	@Test
	public void aStopThatNoPathReachesIsNotTakenForTheNearest() throws Exception {
		MainActivity home = (MainActivity) new AppDriver().startToHomePage(false);
		DataProvider data = home.getDataProvider();
		// Schlachte, Werder (no path leads there), Rathaus, Hauptbahnhof
		MainActivity.pois = new ArrayList<AbstractContentElement>();
		// Element ids of the four stops named above, in that order.
		for (int id : new int[] { 2004, 500142, 2001, 500141 }) {
			MainActivity.pois.add(data.get(null, id).get(0));
		}
		home.getTourWithShortestPath(data.get(null, 5001).get(0));

		List<Integer> ids = new ArrayList<Integer>();
		for (AbstractContentElement poi : MainActivity.pois) {
			ids.add(poi.getId());
		}
		// The unreachable Werder stop is placed after the Rathaus and not between Schlachte and
		// Rathaus.
		assertEquals(List.of(2004, 2001, 500142, 500141), ids);
	}
}
