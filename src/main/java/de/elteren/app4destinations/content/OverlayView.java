/*
 * Shows a drawable as the background of a plain view at a fixed alpha of 220, sized and placed
 * inside a FrameLayout by the constructor arguments. startFadeOut moves to the UI thread, which
 * starts a worker thread that sets the drawable's alpha back to that maximum and requests a
 * redraw.
 */
package de.elteren.app4destinations.content;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class OverlayView extends View {
	private MainActivity activity;
	private Drawable image;
	private static final int maxAlpha = 220;
	private Thread fadeOut = null;

	public OverlayView(MainActivity activity, Drawable image, Integer width, Integer height, int gravity) {
		super(activity);
		this.activity = activity;
		this.image = image;
		this.image.setAlpha(maxAlpha);
		setBackgroundDrawable(this.image);

		// A null width or height falls back to WRAP_CONTENT.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width == null ? FrameLayout.LayoutParams.WRAP_CONTENT : width,
				height == null ? FrameLayout.LayoutParams.WRAP_CONTENT : height);
		layoutParams.gravity = gravity;
		setLayoutParams(layoutParams);
	}

	public OverlayView(MainActivity activity, int idImage, Integer width, Integer height, int gravity) {
		this(activity, activity.getDataProvider().getDrawable(idImage, 1f), width, height, gravity);
	}

	public void startFadeOut() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fadeOut = new Thread(new Runnable() {
					@Override
					public void run() {
						image.setAlpha(maxAlpha);
						// postInvalidate is the form of invalidate that may be called from a
						// thread other than the UI thread.
						postInvalidate();
					}
				});
				// started where it is made: a call off the UI thread finds it made, and each call
				// starts its own
				fadeOut.start();
			}
		});
	}

}
