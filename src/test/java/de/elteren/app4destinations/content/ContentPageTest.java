/*
 * Runs the app on Robolectric against the CMS server that the rule starts for each test, goes from
 * the home page to the sample content page, and checks what each element shows and what a tap on
 * it starts: an intent, an activity, playback or a dialog. Each test builds a fresh AppDriver
 * through contentPage, which resets the app's statics before the run. The helpers search the
 * activity's whole window depth first, so the list indices used in the tests follow layout order.
 */
package de.elteren.app4destinations.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The sample content page (10): each element kind with its data, and what a tap on it does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class ContentPageTest {
	/**
	 * Starts the CMS server before each test and stops it after, with the JVM's HTTP proxy pointed
	 * at it, so the app's fixed outside URLs reach it too.
	 */
	@Rule
	public final AppDriver.Cms cms = new AppDriver.Cms();
	/**
	 * Set by contentPage; a test that needs a child page goes through this driver to follow and go
	 * back.
	 */
	private AppDriver app;
	/**
	 * The home page stays on the driver's stack, paused and stopped, under the content page, so
	 * its views can still be read.
	 */
	private Activity home;

	/**
	 * The audio test relies on this length: idling the looper for 61 seconds runs past the 60000
	 * ms end, so the player completes.
	 */
	@Before
	public void knownMedia() throws Exception {
		// the stand-in media player knows every file: a minute long, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Answers no to the media question, so no site files are cached first; follow waits until the
	 * home page has started the content page and brings it up.
	 */
	private Activity contentPage() throws Exception {
		app = new AppDriver();
		home = app.startToHomePage(false);
		click(home, "Alle Elemente");
		return app.follow();
	}

	/**
	 * The decor view, so searches cover the header and footer as well as the content.
	 */
	static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Fails with the text as its message when no shown view has exactly that text; idling
	 * afterwards runs the work the click queued on the main looper, so the next assertion sees its
	 * result.
	 */
	static void click(Activity activity, String text) {
		TextView view = AppDriver.withText(root(activity), text);
		assertNotNull(text, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The view itself comes before its children, and unlike AppDriver.texts this finds hidden
	 * views too.
	 */
	static <T extends View> List<T> views(View view, Class<T> kind) {
		List<T> found = new ArrayList<T>();
		if (kind.isInstance(view)) {
			found.add(kind.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), kind));
			}
		}
		return found;
	}

	/**
	 * Matches on the message among every dialog shown so far and does not check isShowing, so a
	 * dialog that has since closed is still found.
	 */
	private static Dialog dialogWith(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return dialog;
			}
		}
		return null;
	}

	/** The intent inside the chooser the app started last. */
	private static Intent chosen(Activity activity) {
		// getNextStartedActivity also takes the intent off the queue, so each call reads the next
		// one the activity started.
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void theContentPageShowsEachElementKindWithItsData() throws Exception {
		Activity page = contentPage();
		View content = page.findViewById(R.id.content);

		assertEquals("Alle Elemente", ((TextView) page.findViewById(R.id.headerText)).getText().toString());
		// Read from the home page, not the content page.
		assertNotNull(((ImageView) home.findViewById(R.id.headerImage)).getDrawable());
		List<String> texts = AppDriver.texts(content);
		for (String text : new String[] { "Grundriss des Museums", "Rundgang anhoeren", "Film abspielen",
				"Webseite: http://www.example.org/", "Telefon: 0421 1234567", "SMS: 0170 1234567",
				"E-Mail: info@example.org", "Tourist-Info\nAm Markt 21\n28195 Bremen", "Ihre Notiz hier",
				"Zur Unterseite", "Seite A", "Seite B", "Notiz merken", "Suche", "Rathaus merken" }) {
			assertTrue(text, texts.contains(text));
		}
		// the opening hours as prepared, or as the CMS update has them
		assertTrue(texts.contains("Mo-Fr 10-18 Uhr\nSa 10-14 Uhr") || texts.contains("Mo-So 9-20 Uhr"));
		// An exact list, so another shown text in the footer, or another order, fails the test.
		assertEquals(List.of("Karte", "Notizen", "Einstellungen"), AppDriver.texts(page.findViewById(R.id.footer)));

		// the text with its links made clickable
		TextView text = AppDriver.withText(content,
				"Willkommen auf der Beispielseite. Mehr unter http://www.example.org oder per E-Mail an info@example.org.\nViel Spass in Bremen!");
		// Linkify has turned the web address into a span with its text as URL, and the e-mail
		// address into one with the mailto: scheme added.
		List<String> urls = new ArrayList<String>();
		for (URLSpan span : text.getUrls()) {
			urls.add(span.getURL());
		}
		assertEquals(List.of("http://www.example.org", "mailto:info@example.org"), urls);

		// the image with its three indoor POIs
		MainActivity.ImageViewWithPOI image = views(content, MainActivity.ImageViewWithPOI.class).get(0);
		assertNotNull(image.getDrawable());
		assertEquals(3, image.pois.size());

		// the slide loads its image and closes its progress dialog
		ImageView slide = null;
		// The last ImageView in layout order with an HttpAnimationDrawable background is taken as
		// the slide.
		for (ImageView view : views(content, ImageView.class)) {
			if (view.getBackground() instanceof HttpAnimationDrawable) {
				slide = view;
			}
		}
		// The animation runs while the image is still loading.
		assertTrue(((AnimationDrawable) slide.getBackground()).isRunning());
		String loading = page.getString(R.string.progress_slide_msg);
		// Both checks are needed: checking only isShowing would also pass before the progress
		// dialog has appeared at all.
		AppDriver.waitUntil("the slide to load", () -> dialogWith(loading) != null && !dialogWith(loading).isShowing());

		// the gallery shows the chosen image in its switcher; the image row shows its two images
		List<Gallery> galleries = views(content, Gallery.class);
		Gallery gallery = galleries.get(0);
		assertEquals(3, gallery.getCount());
		// Clicks the second of the three images, at position 1 with id 1, using the view the
		// gallery's adapter gives for it.
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		ImageSwitcher switcher = views(content, ImageSwitcher.class).get(0);
		assertNotNull(((ImageView) switcher.getCurrentView()).getDrawable());
		// The caption is looked up at the switcher's id minus one, so the page must give the
		// caption's TextView the id just below its switcher's.
		assertEquals("Dom", ((TextView) content.findViewById(switcher.getId() - 1)).getText().toString());
		// The second gallery in layout order is the image row.
		assertEquals(2, galleries.get(1).getCount());

		// the web elements: an HTML fragment and a file from the CMS
		List<WebView> webs = views(content, WebView.class);
		// The first web view gets its HTML as data with a base URL; the second loads a file by
		// URL.
		assertTrue(shadowOf(webs.get(0)).getLastLoadDataWithBaseURL().data
				.contains("<h3>Hinweis</h3><p>Der Wochenmarkt ist heute bis 14 Uhr geoeffnet.</p>"));
		assertTrue(shadowOf(webs.get(1)).getLastLoadedUrl().endsWith("/info.html"));
	}

	@Test
	public void aTapOnLinkTelephoneSmsOrEmailSendsItsIntent() throws Exception {
		Activity page = contentPage();

		// Each tap starts a chooser, and chosen unwraps the intent inside it.
		click(page, "Webseite: http://www.example.org/");
		Intent link = chosen(page);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.org/", link.getDataString());
		click(page, "Telefon: 0421 1234567");
		// The number keeps its space, just as the label shows it.
		assertEquals("tel:0421 1234567", chosen(page).getDataString());
		click(page, "SMS: 0170 1234567");
		assertEquals("sms:0170 1234567", chosen(page).getDataString());
		click(page, "E-Mail: info@example.org");
		Intent mail = chosen(page);
		// E-mail is sent with ACTION_SEND and the address in the EXTRA_EMAIL array, not as a data
		// URI.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void aButtonOpensItsChildPage() throws Exception {
		Activity page = contentPage();

		click(page, "Zur Unterseite");
		Activity child = app.follow();
		assertEquals("Unterseite", ((TextView) child.findViewById(R.id.headerText)).getText().toString());
		assertTrue(AppDriver.texts(root(child)).contains("Dies ist eine Unterseite der Beispielseite."));

		// Going back pops the child, then restarts and resumes the content page, so the next click
		// reaches its views.
		app.back();
		click(page, "Seite B");
		assertTrue(AppDriver.texts(root(app.follow())).contains("Text der Seite B."));
	}

	@Test
	public void theAudioButtonStartsAndStopsPlaybackAndTheVideoButtonItsVideo() throws Exception {
		Activity page = contentPage();

		MainActivity.AudioPlayButton audio = views(root(page), MainActivity.AudioPlayButton.class).get(0);
		// Playback starts asynchronously, so the test idles the looper until the shared player
		// plays.
		audio.performClick();
		AppDriver.waitUntil("the audio to play", () -> MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying());
		assertTrue(shadowOf(MainActivity.mediaPlayer).getSourceUri().toString().endsWith("/rundgang1.mp3"));
		// The stop takes effect within the click: the static player is null and the label is reset
		// without waiting.
		audio.performClick();
		assertNull(MainActivity.mediaPlayer);
		assertEquals("Rundgang anhoeren", audio.getText().toString());
		audio.performClick();
		AppDriver.waitUntil("the audio to play again", () -> MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying());
		// the minute of audio passes: the button shows start again, and a tap plays it once more
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		AppDriver.waitUntil("the button to be reset", () -> !audio.isPlaying);
		audio.performClick();
		AppDriver.waitUntil("the audio to play once more", () -> MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying());

		VideoView video = views(root(page), VideoView.class).get(0);
		click(page, "Film abspielen");
		// The tap starts the video and relabels the button, so the next click finds it by the stop
		// text.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		click(page, "Film anhalten");
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		// After stopping, the button shows the start text again.
		assertNotNull(AppDriver.withText(root(page), "Film abspielen"));
	}

	@Test
	public void imageAndVideoOpenTheirActivitiesWhichShowThem() throws Exception {
		Activity page = contentPage();

		// Opens ImageActivity, which shows the plan in a zoomable web view with the same POIs, in
		// the same order.
		views(root(page), MainActivity.ImageViewWithPOI.class).get(0).performClick();
		ImageActivity image = (ImageActivity) app.follow();
		ImageActivity.WebViewWithPOI zoom = views(image.findViewById(R.id.image), ImageActivity.WebViewWithPOI.class).get(0);
		List<String> pois = new ArrayList<String>();
		for (AbstractContentElement poi : zoom.pois) {
			pois.add(poi.getLabel());
		}
		assertEquals(List.of("Eingang", "Halle", "Cafe"), pois);
		assertTrue(shadowOf(zoom).getLastLoadDataWithBaseURL().data.contains("/mdpi/grundriss.png\">"));
		// the markers are placed in percent of the plan's pixel size
		assertEquals(320, zoom.width);
		assertEquals(240, zoom.heigth);
		app.back();

		// a tap on the video opens the video activity once
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created from here on, so the one the video activity creates
		// can be taken as the last entry.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		VideoView video = views(root(page), VideoView.class).get(0);
		// A down and an up at the same point 50 ms apart make a tap.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		VideoActivity player = (VideoActivity) app.follow();
		// follow took one started intent, so a second one left here would mean the tap opened the
		// video twice.
		assertNull(shadowOf(page).getNextStartedActivity());
		// the system creates the surface, the player reports it is prepared and the video's size
		SurfaceHolder holder = ((SurfaceView) player.findViewById(R.id.videoSurface)).getHolder();
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) player.findViewById(R.id.videoSurface))
				.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		MediaPlayer film = players.get(players.size() - 1);
		assertTrue(shadowOf(film).getSourceUri().toString().endsWith("/film.3gp"));
		// The player reports it is prepared and then the video's size; only after both does the
		// test expect playback and an activity that is still open.
		shadowOf(film).invokePreparedListener();
		player.onVideoSizeChanged(film, 176, 144);
		assertTrue(film.isPlaying());
		assertFalse(player.isFinishing());
	}
}
