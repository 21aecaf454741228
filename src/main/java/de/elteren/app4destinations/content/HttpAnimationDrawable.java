package de.elteren.app4destinations.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DataProvider;

import java.io.IOException;

/**
 * Repeatedly loads an image from a url in a background thread while started.
 * A change of the image is detected by comparing the pixels of three rows in
 * the middle of the image; the reload interval grows while the image stays
 * the same and shrinks when it changes.
 */
public class HttpAnimationDrawable extends AnimationDrawable {

	private Context context;
	private DataProvider dataProvider;
	private String url;
	private Drawable dummy;
	// set by the load thread, drawn on the UI thread
	private volatile Drawable loadedDrawable;
	private int[] bitmapPixels;
	private boolean isLoaded = false;
	private ProgressDialog pd;
	/**
	 * The reload interval starts at 10 ms. With factor 1, each unchanged reload doubles it: 10,
	 * 20, 40.
	 */
	private long duration = 10;
	private double factor = 1;
	private volatile boolean isStarted;
	// the running load thread; one left over from an earlier start ends its loop
	private volatile Thread loader;

	/**
	 * @param context
	 *            Application context
	 * @param filename
	 *            url of the image to load
	 * @param dataProvider
	 *            dataProvider used to load and resize the bitmaps
	 * @throws IOException
	 */
	public HttpAnimationDrawable(Context context, String filename, DataProvider dataProvider) throws IOException {
		this.context = context;
		this.url = filename;
		this.dataProvider = dataProvider;

		Bitmap bitmap = dataProvider.getBitmap(R.drawable.transparent100);
		// The placeholder is scaled by screenWidth / iconWidth.
		float resizeScale = (float) dataProvider.screenWidth / dataProvider.iconWidth;
		bitmap = dataProvider.resizeBitmap(bitmap, resizeScale, String.valueOf(R.drawable.transparent100));
		dummy = new BitmapDrawable(bitmap);

		// Add each frame for the animation.
		addFrame(dummy, 100);
		addFrame(dummy, 100);
		setOneShot(false);
	}

	@Override
	public void draw(Canvas canvas) {
		if (loadedDrawable == null)
			dummy.draw(canvas);
		else
			loadedDrawable.draw(canvas);
	}

	@Override
	public void stop() {
		AppUtils.log(getClass(), Log.INFO, "stop()");
		super.stop();
		// Clearing the flag and interrupting the load thread's sleep ends its loop now, not after
		// the current sleep, which may have grown long.
		isStarted = false;
		if (loader != null) {
			loader.interrupt();
		}
		AppUtils.log(getClass(), Log.INFO, "stop(), isRunning()=" + isRunning());
	}

	@Override
	public void start() {
		AppUtils.log(getClass(), Log.INFO, "start()");
		super.start();
		isStarted = true;

		// show progress dialog
		if (!isLoaded)
			pd = ProgressDialog.show(context, dataProvider.resources.getString(R.string.progress_header), dataProvider.resources.getString(R.string.progress_slide_msg), true, true);

		// start load thread
		setDrawable();

		AppUtils.log(getClass(), Log.INFO, "start(), isRunning()=" + isRunning());
	}

	private void setDrawable() {
		// The loop runs while isStarted and this is the latest load thread. A failed load is
		// logged and retried after the same interval.
		Thread t = new Thread(new Runnable() {
			public void run() {
				AppUtils.log(HttpAnimationDrawable.class, Log.DEBUG, "start loop setDrawable()");
				while (isStarted && loader == Thread.currentThread()) {
					try {
						loadDrawable();
						isLoaded = true;
						pd.dismiss();
					} catch (Exception e) {
						AppUtils.log(HttpAnimationDrawable.class, Log.ERROR, "cannot load file: " + url, e);
					}
					AppUtils.log(getClass(), Log.DEBUG, "setDrawable(): warte " + duration + " ms");
					try {
						// wait some moments
						Thread.sleep(duration);
					} catch (InterruptedException e) {
					}
				}
				AppUtils.log(HttpAnimationDrawable.class, Log.DEBUG, "end loop setDrawable()");
			}
		});
		loader = t;
		t.start();
	}

	/**
	 * Loads the image from the url. If <code>loadedDrawable</code> is still
	 * null, the image is resized to the screen width and stored. Otherwise the
	 * loaded image is compared with the image from the last loop: if the
	 * compared pixels are equal, the wait interval is increased; if they
	 * differ, the new image is stored and the wait interval is decreased.
	 * 
	 * @throws Exception
	 */
	private synchronized void loadDrawable() throws Exception {

		AppUtils.log(HttpAnimationDrawable.class, Log.DEBUG, "load file: " + url);

		if (loadedDrawable == null) {

			Bitmap bitmap = dataProvider.getBitmap(url);
			bitmapPixels = getBitmapPixels(bitmap);
			// Only the first image is scaled to the screen width, e.g. 320 px wide on a 480 px
			// screen gives scale 1.5.
			float resizeScale = (float) dataProvider.screenWidth / bitmap.getWidth();
			bitmap = dataProvider.resizeBitmap(bitmap, resizeScale, url);
			AppUtils.log(getClass(), Log.DEBUG, "bitmap: " + bitmap.getWidth() + "," + bitmap.getHeight() + ", resizeScale: " + resizeScale);
			loadedDrawable = new BitmapDrawable(bitmap);

		} else {

			Bitmap bitmap = dataProvider.getBitmap(url);
			if (equalsBitmapPixels(bitmapPixels, getBitmapPixels(bitmap))) {
				// scheint gleich zu sein
				// warten um fast das 2fache
				duration = (long) (duration * (factor + 1));
			} else {
				// scheint ungleich
				factor *= 0.9;
				// On a change, factor shrinks and the interval is divided by factor + 1. For
				// example, 40 / 1.9 gives 21 after the long cast. Later unchanged reloads then
				// grow by factor + 1 = 1.9 instead of 2. The interval stays at least the first
				// 10 ms: the long cast would bring it to 0, where no growth lifts it again.
				duration = Math.max(10, (long) (duration / (factor + 1)));
				// The reference pixels are replaced only on a change, so comparisons are always
				// against the image last shown.
				bitmapPixels = getBitmapPixels(bitmap);
				loadedDrawable = new BitmapDrawable(bitmap);

			}

			// A new BitmapDrawable has empty bounds and would draw nothing. Copying visibility,
			// state, level and bounds from the current frame draws it in the same place.
			loadedDrawable.setVisible(getCurrent().isVisible(), true);
			loadedDrawable.setState(getCurrent().getState());
			loadedDrawable.setLevel(getCurrent().getLevel());
			loadedDrawable.setBounds(getCurrent().getBounds());

		}
	}

	/**
	 * Samples three full rows starting at half the height. A 480x320 image gives rows 160 to 162,
	 * which is 1440 pixels. The image needs at least five rows, or getPixels throws.
	 */
	private int[] getBitmapPixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * 3];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, bitmap.getHeight() / 2, bitmap.getWidth(), 3);
		return pixels;
	}

	private boolean equalsBitmapPixels(int[] pixels1, int[] pixels2) {
		// A width change gives a different length and is always treated as a change.
		if (pixels1.length == pixels2.length) {
			for (int i = 0; i < pixels1.length; i++) {
				if (pixels1[i] != pixels2[i]) {
					AppUtils.log(getClass(), Log.DEBUG, "equalsBitmapPixels(): color unterschiedlich, i=" + i);
					return false;
				}
			}
			return true;
		} else {
			AppUtils.log(getClass(), Log.DEBUG, "equalsBitmapPixels(): length unterschiedlich: " + pixels1.length);
			return false;
		}
	}
}
