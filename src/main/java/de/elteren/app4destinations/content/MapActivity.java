package de.elteren.app4destinations.content;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.elteren.app.Constants;
import de.elteren.app.ContentElementFactory;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app.elements.Map;
import de.elteren.app.elements.POI_Outdoor;
import de.elteren.app.elements.Tour;
import de.elteren.app.elements.Track;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jgrapht.graph.DefaultWeightedEdge;

import route.GoogleParser;
import route.Route;

import utils.StringUtils;
import utils.Utils;

/**
 * Shows every "map" and "routeguide" element of the data on a MapView. Route calculation and
 * overlay filling run on a low-priority background thread, and view changes go back through
 * runOnUiThread.
 */
public class MapActivity extends MainActivity implements Constants {
	private MapController mapController;
	public RotateView mRotateView;
	private final boolean useRotateView = false;
	private List<Overlay> mapOverlays;
	private List<Overlay> userMapOverlays = new ArrayList<Overlay>();
	private SensorManager mSensorManager;

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// The layout is chosen by the debug flag, and setContent looks up the map view by the same
		// flag, so the two choices must stay in step.
		setContentView(getDataProvider().isDebugVersion ? R.layout.map : R.layout.map_prod);
		 super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the keep-screen-on flag that setContent adds.
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void setContent(final List<AbstractContentElement> data) {
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		List<AbstractContentElement> additionalRowsBottom = Utils.getByName(data, "function");
		for (AbstractContentElement row: additionalRowsBottom) {
			// Footer rows are skipped here; every other "function" row is handled.
			if ("footer".equals(row.getType())) continue;
			handleFunction(row);
		}
		
		final MapView mapView = (MapView)findViewById(getDataProvider().isDebugVersion ? R.id.map : R.id.map_prod);
		mapController = mapView.getController();
        mapView.setBuiltInZoomControls(true);
        mapOverlays = mapView.getOverlays();
		
        //get all maps from current group/map
		final List<AbstractContentElement> maps = Utils.getByName(data, "map");
        //get all routes, too
		maps.addAll(Utils.getByName(data, "routeguide"));
		AppUtils.log(getClass(), Log.DEBUG, "myParentData: " + myParentData + " with " + maps.size() + " map(s): " + StringUtils.toString(maps));

		final MapOverlay mapOverlay = new MapOverlay(getDataProvider(), this, mapView, mRotateView);
		//set current location of map view
        setMapLocations(maps, mapView, mapOverlay);
		mapOverlays.add(mapOverlay);
        
		final Thread t = new Thread(
			// this will be run in the new low priority thread
			new Runnable() {
				public void run() {
					setMapContent(maps, mapView, mapOverlay);
				}
			}
		);		
		// set the new thread to run at low priority
		t.setPriority (Thread.MIN_PRIORITY);
		t.start();
    }

	private void setMapLocations(List<AbstractContentElement> maps, MapView mapView, MapOverlay mapOverlay) {
		// The previous location is removed first. setLocation is then called once for each map
		// that has a "location" element, using only the first one.
		getDataProvider().removeLocation();

		//running through all selected maps
		for (AbstractContentElement map: maps) {
			AppUtils.log(getClass(), "setMapLocations()", Log.DEBUG, "found map: " + map + " with " + map.getElements().size() + " elements: " + StringUtils.toString(map.getElements()));
			//get all map content (rows, tours, locations, ...)
			List<AbstractContentElement> mapContent = getDataProvider().get(map, null);
			
			//get first location of map
			List<AbstractContentElement> locations = Utils.getByName(mapContent, "location");
			//set current location of map view to this location
			if (!locations.isEmpty()) {
				final AbstractContentElement location = locations.get(0);
				AppUtils.log(getClass(), "setMapLocations()", Log.DEBUG, "found location: " + location);
				getDataProvider().setLocation(mapOverlay, location);
			} else {
				AppUtils.log(getClass(), "setMapLocations()", Log.DEBUG, "no location found");
			}
		}
	}

	private void setMapContent(final List<AbstractContentElement> maps, final MapView mapView, final MapOverlay mapOverlay) {
		//get center of ov's for usermaps
		GeoPoint userMapCenter = null;
		//running through all selected maps
		for (AbstractContentElement map: maps) {
			// A routeguide is swapped for a generated map holding the shortest tour, so the steps
			// below treat it like any other map.
			if ("routeguide".equals(map.getName())) {
				// show progress dialog while the route is calculated
				runOnUiThread(new Runnable() {
					public void run() {
						//wait for showing of progress
						try { Thread.sleep(500); } catch (InterruptedException e) {}
						showProgressBar(getDataProvider().resources.getString(R.string.progress_header), getDataProvider().resources.getString(R.string.progress_route_msg));
					}
				});
				//create tour in map and show it
				map = createAndShowRouteOutdoor(map);
				// closed on the UI thread, after the progress shown above
				runOnUiThread(new Runnable() {
					public void run() {
						closeProgressBar();
					}
				});
			}

			//get referenceId for current map
			Integer id = map.getReferenceId();
			// Falls back to the parent's reference id. A POI or tour POI with this id is marked as
			// requested, or gets a toast if it has no coordinates.
			if (id == null) id = myParentData.getReferenceId();

			//get all map content (rows, tours, locations, ...)
			List<AbstractContentElement> mapContent = getDataProvider().get(map, null);
			AppUtils.log(getClass(), Log.INFO, "found map: " + map + " with " + mapContent.size() + " elements: " + StringUtils.toString(mapContent) + ", referenceId: " + id);
			
			//get all usermaps for map			
			List<AbstractContentElement> usermaps = Utils.getByName(mapContent, "usermap");
			//running through all usermaps
			for (AbstractContentElement usermap: usermaps) {
				// Turned off while usermaps are added, and turned back on just before the overlay
				// is populated at the end.
				mapOverlay.calculateMinZoomLevel = false;
				try {
					//create UserMapOverlay for usermap
					UserMapOverlay ov = new UserMapOverlay(getDataProvider(), this, true);
					//create Mapcenter for usermap
					double longitudeNW = usermap.getLongitudeNW();
					double longitudeSpan = usermap.getLongitudeSpan();
					// Longitude grows eastward from the NW corner. For example, NW 11.0 with span
					// 0.6 gives a center of 11.3.
					double longitudeCenter = longitudeNW + (longitudeSpan/2);

					double latitudeNW = usermap.getLatitudeNW();
					double latitudeSpan = usermap.getLatitudeSpan();
					// Latitude shrinks southward from the NW corner. For example, NW 48.2 with
					// span 0.4 gives a center of 48.0.
					double latitudeCenter = latitudeNW - (latitudeSpan/2);
					
					GeoPoint mapCenter = AppUtils.getGeoPoint(latitudeCenter, longitudeCenter);
					OverlayItem ovItem = new OverlayItem(mapCenter, null, null);
					ov.addUsermap(ovItem, usermap);
					mapOverlays.add(0, ov); // drawn first, under the markers and lines
					userMapOverlays.add(ov);
					
					// Only the last usermap's center is kept. It is used when the map overlay has
					// no center of its own.
					userMapCenter = mapCenter;
				} catch (Exception e) {
					AppUtils.log(getClass(), Log.ERROR, "cannot load usermap: " + usermap, e);
				}
			}			
			
			//get all tours for map			
			List<AbstractContentElement> tours = Utils.getByName(mapContent, "tour");
								
			long start = System.currentTimeMillis();

			//get all outdoor pois for map
			List<AbstractContentElement> pois = Utils.getByName(mapContent, "poi_outdoor");
			//running through all pois
			for (int i=0; i<pois.size(); i++) {
				POI_Outdoor poi = (POI_Outdoor)pois.get(i);
				
				GeoPoint point = AppUtils.getGeoPoint(poi);
				if (point != null) {
					//add pois with coordinates to mapOverlay
					ContentOverlayItem item = new ContentOverlayItem(point, poi.getLabel(), poi.getDescription());
					// Plain POIs get a red marker only when the map has no tours, and grey
					// otherwise.
					mapOverlay.addPOI(item, tours.isEmpty() ? R.drawable.marker_poi_rot : R.drawable.marker_poi_grau, poi, poi.getId().equals(id));
				} else {
					//show toast when requested poi is not found on map
					if (poi.getId().equals(id)) showToast(MessageFormat.format(getDataProvider().resources.getString(R.string.poi_not_show), poi.getLabel()), true);
				}
			}

			AppUtils.log(getClass(), Log.DEBUG, "add " + pois.size() + " none tour pois to map in " + Utils.getDuration(System.currentTimeMillis()-start));
			start = System.currentTimeMillis();
			
			//running through all tours
			for (AbstractContentElement tour: tours) {
				//get all pois of tour			
				List<AbstractContentElement> tourPois = Utils.getByName(getDataProvider().get(tour, null), "poi_outdoor");
				
				//running through all pois of tour
				for (int i=0; i<tourPois.size(); i++) {
					POI_Outdoor tourPoi = (POI_Outdoor)tourPois.get(i);

					GeoPoint point = AppUtils.getGeoPoint(tourPoi);
					if (point != null) {
						//add pois with coordinates to mapOverlay and calculate colour for each poi
						ContentOverlayItem item = new ContentOverlayItem(point, tourPoi.getLabel(), tourPoi.getDescription());
						// The marker colour depends on the POI's position in the tour and on the
						// tour's first POI.
						mapOverlay.addTourPOI(item, getMarkerPOIColor(i, tourPois.size(), tourPoi, tourPois.get(0)), tourPoi, tourPoi.getId().equals(id));
					} else {
						AppUtils.log(getClass(), Log.WARN, "cannot add tourPoi: " + tourPoi + " to map, no coordinates found");
						//show toast when requested tour is not found on map
						if (tourPoi.getId().equals(id)) showToast(MessageFormat.format(getDataProvider().resources.getString(R.string.tour_not_show), tourPoi.getLabel()), true);
					}
				}

				AppUtils.log(getClass(), Log.DEBUG, "add " + tourPois.size() + " tour pois to map in " + Utils.getDuration(System.currentTimeMillis()-start));
				
				//add polyline (track) to mapOverlay
				mapOverlay.addTour(tour);
			}

			//get all routes for map			
			List<AbstractContentElement> routes = Utils.getByName(mapContent, "route");
			for (int i=0; i<routes.size(); i++) {
				AbstractContentElement route = routes.get(i);
				AppUtils.log(getClass(), Log.DEBUG, "-----------found route: " + route);
				
				List<AbstractContentElement> routePts = Utils.getByName(getDataProvider().get(route, null), new String[]{"location", "poi_outdoor", "trk"});
				// Each pair of neighbouring points forms one leg, so 3 points give 2 legs. With
				// fewer than 2 points nothing is drawn.
				for (int j=1; j<routePts.size(); j++) {
					AbstractContentElement routePt1 = routePts.get(j-1);
					AbstractContentElement routePt2 = routePts.get(j);
					
					// A "location" point stands for the current device position, which may be
					// null. In that case a toast is shown and the leg is skipped.
					GeoPoint p1 = "location".equals(routePt1.getName()) ? getDataProvider().getLocation(false) : AppUtils.getGeoPoint(routePt1);
					GeoPoint p2 = "location".equals(routePt2.getName()) ? getDataProvider().getLocation(false) : AppUtils.getGeoPoint(routePt2);
					
					if ((p1 == null && "location".equals(routePt1.getName())) || (p2 == null && "location".equals(routePt2.getName()))) {
						String msg = getDataProvider().resources.getString(R.string.location_not_found);
						showToast(msg, true);
					} else {
						try {
							// Missing coordinates on other points are thrown into the catch below,
							// so they get the same route-not-found toast.
							if (p1 == null) throw new Exception("no coordinates for routePt1 found");
							if (p2 == null) throw new Exception("no coordinates for routePt2 found");
							
							// A directions request for each leg, made on the background thread.
							Route directions = GoogleParser.getDirections(p1, p2);
							if (directions.getPoints().isEmpty()) {
								throw new Exception("route cannot be calculated");
							} else {
								AppUtils.log(getClass(), Log.INFO, "get route with " + directions.getPoints().size() + " points");
								RouteOverlay routeOverlay = new RouteOverlay(this, p1, p2, directions, AppUtils.getColor(route));
								mapOverlays.add(routeOverlay);
							}
						} catch (Exception e) {
							//show toast when requested route is not found
							AppUtils.log(getClass(), Log.ERROR, "cannot get route from " + routePt1 + ": " + p1 + " to " + routePt2 + ": " + p2 + ", " + e.getMessage());
							showToast(MessageFormat.format(getDataProvider().resources.getString(R.string.route_not_found), routePt1.getLabel(), routePt2.getLabel()), true);
						}
					}
				}
			}
		}
		
		//running through all mapOverlays
		for (int i=0; i<mapOverlays.size(); i++) {
			Overlay ov = mapOverlays.get(i);
			if (ov instanceof UserMapOverlay) {
				//populate usermap overlay
				((UserMapOverlay)ov).doPopulate();
			} else if (ov instanceof MapOverlay) {
				final GeoPoint pointCenter;
				//populate mapOverlay
				((MapOverlay)ov).calculateMinZoomLevel = true;
				((MapOverlay)ov).doPopulate();

				//get center of mapOverlay
				GeoPoint mapcenter = ((MapOverlay)ov).getCenterPoint();
				// Without points of its own, the map is centered on the last usermap.
				if (mapcenter == null) mapcenter = userMapCenter;
				if (mapcenter != null) {
					pointCenter = mapcenter;

					//center map and show own position of map
					runOnUiThread(new Runnable() {
						public void run() {
							//wait for map to start
							try { Thread.sleep(100); } catch (InterruptedException e) {}
							mapController.animateTo(pointCenter);
							mapController.setCenter(pointCenter);
							getDataProvider().fireOnLocationChanged();
						}
					});
				}
			}
		}
	}

	/**
	 * Adds the computed distance to the header text and returns a new map holding the tour.
	 */
	private AbstractContentElement createAndShowRouteOutdoor(AbstractContentElement routeguide) {
		//get shortest exact route and create pois from (tours) to new list of pois
		final String distance = getTourWithShortestPath(routeguide);

		//update distance in header of rows
		runOnUiThread(new Runnable() {
			public void run() {
				TextView headerText = (TextView)findViewById(R.id.headerText);
				// The distance is appended to the current text, and nothing is added when the
				// distance is empty.
				if (headerText != null) headerText.setText(headerText.getText() + (distance.length() == 0 ? "" : " (" + distance + ")"));
			}
		});
		
		//create new map with tour path
		return createMapWithTour(routeguide);
	}

	/**
	 * Builds one track from the edge lists. The first edge of a list adds its source and target,
	 * later edges add only their target, so A→B, B→C gives A, B, C. Track takes longitude before
	 * latitude.
	 */
	private Map createMapWithTour(AbstractContentElement routeguide) {
		Map map = (Map)ContentElementFactory.createContentElement(null, "map", null);
		Tour tour = new Tour(routeguide.getFirstTypeValue("color"));

		for (List<DefaultWeightedEdge> dwes: edgeLists) {
			for (int i=0; i<dwes.size(); i++) {
				DefaultWeightedEdge dwe = dwes.get(i);
				AbstractContentElement source = getDirectedGraph(routeguide).getEdgeSource(dwe);
				AbstractContentElement target = getDirectedGraph(routeguide).getEdgeTarget(dwe);
				if (i == 0) tour.addElement(new Track(null, source.getLongitude(), source.getLatitude()));
				tour.addElement(new Track(null, target.getLongitude(), target.getLatitude()));
			}
		}

		//add all pois from tour as elements to map
		tour.addElements(pois);
		map.addElement(tour);
		return map;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
