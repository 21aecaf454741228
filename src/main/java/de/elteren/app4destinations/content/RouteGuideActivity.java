/*
 * Shows a route between points of interest for a routeguide element. If the element already lists
 * pois, the route is built right away; otherwise a form of from, via and to spinners lets the user
 * pick them, and a button starts the route. Outdoor routes go to the map activity. Indoor routes
 * are computed off the UI thread and drawn over the layout plan by ImageViewWithPOIAndRoute, which
 * reads the inherited pois and edgeLists and looks up each edge's ends in the directed graph.
 * Edges are drawn solid on the plan being shown and dashed where they cross to another plan.
 */
package de.elteren.app4destinations.content;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.jgrapht.graph.DefaultWeightedEdge;

import de.elteren.app.Type;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;

import java.util.ArrayList;
import java.util.List;

import utils.StringUtils;
import utils.Utils;

public class RouteGuideActivity extends ContentActivity {

	@Override
	public void setContent(List<AbstractContentElement> data) {
		super.setContent(data);
		// Only the first routeguide row is handled: break ends the loop after it, so later rows
		// are neither shown nor logged.
		for (final AbstractContentElement row : data) {
			if ("footer".equals(row.getType())) {
				continue;
			}
			AppUtils.log(getClass(), Log.DEBUG, "set content for element: " + row.getName());
			if ("routeguide".equals(row.getName())) {
				// build the route graph in the background
				Thread t = new Thread(new Runnable(){
				
			        @Override
			        public void run() {
						getDirectedGraph(row);
			        }
				});
				// The thread is not joined, so the code below goes on while it runs.
				t.start();
				// Pois listed directly under the routeguide preselect the route; an empty result
				// shows the choose form instead.
				pois = Utils.getByName(getDataProvider().get(row, null), "poi_outdoor", "poi_indoor");
				if (!pois.isEmpty()) {
					createAndShowRoute(row);
				}
				else {
					addView(content, getRouteChooseView(row));
				}
				break;
			}
			else if ("location".equals(row.getName())) {
				// ignore
			}
			else {
				AppUtils.log(getClass(), Log.ERROR, "element " + row.getName() + " is not allowed here, ignore it");
			}
		}
	}
	
	/**
	 * Stacks the route image and a half-transparent start button centred above it. pois must hold
	 * at least one element, because the layout plan of its first entry decides whether both views
	 * get the image activity listener.
	 */
	protected View getImageView(AbstractContentElement routeGuide) {
		FrameLayout frame = new FrameLayout(this);
		ImageViewWithPOIAndRoute iv = new ImageViewWithPOIAndRoute(this, routeGuide, pois);
		iv.setAdjustViewBounds(true);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		iv.setLayoutParams(layoutParams);
		frame.addView(iv);

		Button button = new Button(this, routeGuide);
		button.setText(R.string.start_route);
		button.setBackgroundResource(R.drawable.shape_button);
		// Alpha 180 of 255 leaves the plan visible through the button.
		button.getBackground().setAlpha(180);
		button.setLayoutParams(new FrameLayout.LayoutParams(120, 80, Gravity.CENTER));
		frame.addView(button);
		String layoutPlan = pois.get(0).getLayoutPlan();
		if (layoutPlan != null) {
			setImageActivityListener(iv, routeGuide, pois);
			setImageActivityListener(button, routeGuide, pois);
		}
		return frame;
	}
	
	/**
	 * Builds from, via and to rows: each select input becomes a label and a spinner of its pois
	 * that have a geo point, followed by a spacer and the show button. Inputs of another type are
	 * logged and skipped but still count in i, so the labels and the multi-spinner choice follow
	 * the position in the full input list.
	 */
	private View[] getRouteChooseView(final AbstractContentElement routeguide) {
		List<View> views = new ArrayList<View>();
		List<AbstractContentElement> inputs = Utils.getByName(getDataProvider().get(routeguide, null), "input");
		AppUtils.log(getClass(), Log.DEBUG, "inputs: " + StringUtils.toString(inputs));
		List<Spinner> spinners = new ArrayList<Spinner>();
		for (int i = 0; i < inputs.size(); i++) {
			AbstractContentElement input = inputs.get(i);
			if ("select".equals(input.getType())) {
				List<AbstractContentElement> optionPOIs = Utils.getByName(getDataProvider().get(input, null), "poi_outdoor", "poi_indoor");
				List<AbstractContentElement> options = new ArrayList<AbstractContentElement>();
				for (AbstractContentElement option: optionPOIs) {
					if (AppUtils.getGeoPoint(option) != null) {
						options.add(option);
					}
				}
				AppUtils.log(getClass(), Log.INFO, "use " + options.size() + "/" + optionPOIs.size()  + " pois for route guide");
				DataRowAdapter dataRowAdapter = new DataRowAdapter(this, android.R.layout.simple_spinner_item, options, true);
				// first and last input are single start/destination choices, the ones in between allow several stops
				final Spinner spinner;
				if (i != 0 && i != inputs.size() - 1) {
					spinner = new MultiSpinner(this, dataRowAdapter);
				}
				else {
					// The leading null is the empty choice for start and destination, and it
					// shifts indexes by one: with options [null, A, B], preselecting B selects
					// position 2.
					options.add(0, null);
					spinner = new Spinner(this);
					spinner.setAdapter(dataRowAdapter);
				}
				spinner.setBackgroundResource(R.drawable.shape_button);
				// Preselects the i-th given poi; a poi that is not among the options gives indexOf
				// -1.
				if (pois.size() > i) {
					AbstractContentElement poi = pois.get(i);
					spinner.setSelection(options.indexOf(poi), true);
				}
				TextView text = configureTextView(new TextView(this), input);
				if (i == 0) {
					text.setText(R.string.from);
				}
				else if (i == inputs.size() - 1) {
					text.setText(R.string.to);
				}
				else {
					text.setText(R.string.via);
				}
				views.add(text);
				
				spinners.add(spinner);
				views.add(spinner);
				
			}
			else {
				AppUtils.log(getClass(), Log.ERROR, "input type " + input.getType() + " is not allowed here, ignore it");
			}
		}
		views.add(new TextView(this));
        final Button button = new Button(this, routeguide);
        button.setText(R.string.show_route);
        button.setBackgroundResource(R.drawable.shape_button);
        button.setLines(3);
        button.setWidth(200);
        setRouteGuideListener(button, routeguide, spinners);
        views.add(button);
		return views.toArray(new View[views.size()]);
	}
	
	/**
	 * Click and long click both start the route and differ only in the haptic flag; returning true
	 * from the long click consumes it, so no click follows.
	 */
	protected void setRouteGuideListener(Button button, final AbstractContentElement routeguide, final List<Spinner> spinners) {
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performHapticFeedback(v, false);	
				showRouteGuide(routeguide, spinners);
			}
		});
        button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				performHapticFeedback(v, true);
				showRouteGuide(routeguide, spinners);
				return true;
			}
        });
	}

	
	/**
	 * Rebuilds pois from scratch in spinner order and clears the previous edges, so a second press
	 * replaces the earlier route.
	 */
	protected void showRouteGuide(AbstractContentElement routeguide, final List<Spinner> spinners) {
		pois.clear();
		edgeLists.clear();
		for (Spinner spinner: spinners) {
			if (spinner instanceof MultiSpinner) {
				// intermediate stops go in after the start point and the stops before them
				pois.addAll(((MultiSpinner)spinner).getSelectedItems());
			}
			else {
				// A plain spinner adds exactly one entry, which is null while the empty choice is
				// selected.
				pois.add((AbstractContentElement) spinner.getSelectedItem());
			}
		}
		AppUtils.log(getClass(), Log.DEBUG, "showRouteGuide(): selected pois: " + StringUtils.toString(pois));
		// A start or destination left on the empty entry (null) shows no route.
		if (!pois.isEmpty() && !pois.contains(null)) {
			createAndShowRoute(routeguide);
		}
	}

	
	
	/**
	 * Requires at least one poi. The headline is the first label, a dash and the last label, so
	 * pois Entrance and Cafe give "Entrance - Cafe", and each call adds a new headline child. The
	 * name of the first poi alone decides between indoor and map display.
	 */
	private void createAndShowRoute(final AbstractContentElement routeguide) {
		String headerText = pois.get(0).getLabel() + " - " + pois.get(pois.size() - 1).getLabel();
		routeguide.addChild(new Type("headline", "TEXT", null, headerText));
		if("poi_indoor".equals(pois.get(0).getName())) {
			createAndShowRouteIndoor(routeguide);
		}
		else {
			callMapActivity(routeguide, routeguide);
		}
	}
	
	private void createAndShowRouteIndoor(final AbstractContentElement routeguide) {
		// Called on the UI thread: the wait and the route are done on a thread of their own, so the
		// UI thread draws the progress meanwhile and takes the result afterwards.
		new Thread(new Runnable() {
			public void run() {
				try {
					// Waits 500 ms before showing progress; an interrupt only ends the wait early.
					Thread.sleep(500);
				} catch (InterruptedException e) { }
				runOnUiThread(new Runnable() {
					public void run() {	
						showProgressBar(getDataProvider().resources.getString(R.string.progress_header), getDataProvider().resources.getString(R.string.progress_route_msg));
					}});
				// Runs on this worker thread; the returned string is appended to the headline in
				// brackets.
				final String distance = getTourWithShortestPath(routeguide);
				runOnUiThread(new Runnable() {
					public void run() {
						content.removeAllViews();
						TextView v = (TextView) findViewById(R.id.headerText);
						// In a layout without headerText the header stays unchanged.
						if (v != null) {
							v.setText(routeguide.getHeadline() + " (" + distance + ")");
						}
						addView(content, getImageView(routeguide));
						content.invalidate();
						closeProgressBar();
					}});
			}
		}).start();
	}
	
	 /**
	  * Layout plan image with the route edges drawn over it; as an inner class it reads the
	  * activity's edgeLists and directed graph on every draw.
	  */
	 class ImageViewWithPOIAndRoute extends ImageViewWithPOI {
		 
		private Paint routePaint, dashedPaint;
		AbstractContentElement routeguide;
		 
		ImageViewWithPOIAndRoute(MainActivity activity, AbstractContentElement routeguide, List<AbstractContentElement> pois) {
			super(activity, pois);
			// With no edges yet it shows the first poi's plan; otherwise it shows the plan of the
			// first edge's source, which needs the first edge list to be non-empty.
			if (edgeLists.isEmpty())
				setActualTrk(pois.get(0));
			else 
				setActualEdge(edgeLists.get(0).get(0), routeguide);

			routePaint = new Paint();
			routePaint.setColor(AppUtils.getColor(routeguide));
			routePaint.setAntiAlias(true);
		 	routePaint.setStyle(Paint.Style.STROKE);
		 	routePaint.setStrokeWidth(2f);
		 	
		 	dashedPaint = new Paint();
		    dashedPaint.setColor(AppUtils.getColor(routeguide));
		    dashedPaint.setAntiAlias(true);
		    dashedPaint.setStyle(Paint.Style.STROKE);
		    dashedPaint.setStrokeWidth(2f);
		    // The dash pattern is 5 pixels drawn and 5 skipped, starting at phase 0.
		    dashedPaint.setPathEffect(new DashPathEffect(new float[]{5f, 5f}, 0f));
		    
		    this.routeguide = routeguide;
		}
		
		private void setActualTrk(AbstractContentElement fromTrk) {
			// The drawable is reloaded only when the plan differs. actualTrk starts as null, so
			// the first call always loads, with the transparent one-pixel drawable as fallback.
			if (!hasSameLayoutPlan(actualTrk, fromTrk)) {
				setImageDrawable(getDataProvider().getDrawable(fromTrk.getLayoutPlan(), 1f, R.drawable.transparent_1px));
				invalidate();
			}
			actualTrk = fromTrk;
		}
		
		private void setActualEdge(DefaultWeightedEdge edge, AbstractContentElement routeGuide) {
			// Looks up the edge's source in the route graph and shows that track's plan.
			AbstractContentElement fromTrk = getDirectedGraph(routeGuide).getEdgeSource(edge);
			setActualTrk(fromTrk);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (List<DefaultWeightedEdge> edges: edgeLists) {
				for (int i=0; i < edges.size(); i++) {
					DefaultWeightedEdge dwe = edges.get(i);
					AbstractContentElement fromTrk = getDirectedGraph(routeguide).getEdgeSource(dwe);
					AbstractContentElement toTrk = getDirectedGraph(routeguide).getEdgeTarget(dwe);
					// edges leading to or from another layout plan are drawn dashed, edges not touching the current plan are skipped
					boolean dashed = false;
					try {
						// Example: an edge from the shown plan to another plan is dashed, one with
						// both ends on it is solid, and one touching neither is skipped. A null
						// track as second argument throws and ends in the catch below.
						if (hasSameLayoutPlan(actualTrk, fromTrk) || hasSameLayoutPlan(actualTrk, toTrk)) {
							if (!hasSameLayoutPlan(actualTrk, fromTrk) || !hasSameLayoutPlan(actualTrk, toTrk)) {
								dashed = true;
							}
							else
								dashed = false;
						}
						else
							continue;
					}
					catch (Exception e) {
						AppUtils.log(getClass(), Log.ERROR, "fromTrk " + fromTrk.getId() + " or toTrk " + toTrk.getId() + " has no image", e);
						continue;
					}
					try {
						// track positions are percentages of the layout plan size
						float x1 = getDrawable().getIntrinsicWidth() * fromTrk.getX() / 100f / scale;
						float y1 = getDrawable().getIntrinsicHeight() * fromTrk.getY() / 100f / scale; 
						float x2 = getDrawable().getIntrinsicWidth() * toTrk.getX() / 100f / scale;
						float y2 = getDrawable().getIntrinsicHeight() * toTrk.getY() / 100f / scale;
					    // Example: intrinsic width 1000, x 25 and scale 2 give x1 = 1000 * 25 /
					    // 100 / 2 = 125 pixels.
					    canvas.drawLine(x1, y1, x2, y2, dashed? dashedPaint:routePaint);
						// The arrowhead of size 10 is always drawn with the solid paint, even on a
						// dashed edge.
						Path path = getTriangle(x1,  y1, x2, y2, 10f);
					    canvas.drawPath(path, routePaint);
					}
					catch (Exception e) {
						AppUtils.log(getClass(), Log.ERROR, "cannot show route from track id="+fromTrk.getId() + " to track id="+ toTrk.getId(), e);
					}	    
				}
			}
		}

		/**
		 * Returns false when the first track or its plan is null, so no edge matches before a plan
		 * is shown. The second track's plan may be null and then compares unequal, but a null
		 * second track throws.
		 */
		protected boolean hasSameLayoutPlan(AbstractContentElement trk1, AbstractContentElement trk2) {
			if (trk1 != null && trk1.getLayoutPlan() != null) {
				return trk1.getLayoutPlan().equals(trk2.getLayoutPlan());
			}
			else
				return false;
		}
	}

}
