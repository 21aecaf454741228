package de.elteren.app4destinations.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elteren.app4destinations.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What a user does and sees on the list screens: the rows of a list, taps and long presses on
 * them, the options menu.
 */
public class ListScreens {

	/**
	 * Taps the view with this text on the top activity and brings up the page it opens.
	 */
	public static Activity open(AppDriver app, String text) {
		AppDriver.withText(app.top().getWindow().getDecorView(), text).performClick();
		return app.follow();
	}

	/**
	 * The labels of the rows, once all are shown.
	 */
	public static List<String> labels(ListView list) {
		AppDriver.waitUntil("all rows shown", () -> list.getChildCount() == list.getAdapter().getCount());
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			labels.add(((TextView) list.getChildAt(i).findViewById(R.id.listLabel)).getText().toString());
		}
		return labels;
	}

	/**
	 * Waits until the view shows these texts, and fails showing the difference if it does not.
	 */
	public static void waitForTexts(View view, List<String> expected) {
		try {
			AppDriver.waitUntil("the texts " + expected, () -> AppDriver.texts(view).equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, AppDriver.texts(view));
		}
	}

	public static View row(ListView list, String label) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (label.equals(((TextView) list.getChildAt(i).findViewById(R.id.listLabel)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + label + " in " + labels(list));
	}

	public static void tap(ListView list, String label) {
		View row = row(list, label);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the row until the long press is taken, then lifts the finger.
	 */
	public static void longPress(ListView list, String label) {
		View row = row(list, label);
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Whether the row shows the "done" icon of an enabled note.
	 */
	public static boolean isChecked(ListView list, String label) {
		ImageView icon = row(list, label).findViewById(R.id.listIcon);
		BitmapDrawable shown = (BitmapDrawable) icon.getDrawable().getCurrent();
		return shadowOf(shown.getBitmap()).getDescription().contains("drawable/erledigt ");
	}

	/**
	 * The titles of the options menu's sort sub-menu, in menu order.
	 */
	public static List<String> sortMenu(Activity activity) {
		List<String> titles = new ArrayList<String>();
		Menu sort = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_sort).getSubMenu();
		for (int i = 0; i < sort.size(); i++) {
			titles.add(sort.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/**
	 * Selects the item with this title in the sort sub-menu of the options menu, as the window
	 * hands a selection on to the activity.
	 */
	public static void sortBy(Activity activity, String title) {
		Menu sort = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_sort).getSubMenu();
		for (int i = 0; i < sort.size(); i++) {
			MenuItem item = sort.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no sort item " + title + " in " + sortMenu(activity));
	}

	/**
	 * Types the letters on the keyboard into the focused view of the activity.
	 */
	public static void type(Activity activity, String letters) {
		for (char c : letters.toUpperCase().toCharArray()) {
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + c);
			activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends View> T find(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				return type.cast(parent.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
