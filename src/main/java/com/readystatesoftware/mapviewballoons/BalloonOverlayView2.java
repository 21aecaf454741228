/*
 * Shows an information balloon on a map as a frame around an inflated layout with a title, a
 * snippet and a close button. The owner fills it with setData and turns it with rotateBalloon,
 * which applies an instant rotation starting from the last stored heading. The heading and matrix
 * fields keep the last angle, so each rotation continues from where the previous one ended.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * View for drawing a simple information balloon on the screen.
 */
public class BalloonOverlayView2<Item extends OverlayItem> extends FrameLayout {

	protected float mHeading = 0;
    protected Matrix invertedMatrix;
	
	private MapView mapView;

	public BalloonOverlayView2(Context context, int balloonBottomOffset, MapView mapView) {
		super(context);

		this.mapView = mapView;
		// The bottom padding lifts the balloon content above its anchor point by the offset in
		// pixels.
		setPadding(10, 0, 10, balloonBottomOffset);
		
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		
		addView(setupView(context), params);
	}

	/**
	 * Inflate the balloon view from a layout resource.
	 * May be overriden to use custom layout.
	 */
	protected LinearLayout setupView(Context context) {
		
		// inflate and get handle to balloon layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflating with a null parent means the root's XML layout params are not used, so the
		// params built in the constructor decide its size.
		LinearLayout	layout = (LinearLayout) inflater.inflate(R.layout.balloon_overlay, null);

		ImageView closeButton = (ImageView)layout.findViewById( R.id.balloon_close );
		closeButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides this whole frame, not only the inflated layout, and keeps the view
				// attached to the map.
				setVisibility(GONE);
			}
		});

		return layout;
	}

	/**
	 * Sets the view data from a given overlay item.
	 */
	public void setData(Item item) {
		setBalloonData(item, null);
	}

	/**
	 * Sets the view data from a given overlay item.
	 * Override to add custom functionality (like click actions on buttons).
	 */
	protected void setBalloonData(Item item, ViewGroup parent) {
		TextView title = (TextView) findViewById(R.id.balloon_item_title);
		TextView snippet = (TextView) findViewById(R.id.balloon_item_snippet);
		// A missing title or snippet is cleared and made INVISIBLE, so it still takes up space in
		// the layout.
		if (item.getTitle() != null) {
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setText("");
			title.setVisibility(INVISIBLE);
		}
		if (item.getSnippet() != null) {
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setText("");
			snippet.setVisibility(INVISIBLE);
		}
	}
	public void setRotation(float heading, Matrix matrix) {
		
		mHeading = heading;
        invertedMatrix = matrix;
	}
	
	public void rotateBalloon(float newHeading, Matrix matrix) {
		
		Log.println(Log.INFO, "App4Destinations", getClass().getSimpleName() + ": " + "------------------------rotateBalloon() from " + mHeading + " to " + newHeading);
        // The pivot is the horizontal middle of the bottom edge, so the balloon turns around the
        // point it is anchored at; after setRotation with the same heading, start and end match
        // and the view simply holds that angle.
        final RotateAnimation rAnim = new RotateAnimation(mHeading, newHeading,
				Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 1.0f);
        rAnim.setInterpolator(new LinearInterpolator());
        rAnim.setStartOffset(0);
        // With zero duration and fillAfter, the angle applies at once and stays after the
        // animation ends.
        rAnim.setDuration(0);
        rAnim.setFillAfter(true);
        rAnim.setFillEnabled(true);
		startAnimation(rAnim);
		mHeading = newHeading;
        invertedMatrix = matrix;
	}
}
