package de.elteren.app4destinations.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cms.CmsServer;

import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DataProvider;
import de.elteren.app4destinations.data.ViewCache;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app on the Robolectric host as a user and the system would: starts it from the
 * launcher, answers dialogs, and brings up each activity the app starts, pausing and stopping the
 * one below it.
 */
public class AppDriver {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	/**
	 * Starts the CMS stand-in on this machine, at the port of the app's server_url. The fixed
	 * outside URLs (nextbike, directions) reach it through the JVM's proxy setting.
	 */
	public static CmsServer startCms() throws Exception {
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return CmsServer.start(port);
	}

	/**
	 * The CMS stand-in, running during each test of a class: @Rule public final AppDriver.Cms cms.
	 */
	public static class Cms extends ExternalResource {
		private CmsServer server;

		@Override
		protected void before() throws Exception {
			server = startCms();
		}

		@Override
		protected void after() {
			server.stop();
		}

		public void stop() {
			server.stop();
		}
	}

	/**
	 * A fresh install: the app of an earlier run is ended (its database closed, which ends its
	 * caching thread) and its statics are dropped.
	 */
	public AppDriver() throws Exception {
		try {
			DataProvider.destroyInstance();
		} catch (RuntimeException e) {
			// its receiver went with the earlier run's application
		}
		setStatic(DataProvider.class, "instance", null);
		setStatic(ViewCache.class, "instance", null);
		setStatic(MainActivity.class, "activeHandleCall", null);
		MainActivity.parentData4NextActivity = null;
		MainActivity.exitApp = false;
		MainActivity.isMute = false;
		MainActivity.pois = null;
		MainActivity.edgeLists.clear();
		MainActivity.expliciteEdges.clear();
		setStatic(MainActivity.class, "dateNote", null);
		Field graphs = MainActivity.class.getDeclaredField("directedGraphs");
		graphs.setAccessible(true);
		((java.util.Map<?, ?>) graphs.get(null)).clear();
		DataProvider.imageCache.clear();
		Robolectric.setupContentProvider(NoExpansionFile.class, "de.elteren.app4destinations.ZipFileContentProvider");
	}

	/**
	 * No expansion file is installed: its files cannot be opened, as on a device without it
	 * (Robolectric would otherwise hand out a stream that fails on reading).
	 */
	public static class NoExpansionFile extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			throw new FileNotFoundException(uri.toString());
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Starts MainActivity as the launcher intent does.
	 */
	public MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("de.elteren.app4destinations", MainActivity.class.getName());
		stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
		return (MainActivity) top();
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the main looper until the condition holds; background threads go on meanwhile.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits for the dialog with the given title and clicks one of its buttons
	 * (DialogInterface.BUTTON_POSITIVE, ...).
	 */
	public static void answer(String title, int button) {
		waitUntil("dialog " + title, () -> dialog(title) != null);
		AlertDialog dialog = dialog(title);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog dialog(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/**
	 * Waits until the top activity has started another one and brings that up, as the system
	 * does: the old one is paused, the new one created, started and resumed, the old one
	 * stopped.
	 */
	public Activity follow() {
		Activity from = top();
		waitUntil("an activity started by " + from.getClass().getSimpleName(),
				() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<? extends Activity> old = stack.get(stack.size() - 1);
		old.pause();
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			stack.add(Robolectric.buildActivity(c, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		old.stop();
		shadowOf(Looper.getMainLooper()).idle();
		return top();
	}

	/**
	 * Back to the activity below, as the back key does.
	 */
	public Activity back() {
		ActivityController<? extends Activity> old = stack.remove(stack.size() - 1);
		old.pause();
		stack.get(stack.size() - 1).restart().resume();
		old.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return top();
	}

	/**
	 * The first start: the splash, the media question answered, and the home page brought up.
	 */
	public Activity startToHomePage(boolean cacheMedia) {
		launch();
		answer(top().getString(R.string.load_media_data),
				cacheMedia ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		return follow();
	}

	/**
	 * The texts of all shown TextViews (buttons included) below the view, in layout order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	/**
	 * The shown view with this text.
	 */
	public static TextView withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Draws the activity's window into a PNG file.
	 */
	public static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
