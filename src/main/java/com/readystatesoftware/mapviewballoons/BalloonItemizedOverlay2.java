package com.readystatesoftware.mapviewballoons;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

/**
 * An abstract extension of ItemizedOverlay for displaying an information balloon
 * upon screen-tap of each marker overlay.
 */
public abstract class BalloonItemizedOverlay2<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	private int viewOffset;
	final MapController mc;
	private int currentFocussedIndex;
	private Item currentFocussedItem;
	
	protected float mHeading = 0;
    public Matrix invertedMatrix;
    
	/**
	 * Create a new BalloonItemizedOverlay
	 * 
	 * @param defaultMarker - A bounded Drawable to be drawn on the map for each item in the overlay.
	 * @param mapView - The view upon which the balloons will be displayed.
	 */
	public BalloonItemizedOverlay2(Drawable defaultMarker, MapView mapView, ViewGroup parent) {
		super(defaultMarker);
		this.mapView = mapView;
		viewOffset = 0;
		mc = mapView.getController();
	}

	/**
	 * Set the vertical distance between the marker and the bottom of the information
	 * balloon. The default is 0 which works well for center bounded markers. If your
	 * marker is center-bottom bounded, call this method with the height of the marker
	 * to draw the balloon neatly above the marker.
	 * 
	 * @param pixels - The padding between the balloon and the marker.
	 */
	public void setBalloonBottomOffset(int pixels)
	{
		viewOffset = pixels;
	}

	/**
	 * Returns the bottom padding offset, in pixels.
	 */
	public int getBalloonBottomOffset()
	{
		return viewOffset;
	}
	
	/**
	 * Override this method to handle a "tap" on a balloon. By default, does nothing
	 * and returns false.
	 * 
	 * @param index - The index of the item whose balloon is tapped.
	 * @return true if you handled the tap, otherwise false.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected final boolean onTap(int index) {
		// Store the focus before building the balloon: the balloon's touch listener reports this
		// index and item back through onBalloonTap.
		currentFocussedIndex = index;
		currentFocussedItem = createItem(currentFocussedIndex);
		createAndDisplayBalloonOverlay();
		// Centre the map on the tapped marker. Returning true consumes the tap so no other overlay
		// handles it.
		mc.animateTo(currentFocussedItem.getPoint());
		return true;
	}
	
	/**
	 * Creates the balloon view for the focussed item.
	 */
	protected BalloonOverlayView2<Item> createBalloonOverlayView() {
		return new BalloonOverlayView2<Item>(getMapView().getContext(), getBalloonBottomOffset(), getMapView());
	}

	/**
	 * Expose map view to subclasses.
	 * Helps with creation of balloon views.
	 */
	protected MapView getMapView() {
		return this.mapView;
	}

	/**
	 * Removes the existing balloon children, so only the newly added balloon stays on the map.
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {

		for (int i = 0; i < mapView.getChildCount(); i++) {
			if(mapView.getChildAt(i) instanceof BalloonOverlayView2) {
				mapView.removeViewAt(i--);
			}
		}
	}


	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
			float startX;
			float startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.println(Log.INFO, "App4Destinations", getClass().getSimpleName() + ": " + "-------------BalloonItemizedOverlay.onTouch(), v: " + v.getId() + ", event: " + event);
				
				View mainLayout = ((View)v.getParent()).findViewById(R.id.balloon_main_layout);
				Drawable bg = mainLayout.getBackground(); 
				// Returning true for ACTION_DOWN is what lets this listener receive the matching
				// ACTION_UP. The pressed state is set by hand on the main layout's background, so
				// the whole balloon looks pressed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] states = {android.R.attr.state_pressed};
					if (bg.setState(states)) {
						bg.invalidateSelf();
					}
					startX = event.getX();
					startY = event.getY();
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// An empty state array clears the pressed look.
					int[] states = {};
					if (bg.setState(states)) {
						bg.invalidateSelf();
					}
					float endX = event.getX();
					float endY = event.getY();
					// only treat it as a tap if the finger did not move too far
				    if ((Math.abs(startX - endX) < 40) && (Math.abs(startY - endY)<40)) {
						BalloonItemizedOverlay2.this.onBalloonTap(currentFocussedIndex, currentFocussedItem);
					}
					return true;
				}
				return false;
			}
			
			public boolean onTouch1(View v, MotionEvent event) {
				Log.println(Log.INFO, "App4Destinations", getClass().getSimpleName() + ": " + "-------------BalloonItemizedOverlay.onTouch(), v: " + v.getId() + ", event: " + event);
				boolean result = true;
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						BalloonItemizedOverlay2.this.onBalloonTap(currentFocussedIndex, currentFocussedItem);
					} else {
						result = false;
					}
				}
				return result;
			}
		};
	}

	/**
	 * Each tap builds a new balloon view and adds it as a child of the map view.
	 */
	private void createAndDisplayBalloonOverlay() {
		BalloonOverlayView2<Item> balloonView = createBalloonOverlayView();
		View clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
		clickRegion.setOnTouchListener(createBalloonTouchListener());
        List<Overlay> mapOverlays = mapView.getOverlays();
        if (mapOverlays.size() > 0) {
			hideOtherBalloons(mapOverlays);
		}
		if (currentFocussedItem != null) {
			balloonView.setData(currentFocussedItem);
		}
		GeoPoint point = currentFocussedItem.getPoint();
		// BOTTOM_CENTER anchors the balloon's bottom centre on the item's point, so the balloon
		// sits above the marker.
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				point,
				MapView.LayoutParams.BOTTOM_CENTER);
		// Set the stored heading first, so that rotateBalloon animates from the current heading to
		// the same heading. The balloon then appears already turned, before it is added.
		balloonView.setRotation(mHeading, invertedMatrix);
		balloonView.rotateBalloon(mHeading, invertedMatrix);
		mapView.addView(balloonView, params);
	}
	
	public void rotate(float newHeading, Matrix matrix) {
		
		// Keep the heading and matrix so that balloons created later start at this heading.
		mHeading = newHeading;
        invertedMatrix = matrix;
        
        for (int i = 0; i < mapView.getChildCount(); i++) {
			if(mapView.getChildAt(i) instanceof BalloonOverlayView2){
				BalloonOverlayView2<Item> balloonView = (BalloonOverlayView2<Item>) mapView.getChildAt(i);
				balloonView.setRotation(mHeading, invertedMatrix);
				balloonView.rotateBalloon(mHeading, invertedMatrix);
			}
		}
	}
	
}
