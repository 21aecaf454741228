package de.elteren.app4destinations.content;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import de.elteren.app4destinations.R;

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
}
