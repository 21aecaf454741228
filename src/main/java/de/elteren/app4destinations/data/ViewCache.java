/*
 * Fills list rows with icons, gallery images, distances and bike counts without blocking the UI
 * thread. The static synchronized entry points are called from the UI; they show a cached value or
 * a spinner and push a Row job onto a shared stack. One background thread of minimum priority pops
 * the jobs, computes each value and posts it back with runOnUiThread. Text rows differ: they are
 * read at once on the caller's thread. Icons stay cached, while distances and bike counts are
 * dropped by delayed Handler callbacks and fetched again on a later request.
 */
package de.elteren.app4destinations.data;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import de.elteren.app.Constants;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.content.MainActivity;
import de.elteren.app4destinations.content.OverlayView;
import de.elteren.app4destinations.net.HttpReader;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

import utils.NetUtils;
import utils.Utils;

public class ViewCache implements Constants {
	
	private static final boolean LOAD_TEXT_ASYNCHRON = false;
	private static ViewCache instance;
	
	// filled by the worker thread, read and cleared on the UI thread
	private Map<String, String> stationsNrn = Collections.synchronizedMap(new HashMap<String, String>());
	private Map<AbstractContentElement, Drawable> iconCache = Collections.synchronizedMap(new HashMap<AbstractContentElement, Drawable>()); 
	private Map<AbstractContentElement, String> distanceCache = Collections.synchronizedMap(new HashMap<AbstractContentElement, String>());
	private Map<AbstractContentElement, String> customCache = Collections.synchronizedMap(new HashMap<AbstractContentElement, String>());
	
	/**
	 * Last in, first out, so the newest request is served first. Only the worker pops, so no other
	 * consumer can empty the stack between its isEmpty check and pop.
	 */
	private Stack<Row> stack = new Stack();
	
	private ViewCache() {
		startCachingThread();
	}
	
	/**
	 * The first call creates the instance, and with it starts the worker thread, whose loop never
	 * ends.
	 */
	public static ViewCache getInstance() {
		if (instance == null) {
			instance = new ViewCache();
		}
		return instance;
	}

	private void startCachingThread() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Dispatches by Row subclass. When the stack is empty it is checked again each
				// second, so a new job waits at most about that long.
				while (true) {
					if (!stack.isEmpty()) {
						Row row = stack.pop();
						if (row instanceof IconRow) {
							setIcon((IconRow)row);
						} else if (row instanceof ImageRow) {
							setImage((ImageRow)row);
						} else if (row instanceof TextRow) {
							setText((TextRow)row);
						} else if (row instanceof DistanceRow) {
							setDistance((DistanceRow)row);
						} else if (row instanceof CustomRow) {
							setCustom((CustomRow)row);
						}
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
					}
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public static void cacheIcons(MainActivity activity, List<AbstractContentElement> rows) {
		// Walks the list backwards so the first row is pushed last and, since the stack is last in
		// first out, loaded first: for rows a, b, c the worker takes a, then b, then c. A null
		// view makes these jobs pure prefetches.
		for (int i = rows.size(); i > 0 ; i--) {
			AbstractContentElement row = rows.get(i - 1);
			setIcon(activity, null, row);
		}
	}
	
	public static synchronized void setIcon(MainActivity activity, ImageView view, AbstractContentElement row) {
		Drawable cachedIcon = getInstance().iconCache.get(row);
		// On a miss a job is queued each time, even if one for the same element is still waiting.
		if (cachedIcon == null) {
			IconRow iconRow = getInstance().new IconRow(activity, view, row);
			getInstance().stack.push(iconRow);
		}
		if (view != null) {
			if (cachedIcon != null) {
				view.setImageDrawable(cachedIcon);
			} else {
				// The ring spins until the worker posts the real drawable, which clears this
				// animation.
				view.setImageResource(R.drawable.ring);
				Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.progress);
				rotation.setRepeatCount(Animation.INFINITE);
				view.startAnimation(rotation);
			}
			AppUtils.enableView(view);
		}
	}
	
	private void setIcon(final IconRow iconRow) {
		try {
			Drawable d = null;
			// Uses a state-list drawable of the normal and active icons when the element has an
			// icon, otherwise a one-pixel transparent drawable. That way an element without an
			// icon is still cached and not queued again.
			if (iconRow.row.getIcon() != null) {
				d = AppUtils.getStateListDrawable(iconRow.activity, iconRow.row.getIcon(), iconRow.row.getIconActive(), 
						1, R.drawable.transparent, -1);
			} else {
				d = iconRow.activity.getDataProvider().getDrawable(R.drawable.transparent_1px, 1);
			}
			if (iconRow.view != null) {
				final Drawable drawable = d;
				iconRow.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iconRow.view.clearAnimation();
						iconRow.view.setImageDrawable(drawable);
						AppUtils.enableView(iconRow.view);
					}
				});
			}
			// Cached even without a view, which is what lets cacheIcons fill the cache ahead of
			// time. On an exception nothing is stored, so the next request queues the element
			// again.
			iconCache.put(iconRow.row, d);
		} catch (Exception e) {
			AppUtils.log(DataProvider.class, Log.ERROR, "cannot set iconRow", e);
		}
	}
	
	public static synchronized void setImage(MainActivity activity, ViewGroup parent, FrameLayout frame, int count, AbstractContentElement row, int countImagesShownInRow, int position) {
		BitmapDrawable d = null;
		// Each image gets an equal share of the screen width, for example 480 / 2 = 240 pixels.
		// countImagesShownInRow must be positive, or the integer division throws.
		int frameWidth = activity.getDataProvider().screenWidth / countImagesShownInRow;
		if (d == null) {
			ImageRow imageRow = getInstance().new ImageRow(activity, parent, frame, count, row, countImagesShownInRow, frameWidth, position);
			getInstance().stack.push(imageRow);
		}
		if (frame != null) {
			if (d != null) {
				float scale = 1f;
				if (d.getIntrinsicWidth() < frameWidth) {
					scale = 1f;
				} else {
					scale = (float)frameWidth / (float)d.getIntrinsicWidth();
				}
				OverlayView overlayFrame = new OverlayView(activity, d, (int)(d.getIntrinsicWidth() * scale), (int)(d.getIntrinsicHeight() * scale), Gravity.CENTER);
				frame.addView(overlayFrame);
			} else {
				// Placeholder spinning ring, which the worker's result removes with
				// removeAllViews.
				ImageView iv = new ImageView(activity);
				iv.setImageResource(R.drawable.ring);
				Drawable d2 = iv.getDrawable();
				OverlayView overlayFrame = new OverlayView(activity, d2, d2.getIntrinsicWidth(), d2.getIntrinsicHeight(), Gravity.CENTER);
				frame.addView(overlayFrame);
				Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.progress);
				rotation.setRepeatCount(Animation.INFINITE);
				overlayFrame.startAnimation(rotation);
			}
		}
	}
	
	private void setImage(final ImageRow imageRow) {
		final float resizeScale;
		// The icon is preferred over the image when both are set.
		final String name = imageRow.row.getIcon() == null ? imageRow.row.getImage() : imageRow.row.getIcon();
		try {
			final BitmapDrawable d = imageRow.activity.getDataProvider().getDrawable(name, 1, R.drawable.transparent);
			// Only ever shrinks. A 600-pixel-wide image in a 240 frame gets scale 0.4 and is drawn
			// 240 wide, while a 200-wide image keeps scale 1.
			resizeScale = d.getIntrinsicWidth() < imageRow.frameWidth ? 1f : (float)imageRow.frameWidth / (float)d.getIntrinsicWidth();
			imageRow.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Removes the spinner before adding the image, so repeated loads do not pile
					// up views.
					imageRow.frame.removeAllViews();
					OverlayView overlayFrame = new OverlayView(imageRow.activity, d, (int)(d.getIntrinsicWidth() * resizeScale), (int)(d.getIntrinsicHeight() * resizeScale), Gravity.CENTER);
					imageRow.frame.addView(overlayFrame);
					// With one image per row the frame also gets left and right arrow overlays. At
					// the first or last position the arrow is a transparent pixel and its click
					// does nothing. Otherwise a click moves the selection of the parent, which
					// must be a Gallery, by one.
					if (imageRow.countImagesShownInRow == 1) {
			        	OverlayView overlayLeft = new OverlayView(imageRow.activity, 
			        			imageRow.position > 0 ? R.drawable.arrow_left : R.drawable.transparent_1px, 100, 160, Gravity.CENTER_VERTICAL | Gravity.LEFT);
			        	overlayLeft.startFadeOut();
			        	imageRow.frame.addView(overlayLeft);
			        	overlayLeft.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (imageRow.position > 0) {
									imageRow.activity.performHapticFeedback(v, false);
									((Gallery)imageRow.parent).setSelection(imageRow.position - 1, true);
								}
							}
						});
			        	OverlayView overlayRight = new OverlayView(imageRow.activity, 
			        			imageRow.position < imageRow.count - 1 ? R.drawable.arrow_right : R.drawable.transparent_1px, 100, 160, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			        	overlayRight.startFadeOut();
			        	imageRow.frame.addView(overlayRight);
			        	overlayRight.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (imageRow.position < imageRow.count - 1) {
									imageRow.activity.performHapticFeedback(v, false);
										((Gallery)imageRow.parent).setSelection(imageRow.position + 1, true);
								}
							}
						});
			        }
				}
			});
		} catch (Exception e) {
			AppUtils.log(getClass(), Log.ERROR, "cannot load file: " + name, e);
		} 
	}
	
	/**
	 * Not queued: the field is read at once on the caller's thread. The view is updated only when
	 * the value is non-empty, so otherwise it keeps its previous text.
	 */
	public static synchronized void setText(MainActivity activity, TextView view, AbstractContentElement row, String fieldName) {
		TextRow textRow = getInstance().new TextRow(activity, view, row, fieldName);
		getInstance().setText(textRow);
	}
	
	private void setText(final TextRow textRow) {
		try {
			final String field = textRow.row.getFirstTypeValue(textRow.fieldName);
			if (field != null && field.length() > 0) {
				textRow.activity.runOnUiThread(new Runnable() {
					public void run() {
						textRow.view.setText(field);
						textRow.view.setTextColor(textRow.activity.getDataProvider().resources.getColor(R.color.text));
						textRow.view.setTypeface(MainActivity.typeface);
						AppUtils.enableView(textRow.view);
					}
				});
			}
		} catch (Exception e) {
			AppUtils.log(DataProvider.class, Log.ERROR, "cannot set textRow", e);
		}
	}
	
	public static synchronized void setDistance(MainActivity activity, TextView view, AbstractContentElement row, GeoPoint point4Distance) {
		// On a miss the view is left as it is until the worker posts the result.
		if (getInstance().distanceCache.containsKey(row)) {
			view.setText(getInstance().distanceCache.get(row));
			view.setTextColor(activity.getDataProvider().resources.getColor(R.color.text));
			view.setTypeface(MainActivity.typeface);
		} else {		
			DistanceRow distRow = getInstance().new DistanceRow(activity, view, row, point4Distance);
			getInstance().stack.push(distRow);
		}
	}
	
	private void setDistance(final DistanceRow row) {
		// A missing point or distance leaves both cache and view untouched, so the next request
		// queues the row again.
		final Double meters = row.point4Distance == null ? null : AppUtils.getDistanceTo(row.row, row.point4Distance);
		if (meters != null && row.view != null) {
			// Adds half a metre and converts to kilometres. Below 10 km one decimal is shown and
			// above it whole kilometres, so 1234 m gives 1.2 km and 15600 m gives 16 km. The
			// decimal separator follows the default locale.
			double kilometers = (meters + 0.5) / 1000;
			String s;
			if (meters < 10000) {
				s = new DecimalFormat("#.# km").format(kilometers);
			} else {
				s = new DecimalFormat("# km").format(kilometers);
			}
			distanceCache.put(row.row, s);
			// new Handler() needs a Looper, which the worker thread lacks, so the 60-second
			// eviction is scheduled from the UI thread.
			row.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							distanceCache.remove(row.row);
						}
					}, 60000);
				}
			});
			final String dist = s;
			row.activity.runOnUiThread(new Runnable() {
				public void run() {
					row.view.setText(dist);
					row.view.setTextColor(row.activity.getDataProvider().resources.getColor(R.color.text));
					row.view.setTypeface(MainActivity.typeface);
				}
			});
		}
	}
	
	public static synchronized void setCustom(MainActivity activity, TextView view, AbstractContentElement row) {
		// Uses containsKey rather than a null check because a null count is cached too, and it
		// must count as a hit until it is evicted.
		if (getInstance().customCache.containsKey(row)) {
			view.setText(getInstance().customCache.get(row));
			view.setTextColor(activity.getDataProvider().resources.getColor(R.color.text));
			view.setTypeface(MainActivity.typeface);
		} else {		
			CustomRow custRow = getInstance().new CustomRow(activity, view, row);
			getInstance().stack.push(custRow);
		}
	}
	
	private void setCustom(final CustomRow row) {
		String custom = null;
		// Only elements with one of these two icon names get a bike count. Any other element
		// caches null and shows nothing.
		if ("aaa.png".equals(row.row.getIcon()) || "aa.png".equals(row.row.getIcon())) {	
			custom = getAvailableNextBikes(row);
			// A count of "1" takes the singular word. No count (the query failed) is cached as null,
			// like the other rows: nothing is shown, and the row is asked again five minutes later.
			if (custom.length() == 0) {
				custom = null;
			} else {
				custom += " " + (custom.equals("1") ? row.activity.getDataProvider().resources.getString(R.string.bike) : row.activity.getDataProvider().resources.getString(R.string.bikes));
			}
		}
		customCache.put(row.row, custom);
		row.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Scheduled on the UI thread for the same Looper reason as in setDistance, here
				// after READ_NEXTBIKE_INTERVAL.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						customCache.remove(row.row);
					}
				}, READ_NEXTBIKE_INTERVAL);
			}
		});
		final String customFinal = custom;
		if (custom != null) {
			row.activity.runOnUiThread(new Runnable() {
				public void run() {
					row.view.setText(customFinal);
					row.view.setTextColor(row.activity.getDataProvider().resources.getColor(R.color.text));
					row.view.setTypeface(MainActivity.typeface);
				}
			});
		}
	}
	
	/**
	 * First looks the station up in the bulk map, loading that map when it is empty. The station
	 * number is the text entry right after the one containing Stationsnummer:, cut to its first
	 * four characters, so 12345 looks up 1234. If that yields nothing, it falls back to a query
	 * around the element's own coordinates.
	 */
	private String getAvailableNextBikes(CustomRow row) {
		String available = null;
		if (stationsNrn.isEmpty()) {
			getAvailableNextBikes(row.activity);
		}
		if (!stationsNrn.isEmpty()) {
			try {
				List<AbstractContentElement> texte = Utils.getByName(row.activity.getDataProvider().get(row.row, null), "text");
				boolean stationsNrFound = false;
				for (AbstractContentElement text : texte) {
					if (text.getText().indexOf("Stationsnummer:") > -1) {
						stationsNrFound = true;
					} else if (stationsNrFound) {
						String stationsNr = text.getText();
						if (stationsNr.length() > 4) {
							stationsNr = stationsNr.substring(0, 4);
						}
						available = stationsNrn.get(stationsNr);
						break;
					}
				}
			} catch (Exception e) {
				AppUtils.log(getClass(), Log.ERROR, "cannot set available bikes for nextbike station " + row.row.getLabel(), e);
			}
		}
		if (available == null) {
			available = getAvailableNextBikes(row.row);
		}
		return available;
	}
	
	/**
	 * Fills the number-to-bikes map from the whole feed, reading the place children of the first
	 * country and its first city. The map is cleared after READ_NEXTBIKE_INTERVAL so the counts
	 * are refreshed.
	 */
	private void getAvailableNextBikes(MainActivity activity) {
		String resp = null;
		try {
			String url = "http://nextbike.net/maps/nextbike-live.xml?domains=ur";
			resp = NetUtils.getString(HttpReader.openStream(url));
			Document xml = AppUtils.getDocument(resp);
			List<Element> stations = xml.getRootElement().getChild("country").getChild("city").getChildren("place");
			for (Element place : stations) {
				stationsNrn.put(place.getAttributeValue("number"), place.getAttributeValue("bikes"));
			}
			activity.getDataProvider().msgNextBikeAvailable = true;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							stationsNrn.clear();
						}
					}, READ_NEXTBIKE_INTERVAL);
				}
			});
		} catch (Exception e) {
			AppUtils.log(getClass(), Log.ERROR, "cannot retrive available bikes for nextbike by lat, lng, distance; resp = " + resp, e);
			// The flag limits the toast to one per run of failures. It is set on success and
			// cleared after the toast, so repeated failures stay silent until a fetch succeeds
			// again.
			if (activity.getDataProvider().msgNextBikeAvailable) {
				activity.showToast(activity.getDataProvider().resources.getString(R.string.nextbike_not_available), false);
				activity.getDataProvider().msgNextBikeAvailable = false;
			}
		}
	}
	
	/**
	 * Asks for places within distance 100 of the element and returns the bikes of the first one.
	 * Any failure, including no place found, yields the empty string, which setCustom turns into
	 * null.
	 */
	private String getAvailableNextBikes(AbstractContentElement row) {
		String value = "";
		String resp = null;
		try {
			String url = "http://nextbike.net/maps/nextbike-live.xml?domains=ur&lat=" + row.getLatitude() + "&lng=" + row.getLongitude() + "&distance=100";
			resp = NetUtils.getString(HttpReader.openStream(url));
			Document xml = AppUtils.getDocument(resp);
			Attribute bikes = xml.getRootElement().getChild("country").getChild("city").getChild("place").getAttribute("bikes");
			value = bikes.getValue();
		} catch (Exception e) {
			AppUtils.log(ViewCache.class, Log.ERROR, "cannot retrive bikes for nextbike station " + row.getLabel() + " " + row.getDescription() + " by lat, lng: " + resp + ", " + e.getMessage());
		}
		return value;
	}

	
	
	
	/**
	 * Base of the queued jobs. The activity gives access to the UI thread and resources, and the
	 * element is the cache key; subclasses add the target view and job-specific inputs.
	 */
	class Row {
		protected MainActivity activity;
		protected AbstractContentElement row;
	}
	
	class IconRow extends Row {
		private ImageView view;
		IconRow(MainActivity activity, ImageView view, AbstractContentElement row) {
			this.activity = activity;
			this.view = view;
			this.row = row;
		}
	}
	
	class ImageRow extends Row {
		private ViewGroup parent;
		private FrameLayout frame;
		private int count;
		private int countImagesShownInRow;
		private int frameWidth;
		private int position;
		/**
		 * frameWidth is computed in advance by the static setImage, and count and position decide
		 * which gallery arrows are active.
		 */
		ImageRow(MainActivity activity, ViewGroup parent, FrameLayout frame, int count, AbstractContentElement row, int countImagesShownInRow, int frameWidth, int position) {
			this.activity = activity;
			this.parent = parent;
			this.frame = frame;
			this.count = count;
			this.row = row;
			this.countImagesShownInRow = countImagesShownInRow;
			this.frameWidth = frameWidth;
			this.position = position;
		}
	}
		
	class TextRow extends Row {
		private TextView view;
		private String fieldName;
		TextRow(MainActivity activity, TextView view, AbstractContentElement row, String fieldName) {
			this.activity = activity;
			this.view = view;
			this.row = row;
			this.fieldName = fieldName;
		}
	}
	
	class DistanceRow extends Row {
		private TextView view;
		private GeoPoint point4Distance;
		DistanceRow(MainActivity activity, TextView view, AbstractContentElement row, GeoPoint point4Distance) {
			this.activity = activity;
			this.view = view;
			this.row = row;
			this.point4Distance = point4Distance;
		}
	}
	
	class CustomRow extends Row {
		private TextView view;
		CustomRow(MainActivity activity, TextView view, AbstractContentElement row) {
			this.activity = activity;
			this.view = view;
			this.row = row;
		}
	}
}
