package de.elteren.app4destinations.content;

import android.app.Activity;
import android.widget.TextView;

import cms.CmsServer;

import de.elteren.app4destinations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the Robolectric host, as README.md says: the CMS stand-in, then MainActivity
 * as the launcher starts it; the media question is answered (-Dmedia=no for no), then each view
 * named in -Dclicks (texts separated by commas) is clicked and the screen it opens is brought up.
 * Each screen is printed with its texts and drawn into target/screen-<n>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de")
public class StartApp {
	private int screens = 0;

	@Test
	public void start() throws Exception {
		CmsServer cms = AppDriver.startCms();
		try {
			AppDriver app = new AppDriver();
			show(app.launch());
			AppDriver.answer(app.top().getString(R.string.load_media_data),
					"no".equals(System.getProperty("media")) ? android.content.DialogInterface.BUTTON_NEGATIVE
							: android.content.DialogInterface.BUTTON_POSITIVE);
			show(app.follow());
			String clicks = System.getProperty("clicks", "");
			for (String text : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
				TextView view = AppDriver.withText(app.top().getWindow().getDecorView(), text.trim());
				if (view == null) {
					System.out.println("no view with the text: " + text);
					return;
				}
				view.performClick();
				show(app.follow());
			}
		} finally {
			cms.stop();
		}
	}

	private void show(Activity activity) throws Exception {
		AppDriver.waitUntil("the screen to settle", () -> true);
		Thread.sleep(1000);
		AppDriver.waitUntil("the screen to settle", () -> true);
		String file = "target/screen-" + (++screens) + ".png";
		AppDriver.screenshot(activity, file);
		System.out.println("== screen " + screens + ": " + activity.getClass().getSimpleName() + " (" + file + ")");
		TextView header = activity.findViewById(R.id.headerText);
		if (header != null) {
			System.out.println("header: " + header.getText());
		}
		for (String text : AppDriver.texts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text.replace('\n', ' '));
		}
	}
}
