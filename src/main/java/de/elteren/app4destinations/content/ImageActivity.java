/*
 * Shows an image, a slide or a route guide inside a zoomable WebView and draws markers over the
 * loaded image. setContent picks the variant from the parent element's name: images and slides go
 * through getImageZoomView, and route guides go through getRouteView. Marker positions are stored
 * as percentages of the image's pixel size, so both WebView subclasses need setImageSize before
 * drawing and multiply by the current zoom scale. In the route guide, an OK button steps through
 * the first edge list; each step moves the view to the current track, loads a new layout plan when
 * needed, and hands text and audio to showRouteTextAndAudio.
 */
package de.elteren.app4destinations.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jgrapht.graph.DefaultWeightedEdge;

import utils.StringUtils;
import utils.Utils;

public class ImageActivity extends MainActivity {
	

	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		// The layout that holds R.id.image is set before the inherited onPostCreate runs, so the
		// view exists before anything looks it up.
		setContentView(R.layout.image);

		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void setContent(List<AbstractContentElement> data) {

		AppUtils.log(getClass(), Log.DEBUG, "set content for: "+myParentData);

		// Old views are removed so that repeated calls replace the image and do not stack views.
		content = (RelativeLayout) findViewById(R.id.image);
		content.removeAllViews();

		if ("image".equals(myParentData.getName())) {
			// An image and a slide differ only in their flags: a slide turns off the cache and
			// turns on JavaScript. POIs are the children named poi_outdoor or poi_indoor.
			addView(content, getImageZoomView(myParentData, Utils.getByName(data, "poi_outdoor", "poi_indoor"), false, false));
		} else if ("slide".equals(myParentData.getName())) {				
			addView(content, getImageZoomView(myParentData, Utils.getByName(data, "poi_outdoor", "poi_indoor"), true, true));
		} else if ("routeguide".equals(myParentData.getName())) {				
			// A route guide uses the inherited pois list, not children of data.
			addView(content, getRouteView(myParentData, pois));
		} else {
			AppUtils.log(getClass(), Log.ERROR, "type " + myParentData.getName() + " is not allowed here, ignore it");
		}

	}


	// show image
	class WebViewWithPOI extends WebView {
		/**
		 * Image size in pixels, read by setImageSize; both stay 0 until it succeeds, and every
		 * marker is then drawn at the top-left origin.
		 */
		int heigth;
		int width;
		/**
		 * Current track of a route guide; the onClick handler in getRouteView reads it. While it
		 * is null, every POI is drawn.
		 */
		public AbstractContentElement actualTrk = null;
		AbstractContentElement row;
		List<AbstractContentElement> pois;
		MainActivity activity;

		WebViewWithPOI(MainActivity activity, AbstractContentElement row, List<AbstractContentElement> pois) {
			super(activity);
			this.row = row;
			this.pois = pois;
			this.activity = activity;
		}

		@Override
		public void onDraw(Canvas canvas) {

			super.onDraw(canvas);

			// show poi
			for (int i=0; i<pois.size(); i++) {

				AbstractContentElement poi = pois.get(i);
				
				// A POI is drawn when no track is current, when the current track has no layout
				// plan, or when the POI lies on the same layout plan as the current track.
				if (actualTrk == null || 
						actualTrk.getLayoutPlan() == null || 
						actualTrk.getLayoutPlan().equals(poi.getLayoutPlan())) {

					try {


						// Converts percent to screen pixels, e.g. width 1000, poi x 20 and scale 2
						// give 1000*20/100*2 = 400.
						float x = width * poi.getX() / 100f * getScale();
						float y = heigth * poi.getY() / 100f * getScale();

						AppUtils.log(getClass(), Log.DEBUG, "WebViewWithPOIAndRoute.onDraw() webView.getScale(): " + getScale() + ", POI x: " + x + ", y: " + y);

						Paint paint = new Paint();
						Bitmap bitmap = getDataProvider().getBitmap(getMarkerPOIColor(1,2,null,null));
						bitmap = getDataProvider().resizeBitmap(bitmap, 0.3f, String.valueOf(getMarkerPOIColor(1,2,null,null)));
						// Shifting by half the width and the full height puts the bottom centre of
						// the marker on the point.
						x -= (bitmap.getWidth()/2);
						y -= (bitmap.getHeight());
						canvas.drawBitmap(bitmap, x, y, paint);

					} catch (Exception ex) {
						// A failing POI is logged and skipped, so the other markers are still
						// drawn.
						AppUtils.log(getClass(), Log.WARN, "cannot show POI: "+poi, ex);
					}
				}
			}

		}

		/**
		 * Reads the bounds through the data provider's getImageSize. It throws on failure, and
		 * each caller catches and logs that.
		 */
		void setImageSize(String image) throws Exception {
			BitmapFactory.Options o = getDataProvider().getImageSize(image);
			width = o.outWidth;
			heigth = o.outHeight;
		}

		/**
		 * scrollt zur Mitte des selektierten items. Wenn Bild noch nicht geladen ist, warte. 
		 * @param trk
		 */
		protected void center(final AbstractContentElement trk) {

			AppUtils.log(getClass(), Log.DEBUG, "center("+trk.getLabel()+"), width: " + width+", heigth: " + heigth+", getScale(): " + getScale()+", left: " + getLeft()+", right: " + getRight()+", top: " + getTop()+", bottom: " + getBottom());

			// Left equals right, or top equals bottom, until the view has been laid out, so
			// centring is retried every 50 ms until the view has a size.
			if (getLeft()!=getRight() && getTop()!=getBottom()) {

				int scaledWidth = (int) (width * getScale());
				int scaledHeigth = (int) (heigth * getScale());
				// Example: width 1000, scale 1.5 and trk x 50 give scaledWidth 1500 and point 750;
				// with getRight() 600 the scroll is 750-300 = 450, which is under the limit of
				// 1500-600 = 900, so it stays.
				int x = (int) (scaledWidth * trk.getX() / 100f) - getRight()/2;
				int y = (int) (scaledHeigth * trk.getY() / 100f) - getBottom()/2;

				// Example for y: heigth 800, scale 1.5 and trk y 25 give point 300; with
				// getBottom() 800 the value is 300-400 = -100, so it is clamped to 0.
				if (x<0) {
					x=0;
				}
				if (y<0) {
					y=0;
				}
				// When the scaled image is narrower (or shorter) than the view, this upper clamp
				// keeps the zero of the clamp above.
				if (x>scaledWidth-getRight()) {
					x=Math.max(0, scaledWidth-getRight());
				}
				if (y>scaledHeigth-getBottom()) {
					y=Math.max(0, scaledHeigth-getBottom());
				}

				scrollTo(x, y);
				invalidate();

			} else {

				postDelayed(new Runnable() {

					@Override
					public void run() {
						center(trk);
					}

				}, 50);
			}	
		}
	}
	
	/**
	 * Ein Webview, welches die Route anzeigt
	 *
	 */
	class WebViewWithPOIAndRoute extends WebViewWithPOI {

		/**
		 * Edge whose source track is current; the OK button looks it up with indexOf in the first
		 * edge list.
		 */
		public DefaultWeightedEdge actualEdge = null;
		private Paint routePaint = new Paint();
		/**
		 * Used for edges that cross to another layout plan: it is thinner than routePaint and
		 * dashed 5 on, 5 off.
		 */
		private Paint dashedPaint;
		AbstractContentElement routeguide;
		
		WebViewWithPOIAndRoute(MainActivity activity, AbstractContentElement routeguide, List<AbstractContentElement> pois) {
			super(activity, routeguide, pois);
			this.routePaint.setColor(AppUtils.getColor(row));
			this.routePaint.setAntiAlias(true);
			this.routePaint.setStyle(Style.STROKE);
			this.routePaint.setStrokeWidth(3);

			this.dashedPaint = new Paint();
			this.dashedPaint.setColor(AppUtils.getColor(row));
			this.dashedPaint.setAntiAlias(true);
			this.dashedPaint.setStyle(Style.STROKE);
			this.dashedPaint.setStrokeWidth(2);
			this.dashedPaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 0));

			this.routeguide = routeguide;
		}
		
		@Override
		public void onDraw(Canvas canvas) {

			super.onDraw(canvas);
			
			float x;
			float y;

			// Goes through every edge list, not only the first list that the OK button steps
			// through.
			for (List<DefaultWeightedEdge> edges : edgeLists) {
				for (int i=0; i<edges.size(); i++) {
					
					DefaultWeightedEdge dwe = edges.get(i);
					AbstractContentElement fromTrk = getDirectedGraph(routeguide).getEdgeSource(dwe);
					AbstractContentElement toTrk = getDirectedGraph(routeguide).getEdgeTarget(dwe);

					boolean dashed=false;

					// An edge is drawn only if at least one end lies on the current track's layout
					// plan. If only one end does, the line is dashed, which marks a change to
					// another plan.
					if (hasSameLayoutPlan(actualTrk, fromTrk) || hasSameLayoutPlan(actualTrk, toTrk)) {

						if (hasSameLayoutPlan(actualTrk, fromTrk) && hasSameLayoutPlan(actualTrk, toTrk)) {

						} else {
							dashed=true;
						}

						try {

							float x1 = width * fromTrk.getX() / 100f * getScale();
							float y1 = heigth * fromTrk.getY() / 100f * getScale();
							float x2 = width * toTrk.getX() / 100f * getScale();
							float y2 = heigth * toTrk.getY() / 100f * getScale();

							canvas.drawLine(x1, y1, x2, y2, (dashed)?dashedPaint:routePaint);
							// The size of the arrow head grows with zoom, e.g. scale 1 gives 20
							// and scale 2 gives 30. The head always uses the solid paint.
							Path path = getTriangle(x1, y1, x2, y2, 10f*getScale() + 10);
							canvas.drawPath(path, routePaint);


						} catch (Exception ex) {
							AppUtils.log(getClass(), Log.ERROR, "cannot show route from track id="+fromTrk.getId()+" to track id="+toTrk.getId(), ex);
						}
					}
				}
			}

			// show location
			x = width * actualTrk.getX() / 100f * getScale();
			y = heigth * actualTrk.getY() / 100f * getScale();
			Paint paint = new Paint();
			Bitmap bitmap = getDataProvider().getBitmap(R.drawable.marker_location);
			bitmap = getDataProvider().resizeBitmap(bitmap, 0.3f, String.valueOf(R.drawable.marker_location));
			x -= (bitmap.getWidth()/2);
			y -= (bitmap.getHeight());
			canvas.drawBitmap(bitmap, x, y, paint);

		}

		/**
		 * setzt den aktuellen Track; liegt dieser auf einem anderen Lageplan, wird dieser geladen
		 * @return true, wenn ein neuer Lageplan geladen wurde
		 */
		private boolean setActualTrk(final AbstractContentElement fromTrk) {

			// unterschiedlicher Lageplan, lade nächstes Bild
			boolean nextStage = !hasSameLayoutPlan(actualTrk, fromTrk);

			if (nextStage) {

				// load image
				try {
					// Size is read before loading, because the marker maths in onDraw and center
					// needs the new width and height.
					setImageSize(fromTrk.getLayoutPlan());
					AppUtils.log(getClass(), Log.DEBUG, "layout plan: " + fromTrk.getLayoutPlan()+", width: " + width+", height: " + heigth);
				} catch (Exception ex) {
					AppUtils.log(getClass(), Log.ERROR, "cannot load layout plan:"+fromTrk.getLayoutPlan(), ex);
				}

				try {
					Uri uri = getDataProvider().getFileURI(fromTrk.getLayoutPlan());
					// Builds a URL from scheme and scheme-specific part only, so any fragment of
					// the URI is left out.
					String url =  uri.getScheme() + ":" + uri.getSchemeSpecificPart(); 
					loadUrl(url);
				} catch (Exception ex) {
					AppUtils.log(getClass(), Log.ERROR, "cannot load layout plan:"+fromTrk.getLayoutPlan(), ex);
				}

				// The new page needs time to load, so centring waits 500 ms. center itself keeps
				// retrying until the view has a size.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						center(fromTrk);
					}

				}, 500);

			} else {
				center(fromTrk);
			}

			// Set after the comparison above, so nextStage compares against the previous track.
			this.actualTrk = fromTrk;

			return nextStage;
		}
		
		/**
		 * setzt die aktuelle Kante und deren Start-Track
		 * @return true, wenn ein neuer Lageplan geladen wurde
		 */
		private boolean setActualEdge(DefaultWeightedEdge edge, AbstractContentElement routeGuide) {

			this.actualEdge = edge;
			// Only the source track becomes current. The target is reached through setActualTrk
			// when the last edge is stepped.
			final AbstractContentElement fromTrk = getDirectedGraph(routeGuide).getEdgeSource(edge);

			return setActualTrk(fromTrk);
		}
		
		protected boolean hasSameLayoutPlan(AbstractContentElement trk1, AbstractContentElement trk2) {
			// Returns false when trk1 is null or has no layout plan, and is true only when both
			// plans are equal.
			return (trk1!=null && trk1.getLayoutPlan()!=null)?trk1.getLayoutPlan().equals(trk2.getLayoutPlan()):false;
		}
	}

	private View[] getRouteView(final AbstractContentElement routeGuide, List<AbstractContentElement> pois) {

		// Returns the control panel first and the map second. The text and buttons sit in a
		// RelativeLayout that is placed with the ids given below.
		final WebView webView = configureWebView(new WebViewWithPOIAndRoute(this, routeGuide, pois));

		final RelativeLayout routing = new RelativeLayout(this);
		int padding = this.getResources().getDimensionPixelSize(R.dimen.padding);
		routing.setPadding(padding, padding, padding, padding);
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		routing.setLayoutParams(p);

		final TextView text = configureTextView(new TextViewWithBorder(this), null);
		// The new ids let the RelativeLayout rules RIGHT_OF and BELOW refer to this view and the
		// forward button.
		text.setId(++previousViewId);
		text.setPadding(padding, padding, padding, padding);
		// Leaves room on the right for the buttons, which are iconWidth wide, plus 20 pixels and
		// one padding.
		int textWidth = getDataProvider().screenWidth - getDataProvider().iconWidth - 20 - this.getResources().getDimensionPixelSize(R.dimen.padding);
		text.setWidth(textWidth);

		if (edgeLists.isEmpty()) {
			// route not found
			AbstractContentElement firstTrk = pois.get(0);
			AbstractContentElement lastTrk = pois.get(pois.size()-1);
			((WebViewWithPOIAndRoute) webView).setActualTrk(firstTrk);
			showRouteTextAndAudio(text, null, MessageFormat.format(getDataProvider().resources.getString(R.string.route_not_found),  
					new Object[] {
					firstTrk.getLabel(),
					lastTrk.getLabel()}
					),
					(String[]) null
					);

		} else {
			// The route starts at the source of the first edge of the first edge list.
			DefaultWeightedEdge dwe = edgeLists.get(0).get(0);
			AbstractContentElement firstTrk = getDirectedGraph(routeGuide).getEdgeSource(dwe);
			((WebViewWithPOIAndRoute) webView).setActualEdge(dwe, routeGuide);
			showRouteTextAndAudio(text, dwe, MessageFormat.format(getDataProvider().resources.getString(R.string.route_start_from), firstTrk.getLabel()), (String[]) null);
		}

		LayoutParams p1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		text.setLayoutParams(p1);
		routing.addView(text);

		final Button forward = new Button(this, routeGuide);
		forward.setId(++previousViewId);
		forward.setText(R.string.ok);
		forward.setBackgroundResource(R.drawable.shape_button);
		forward.setWidth(getDataProvider().iconWidth);
		// With no route there is nothing to step through, so the button starts disabled.
		forward.setEnabled(!edgeLists.isEmpty());
		forward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ImageActivity.this.performHapticFeedback(forward, false);

				// Steps through edgeLists.get(0). Example with edges e0 (A to B) and e1 (B to C):
				// the first click shows the start, moves to e1 and, after the start audio, shows A
				// to B. The second click sets track C and shows B to C. The third finds e1's
				// target equal to actualTrk and finishes.
				int actualEdgeIndex = edgeLists.get(0).indexOf(((WebViewWithPOIAndRoute) webView).actualEdge);
				DefaultWeightedEdge dwe = edgeLists.get(0).get(actualEdgeIndex);
				AbstractContentElement fromTrk = getDirectedGraph(routeGuide).getEdgeSource(dwe);
				AbstractContentElement toTrk = getDirectedGraph(routeGuide).getEdgeTarget(dwe);

				String txt;
				String audio=null;
				String audio2=null;
				String audio3=null;

				// Erste Kante -> von: 

				if (actualEdgeIndex==0) {

					txt = MessageFormat.format(getDataProvider().resources.getString(R.string.route_start_from), fromTrk.getLabel());
					audio="tour_startet.mp3";
					audio2=getMP3FileName(fromTrk.getLabel(), false);
					showRouteTextAndAudio(text, dwe, txt, audio, audio2);
				}

				// zur nächsten Kante

				if (actualEdgeIndex == edgeLists.get(0).size()-1 && getDirectedGraph(routeGuide).getEdgeTarget(dwe).equals(((WebViewWithPOIAndRoute) webView).actualTrk)) {

					forward.setEnabled(false);
					txt = getDataProvider().resources.getString(R.string.route_finished);
					audio="ziel_erreicht.mp3";
					showRouteTextAndAudio(text, null, txt, audio);
					// route finished

				} else {
					txt = MessageFormat.format(getDataProvider().resources.getString(R.string.route_go_from_to),
							new Object[] {
							fromTrk.getLabel(),
					toTrk.getLabel()}
							);

					// On the last edge there is no next edge, so the target track becomes current.
					// Otherwise the next edge becomes current; true means a new layout plan was
					// loaded.
					if (actualEdgeIndex==edgeLists.get(0).size()-1) {
						// letzte Kante -> nach: 
						if (((WebViewWithPOIAndRoute) webView).setActualTrk(toTrk)) {
							txt += " " + getDataProvider().resources.getString(R.string.route_new_stage);
						}					
					} else {
						// middle edge 
						if (((WebViewWithPOIAndRoute) webView).setActualEdge(edgeLists.get(0).get(actualEdgeIndex+1), routeGuide)) {
							txt += " " + getDataProvider().resources.getString(R.string.route_new_stage);
						}
					}
					audio="bitte_gehen_sie.mp3";
					// The file names follow getMP3FileName: the source track gets the _from suffix
					// and the target gets _to.
					audio3=getMP3FileName(fromTrk.getLabel(), true);
					audio2=getMP3FileName(toTrk.getLabel(), false);
					if (actualEdgeIndex==0) {
						// After the start the first stage follows once the start's audio has been
						// played. The wait runs off the UI thread, which would otherwise stand still
						// for the whole audio, and the button waits with it.
						final String[] stage = {txt, audio, audio3, audio2};
						forward.setEnabled(false);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ex) {
								}

								// warte, bis der erste Text über den ersten Track fertig gespielt ist
								while (mediaPlayer!=null) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException ex) {
									}
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ex) {
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										forward.setEnabled(true);
										showRouteTextAndAudio(text, dwe, stage[0], stage[1], stage[2], stage[3]);
									}
								});
							}
						}).start();
					} else {
						// Audio order is the prompt, then the source track, then the target track.
						showRouteTextAndAudio(text, dwe, txt, audio, audio3, audio2);
					}
				}

			}
		});
		LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p2.addRule(RelativeLayout.RIGHT_OF, text.getId());
		forward.setLayoutParams(p2);
		routing.addView(forward);

		Button mute = getMuteButton(this, routeGuide, 1);
		LayoutParams p3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p3.addRule(RelativeLayout.RIGHT_OF, text.getId());
		// The mute button sits at the right below the forward button.
		p3.addRule(RelativeLayout.BELOW, forward.getId());
		mute.setLayoutParams(p3);
		routing.addView(mute);

		return new View[] {routing, webView};
	}

	/**
	 * Both built-in zoom controls and zoom support are turned on, and the initial scale of 100
	 * starts the page at 100 percent, so getScale() begins at 1.
	 */
	private WebView configureWebView(WebView webView) {

		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		webView.setLayoutParams(p);

		webView.setBackgroundColor(getDataProvider().resources.getColor(R.color.background));

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);

		webView.invokeZoomPicker();
		webView.setInitialScale(100);
		
		return webView;
	}

	private WebView getImageZoomView(AbstractContentElement row, List<AbstractContentElement> pois, boolean slideshow, boolean useJavascript) {

		// A plain WebView is used when there are no POIs, because there is nothing to draw over
		// the image.
		WebView webView = configureWebView((pois==null || pois.isEmpty())?new WebView(this):new WebViewWithPOI(this, row, pois));
		if (slideshow) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		if (useJavascript) {
			webView.getSettings().setJavaScriptEnabled(true);  
		}
		
		// The POIs are placed in percent of the image's size.
		if (webView instanceof WebViewWithPOI) {
			try {
				((WebViewWithPOI) webView).setImageSize(row.getImage());
			} catch (Exception ex) {
				AppUtils.log(getClass(), Log.ERROR, "cannot load image:"+row.getImage(), ex);
			}
		}

		// load image
		try {
			Uri uri = getDataProvider().getFileURI(row.getImage());
			String url =  uri.getScheme() + ":" + uri.getSchemeSpecificPart(); 
			// The image is wrapped in an HTML img tag. The same URL serves as base URL and history
			// URL, and the encoding is left to the default.
			String html = "<html><body><img src=\"" + url + "\"></body></html>";
			webView.loadDataWithBaseURL(url, html, "text/html", null, url);
			AppUtils.log(getClass(), Log.DEBUG, "load html: "+html);

		} catch (Exception ex) {
			AppUtils.log(getClass(), Log.ERROR, "cannot load image:"+row.getImage(), ex);
		}

		return webView;
	}

	/**
	 * Text and audio come from the edge's explicit entry when there is one, and otherwise from the
	 * defaults. The audio list is null when muted.
	 */
	private void showRouteTextAndAudio(TextView view, DefaultWeightedEdge dwe, String defaultText, String... defaultAudioFiles) {

		String text="";
		String[] audioFiles=null;

		if (dwe!=null && expliciteEdges.containsKey(dwe)) {

			// Children of the explicit edge: those named text supply the text, and those named
			// audio supply the files.
			List<AbstractContentElement> edgeChilds = getDataProvider().get(expliciteEdges.get(dwe), null);
			List<AbstractContentElement> rows = Utils.getByName(edgeChilds, "text");
			for (AbstractContentElement row : rows) {
				text += "\n\n" + row.getText();
			}
			// Each text is prefixed with two newlines, so the first two characters are dropped,
			// e.g. "\n\na\n\nb" becomes "a\n\nb". With no text rows the text stays empty.
			if (text.length()>1) {
				text = text.substring(2);
			}

			if (!isMute) {
				rows = Utils.getByName(edgeChilds, "audio");
				List<String> audios = new ArrayList<String>();
				for (AbstractContentElement row : rows) {
					for (int i=0; i<row.getAudios().size(); i++) {
						audios.add(row.getAudios().get(i));
					}
				}
				audioFiles = audios.toArray(new String[audios.size()]);
			}

		} else {
			text = defaultText;
			audioFiles = isMute?null:defaultAudioFiles;
		}

		AppUtils.log(getClass(), Log.DEBUG, "showRouteTextAndAudio("+text+","+StringUtils.toString(audioFiles)+")");

		view.setText(text);
		// Plays the chosen files, which may be null when muted.
		startPlaying(null, audioFiles);
	}

	private String getMP3FileName(String label, boolean from) {
		// Example: "Haupt Büro" with from true gives "haupt_buero_from.mp3". Lowercasing comes
		// first, so capital umlauts are mapped too, and a null label gives null.
		return label == null ? null : label.toLowerCase().replace(" ", "_").replace("ü", "ue").replace("ö", "oe").replace("ä", "ae").replace("ß", "ss") + (from?"_from":"_to") + ".mp3";
	}
}
