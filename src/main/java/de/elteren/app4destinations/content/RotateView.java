/*
 * Rotates its child views against the device heading so that they stay compass-aligned.
 * onSensorChanged stores the heading from values[0], redraws, and passes the heading and the
 * shared inverse matrix to each MapOverlay of mapView. dispatchDraw rotates the canvas about the
 * centre and records the inverse matrix, which dispatchTouchEvent uses to map touches back into
 * the children's unrotated coordinates. Children are measured as squares of the longer side times
 * SQ2 and centred, so the rotated content covers the whole view.
 */
package de.elteren.app4destinations.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.elteren.app4destinations.AppUtils;

public class RotateView extends ViewGroup implements SensorEventListener{
	private float mHeading = 0;
	private Matrix invertedMatrix = new Matrix();
	private float[] tempLocation = new float[2];
	private Context context;
	/**
	 * Must be assigned before the first sensor change, because the posted runnable reads its
	 * overlays.
	 */
	public MapView mapView;
	private static final float SQ2 = 1.41421356237f;
	
	public RotateView(Context context) {
		super(context);
		this.context = context;
	}

	public RotateView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			// Zero readings are ignored, and changes of 2 or less are dropped to limit redraws:
			// from 90, a reading of 91.5 is skipped and 93 is taken. The difference is not
			// wrapped, so a change from 359 to 1 counts as 358.
			if (event.values[0] != 0 && Math.abs(mHeading - event.values[0]) > 2) {
				mHeading = event.values[0];
				invalidate();
				new Handler().post(new Runnable() {
					public void run() {
						for (Overlay overlay : mapView.getOverlays()) {
							if (overlay instanceof UserMapOverlay) {
								// UserMapOverlay is tested first, so an overlay matching both
								// types is only logged and never rotated.
								AppUtils.log(getClass(), Log.ERROR, "onSensorChanged(): UserMapOverlay.rotate() is not implemented");
							}
							else if (overlay instanceof MapOverlay) {
								((MapOverlay) overlay).rotate(mHeading, invertedMatrix);
							}
						}
					}
				});
			}
		}
	}

	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-mHeading, getWidth() * 0.5f, getHeight() * 0.5f);
		// keep the inverse so touch events can be mapped back into the rotated space
		canvas.getMatrix().invert(invertedMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		float[] location = tempLocation;
		location[0] = ev.getX();
		location[1] = ev.getY();
		// Before the first draw invertedMatrix is the identity, so touches pass through unchanged.
		invertedMatrix.mapPoints(location);
		ev.setLocation(location[0], location[1]);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int w = getWidth();
		final int h = getHeight();
		final int ct = getChildCount();
		for (int i = 0; i < ct; i++) {
			final View c = getChildAt(i);
			final int width = c.getMeasuredWidth();
			final int height = c.getMeasuredHeight();
			// Children are larger than the view, so the offsets go negative: a 1131-pixel child in
			// a 480 by 800 view gets left -325 and top -165.
			final int left = (w - width) / 2;
			final int top = (h - height) / 2;
			c.layout(left, top, left + width, top + height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		
		// children are sized to the diagonal so rotated content still covers the whole view
		int newMeasureSpec;
		// Example: a 480 by 800 view gives (int)(800 * SQ2) = 1131 for both child dimensions.
		if (w > h)
			newMeasureSpec = MeasureSpec.makeMeasureSpec((int) (w * SQ2), MeasureSpec.EXACTLY);
		else
			newMeasureSpec = MeasureSpec.makeMeasureSpec((int) (h * SQ2), MeasureSpec.EXACTLY);
		
		int ct = getChildCount();
		for (int i = 0; i < ct; i++) {
			View c = getChildAt(i);
			c.measure(newMeasureSpec, newMeasureSpec);
		}
		
		// super.onMeasure sets this view's own size from the original specs, not from the enlarged
		// one.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
