/*
 * Shows a tour's content on a Google map as markers and drawn lines, and guides the user along the
 * tour from live location fixes. Every marker lives in overlayItems, and the base class reads it
 * through size() and createItem(), so each change is followed by doPopulate(). addTour turns track
 * points into line segments and edge elements into waypoints, and records their start points in
 * the parallel lists edges and edgeFroms. Navigation mode needs a location item, at least one tour
 * and a provider location. In that mode each setLocation recentres the map, checks nearby
 * waypoints and tour POIs, and fills the hint panel with text and audio. A drag pauses this until
 * the panel is tapped.
 */
package de.elteren.app4destinations.content;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay2;

import de.elteren.app.Constants;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app.elements.Audio;
import de.elteren.app.elements.Edge;
import de.elteren.app.elements.POI_Outdoor;
import de.elteren.app.elements.Text;
import de.elteren.app.elements.Track;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.DataProvider;

import java.util.ArrayList;
import java.util.List;

import utils.Utils;

/**
 * Tours are stored as lists of two-point segments, each with a Paint at the same index, and draw()
 * paints the segments under the markers on every frame.
 */
public class MapOverlay extends BalloonItemizedOverlay2<OverlayItem> implements Constants {
	private MapActivity activity;
	private DataProvider dataProvider;
	private MapView mapView;
	/**
	 * The base class reads this list by index, so callers change it and then call doPopulate() so
	 * the shown markers match.
	 */
	private ArrayList<ContentOverlayItem> overlayItems = new ArrayList<ContentOverlayItem>();
	/**
	 * Tour points that have no marker but still count for the bounding box in
	 * setMinZoomLevel4Map() and getCenterPoint().
	 */
	private ArrayList<GeoPoint> additionalPointsOfMap = new ArrayList<GeoPoint>();
	/**
	 * True while a location item is in overlayItems, and it is one of the three conditions of
	 * isNavigationMode(); setLocation keeps at most one such item.
	 */
	private boolean hasLocation = false;
	/**
	 * Tour POIs that have already raised a dialog; an entry is dropped only once the user is more
	 * than 50 m outside its radius, so one approach raises one dialog.
	 */
	private ArrayList<OverlayItem> poisProxAlert = new ArrayList<OverlayItem>();
	/**
	 * Parallel to edgeFroms: index i of both lists describes the same edge, and checkEdgeHint
	 * depends on that.
	 */
	private ArrayList<AbstractContentElement> edges = new ArrayList<AbstractContentElement>();
	private ArrayList<GeoPoint> edgeFroms = new ArrayList<GeoPoint>();
	/**
	 * Edges whose hint has been shown, re-armed by the same 50 m rule as poisProxAlert but
	 * measured beyond radius plus margin.
	 */
	private ArrayList<Edge> edgeProxAlerts = new ArrayList<Edge>();
	/**
	 * tours and tourPaints grow together in addTour, and draw() pairs them by index.
	 */
	private ArrayList<List<GeoPoint[]>> tours = new ArrayList<List<GeoPoint[]>>();
	private ArrayList<Paint> tourPaints = new ArrayList<Paint>();
	/**
	 * Drawn in draw() as polylines, each with the Paint at the same index in routePaints.
	 */
	private ArrayList<List<GeoPoint>> routes = new ArrayList<List<GeoPoint>>();
	private ArrayList<Paint> routePaints = new ArrayList<Paint>();
	/**
	 * Set by a drag in navigation mode, which stops setLocation from recentring and checking
	 * hints; cleared when the hint icon or text is tapped.
	 */
	private boolean isNavigationModeStopped = false;
	/**
	 * Until the first waypoint is matched, any edge in range counts; after that the direction of
	 * travel must fit as well.
	 */
	private boolean isFirstWaypointReached = false;
	/**
	 * draw() fits the zoom only while this is set, and at most once because of firstDraw.
	 */
	public boolean calculateMinZoomLevel = false;
	private boolean firstDraw = true;
	
	private final boolean BOUND_CENTER_BOTTOM = false;
	private final boolean showAllEdgeHints = true;
	/**
	 * The fix from the previous checkEdgeHint call, null until the first one; it gives the
	 * direction of travel and tells setLocation whether a fix is the first.
	 */
	private GeoPoint previousLocation = null;
	/**
	 * The last hint shown, which is shown again when a paused navigation resumes.
	 */
	private Edge previousEdge = null;

	public MapOverlay(DataProvider dataProvider, MapActivity activity, MapView mapView, ViewGroup view) {
		// No default marker is passed because createItem gives every item its own marker built
		// from item.bitmap.
		super(null, mapView, view);
		this.dataProvider = dataProvider;
		this.activity = activity;
		this.mapView = mapView;
	}

	@Override
	protected OverlayItem createItem(int i) {
		ContentOverlayItem item = overlayItems.get(i);
		if (item.isWayPoint && item.poi != null && item.poi.getFirstTypeValue("icon").startsWith("Navi_")) {
			Edge edge = (Edge) item.poi;
			int fromDirection = (edge.getFromDirection() + 180) % 360;
			Matrix matrix = new Matrix();
			matrix.setRotate(fromDirection, item.bitmap.getWidth() / 2, item.bitmap.getHeight() / 2);
			BitmapDrawable drawable = new BitmapDrawable(Bitmap.createBitmap(item.bitmap, 0, 0, item.bitmap.getWidth(), item.bitmap.getHeight(), matrix, true));			
			item.setMarker(boundCenter(drawable));
		}
		else if (item.getMarker(0) == null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(mHeading, item.bitmap.getWidth() / 2, item.bitmap.getHeight() / 2);
			BitmapDrawable drawable = new BitmapDrawable(Bitmap.createBitmap(item.bitmap, 0, 0, item.bitmap.getWidth(), item.bitmap.getHeight(), matrix, true));
			item.setMarker(boundCenter(drawable));
		}		
		return item;
	}

	/**
	 * The base class takes its item count from here, so it must stay in step with what createItem
	 * can index.
	 */
	public int size() {
		return overlayItems.size();
	}

	@Override
	public void rotate(float rotationInDegrees, Matrix invertedMatrix) {
		AppUtils.log(getClass(), Log.INFO, "---------------rotate("+rotationInDegrees+", "+invertedMatrix+")");
		super.rotate(rotationInDegrees, invertedMatrix);
		
		for (int i = 0; i < size(); i++) {
			ContentOverlayItem item = overlayItems.get(i);
			if (item.isPOI || item.isTourPOI || item.isLocation) {
				item.setMarker(null);
			}
		}
		doPopulate();
	}
	
	/**
	 * Only appends the item; the caller has to call doPopulate(). With isPopUp the balloon is
	 * opened once the UI thread runs the posted tap.
	 */
	private void addOverlayItem(ContentOverlayItem item, Bitmap bitmap, AbstractContentElement itemRow, boolean isPopUp) {
		item.poi = itemRow;
		item.bitmap = bitmap;
		overlayItems.add(item);
		if (isPopUp) {
			onTap(item);
		}
	}

	/**
	 * Stops after the first location item, so the list is never changed while it is still being
	 * walked. hasLocation is cleared even when no item was found.
	 */
	public void removeLocation() {
		if (hasLocation) {
			for (int i = 0; i < size(); i++) {
				ContentOverlayItem item = overlayItems.get(i);
				if (item.isLocation) {
					AppUtils.log(getClass(), "removeLocation()", Log.DEBUG, "overlayItems: "
							+ size() + ", remove location: " + item);
					overlayItems.remove(item);
					break;
				}
			}
		}
		hasLocation = false;
	}
	
	/**
	 * Order matters here: the old location item goes first, so hasLocation is false and the new
	 * item is always added. The navigation check comes after that, because it needs hasLocation to
	 * be true.
	 */
	public void setLocation(ContentOverlayItem location, AbstractContentElement locationRow) {
		AppUtils.log(getClass(), "setLocation()", Log.INFO, "locationRow=" + locationRow + ", location=" +location.getPoint() +", previousLocation="+previousLocation);
		location.isLocation = true;
		removeLocation();
		if (!hasLocation) {
			// Falls back to marker_location when the row's icon cannot be loaded.
			BitmapDrawable drawable = dataProvider.getDrawable(locationRow.getIcon(), 1.0f, R.drawable.marker_location);
			AppUtils.log(getClass(), "setLocation()", Log.DEBUG, "overlayItems: "
					+ size() + ", add location: " + location);
			addOverlayItem(location, drawable.getBitmap(), null, false);
			hasLocation = true;
		}
		
		if (isNavigationMode() && !isNavigationModeStopped) {
			AppUtils.log(getClass(), "setLocation()", Log.DEBUG, "setCenter to location: "+location.getPoint());
			mapView.getController().animateTo(location.getPoint());
			mapView.getController().setCenter(location.getPoint());
			
			// Both sides are evaluated, so checkEdgeHint runs on every fix (it sets previousLocation
			// itself). The start-point prompt appears only when the first fix matched no edge.
			if (previousLocation == null & !checkEdgeHint(location)) {
				// A temporary edge that carries the start-point prompt; it is kept as
				// previousEdge, so resuming navigation shows the prompt again.
				previousEdge = new Edge(null, "startpunkt100.png");
				AbstractContentElement text = new Text(false, "Bitte gehen sie zum Startpunkt bzw. zu einem beliebigen Punkt auf der Tour");
				previousEdge.addElement(text);
				updateHintLayout(previousEdge);
			}
			// Runs after the edge check, on every fix while navigation is active.
			checkProximityAlert(location);
		}
		
		// The new location item only shows after populate, and the same holds for any waypoint
		// removed by checkEdgeHint.
		doPopulate();
	}

	/**
	 * Renders a TextView laid out at 200 by 200 pixels into a bitmap. The drawing cache is copied
	 * before it is turned off, because turning it off releases the cache bitmap.
	 */
	public BitmapDrawable createFromView(int position) {
		TextView tv = new TextView(activity);
		tv.setText("blabla");
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(Color.BLACK);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.log(getClass(), Log.INFO, "-------------onClick("+v+")");
				v.setBackgroundColor(Color.BLUE);
				getMapView().removeView(v);
			}
		});
		tv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppUtils.log(getClass(), Log.INFO, "-------------onTouch("+v+")");
				v.setBackgroundColor(Color.BLUE);
				getMapView().removeView(v);
				return true;
			}
		});
		tv.setDrawingCacheEnabled(true);
		tv.layout(0, 0, 200, 200);
		tv.buildDrawingCache();
		Bitmap resizedBitmap = Bitmap.createBitmap(tv.getDrawingCache());
		tv.setDrawingCacheEnabled(false);
		return new BitmapDrawable(resizedBitmap);
	}

	/**
	 * Among tour POIs, picks the nearest one that lies inside its own alert radius and has not
	 * been alerted yet. For a radius of 30 m, a POI at 25 m triggers; between 30 and 80 m nothing
	 * changes; beyond 80 m it is re-armed. At most one dialog is raised per call.
	 */
	private void checkProximityAlert(final OverlayItem location) {
		AppUtils.log(getClass(), "checkProximityAlert()", Log.DEBUG, "location: " + location.getPoint());
		ContentOverlayItem nearestPOI = null;
		// Any real distance is below this start value, so the first POI in range always wins the
		// first comparison.
		double nearestDistance = Integer.MAX_VALUE;

		for (int i = 0; i < size(); i++) {
			ContentOverlayItem poi = overlayItems.get(i);
			if (poi.isTourPOI) {
				POI_Outdoor poiRow = (POI_Outdoor) poi.poi;
				double proxAlertRadius = poiRow.getProximityAlertRadius();
				double distance = AppUtils.getDistance(location.getPoint(), poi.getPoint());
				AppUtils.log(getClass(), "checkProximityAlert()", Log.DEBUG, "POI: " + poi.getTitle() + ", proxAlertRadius: "
						+ proxAlertRadius + ", distance: " + distance);
				if (distance < proxAlertRadius && distance < nearestDistance && !poisProxAlert.contains(poi)) {
					nearestDistance = Math.min(nearestDistance, distance);
					nearestPOI = poi;
				}
				else if (distance > proxAlertRadius + 50) {
					poisProxAlert.remove(poi);
				}
			}
		}

		if (nearestPOI != null) {
			poisProxAlert.add(nearestPOI);
			// The index is taken when the dialog is built, and the Yes button opens the POI at
			// that index.
			final int index = overlayItems.indexOf(nearestPOI);
			AppUtils.log(getClass(), "checkProximityAlert()", Log.INFO, "notification für POI: "
					+ nearestPOI.getTitle() + ", distance: " + nearestDistance);
			dataProvider.doNotification();
			final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setTitle(nearestPOI.getTitle());
			dialog.setMessage(dataProvider.resources.getString(R.string.show_poi));
			dialog.setIcon(nearestPOI.getMarker(2));
			dialog.setPositiveButton(dataProvider.resources.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.performHapticFeedback(activity.getCurrentFocus(), false);
							showPOI(index);
							dialog.dismiss();
						}

					});
			dialog.setNegativeButton(dataProvider.resources.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.performHapticFeedback(activity.getCurrentFocus(), false);
							dialog.dismiss();
						}

					});
			// The dialog is shown on the UI thread, so it works when a location update arrives on
			// another thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
		}
	}

	/**
	 * Finds the nearest edge start point that is in range and not yet announced, shows its hint,
	 * and returns whether one was found. In range means within 5 m, or within the radius plus a
	 * margin of a quarter of the radius clamped to 5..20 m. A radius of 10 gives 5, 40 gives 10,
	 * and 200 gives 20. Each edge is checked on its own, so one failing edge is logged and the
	 * loop goes on.
	 */
	private boolean checkEdgeHint(final OverlayItem location) {
		AppUtils.log(getClass(), "checkEdgeHint()", Log.DEBUG, "location: " + location + ", edgeFroms: "
				+ edgeFroms.size());
		Edge nearestEdge = null;
		double nearestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < edgeFroms.size(); i++) {
			Edge edge = (Edge) edges.get(i);
			GeoPoint edgeFrom = edgeFroms.get(i);
			try {
				double distance = AppUtils.getDistance(location.getPoint(), edgeFrom);
				double proxAlertRadius = edge.getProximityAlertRadius();
				AppUtils.log(getClass(), "checkEdgeHint()", Log.DEBUG, "edge: " + edge + ", distance: "
						+ distance + ", proxAlertRadius: " + proxAlertRadius);
				double margin = Math.min(Math.max(0.25 * proxAlertRadius, 5.0), 20.0);
				if ((distance < 5.0 || distance < proxAlertRadius + margin) && distance < nearestDistance && !edgeProxAlerts.contains(edge)) {
					// The direction of travel runs from the previous fix to the provider's current
					// location, and the direction to the waypoint from that location to edgeFrom.
					int previousDirectionFromNorth = AppUtils.getFromDirection(dataProvider, null, previousLocation, dataProvider.getLocation(false));
					int directionFromNorth = AppUtils.getFromDirection(dataProvider, null, dataProvider.getLocation(false), edgeFrom);
					// Differences go the short way round, so 355 and 5 differ by 10.
					int directionDiffFromNorth = Math.abs((edge.getFromDirection() - directionFromNorth + 540) % 360 - 180);
					int previousDirectionDiffFromNorth = Math.abs((previousDirectionFromNorth - directionFromNorth + 540) % 360 - 180);
					AppUtils.log(getClass(), "checkEdgeHint()", Log.DEBUG, "edge: " + edge + ", direction: " + directionFromNorth 
							+ ", edge.getFromDirection(): "+edge.getFromDirection()+", directionDiff: "+directionDiffFromNorth+", previousDirectionDiff: "+previousDirectionDiffFromNorth);
					// After the first waypoint, a match needs travel within 45 degrees of the
					// bearing to the waypoint and that bearing within 10 degrees of the edge's
					// fromDirection. The flag is set inside the loop, so later edges in the same
					// pass are already held to this.
					if (!isFirstWaypointReached || (previousDirectionDiffFromNorth < 45 && directionDiffFromNorth < 10)) {
						isFirstWaypointReached = true;
						nearestDistance = Math.min(nearestDistance, distance);
						nearestEdge = edge;
					}
				} 
				else if (distance > proxAlertRadius + margin + 50) {
					edgeProxAlerts.remove(edge);
				}
				
				// Once an announced waypoint is reached within 5 m, its marker is taken off the
				// map.
				if (edgeProxAlerts.contains(edge) && distance < 5.0) {
					removeTourHint(edge, edgeFrom);
				}
			}
			catch (Exception e) {
				AppUtils.log(getClass(), "checkEdgeHint()", Log.ERROR, "cannot calculate distance to edge: "+edge, e);
			}
		}

		// Set after the loop, so every direction in this pass was measured from the fix before
		// this one.
		previousLocation = location.getPoint();
		
		if (nearestEdge != null) {
			edgeProxAlerts.add(nearestEdge);
			AppUtils.log(getClass(), "checkEdgeHint()", Log.INFO, "notification für edge: "
					+ nearestEdge + ", distance: " + nearestDistance);
			updateHintLayout(nearestEdge);
			previousEdge = nearestEdge;
			return true;
		}
		
		return false;
	}

	/**
	 * Joins the edge's text children into one line and collects its audio files. It fills the hint
	 * panel on the UI thread and starts the audio from the calling thread. A null edge hides the
	 * panel.
	 */
	private void updateHintLayout(AbstractContentElement nearestEdge) {
		final LinearLayout hintsLayout = (LinearLayout) activity.findViewById(R.id.hints);
		if (nearestEdge != null) {
			String text = "";
			final List<String> audios = new ArrayList<String>();
			List<AbstractContentElement> hints = Utils.getByName(dataProvider.get(nearestEdge, null), "text", "audio");
			for (AbstractContentElement hint : hints) {
				if (hint instanceof Text) {
					text += hint.getText().trim() + " ";
				}
				else if (hint instanceof Audio) {
					audios.add(hint.getData());
				}
			}
			
			// The generic notification is used only when there is no audio and navigation is not
			// paused.
			if (audios.isEmpty() && !isNavigationModeStopped) {
				dataProvider.doNotification();
			}
			
			final Drawable drawable = dataProvider.getDrawable(nearestEdge.getIcon(), 1.0f, R.drawable.achtung_aktiv);
			final String textFinal = text;
			final AbstractContentElement nearestEdgeFinal = nearestEdge;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					hintsLayout.setVisibility(View.VISIBLE);
					ImageView icon = (ImageView) activity.findViewById(R.id.icon);
					icon.setImageDrawable(drawable);
					// A tap while paused resumes navigation: it shows previousEdge again, fits the
					// zoom around the location and moves there. Otherwise it stops all playback
					// and plays the current hint again.
					icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isNavigationModeStopped) {
								isNavigationModeStopped = false;
								updateHintLayout(previousEdge);
								setMinZoomLevel4Navigation(mapView);
								mapView.getController().animateTo(dataProvider.getLocation(true));
							}
							else {
								activity.stopAllPlayings();
								updateHintLayout(nearestEdgeFinal);
							}
						}
					});
					TextView txt = (TextView) activity.findViewById(R.id.txt);
					txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getDataProvider().resources.getDimension(R.dimen.textsize) + 1.0f);
					txt.setText(textFinal.trim());
					txt.setEllipsize(null);
					txt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isNavigationModeStopped) {
								isNavigationModeStopped = false;
								updateHintLayout(previousEdge);
								setMinZoomLevel4Navigation(mapView);
								mapView.getController().animateTo(dataProvider.getLocation(true));
							}
							else {
								activity.stopAllPlayings();
								updateHintLayout(nearestEdgeFinal);
							}
						}
					});
					// The mute button is added only while the layout has fewer than three
					// children, so repeated hints stop adding buttons once that count is reached.
					if (hintsLayout.getChildCount() < 3) {
						Button mute = activity.getMuteButton(activity, null, 1.0f);
						mute.setBackgroundDrawable(icon.getBackground());
						hintsLayout.addView(mute);
					}
				}
			});
			// Runs even when audios is empty, with an empty array.
			activity.startPlaying(null, audios.toArray(new String[] {}));
		}
		else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					hintsLayout.setVisibility(View.GONE);
				}
			});			
		}
	}

	public void addPOI(ContentOverlayItem item, int textColor, POI_Outdoor row, boolean isPopUp) {
		BitmapDrawable drawable = dataProvider.getDrawable(row.getIconMap(), 1.0f, textColor);
		item.isPOI = true;
		addOverlayItem(item, drawable.getBitmap(), row, isPopUp);
		doPopulate();
	}

	/**
	 * Differs from addPOI only in the isTourPOI flag, which puts the item under
	 * checkProximityAlert.
	 */
	public void addTourPOI(ContentOverlayItem item, int textColor, POI_Outdoor row, boolean isPopUp) {
		BitmapDrawable drawable = dataProvider.getDrawable(row.getIconMap(), 1.0f, textColor);
		item.isTourPOI = true;
		addOverlayItem(item, drawable.getBitmap(), row, isPopUp);
		doPopulate();
	}

	/**
	 * Builds the geometry from two kinds of child. Track points become segments between each point
	 * and the next one, and a pair where either point is missing is left out, which leaves a gap.
	 * Each edge gives a start point from its first trk or poi_outdoor child, and a segment when it
	 * has a second child. Each source that yields segments gets its own entry in tours, sharing
	 * the same Paint, and sets start and finish markers.
	 */
	public void addTour(AbstractContentElement tour) {
		Paint tourPaint = new Paint();
		tourPaint.setColor(AppUtils.getColor(tour));
		tourPaint.setAntiAlias(true);
		tourPaint.setStyle(Paint.Style.STROKE);
		tourPaint.setStrokeWidth(3);
		
		List<AbstractContentElement> trackPts = new ArrayList<AbstractContentElement>();
		List<AbstractContentElement> tracks = Utils.getByName(dataProvider.get(tour, null), "trk");
		AppUtils.log(getClass(), "addTour()", Log.DEBUG, "tour has "+tracks.size()+" tracks");
		
		if (!tracks.isEmpty()) {
			long start = System.currentTimeMillis();
			for (AbstractContentElement track : tracks) {
				if (track instanceof Track) {
					// A Track contributes all its points in order, so consecutive tracks join into
					// one chain of segments.
					trackPts.addAll(((Track)track).getTracks());
				}
				else {
					trackPts.add(track);
				}
			}
			AppUtils.log(getClass(), "addTour()", Log.DEBUG, "found " + trackPts.size() + " trackPts in " + Utils.getDuration(System.currentTimeMillis()-start));
			
			start = System.currentTimeMillis();
			List<GeoPoint[]> tourPoints = new ArrayList<GeoPoint[]>();
			for (int i = 1; i < trackPts.size(); i++) {
				GeoPoint p1 = AppUtils.getGeoPoint(trackPts.get(i-1));
				GeoPoint p2 = AppUtils.getGeoPoint(trackPts.get(i));
				if (p1 != null && p2 != null) {
					tourPoints.add(new GeoPoint[] { p1, p2 });
					if (i == 1) {
						additionalPointsOfMap.add(p1);
					}
					additionalPointsOfMap.add(p2);
				}
			}
			if (!tourPoints.isEmpty()) {
				// the paint goes in with its tour, first: draw reads tourPaints by the index of tours
				tourPaints.add(tourPaint);
				tours.add(tourPoints);
				// Start is the first point of the first segment and finish the last point of the
				// last segment.
				setStartAndFinishPoint(tourPoints.get(0)[0], tourPoints.get(tourPoints.size()-1)[1]); 
			}
			AppUtils.log(getClass(), "addTour()", Log.DEBUG, "add " + tourPoints.size() + " tourPoints to tour in "+Utils.getDuration(System.currentTimeMillis()-start));
		}
		
		// This local list shadows the field; its contents are appended to the field only after the
		// loop.
		List<AbstractContentElement> edges = Utils.getByName(dataProvider.get(tour, null), "edge");
		if (!edges.isEmpty()) {
			long start = System.currentTimeMillis();
			List<GeoPoint> edgeFroms = new ArrayList<GeoPoint>();
			List<GeoPoint[]> tourPoints = new ArrayList<GeoPoint[]>();
			for (int i = 0; i < edges.size(); i++) {
				Edge edge = (Edge) edges.get(i);
				List<AbstractContentElement> trks = Utils.getByName(dataProvider.get(edge, null), "trk", "poi_outdoor");
				// trks.get(0) assumes every edge has at least one trk or poi_outdoor child.
				GeoPoint p1 = AppUtils.getGeoPoint(trks.get(0));
				if (p1 != null) {
					edgeFroms.add(p1);
					
					// When edge 0 is left out, the next edge moves to index 0 and its point is the
					// one added here.
					if (i == 0) {
						additionalPointsOfMap.add(p1);
					}
					if (trks.size() > 1) {
						GeoPoint p2 = AppUtils.getGeoPoint(trks.get(1));
						if (p2 != null) {
							tourPoints.add(new GeoPoint[] { p1, p2 });
							additionalPointsOfMap.add(p2);
						}
					}
					
					if (i > 0) {
						// The direction into this waypoint uses the stored tour segment that ends
						// within 1 m of it. When there is none, it uses the previous edge's start
						// point. The track tour added above is already in tours at this point, but
						// this loop's own segments are not yet.
						GeoPoint previousTourPoint = getPreviousTourPoint(p1);
						edge.fromDirectionCalculated = AppUtils.getFromDirection(dataProvider, edge, previousTourPoint == null ? edgeFroms.get(i-1) : previousTourPoint, p1);
					}
				}
				else {
					// an edge without a point is left out, so edges and edgeFroms stay parallel
					edges.remove(i--);
				}
			}
			
			//check if first and last edgeFrom have less than 100 meters distance
			if (!edgeFroms.isEmpty() && AppUtils.getDistance(edgeFroms.get(0), edgeFroms.get(edgeFroms.size()-1)) < 100) {
				((Edge) edges.get(0)).fromDirectionCalculated = AppUtils.getFromDirection(dataProvider, (Edge) edges.get(0), edgeFroms.get(edgeFroms.size()-1), edgeFroms.get(0));
			}
			
			if (!tourPoints.isEmpty()) {
				tourPaints.add(tourPaint);
				tours.add(tourPoints);
				setStartAndFinishPoint(tourPoints.get(0)[0], tourPoints.get(tourPoints.size()-1)[1]); 
			}
			AppUtils.log(getClass(), "addTour()", Log.DEBUG, "add " + tourPoints.size() + " tourPoints to map in "+Utils.getDuration(System.currentTimeMillis()-start));
			this.edgeFroms.addAll(edgeFroms);
			this.edges.addAll(edges);
			// Waypoint markers are added only if navigation mode already holds when the tour is
			// added.
			if (isNavigationMode()) {
				for (int i = 0; i < edges.size(); i++) {
					addTourHint(edges.get(i), edgeFroms.get(i));
				}
			}
		}
		doPopulate();
	}

	/**
	 * Returns the start of the first stored segment, in stored order, whose end lies within 1 m of
	 * the point, or null when there is none.
	 */
	private GeoPoint getPreviousTourPoint(GeoPoint geoPoint) {
		for (List<GeoPoint[]> tour : tours) {
			for (GeoPoint[] points : tour) {
				if (AppUtils.getDistance(geoPoint, points[1]) < 1) {
					return points[0];
				}
			}
		}
		return null;
	}

	/**
	 * Marks a tour's start and finish. An existing non-location item at exactly the same point is
	 * replaced in place by a copy with a start or finish title. The copy keeps poi and the type
	 * flags, so taps behave as before; the old title is kept after the label except for waypoints.
	 * Without such an item, a new item is appended. When start equals finish, one item titled as
	 * both is used.
	 */
	private void setStartAndFinishPoint(GeoPoint start, GeoPoint finish) {
		ContentOverlayItem startItem;
		ContentOverlayItem finishItem;
		int startIndex = -1; 
		int finishIndex = -1;
		for (int i = 0; i < size(); i++) {
			if (!overlayItems.get(i).isLocation && overlayItems.get(i).getPoint().equals(start)) {
				startIndex = i;
				break;
			}
		}
		for (int i = 0; i < size(); i++) {
			if (!overlayItems.get(i).isLocation && overlayItems.get(i).getPoint().equals(finish)) {
				finishIndex = i;
				break;
			}
		}
		if (start.equals(finish)) {
			if (startIndex == -1) {
				startItem = new ContentOverlayItem(start, "Start- und Zielpunkt", null);
			}
			else {
				ContentOverlayItem item = overlayItems.get(startIndex);
				if (item.isWayPoint) {
					startItem = new ContentOverlayItem(item.getPoint(), "Start- und Zielpunkt", item.getSnippet());
				}
				else {
					startItem = new ContentOverlayItem(item.getPoint(), "Start- und Zielpunkt: "+item.getTitle(), item.getSnippet());
				}
				startItem.poi = item.poi; startItem.isWayPoint = item.isWayPoint; startItem.isPOI = item.isPOI; startItem.isTourPOI = item.isTourPOI;
			}
			finishItem = startItem;
		}
		else {
			if (startIndex == -1) {
				startItem = new ContentOverlayItem(start, "Startpunkt", null);
			}
			else {
				ContentOverlayItem item = overlayItems.get(startIndex);
				if (item.isWayPoint) {
					startItem = new ContentOverlayItem(item.getPoint(), "Startpunkt", item.getSnippet());
				}
				else {
					startItem = new ContentOverlayItem(item.getPoint(), "Startpunkt: "+item.getTitle(), item.getSnippet());
				}
				startItem.poi = item.poi; startItem.isWayPoint = item.isWayPoint; startItem.isPOI = item.isPOI; startItem.isTourPOI = item.isTourPOI;
			}
			if (finishIndex == -1) {
				finishItem = new ContentOverlayItem(finish, "Zielpunkt", null);
			}
			else {
				ContentOverlayItem item = overlayItems.get(finishIndex);
				if (item.isWayPoint) {
					finishItem = new ContentOverlayItem(item.getPoint(), "Zielpunkt", item.getSnippet());
				}
				else {
					finishItem = new ContentOverlayItem(item.getPoint(), "Zielpunkt: "+item.getTitle(), item.getSnippet());
				}
				finishItem.poi = item.poi; finishItem.isWayPoint = item.isWayPoint; finishItem.isPOI = item.isPOI; finishItem.isTourPOI = item.isTourPOI;
			}
		}
		
		// The copies have no marker, so createItem builds one from this bitmap. A "Navi_" waypoint
		// is the exception and is still drawn rotated.
		BitmapDrawable drawable = dataProvider.getDrawable(R.drawable.startpunkt, 1.0f);
		if (startIndex == -1) {
			addOverlayItem(startItem, drawable.getBitmap(), startItem.poi, false);
			AppUtils.log(getClass(), "setStartAndFinishPoint()", Log.INFO, "add: "+startItem.getTitle());
		}
		else {
			startItem.bitmap = drawable.getBitmap();
			overlayItems.set(startIndex, startItem);
			AppUtils.log(getClass(), "setStartAndFinishPoint()", Log.INFO, "set: "+startItem.getTitle()+" at index: "+startIndex);
		}
		
		// When start equals finish, both names point to the same object, so only one item is
		// placed.
		if (!startItem.equals(finishItem)) {
			if (finishIndex == -1) {
				addOverlayItem(finishItem, drawable.getBitmap(), finishItem.poi, false);
				AppUtils.log(getClass(), "setStartAndFinishPoint()", Log.INFO, "add: "+finishItem.getTitle());
			}
			else {
				finishItem.bitmap = drawable.getBitmap();
				overlayItems.set(finishIndex, finishItem);
				AppUtils.log(getClass(), "setStartAndFinishPoint()", Log.INFO, "set: "+finishItem.getTitle()+" at index: "+finishIndex);
			}
		}
	}

	/**
	 * At scale 0.6, with its marker set here, so createItem keeps it unless the icon starts with
	 * "Navi_".
	 */
	private void addTourHint(AbstractContentElement edge, GeoPoint fromPoint) {
		AppUtils.log(getClass(), "addTourHint(" + edge.getIcon() + ")", Log.DEBUG);
		BitmapDrawable drawable = dataProvider.getDrawable(edge.getIcon(), 0.6f, R.drawable.achtung_aktiv);
		ContentOverlayItem item = new ContentOverlayItem(fromPoint, "Wegpunkt " + edge.getId(), "hier klicken um Hinweis anzuzeigen");
		item.setMarker(boundCenter(drawable));
		item.isWayPoint = true;
		addOverlayItem(item, drawable.getBitmap(), edge, false);
	}

	/**
	 * Removes every item whose poi is this edge. It does not populate; setLocation does that after
	 * the check.
	 */
	private void removeTourHint(AbstractContentElement edge, GeoPoint fromPoint) {
		AppUtils.log(getClass(), "removeTourHint(" + edge.getIcon() + ")", Log.DEBUG);
		for (int i = 0; i < size(); i++) {
			ContentOverlayItem item = overlayItems.get(i);
			if (edge.equals(item.poi)) {
				overlayItems.remove(item);
			}
		}
	}

	/**
	 * The index is looked up on the UI thread when the tap runs, so items added in the meantime do
	 * not point it at the wrong item. An item no longer in the list is ignored.
	 */
	protected void onTap(final ContentOverlayItem item) {
		AppUtils.log(getClass(), "onTap()", Log.DEBUG, "item: " + item);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				int index = overlayItems.indexOf(item);
				AppUtils.log(MapOverlay.class, "onTap()", Log.DEBUG, "index: " + index + ", point: "
						+ item.getPoint() + ", poi: " + item.poi);
				if (index > -1) {
					MapOverlay.this.onTap(index);
				}
			}
		});
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		activity.performHapticFeedback(getMapView(), false);

		if (((ContentOverlayItem)item).isLocation) {
			return true;
		}
		else if (((ContentOverlayItem)item).isPOI || ((ContentOverlayItem)item).isTourPOI) {
			return showPOI(index);
		}

		updateHintLayout(overlayItems.get(index).poi);
		return true;
	}

	private boolean showPOI(int index) {
		AbstractContentElement poi = overlayItems.get(index).poi;
		activity.handleCall(poi);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (isNavigationMode() && !isNavigationModeStopped && e.getAction() == MotionEvent.ACTION_MOVE) {
			isNavigationModeStopped = true;
			Edge edge = new Edge(null, null);
			AbstractContentElement text = new Text(false, "Bitte hier klicken um Tour fortzusetzen");
			edge.addElement(text);
			updateHintLayout(edge);
		}

		// if there are no POIs to display in the map, populate
		// will never be called. This breaks zoom functionality.
		// Therefore populate is forced, with a "dummy" item (at the map's centre while there are no
		// points of the map yet).
		if (size() == 0) {
			// The dummy sits at the centre of the tour points when there are any, otherwise at the
			// map's current centre, and gets a one-pixel transparent marker.
			ContentOverlayItem dummyOverlay = new ContentOverlayItem(getCenterPoint() != null ? getCenterPoint() : mapView.getMapCenter(), null, null);
			dummyOverlay.setMarker(dataProvider.getDrawable(R.drawable.transparent_1px, 1.0f));
			overlayItems.add(dummyOverlay);
			doPopulate();
		}

		// return false so that other event receivers can
		// get the chance to interact with the mapview.
		return size() != 0 ? false : true;
	}

	private boolean isNavigationMode() {
		// All three must hold: a location item, at least one tour with segments, and a provider
		// location.
		return hasLocation && !tours.isEmpty() && dataProvider.getLocation(false) != null; 
	}


	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (firstDraw && size() + additionalPointsOfMap.size() > 1 && calculateMinZoomLevel) {
			if (isNavigationMode()) {
				setMinZoomLevel4Navigation(mapView);
			}
			else {
				setMinZoomLevel4Map(mapView);
			}
			firstDraw = false;
		}
		
		for (int i = 0; i < tours.size(); i++) {
			List<GeoPoint[]> tour = tours.get(i);
			// The paint with the same index as the tour; a tour that fails to draw is logged and
			// the others are still drawn.
			Paint paint = tourPaints.get(i);
			try {
				for (GeoPoint[] tourPts : tour) {		
					drawLine(canvas, mapView, tourPts[0], tourPts[1], paint);
				}
			}
			catch (Exception e) {
				AppUtils.log(getClass(), Log.ERROR, "cannot draw tour "+tour, e);
			}
		}

		for (int i = 0; i < routes.size(); i++) {
			List<GeoPoint> route = routes.get(i);
			Paint paint = routePaints.get(i);
			for (int j = 1; j < route.size(); j++) {
				drawLine(canvas, mapView, route.get(j-1), route.get(j), paint);
				AppUtils.log(getClass(), Log.DEBUG, "draw "+j+". route line from: "+route.get(j-1)+" to "+route.get(j));
			}
		}

		// drawing may fail while items are changed concurrently, so retry a limited number of times
		for (int total = 1;;total++) {
			try {
				super.draw(canvas, mapView, shadow);
				if (total > 1) {
					AppUtils.log(getClass(), "draw()", Log.WARN, "beim "+total+". Mal hats endlich geklappt, size(): "+size());
				}
				return false;
			}
			catch (Throwable e) {
				if (total > 100) {
					AppUtils.log(getClass(), "draw()", Log.ERROR, "cannot draw, aborting after "+total+" tries, size(): "+size(), e);
					return false;
				}
				else {
					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e1) {}
				}
			}
		}
	}

	/**
	 * Projects both points with the projection of this frame, so the lines follow panning and
	 * zooming.
	 */
	private void drawLine(Canvas canvas, MapView mapView, GeoPoint gpt1, GeoPoint gpt2, Paint paint) {
		// Get the current projection
		Point pt1 = new Point();
		Point pt2 = new Point();
		Projection projection = mapView.getProjection();
		projection.toPixels(gpt1, pt1);
		projection.toPixels(gpt2, pt2);
		// Draw
		canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
	}

	/**
	 * distLong and distLati begin as half the visible span scaled back to zoom level 0, and are
	 * halved with each step in. A step is taken while some segment start lies within that half
	 * span of the location. The last level where one did is kept: if one fits at 14 but none at
	 * 15, the loop stops at 15 and the zoom is set to 14. The loop stops at 19, so the highest
	 * result is 18.
	 */
	private void setMinZoomLevel4Navigation(MapView mapView) {
		AppUtils.log(getClass(), "setMinZoomLevel4Navigation()", Log.INFO, "initial zoomLevel: "+mapView.getZoomLevel()+", tours.size(): "+tours.size());
		
		// setMinZoomLevel4Map() as default
		if (dataProvider.getLocation(false) == null) {
			setMinZoomLevel4Map(mapView);
			return;
		}
		
		// zoom in step by step as long as at least one waypoint stays visible around the location
		int zoomLevel = 0;
		int distLong = Math.abs(mapView.getLongitudeSpan() * (int)Math.pow(2, mapView.getZoomLevel()) / 2);
		int distLati = Math.abs(mapView.getLatitudeSpan() * (int)Math.pow(2, mapView.getZoomLevel()) / 2);
		boolean atLeastOneWaypointIsShown = true;
		
		boolean hasBreaked = true;
		if (!tours.isEmpty()) {
			while (hasBreaked && zoomLevel < 19 && atLeastOneWaypointIsShown) {
				hasBreaked = false;
				BREAK: for (List<GeoPoint[]> tour : tours) {
					for (GeoPoint[] points : tour) {
						int deltaLati = Math.abs(dataProvider.getLocation(false).getLatitudeE6() - points[0].getLatitudeE6());
						int deltaLong = Math.abs(dataProvider.getLocation(false).getLongitudeE6() - points[0].getLongitudeE6());
						if (deltaLong < distLong && deltaLati < distLati) {
							atLeastOneWaypointIsShown = true;
						}
						else {
							atLeastOneWaypointIsShown = false;
						}
						if (atLeastOneWaypointIsShown) {
							zoomLevel++;
							distLong /= 2;
							distLati /= 2;
							hasBreaked = true;
							break BREAK;
						}
					}
				}
			}
		}
		else {
			while (zoomLevel < 19 && atLeastOneWaypointIsShown) {
				for (int i=0; i< size(); i++) {
					ContentOverlayItem item = overlayItems.get(i);
					if (!item.isLocation) {
						int deltaLati = Math.abs(dataProvider.getLocation(false).getLatitudeE6() - item.getPoint().getLatitudeE6());
						int deltaLong = Math.abs(dataProvider.getLocation(false).getLongitudeE6() - item.getPoint().getLongitudeE6());
						if (deltaLong < distLong && deltaLati < distLati) {
							atLeastOneWaypointIsShown = true;
						}
						else {
							atLeastOneWaypointIsShown = false;
						}
						if (atLeastOneWaypointIsShown) {
							zoomLevel++;
							distLong /= 2;
							distLati /= 2;
							break;
						}
					}
				}
			}
		}

		//zoom one zoomLevel less
		zoomLevel = Math.max(zoomLevel-1, 0);
		
		MapController mapController = mapView.getController();
		mapController.setZoom(zoomLevel);
		AppUtils.log(getClass(), "setMinZoomLevel4Navigation()", Log.INFO, "set minZoomLevel: "+zoomLevel);
	}

	/**
	 * Finds the bounding box of all tour points and items and compares it with the visible span.
	 * The zoom goes out while the box does not fit, and in while it would still fit at half the
	 * span. From zoom 12 with spans of 40000 by 30000 and a box of 10000 by 5000, the factor is 4,
	 * so the zoom goes to 13 and then stops at 14 with factor 1. A zero-size box divides to
	 * infinity in float, which zooms in to 20.
	 */
	private void setMinZoomLevel4Map(MapView mapView) {
		int minZoomLevel = mapView.getZoomLevel();
		AppUtils.log(getClass(), "setMinZoomLevel4Map()", Log.INFO, "initial zoomLevel: "+minZoomLevel);
		int maxLati = Integer.MIN_VALUE;
		int minLati = Integer.MAX_VALUE;
		int minLong = Integer.MAX_VALUE;
		int maxLong = Integer.MIN_VALUE;
		
		for (GeoPoint point : additionalPointsOfMap) {
			maxLati = Math.max(maxLati, point.getLatitudeE6());
			minLati = Math.min(minLati, point.getLatitudeE6());
			minLong = Math.min(minLong, point.getLongitudeE6());
			maxLong = Math.max(maxLong, point.getLongitudeE6());
		}
		
		for (int i=0; i< size(); i++) {
			ContentOverlayItem item = overlayItems.get(i);
			maxLati = Math.max(maxLati, item.getPoint().getLatitudeE6());
			minLati = Math.min(minLati, item.getPoint().getLatitudeE6());
			minLong = Math.min(minLong, item.getPoint().getLongitudeE6());
			maxLong = Math.max(maxLong, item.getPoint().getLongitudeE6());
		}
		
		AppUtils.log(getClass(), "setMinZoomLevel4Map()", Log.DEBUG, "north: "+maxLati+", south: "+minLati+", west: "+minLong+", east: "+maxLong);
		float longSpan = (maxLong - minLong);
		float latiSpan = (maxLati - minLati);
		float longSpanFull = mapView.getLongitudeSpan();
		float latiSpanFull = mapView.getLatitudeSpan();
		float factorLong = longSpanFull / longSpan;
		float factorLati = latiSpanFull / latiSpan;
		float factor = Math.min(factorLong, factorLati);
		
		if (factor < 1) {
			while (factor < 1 && minZoomLevel > 0) {
				minZoomLevel--;
				factor *= 2;
			}
		}
		else if (factor >= 2) {
			do {
				minZoomLevel++;
				factor /= 2;
			}
			while (factor >= 2 && minZoomLevel < 20);
		}
		
		MapController mapController = mapView.getController();
		mapController.setZoom(minZoomLevel);
		AppUtils.log(getClass(), "setMinZoomLevel4Map()", Log.INFO, "set minZoomLevel: "+minZoomLevel);
	}

	/**
	 * Returns the middle of the bounding box of tour points and items, rounded down by integer
	 * division, or null when there are none.
	 */
	public GeoPoint getCenterPoint() {
		if (size() != 0 || !additionalPointsOfMap.isEmpty()) {
			int minLong = Integer.MAX_VALUE;
			int maxLong = Integer.MIN_VALUE;
			int minLati = Integer.MAX_VALUE;
			int maxLati = Integer.MIN_VALUE;
			for (GeoPoint point : additionalPointsOfMap) {
				minLong = Math.min(minLong, point.getLongitudeE6());
				maxLong = Math.max(maxLong, point.getLongitudeE6());
				minLati = Math.min(minLati, point.getLatitudeE6());
				maxLati = Math.max(maxLati, point.getLatitudeE6());
			}
			for (int i=0; i< size(); i++) {
				ContentOverlayItem item = overlayItems.get(i);
				minLong = Math.min(minLong, item.getPoint().getLongitudeE6());
				maxLong = Math.max(maxLong, item.getPoint().getLongitudeE6());
				minLati = Math.min(minLati, item.getPoint().getLatitudeE6());
				maxLati = Math.max(maxLati, item.getPoint().getLatitudeE6());
			}
			return new GeoPoint((maxLati - minLati) / 2 + minLati, (maxLong - minLong) / 2 + minLong);
		}
		return null;
	}

	/**
	 * Rebuilds the base class's items from size() and createItem(). Animating to the current
	 * centre keeps the view where it is. Failures in either step are logged instead of thrown.
	 */
	public void doPopulate() {
		try {
			populate();
		}
		catch (Exception e) {
			AppUtils.log(getClass(), "doPopulate()", Log.ERROR, "cannot populate", e);
		}
		try {
			mapView.getController().animateTo(mapView.getMapCenter());
		}
		catch (Exception e) {
			AppUtils.log(getClass(), "doPopulate()", Log.ERROR, "cannot animateTo", e);
		}
	}
}
