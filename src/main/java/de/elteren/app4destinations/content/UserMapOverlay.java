package de.elteren.app4destinations.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.elteren.app.Constants;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.data.DataProvider;

import java.util.ArrayList;

/**
 * Shows usermap bitmaps as item markers rescaled to the zoom level. It keeps the zoom between
 * minZoomLevel and maxZoomLevel and pans the view back over the usermaps.
 */
public class UserMapOverlay extends ItemizedOverlay<OverlayItem> implements Constants {
	/**
	 * overlays, bitmaps and usermaps are parallel lists. Index i in each describes the same
	 * usermap.
	 */
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private ArrayList<AbstractContentElement> usermaps = new ArrayList<AbstractContentElement>();
	private int mapLatitudeSpan2 = 0;
	private int mapLongitudeSpan2 = 0;
	private int mapLatitudeCenter = 0;
	private int mapLongitudeCenter = 0;
	private int zoomLevel = 0;
	private int minZoomLevel;
	/**
	 * maxZoomLevel is lowered after an OutOfMemoryError while scaling.
	 */
	private int maxZoomLevel = Integer.MAX_VALUE;
	private boolean firstDraw = true;
	private DataProvider dataProvider;
	private MainActivity activity;
	private boolean calculateMinZoomLevel;
	
	public UserMapOverlay(DataProvider dataProvider, MainActivity activity, boolean calculateMinZoomLevel) {
		// There is no default marker; each item gets its marker from resizeBitmaps.
		super(null);
		this.dataProvider = dataProvider;
		this.activity = activity;
		this.calculateMinZoomLevel = calculateMinZoomLevel;
	}

	@Override
	protected OverlayItem createItem(int index) {
		return overlays.get(index);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	
	/**
	 * Add usermap (put bitmap in bitmaps-array and other into overlays-array.
	 * @param overlay
	 * @param usermap
	 * @throws Exception
	 */
	public void addUsermap(OverlayItem overlay, AbstractContentElement usermap) throws Exception {
		// getBitmap runs before any add, so if it throws, the three lists stay the same length.
		Bitmap bitmap = dataProvider.getBitmap(usermap.getData());
		bitmaps.add(bitmap);
		usermaps.add(usermap);
		overlays.add(overlay);
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		
		boolean drawUserMap = true;

		// find minimal zoom level
		if (calculateMinZoomLevel && firstDraw) {
			minZoomLevel = getMinZoomLevel(mapView);
	 		MapController mapController = mapView.getController();
			mapController.setZoom(minZoomLevel);
			firstDraw = false;
		}

		AppUtils.log(getClass(), LOG_ZOOM, "zoomLevel: " + zoomLevel + ", mapView.getZoomLevel(): " + mapView.getZoomLevel());
		// zoomLevel starts at 0, so the first draw at any other zoom scales the bitmaps. If
		// scaling is refused, the zoom is set back to the last accepted level, if there is one yet.
		if(zoomLevel != mapView.getZoomLevel()) {

			drawUserMap = resizeBitmaps(mapView);

			if (drawUserMap) {
				zoomLevel = mapView.getZoomLevel();
			} else if (zoomLevel != 0) {
				MapController mapController = mapView.getController();
				mapController.setZoom(zoomLevel);		
			}
		}

		// correct mapCenter if predefined span is exceeded
		int gapLongitudeCenter = mapLongitudeCenter - mapView.getMapCenter().getLongitudeE6() ;
		int gapLatitudeCenter = mapLatitudeCenter - mapView.getMapCenter().getLatitudeE6() ;
		// (0,0) marks an unset centre, so the first draw only records the centre. A map centred
		// exactly at (0,0) is always treated as unset.
		if (mapLongitudeCenter == 0 && mapLatitudeCenter == 0) {
			mapLongitudeCenter = mapView.getMapCenter().getLongitudeE6() ;
			mapLatitudeCenter = mapView.getMapCenter().getLatitudeE6() ;
		} else if (gapLongitudeCenter != 0 || gapLatitudeCenter != 0 || drawUserMap == true){

			// checkPanningBorders runs first, so the view is still re-centred even when scaling
			// already allows drawing.
			drawUserMap = checkPanningBorders(mapView) || drawUserMap ;
			mapLongitudeCenter = mapView.getMapCenter().getLongitudeE6() ;
			mapLatitudeCenter = mapView.getMapCenter().getLatitudeE6() ;

		} 
		
		// Usermap in new zoom level is calculated, so we can draw
		if (drawUserMap) {
			super.draw(canvas, mapView, false);
		}
		return false;
	}
	
	private boolean resizeBitmaps(MapView mapView) {
		boolean drawUsermap;

		// check if minimal zoom level is exceeded
		if(mapView.getZoomLevel() < minZoomLevel) {
			drawUsermap = false;
			mapView.getController().setZoom(minZoomLevel);
			AppUtils.log(getClass(), Log.INFO, "minimal zoom level " + minZoomLevel + " has exceeded, abort zoom");
			
			// check if maximal zoom level is exceeded (because of OutOfMemoryException)
		} else if(mapView.getZoomLevel() > maxZoomLevel) {
			drawUsermap = false;
			mapView.getController().setZoom(maxZoomLevel);
			AppUtils.log(getClass(), Log.INFO, "maximal zoom level " + maxZoomLevel + " has exceeded, abort zoom");
			
		} else {
			drawUsermap = true;

			ArrayList<Drawable> resizedDrawables = new ArrayList<Drawable>(size());

			for (int i=0; i<size(); i++) {
				Bitmap bitmap = bitmaps.get(i);
				AbstractContentElement usermap = usermaps.get(i);
				AppUtils.log(getClass(), LOG_ZOOM, "bitmap.getWidth(): " + bitmap.getWidth() + ", bitmap.getHeight(): " + bitmap.getHeight());

				AppUtils.log(getClass(), LOG_ZOOM, "resize Bitmap to fit mapView.getZoomLevel(): " + mapView.getZoomLevel());

				// calculate the destination size of the resized bitmap
				double bitmapWidth = ((double)mapView.getWidth() / mapView.getLongitudeSpan() * 1e6 * usermap.getLongitudeSpan());
				double bitmapHeight = ((double)mapView.getHeight() / mapView.getLatitudeSpan() * 1e6 * usermap.getLatitudeSpan());						
				
				// scaleFactor serves only as part of the cache key.
				double scaleFactor = Math.min(bitmap.getWidth() / bitmapWidth, bitmap.getHeight() / bitmapHeight);
				
				AppUtils.log(getClass(), LOG_ZOOM, "resizeBitmaps(): scaleFactor=" + scaleFactor + ", try to resize bitmap to: " + bitmapWidth + " x " + bitmapHeight);
				
				Bitmap resizedBitmap;
				// abort zoom on the first OutOfMemoryError
				int tries = 0;
				while (true) {
					try {
						// cache key = usermap.getData() + "_" + scale factor
						resizedBitmap = DataProvider.imageCache.get(usermap.getData() + "_" + scaleFactor);
						if (resizedBitmap == null) {

							// Adding 0.5 rounds, e.g. 239.6 becomes 240.
							resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth + 0.5), (int) (bitmapHeight + 0.5), true);  // rounding
							AppUtils.log(getClass(), LOG_OOM, "UserMapOverlay.resizeBitmaps " + usermap.getData()+"_"+scaleFactor + " OK");
							DataProvider.imageCache.put(usermap.getData() + "_" + scaleFactor, resizedBitmap);
						} 
						Drawable overlayDrawable = new BitmapDrawable(resizedBitmap);
						resizedDrawables.add(boundCenter(overlayDrawable));
						break;
					} catch (OutOfMemoryError e) {
						tries++;
						// tries is at least 1 here and OOM_TRYS is 0, so the first OutOfMemoryError
						// caps zoom one level below the current one and ends the method.
						if (tries > OOM_TRYS) {
							// set maximal zoom level to avoid next OutOfMemoryError at this zoom level
							AppUtils.log(getClass(), Log.ERROR, "resizeBitmaps(): " + e.getClass() + ": " + e.getMessage() + ", abort zoom");
							maxZoomLevel = mapView.getZoomLevel() - 1;
							return false;							
						}
					}
				}
			}

			// The list is empty only when there are no usermaps.
			if (resizedDrawables.isEmpty()) {
				drawUsermap = false;
			} else {
				// draw resized usermap in new zoom level
				for (int i=0; i<size(); i++) {
					OverlayItem overlay = overlays.get(i);
					overlay.setMarker(resizedDrawables.get(i));
				}
			}
		}
		return drawUsermap;
	}
	
	/*
	 *  set new mapCenter (MapView.getController().setCenter(mapCenter)),
	 *  if usermap exceed the predefined span
	 */
	private boolean checkPanningBorders(MapView mapView) {
		boolean drawUsermap=true;
		
		for (int i=0; i<size(); i++) {
			
			AbstractContentElement usermap = usermaps.get(i);
			// The latitude gaps are to the view's top and bottom edges, the longitude gaps to its
			// left and right edges.
			int latitudeDistanceNW = AppUtils.getMicroDegrees(usermap.getLatitudeNW()) 
					 				- (mapView.getMapCenter().getLatitudeE6() + mapView.getLatitudeSpan()/2);
			int latitudeDistanceSE = AppUtils.getMicroDegrees(usermap.getLatitudeSE()) 
	 								- (mapView.getMapCenter().getLatitudeE6() - mapView.getLatitudeSpan()/2);

			int longitudeDistanceNW = AppUtils.getMicroDegrees(usermap.getLongitudeNW()) 
									- (mapView.getMapCenter().getLongitudeE6() - mapView.getLongitudeSpan()/2);
			int longitudeDistanceSE = AppUtils.getMicroDegrees(usermap.getLongitudeSE()) 
									- (mapView.getMapCenter().getLongitudeE6() + mapView.getLongitudeSpan()/2);
					
			// Both gaps on one axis having the same sign means the view extends past the usermap
			// on that axis.
			if ((latitudeDistanceNW > 0 && latitudeDistanceSE > 0)||
					(latitudeDistanceSE < 0  && latitudeDistanceNW < 0) ||
					(longitudeDistanceSE > 0  && longitudeDistanceNW > 0) ||
					(longitudeDistanceNW < 0  && longitudeDistanceSE < 0)  ) {
				
				int latitudeCenter = mapView.getMapCenter().getLatitudeE6();
				int longitudeCenter = mapView.getMapCenter().getLongitudeE6();
				
				// Each axis is moved only when it is past the usermap itself (same signs).
				if ((latitudeDistanceNW > 0 && latitudeDistanceSE > 0) || (latitudeDistanceNW < 0 && latitudeDistanceSE < 0)) {
					// The view edge is aligned with whichever usermap edge has the smaller gap.
					if (Math.abs(latitudeDistanceNW) < Math.abs(latitudeDistanceSE)) {
						latitudeCenter = AppUtils.getMicroDegrees(usermap.getLatitudeNW()) - mapView.getLatitudeSpan()/2;
					} else {
						latitudeCenter = AppUtils.getMicroDegrees(usermap.getLatitudeSE()) + mapView.getLatitudeSpan()/2;
					}				
				}
	
				if ((longitudeDistanceNW > 0 && longitudeDistanceSE > 0) || (longitudeDistanceNW < 0 && longitudeDistanceSE < 0)) {
					if (Math.abs(longitudeDistanceNW) < Math.abs(longitudeDistanceSE)) {
						longitudeCenter = AppUtils.getMicroDegrees(usermap.getLongitudeNW()) + mapView.getLongitudeSpan()/2;
					} else {
						longitudeCenter = AppUtils.getMicroDegrees(usermap.getLongitudeSE()) - mapView.getLongitudeSpan()/2;
					}				
				}
						
				GeoPoint mapCenter = new GeoPoint(latitudeCenter, longitudeCenter);  
				mapView.getController().setCenter(mapCenter);
				// Only the first usermap needing a shift is handled. The others are checked on
				// later draws.
				drawUsermap = false;
				break;
			}
		}		
		return drawUsermap;
	}
	
	/*
	 *  find minimal zoom level, for which the mapView fits the entire usermap
	 */
	private int getMinZoomLevel(MapView mapView) {
		
		int minZoomLevel = mapView.getZoomLevel();
		AppUtils.log(getClass(), LOG_ZOOM, "initial minZoomLevel: " + minZoomLevel);

		float mapLongitudeSpan = mapView.getLongitudeSpan();
		float mapLatitudeSpan = mapView.getLatitudeSpan();

		// calculate longitude- and latitude-span of usermap
		int north = Integer.MIN_VALUE;
		int south = Integer.MAX_VALUE;
		int west = Integer.MAX_VALUE;
		int east = Integer.MIN_VALUE;
		for (int i=0; i<size(); i++) {
			AbstractContentElement usermap = usermaps.get(i);
			north = Math.max(north, AppUtils.getMicroDegrees(usermap.getLatitudeNW())); 
			south = Math.min(south, AppUtils.getMicroDegrees(usermap.getLatitudeSE())); 
			west = Math.min(west, AppUtils.getMicroDegrees(usermap.getLongitudeNW())); 
			east = Math.max(east, AppUtils.getMicroDegrees(usermap.getLongitudeSE())); 
		}

		AppUtils.log(getClass(), LOG_ZOOM, "north: " + north  + ", south: " + south + ", west: " + west + ", east: " + east);

		float usermapsLongitudeSpan = east - west;
		float usermapsLatitudeSpan = north - south;

		AppUtils.log(getClass(), LOG_ZOOM, "mapLongitudeSpan: " + mapLongitudeSpan  + ", usermapsLongitudeSpan: " + usermapsLongitudeSpan + ", mapLatitudeSpan: " + mapLatitudeSpan  + ", usermapsLatitudeSpan: " + usermapsLatitudeSpan );

		float factorLong = mapLongitudeSpan / usermapsLongitudeSpan;
		float factorLati = mapLatitudeSpan / usermapsLatitudeSpan;

		AppUtils.log(getClass(), LOG_ZOOM, "factorLong: " + factorLong  + ", factorLati: " + factorLati );
		
		// factor is the view span divided by the usermap span, taking the larger axis. Each zoom
		// level halves the span. For example, factor 0.2 becomes 0.4 and then 0.8, which is two
		// levels out. Factor 3 becomes 1.5 and then 0.75, which is two levels in.
		float factor = Math.max(factorLong, factorLati);
		
		if (factor <= 0.5) {
			
			// zoom out as long as factor * 2 is less or equals 1.0
			while (factor <= 0.5 && minZoomLevel > 0) {
				minZoomLevel--;
				factor *=2;
				AppUtils.log(getClass(), LOG_ZOOM, "minZoomLevel: " + minZoomLevel  + ", factor: " + factor );
			}
			
		} else if (factor > 1) {
			
			// zoom in as long as factor / 2 is greater 1.0
			do {
				// The do-while steps in at least once. The cap of 20 is checked after the step.
				minZoomLevel++;
				factor /=2;
				AppUtils.log(getClass(), LOG_ZOOM, "minZoomLevel: " + minZoomLevel  + ", factor: " + factor );
			} while (factor > 1 && minZoomLevel < 20) ;
			
		}

		AppUtils.log(getClass(), LOG_ZOOM, "calculate minZoomLevel: " + minZoomLevel );
		
		return minZoomLevel;
	}

	/**
	 * Exposes populate() so items added by addUsermap become visible to ItemizedOverlay.
	 */
	public void doPopulate() {
		populate();
	}

}
