package de.elteren.app4destinations.content;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.example.android.actionbarcompat.ActionBarHelper;
import com.example.android.actionbarcompat.ActionBarHelperBase;
import com.example.android.actionbarcompat.ActionBarHelperHoneycomb;
import com.example.android.actionbarcompat.ActionBarHelperICS;
import com.google.android.maps.GeoPoint;

import de.elteren.app.Constants;
import de.elteren.app.Type;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app.elements.Function;
import de.elteren.app.elements.Text;
import de.elteren.app.elements.Track;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.content.Button.ORIENTATION;
import de.elteren.app4destinations.data.DataProvider;
import de.elteren.app4destinations.data.Note;
import de.elteren.app4destinations.data.ViewCache;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

import utils.NetUtils;
import utils.StringUtils;
import utils.Utils;

public class MainActivity extends com.google.android.maps.MapActivity implements Constants {

	// set by exit(); static so that every activity sees it
	protected static boolean exitApp = false;
	/**
	 * Shared mute flag, toggled by the mute button; startPlaying checks it before each audio file,
	 * so a sequence started while muted plays nothing.
	 */
	protected static boolean isMute = false;
	/**
	 * Hand-over slot for the element the next activity shows. It is set before starting an
	 * activity, copied into myParentData in onCreate, and read by handleShowContent and
	 * HandleParentDataTask. Being static, it holds only the latest value across all instances, and
	 * onRestart clears it.
	 */
	public static AbstractContentElement parentData4NextActivity = null;
	public static Typeface typeface = null;
	/**
	 * Marker of a running handleCall: "<id>:<start millis>" for an element, or an empty string for
	 * the home page. startActivity(Intent) clears it, and so does HandleParentDataTask when it
	 * ends without starting an activity.
	 */
	private static String activeHandleCall;
	/**
	 * Date note waiting to be handled; onStart of any subclass passes it to
	 * DataProvider.handleDate and then clears it.
	 */
	private static Note dateNote = null;
	/**
	 * Route graphs keyed by routeguide id. getDirectedGraph builds them on first use, and they
	 * stay for the life of the process.
	 */
	private static Map<Integer, SDWGraph<AbstractContentElement, DefaultWeightedEdge>> directedGraphs = new HashMap<Integer, SDWGraph<AbstractContentElement, DefaultWeightedEdge>>();
	/**
	 * The single shared audio player. Every change to it happens under the MainActivity.class lock
	 * in startPlaying, stopPlaying and isPlaying; volatile lets the unlocked read in
	 * AudioPlayButton see the latest value.
	 */
	protected static volatile MediaPlayer mediaPlayer;
	/**
	 * POI list used by the tour code: callImageActivity stores it for the next activity,
	 * createTour reads it as the sequence of stops, and getTourWithShortestPath replaces it with
	 * the reordered tour.
	 */
	protected static List<AbstractContentElement> pois = null;
	// store POI edges as edge lists
	protected static List<List<DefaultWeightedEdge>> edgeLists = new ArrayList<List<DefaultWeightedEdge>>();
	/**
	 * Graph edges created from an edge element that has text or audio children, mapped to that
	 * element; fillGraphFromEdges fills it.
	 */
	protected static Map<DefaultWeightedEdge, AbstractContentElement> expliciteEdges = new HashMap<DefaultWeightedEdge, AbstractContentElement>();
	/**
	 * Id of the last view placed by addView. Ids start at 101, and 100 means nothing has been
	 * added yet, so the first view gets no BELOW rule and no top padding.
	 */
	protected int previousViewId = 100;
	public boolean useGPS = false;
	/**
	 * Created per platform by ActionBarHelper.createInstance; its concrete class decides in
	 * onCreate and setHeader how the header is shown.
	 */
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this, true);
	protected AbstractContentElement myParentData = null;
	protected RelativeLayout content;
	/**
	 * Evaluated when the instance is constructed: true when no element was handed over, as for the
	 * launch activity. It selects the splash wait in startActivity(Activity) and the longer
	 * progress-dialog delay.
	 */
	private final boolean isMainActivity = parentData4NextActivity == null;
	private LinearLayout footer;
	/**
	 * Time the splash layout appeared; startActivity(Activity) uses it to keep the splash visible
	 * for SHOW_MAIN_TIME in total.
	 */
	private long showMainSince = 0;
	private String lastLifeCycle = null;
	public ProgressDialog progressBar;
	/**
	 * Content language at creation time; onResume compares it with the DataProvider's current
	 * language to detect a change and reload.
	 */
	public String language;

	public MainActivity() {
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		lastLifeCycle = getActivityLabel() + ".onCreate()";
		AppUtils.log(getClass(), Log.INFO, "------------------------------------------------------------------------------------------------------------------------------------------");
		// StrictMode exists from API 9 on; permitting everything lets the UI thread do disk and
		// network I/O without policy violations being reported.
		if (Build.VERSION.SDK_INT >= 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// The handed-over element is taken before super.onCreate, so that the lifecycle log below
		// and all later callbacks can use it.
		this.myParentData = parentData4NextActivity;

		AppUtils.log(getClass(), LOG_LIFECYCLE, lastLifeCycle + ", TaskId=" + this.getTaskId() + ", TaskRoot="
				+ isTaskRoot() + ", myParentData=" + myParentData + ", exitApp: " + exitApp);

		super.onCreate(savedInstanceState);

		this.progressBar = new ProgressDialog(this);
		mActionBarHelper.onCreate(savedInstanceState);
		// Only the exact MainActivity class shows the splash layout; subclasses build their own
		// layout and only record the content language here.
		if (getClass().getSimpleName().equals("MainActivity")) {
			if (mActionBarHelper instanceof ActionBarHelperHoneycomb || mActionBarHelper instanceof ActionBarHelperICS) {
				// Native action bars exist from Honeycomb on, and the splash screen hides it.
				getActionBar().hide();
			}
			AppUtils.log(getClass(), Log.DEBUG, "show main layout");
			setContentView(R.layout.main);
			String fontFileName = getApplicationContext().getResources().getString(R.string.font);
			// An empty font resource keeps the system font. Otherwise the static typeface is set
			// here and shared by every TextView built later through configureTextView; a font that
			// fails to load is only logged.
			if (!fontFileName.equals("")) {
				try {
					typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFileName);
					((TextView) findViewById(R.id.main_label1)).setTypeface(typeface);
					((TextView) findViewById(R.id.main_label2)).setTypeface(typeface);
				} catch (Exception e) {
					AppUtils.log(getClass(), Log.ERROR, "cannot load asset font: " + fontFileName, e);
				}
			}
			this.showMainSince = System.currentTimeMillis();
		} else {
			// Subclasses read the DataProvider's language here so onResume can detect a later
			// change.
			this.language = getDataProvider().language;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		lastLifeCycle = getActivityLabel() + ".onPostCreate()";
		AppUtils.log(getClass(), LOG_LIFECYCLE, lastLifeCycle + ", myParentData: " + myParentData
				+ ", parentData4NextActivity " + parentData4NextActivity + ", exitApp: " + exitApp);
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	/**
	 * All data access goes through the DataProvider instance obtained for this context.
	 */
	public DataProvider getDataProvider() {
		return DataProvider.getInstance(this);
	}

	protected Note getDateNote() {
		return dateNote;
	}

	public void setDateNote(Note dateNote) {
		MainActivity.dateNote = dateNote;
	}

	/**
	 * Log label such as "ListActivity.Sights(42)"; with no element the second part is the text
	 * "null".
	 */
	private String getActivityLabel() {
		return getClass().getSimpleName() + "."
				+ (myParentData == null ? null : myParentData.getLabel() + "(" + myParentData.getId() + ")");
	}

	/**
	 * The header style follows the helper's class: native action bars (Honeycomb, ICS) and the
	 * compat helper style the bar and then fill the layout header with logo and title only, while
	 * any other helper gets the full layout header with search and help icons.
	 */
	public void setHeader() {
		LinearLayout header = (LinearLayout) findViewById(R.id.header);

		if (mActionBarHelper instanceof ActionBarHelperHoneycomb || mActionBarHelper instanceof ActionBarHelperICS) {
			setHeaderAsActionbar();
			setHeaderAsLayout(header, true);
		} else if (mActionBarHelper instanceof ActionBarHelperBase) {
			setHeaderAsActionbarCompat();
			setHeaderAsLayout(header, true);
		} else {
			setHeaderAsLayout(header, false);
		}
	}

	private void setHeaderAsActionbarCompat() {
		AppUtils.log(getClass(), Log.ERROR, "setHeaderAsActionbarCompat() is not implemented");
	}

	/**
	 * Fills the layout header from myParentData, which must be non-null here. Search is offered
	 * only in full mode for a ListActivity, and help only in full mode when the element has help
	 * text. A missing headline disables text, search and help together, and the logo is handled
	 * independently of the headline.
	 */
	private void setHeaderAsLayout(LinearLayout header, boolean logoAndTitleOnly) {
		if (header != null) {
			TextView headerText = (TextView) findViewById(R.id.headerText);
			ImageView headerImage = (ImageView) findViewById(R.id.headerImage);
			ImageView help = (ImageView) findViewById(R.id.help);
			ImageView search = (ImageView) findViewById(R.id.search);
			if (myParentData.getHeadline() != null && myParentData.getHeadline().length() > 0) {
				headerText.setText(myParentData.getHeadline());
				headerText.setTextColor(getDataProvider().resources.getColor(R.color.text_header));
				headerText.setTypeface(typeface);
				// Search needs the full header and a ListActivity; showFilter then opens the soft
				// keyboard for the focused view.
				if (logoAndTitleOnly || !(this instanceof ListActivity)) {
					AppUtils.disableView(search);
				} else {
					search.setImageDrawable(AppUtils.getStateListDrawable(this, null, null, 1f, R.drawable.lupe,
							R.drawable.lupe_aktiv));
					// show the filter when clicked
					search.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showFilter();
						}
					});
				}
				// getHelp must not return null here; an empty help text disables the icon.
				if (logoAndTitleOnly || myParentData.getHelp().length() <= 0) {
					AppUtils.disableView(help);
				} else {
					help.setImageDrawable(AppUtils.getStateListDrawable(this, null, null, 1f, R.drawable.hilfe,
							R.drawable.hilfe_aktiv));
					// show help when clicked
					help.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showToast(myParentData.getHelp(), true);
						}
					});
				}
			} else {
				// no headline is given: disable all Views
				AppUtils.disableView(headerText);
				AppUtils.disableView(search);
				AppUtils.disableView(help);
			}
			if (myParentData.getLogo() != null && myParentData.getLogo().length() > 0) {
				// R.drawable.transparent_1px is passed as the default resource for the logo
				// lookup.
				Drawable d = getDataProvider().getDrawable(myParentData.getLogo(), 1f, R.drawable.transparent_1px);
				headerImage.setImageDrawable(d);
			} else {
				AppUtils.disableView(headerImage);
			}
		}
	}

	/**
	 * Styles the native action bar with the header background colour and restyles the framework's
	 * title view: text colour, app typeface, centred text and a width of screenWidth - 150 px, for
	 * example 570 px on a 720 px wide screen.
	 */
	public void setHeaderAsActionbar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getDataProvider().resources
				.getColor(R.color.background_header)));

		// show header text centered
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// The title is found by the framework's internal action_bar_title id; getIdentifier
		// returns 0 when no such id exists, and findViewById then returns null.
		TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
		actionBarTextView.setTextColor(getDataProvider().resources.getColor(R.color.text_header));
		actionBarTextView.setTypeface(typeface);
		actionBarTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getDataProvider().screenWidth - 150,
				LinearLayout.LayoutParams.MATCH_PARENT);
		actionBarTextView.setLayoutParams(params);
	}

	protected void setContent(List<AbstractContentElement> data) {
		AppUtils.log(getClass(), Log.ERROR, "MainActivity.setContent() should never be called!");
	}

	/**
	 * Footer content comes from elements of type footer. Button or buttonrow elements become a row
	 * of buttons in footer colours; otherwise the first image element is shown if it names an
	 * image file; with neither, the footer view is disabled. removeAllViews lets the method run
	 * again on reload without duplicating children.
	 */
	public void setFooter(List<AbstractContentElement> data) {
		this.footer = (LinearLayout) findViewById(R.id.footer);
		if (footer != null) {
			footer.removeAllViews();
			List<AbstractContentElement> buttons = Utils.getByName(Utils.getByType(data, "footer"), "button",
					"buttonrow");
			if (!buttons.isEmpty()) {
				setButtonRow(footer, buttons, getDataProvider().resources.getColor(R.color.text_footer),
						getDataProvider().resources.getColor(R.color.background_footer));
			} else {
				List<AbstractContentElement> images = Utils.getByName(Utils.getByType(data, "footer"), "image");
				if (!images.isEmpty()) {
					if (images.get(0).getImage() != null && images.get(0).getImage().length() > 0) {
						for (View view : getImageView(images.get(0), false)) {
							footer.addView(view);
						}
					}
				} else {
					AppUtils.disableView(footer);
				}
			}
		}
	}

	/**
	 * Left-aligned button with the element's icons, with R.drawable.unerledigt and
	 * unerledigt_aktiv passed as the default icon pair.
	 */
	protected Button getButton(AbstractContentElement row) {
		Button button = new Button(this, row, AppUtils.getStateListDrawable(this, row.getIcon(), row.getIconActive(),
				1f, R.drawable.unerledigt, R.drawable.unerledigt_aktiv), null, ORIENTATION.LEFT);
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		button.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding));
		return button;
	}

	/**
	 * Shared by plain text links and by buttons. When setButtonRow passes a view, only the click
	 * handler is attached; otherwise a TextView with the label followed by the underlined target
	 * is built. The target is the element's first data value and opens through a chooser with
	 * ACTION_VIEW in the browsable category.
	 */
	protected View getLinkView(final AbstractContentElement row, View link) {
		final String txt = row.getFirstTypeValue("data");
		if (link == null) {
			link = configureTextView(new TextView(this), row);
			String label = row.getLabel();
			((TextView) link).setText(getUnderline(label, txt));
		}
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performHapticFeedback(v, false);
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setData(Uri.parse(txt));
				startActivity(Intent.createChooser(i, "Browse..."));
			}
		});
		return link;
	}

	/**
	 * Same pattern as getLinkView. The click sends an ACTION_SEND intent of type message/rfc822
	 * with the address in EXTRA_EMAIL, so the chooser offers mail apps.
	 */
	protected View getEmailView(final AbstractContentElement row, View email) {
		final String emailAdr = row.getFirstTypeValue("data");
		if (email == null) {
			email = configureTextView(new TextView(this), row);
			String label = row.getLabel();
			((TextView) email).setText(getUnderline(label, emailAdr));
		}
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performHapticFeedback(v, false);
				Intent i = new Intent();
				i.setType("message/rfc822");
				i.setAction(android.content.Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAdr });
				startActivity(Intent.createChooser(i, "Send mail..."));
			}
		});
		return email;
	}

	/**
	 * Same pattern as getLinkView. The tel: URI with ACTION_VIEW opens a dialer with the number
	 * filled in, without placing the call.
	 */
	protected View getTelephoneView(final AbstractContentElement row, View tel) {
		final String telNr = row.getFirstTypeValue("data");
		if (tel == null) {
			String label = row.getLabel();
			tel = configureTextView(new TextView(this), row);
			((TextView) tel).setText(getUnderline(label, telNr));
		}
		tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performHapticFeedback(v, false);
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse("tel:" + telNr));
				startActivity(Intent.createChooser(i, "Phone..."));
			}
		});
		return tel;
	}

	/**
	 * Same pattern as getTelephoneView, with an sms: URI, which opens a messaging app addressed to
	 * the number.
	 */
	protected View getSMSView(final AbstractContentElement row, View sms) {
		final String telNr = row.getFirstTypeValue("data");
		if (sms == null) {
			sms = configureTextView(new TextView(this), row);
			String label = row.getLabel();
			((TextView) sms).setText(getUnderline(label, telNr));
		}
		sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performHapticFeedback(v, false);
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse("sms:" + telNr));
				startActivity(Intent.createChooser(i, "SMS..."));
			}
		});
		return sms;
	}

	/**
	 * Underlines only the content part. For label "Tel: " and content "123" the span covers
	 * indices 5 to 8 of "Tel: 123"; without a label the whole content is underlined. content must
	 * not be null.
	 */
	private SpannableString getUnderline(String label, String content) {
		SpannableString span;
		if (label != null && label.length() != 0) {
			span = new SpannableString(label + content);
			span.setSpan(new UnderlineSpan(), span.length() - content.length(), span.length(), 0);
		} else {
			span = new SpannableString(content);
			span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
		}
		return span;
	}

	/**
	 * Add given views to given RelativeLayout. Assign IDs. Adjust padding.
	 * 
	 * Add rule LayoutParams.BELOW for all views that are added after another
	 * view.
	 * 
	 * @param content
	 * @param views
	 */
	protected void addView(RelativeLayout content, View... views) {
		AppUtils.log(getClass(), "addView()", Log.DEBUG, "content: " + content + ", views: "
				+ StringUtils.toString(views));
		for (View view : views) {
			// Ids are consecutive from 101 on. previousViewId advances only after the view was
			// added, so while placing this view it still names the view placed just before.
			view.setId(previousViewId + 1);
			ViewGroup.LayoutParams p = view.getLayoutParams();
			if (p == null) {
				p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			// A view is chained below the previous one only in a RelativeLayout, only if something
			// was added before, and only if the caller did not set its own BELOW rule; getRules()
			// holds 0 for an unset rule.
			if (p instanceof RelativeLayout.LayoutParams && previousViewId > 100
					&& ((RelativeLayout.LayoutParams) p).getRules()[RelativeLayout.BELOW] == 0) {
				((RelativeLayout.LayoutParams) p).addRule(RelativeLayout.BELOW, previousViewId);
			}

			view.setLayoutParams(p);
			// Text and video views get side padding. Every view after the first also gets top
			// padding of the same dimension, so the first view sits flush at the top.
			boolean isIndent = view instanceof TextView || view instanceof VideoView;
			view.setPadding(isIndent ? getResources().getDimensionPixelSize(R.dimen.padding) : 0,
					previousViewId > 100 ? getResources().getDimensionPixelSize(R.dimen.padding) : 0,
					isIndent ? getResources().getDimensionPixelSize(R.dimen.padding) : 0, 0);
			String relative = previousViewId > 100 ? " after view " + previousViewId : "";
			String padding = " with setPadding(left, top, right, bottom) = " + view.getPaddingLeft() + ", "
					+ view.getPaddingTop() + ", " + view.getPaddingRight() + ", " + view.getPaddingBottom();
			String rules = p instanceof RelativeLayout.LayoutParams ? " with rules: "
					+ StringUtils.toString(((RelativeLayout.LayoutParams) p).getRules()) : "";
			AppUtils.log(getClass(), Log.DEBUG,
					"add " + view.getClass().getSimpleName() + " " + view.getId() + relative + padding + rules);
			content.addView(view);
			previousViewId++;
		}
	}

	/**
	 * Builds the image and, when the element's label is non-empty, a caption. Child poi_outdoor or
	 * poi_indoor elements switch to ImageViewWithPOI so markers are drawn on the image. The
	 * caption has no BELOW rule of its own, so callers pass both views to addView, which chains
	 * them; getLabel must not return null.
	 */
	protected View[] getImageView(AbstractContentElement imageRow, boolean click2Enlarge) {
		List<AbstractContentElement> pois = Utils.getByName(getDataProvider().get(imageRow, null), "poi_outdoor",
				"poi_indoor");
		ImageView image;
		if (pois.isEmpty()) {
			image = new ImageView(this);
		} else {
			image = new ImageViewWithPOI(this, pois);
		}
		// R.drawable.transparent is passed as the default resource when the image cannot be
		// loaded.
		Drawable d = getDataProvider().getDrawable(imageRow.getImage(), 1f, R.drawable.transparent);
		image.setImageDrawable(d);
		image.setAdjustViewBounds(true);
		LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		image.setLayoutParams(p);
		if (click2Enlarge && imageRow.getImage() != null) {
			// show enlarged image when clicked
			setImageActivityListener(image, imageRow, pois);
		}
		return imageRow.getLabel().length() > 0 ? new View[] { image, getImageLabelView(imageRow, null) }
				: new View[] { image };
	}

	/**
	 * Caption below an image in the smaller image-label size, centred. The BELOW rule is added
	 * only when an image view with an id is passed.
	 */
	protected TextView getImageLabelView(final AbstractContentElement imageRow, View imageView) {
		TextView text = configureTextView(new TextView(this), imageRow, getDataProvider().resources
				.getDimension(R.dimen.textsize_imageLabel));
		text.setText(imageRow.getLabel());
		LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (imageView != null) {
			p.addRule(RelativeLayout.BELOW, imageView.getId());
		}
		text.setLayoutParams(p);
		text.setGravity(Gravity.CENTER_HORIZONTAL);

		return text;
	}

	/**
	 * Tap and long press both open the image activity. The long-press listener returns true from
	 * callImageActivity, which consumes the event, so no click follows it.
	 */
	protected void setImageActivityListener(View view, final AbstractContentElement imageRow,
			final List<AbstractContentElement> pois) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performHapticFeedback(v, false);
				callImageActivity(imageRow, pois);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				performHapticFeedback(v, true);
				return callImageActivity(imageRow, pois);
			}
		});
	}

	/**
	 * Hands over the image element and its POIs through the static fields and puts the element's
	 * children into the intent via AppUtils.putData before starting ImageActivity.
	 */
	protected boolean callImageActivity(final AbstractContentElement imageRow, final List<AbstractContentElement> pois) {
		Intent intent = new Intent(this, ImageActivity.class);
		MainActivity.parentData4NextActivity = imageRow;
		MainActivity.pois = pois;
		AppUtils.putData(imageRow, intent, getDataProvider().get(imageRow, null));
		startActivity(intent);
		return true;
	}

	/**
	 * Hands over the routeguide and puts the given element into the intent as its data before
	 * starting MapActivity.
	 */
	protected boolean callMapActivity(final AbstractContentElement routeguide, final AbstractContentElement data) {
		Intent intent = new Intent(this, MapActivity.class);
		MainActivity.parentData4NextActivity = routeguide;
		AppUtils.putData(MainActivity.parentData4NextActivity, intent, data);
		startActivity(intent);
		return true;
	}

	/**
	 * Every touch event is consumed, since both branches yield true, so the view's own click
	 * handling never runs.
	 */
	protected void setVideoActivityListener(final View video, final AbstractContentElement row) {
		video.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// a tap sends down and up: the video activity starts once, on down
				return event.getAction() != MotionEvent.ACTION_DOWN || callVideoActivity(row);
			}
		});
	}

	/**
	 * Only the element is handed over; VideoActivity receives no intent data.
	 */
	private boolean callVideoActivity(final AbstractContentElement row) {
		Intent intent = new Intent(this, VideoActivity.class);
		MainActivity.parentData4NextActivity = row;
		startActivity(intent);
		return true;
	}

	protected void setButtonRow(ViewGroup buttonRow, List<AbstractContentElement> rows) {
		setButtonRow(buttonRow, rows, getDataProvider().resources.getColor(R.color.text),
				getDataProvider().resources.getColor(R.color.background));
	}

	/**
	 * Builds one horizontal LinearLayout with a button for each supported element and adds it to
	 * buttonRow only if it got children. Each width is screenWidth divided by the number of
	 * elements in rows, counted before skipping: 4 elements on a 720 px screen give 180 px each,
	 * even if one is skipped. A nested buttonrow adds its own row to buttonRow before this level's
	 * row.
	 */
	protected void setButtonRow(ViewGroup buttonRow, List<AbstractContentElement> rows, int textColor,
			int backGroundColor) {
		AppUtils.log(getClass(), Log.DEBUG, "setButtonRow() for " + rows.size() + " elements: "
				+ StringUtils.toString(rows));
		LinearLayout rowLayout = new LinearLayout(this);
		for (int i = 0; i < rows.size(); i++) {
			Button button;
			final AbstractContentElement row = rows.get(i);
			// Video buttons open VideoActivity on touch; audio buttons play inline through
			// AudioPlayButton and only get the row colours applied afterwards.
			if ("video".equals(row.getName())) {
				button = new Button(this, row, textColor, backGroundColor, AppUtils.getStateListDrawable(this, null,
						null, 1f, R.drawable.film, R.drawable.film_aktiv), null, ORIENTATION.TOP);
				setVideoActivityListener(button, row);
			} else if ("audio".equals(row.getName())) {
				button = getAudioView(row, 1f, ORIENTATION.TOP);
				button.setBackgroundColor(backGroundColor);
				button.setTextColor(textColor);
			} else if ("button".equals(row.getName()) || "poi_indoor".equals(row.getName())
					|| "poi_outdoor".equals(row.getName())) {
				button = new Button(this, row, textColor, backGroundColor, AppUtils.getStateListDrawable(this,
						row.getIcon(), row.getIconActive(), 1f, R.drawable.unerledigt, R.drawable.unerledigt_aktiv),
						null, ORIENTATION.TOP);
			} else if ("function".equals(row.getName())) {
				button = new Button(this, row, textColor, backGroundColor, AppUtils.getStateListDrawable(this,
						row.getIcon(), row.getIconActive(), 1f, R.drawable.unerledigt, R.drawable.unerledigt_aktiv),
						null, ORIENTATION.TOP);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performHapticFeedback(v, false);
						handleFunction(row);
					}
				});
			} else if ("link".equals(row.getName())) {
				button = new Button(this, row, textColor, backGroundColor, AppUtils.getStateListDrawable(this,
						row.getIcon(), row.getIconActive(), 1f, R.drawable.unerledigt, R.drawable.unerledigt_aktiv),
						null, ORIENTATION.TOP);
				// For link, email, telephone and sms the button is first created with its icons,
				// and the view method then only attaches the click intent, because a non-null view
				// is passed.
				button = (Button) getLinkView(row, button);
			} else if ("email".equals(row.getName())) {
				button = new Button(this, row, textColor, backGroundColor, AppUtils.getStateListDrawable(this,
						row.getIcon(), row.getIconActive(), 1f, R.drawable.unerledigt, R.drawable.unerledigt_aktiv),
						null, ORIENTATION.TOP);
				button = (Button) getEmailView(row, button);
			} else if ("telephone".equals(row.getName())) {
				button = new Button(this, row, textColor, backGroundColor, AppUtils.getStateListDrawable(this,
						row.getIcon(), row.getIconActive(), 1f, R.drawable.unerledigt, R.drawable.unerledigt_aktiv),
						null, ORIENTATION.TOP);
				button = (Button) getTelephoneView(row, button);
			} else if ("sms".equals(row.getName())) {
				button = new Button(this, row, textColor, backGroundColor, AppUtils.getStateListDrawable(this,
						row.getIcon(), row.getIconActive(), 1f, R.drawable.unerledigt, R.drawable.unerledigt_aktiv),
						null, ORIENTATION.TOP);
				button = (Button) getSMSView(row, button);
			} else if ("buttonrow".equals(row.getName())) {
				// The buttonrow's children are fetched and laid out recursively, then the loop
				// skips adding anything for this element.
				List<AbstractContentElement> childRows = getDataProvider().get(row, null);
				setButtonRow(buttonRow, childRows, textColor, backGroundColor);
				continue;
			} else {
				AppUtils.log(getClass(), Log.ERROR,
						"setButtonRow(): element " + row.getName() + " is not allowed here, ignore it");
				continue;
			}
			button.setPadding(0, 0, 0, 0);
			// Padding is cleared so the width split is not reduced by the Button's own padding.
			button.setWidth(getDataProvider().screenWidth / rows.size());
			rowLayout.addView(button);
		}

		if (rowLayout.getChildCount() > 0) {
			buttonRow.addView(rowLayout);
		}
		// Logs at WARN when buttonRow ends up with no children or more than five.
		AppUtils.log(getClass(), "setButtonRow()",
				buttonRow.getChildCount() > 0 && buttonRow.getChildCount() <= 5 ? Log.INFO : Log.WARN,
				"buttonRow.getChildCount(): " + buttonRow.getChildCount());
	}

	/**
	 * With a null element the view holds empty text in the default style. Web URLs and email
	 * addresses inside the text become clickable links.
	 */
	protected TextView getTextView(AbstractContentElement row) {
		String s = row == null ? "" : row.getText();
		TextView text = configureTextView(new TextView(this), row);
		text.setText(s);
		Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		text.setLinksClickable(true);
		return text;
	}

	protected TextView configureTextView(TextView text, AbstractContentElement row) {
		return configureTextView(text, row, getDataProvider().resources.getDimension(R.dimen.textsize));
	}

	/**
	 * The size is given in raw pixels because Resources.getDimension already returns pixels.
	 * Colours and background come from the DataProvider's resources, and the typeface may still be
	 * null, which keeps the default font.
	 */
	protected TextView configureTextView(TextView text, AbstractContentElement row, float dimension) {
		text.setTypeface(typeface);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
		text.setTextColor(getDataProvider().resources.getColor(R.color.text));
		text.setBackgroundColor(getDataProvider().resources.getColor(R.color.background));
		if (row != null && row.isBold()) {
			// For bold elements the bold style is applied last, so whatever text attributes that
			// style defines replace the values set above.
			text.setTextAppearance(getApplicationContext(), R.style.bold);
		}
		return text;
	}

	/*
	 * Deactivate GPS and detach the WebView clients when the activity goes to
	 * the background.
	 */
	@Override
	public void onPause() {
		lastLifeCycle = getActivityLabel() + ".onPause()";
		AppUtils.log(getClass(), LOG_LIFECYCLE, lastLifeCycle + ", exitApp: " + exitApp);
		super.onPause();
		// Skipped while the app is exiting; exit() has already called
		// DataProvider.destroyInstance().
		if (!MainActivity.exitApp) {
			getDataProvider().deactivateGPS();
			if (content != null) {
				for (int i = 0; i < content.getChildCount(); i++) {
					View view = content.getChildAt(i);
					// Only direct children of content are checked. Removing the WebViewClient
					// stops page callbacks from reaching this activity's client while it is
					// paused.
					if (view instanceof WebView) {
						((WebView) view).setWebViewClient(null);
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		lastLifeCycle = getActivityLabel() + ".onStart()";
		AppUtils.log(getClass(), LOG_LIFECYCLE, lastLifeCycle + ", exitApp: " + exitApp);
		super.onStart();
		// The exact MainActivity starts loading the home page on every start; subclasses instead
		// handle a pending date note and start the calendar timer if it is not running.
		if (!MainActivity.exitApp) {
			if (getClass().getSimpleName().equals("MainActivity")) {
				handleCall(null);
			} else {
				if (getDateNote() != null) {
					getDataProvider().handleDate(getDateNote());
					setDateNote(null);
				}
				if (!getDataProvider().isTimerStarted) {
					getDataProvider().startCalendarTimer();
				}
			}
		}
	}

	@Override
	public void onRestart() {
		lastLifeCycle = getActivityLabel() + ".onRestart()";
		AppUtils.log(getClass(), LOG_LIFECYCLE, lastLifeCycle + ", exitApp: " + exitApp);
		super.onRestart();
		// Returning to an existing activity clears the hand-over slot, so onResume does not
		// rebuild the content of an activity the user comes back to.
		parentData4NextActivity = null;
		// After exit() each activity on the back stack finishes as it restarts, so the stack
		// unwinds one activity at a time.
		if (MainActivity.exitApp) {
			finish();
		}
	}

	/*
	 * Reactivate GPS, refresh the content if needed and reload WebViews when
	 * the activity is again in the foreground.
	 */
	@Override
	public void onResume() {
		lastLifeCycle = getActivityLabel() + ".onResume()";
		AppUtils.log(getClass(), LOG_LIFECYCLE, lastLifeCycle + ", myParentData: " + myParentData
				+ ", parentData4NextActivity " + parentData4NextActivity + ", exitApp: " + exitApp);
		super.onResume();
		// Content is built here rather than in onCreate: handleShowContent runs when this activity
		// is the one the hand-over slot was set for, as on a fresh start, or with reload when the
		// language changed.
		if (!MainActivity.exitApp) {
			if (useGPS) {
				getDataProvider().activateGPS();
			}
			// PreferencesActivity gets no element handed over, so a synthetic Button element
			// carrying only the localized headline serves as both hand-over and own element, which
			// lets the header show that title.
			if (getClass().getSimpleName().equals("PreferencesActivity")) {
				final String headline = getDataProvider().resources.getString(R.string.preferences);
				parentData4NextActivity = new de.elteren.app.elements.Button(null, null, null, null, headline, null,
						null, null, null, null);
				myParentData = parentData4NextActivity;
			}
			// Without an element of its own, as for the launch activity, the home page is loaded.
			if (myParentData == null) {
				handleCall(null);
			} else {
				if (!getClass().getSimpleName().equals("MainActivity")) {
					// check language change
					String newLanguage = getDataProvider().language;
					// language was recorded in onCreate. On a change the element is fetched again
					// by id, keeping the old one when none is found, and the content is rebuilt
					// from the DataProvider instead of the intent data.
					if (language != null && !newLanguage.equals(language)) {
						AppUtils.log(getClass(), Log.INFO, "language changed from " + language + " to " + newLanguage);
						language = newLanguage;
						List<AbstractContentElement> myParentDatas = getDataProvider().get(null, myParentData.getId());
						myParentData = myParentDatas.isEmpty() ? myParentData : myParentDatas.get(0);
						handleShowContent(true);
					} else if (Utils.equals(myParentData, parentData4NextActivity)) {
						handleShowContent(false);
					}
				}

				if (content != null) {
					// reload all WebViews
					for (int i = 0; i < content.getChildCount(); i++) {
						View view = content.getChildAt(i);
						if (view instanceof WebView) {
							WebView webView = ((WebView) view);
							// A WebView whose cache mode is LOAD_NO_CACHE is treated as a webcam
							// view; this only picks the message text of the dialog.
							boolean isWebcam = webView.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE;
							ProgressDialog pd = new ProgressDialog(this);
							pd.setTitle(getDataProvider().resources.getString(R.string.progress_header));
							pd.setMessage(getDataProvider().resources.getString(isWebcam ? R.string.progress_slide_msg
									: R.string.progress_image_msg));
							pd.setIndeterminate(true);
							pd.setCancelable(true);
							webView.reload();
							pd.dismiss();
						}
					}
				}

				// press the footer button whose text is the label of this
				// activity's element; the footer holds rows of buttons
				LinearLayout footerButtons = (LinearLayout) findViewById(R.id.footer);
				if (footerButtons != null) {
					for (int i = 0; i < footerButtons.getChildCount(); i++) {
						View footerRow = footerButtons.getChildAt(i);
						// The inner loop runs only for LinearLayout rows. break leaves only the
						// inner loop, so later rows are still searched after a match.
						for (int j = 0; footerRow instanceof LinearLayout && j < ((LinearLayout) footerRow).getChildCount(); j++) {
							if (((LinearLayout) footerRow).getChildAt(j) instanceof Button) {
								Button button = (Button) ((LinearLayout) footerRow).getChildAt(j);
								if (button.getText().equals(myParentData.getLabel())) {
									button.setPressed(true);
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		lastLifeCycle = getActivityLabel() + ".onStop()";
		AppUtils.log(getClass(), LOG_LIFECYCLE, lastLifeCycle + ", exitApp: " + exitApp);
		// The progress dialog is dismissed on stop so it does not stay attached to an activity
		// that is no longer visible.
		closeProgressBar();
		super.onStop();
	}

	/*
	 * Before killing an application, also called when user does a "back"
	 */
	@Override
	public void onDestroy() {
		lastLifeCycle = getActivityLabel() + ".onDestroy()";
		AppUtils.log(getClass(), LOG_LIFECYCLE, lastLifeCycle + ", exitApp: " + exitApp);
		// Only the MainActivity class itself ends the process. Every other activity resets exitApp
		// when destroyed as the last of its task; the activities below it still need it to finish.
		if (MainActivity.exitApp && getClass().getSimpleName().equals("MainActivity")) {
			AppUtils.log(getClass(), Log.WARN, "--------------------------onDestroy(): System.exit(0)");
			System.exit(0);
		} else if (isTaskRoot()) {
			MainActivity.exitApp = false;
		}

		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this report; false states that no route information is shown.
		return false;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on Back exits the whole app through exit().
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		AppUtils.log(getClass(), Log.WARN, "onLowMemory()");
		super.onLowMemory();
	}

	/**
	 * Load the children of the given element asynchronously and start the
	 * activity that displays them. With null the home page is loaded.
	 * A call is ignored while a previous call started less than 30 s ago is
	 * still running.
	 * 
	 * @param parentData4NextActivity
	 */
	public synchronized void handleCall(final AbstractContentElement parentData4NextActivity) {
		AppUtils.log(getClass(), Log.INFO, "handleCall(" + parentData4NextActivity + ")");
		if (activeHandleCall != null) {
			long time = 0;
			try {
				// The start time is the part after the last colon. For the home-page marker ""
				// there is no colon, parsing fails and time stays 0, so every later call is
				// refused until the marker is cleared. For "42:1000" at a current time of 21000
				// the age is 20000 ms and the call is refused; at 31000 or later it goes ahead.
				time = Long.parseLong(activeHandleCall.substring(activeHandleCall.lastIndexOf(":") + 1));
				time = System.currentTimeMillis() - time;
			} catch (NumberFormatException e) {
				// ignore: old handleCall was called without start time
			}
			// ignore if the previous handleCall started less than 30 s ago
			if (time < 30000) {
				AppUtils.log(getClass(), Log.WARN, "handleCall(" + parentData4NextActivity
						+ "): ignore because previous handleCall(" + activeHandleCall + ") is not finished yet since "
						+ Utils.getDuration(time));
				return;
			}
		}
		// The marker is written before the task starts, so a second tap during loading is refused.
		// synchronized makes the check and the set atomic only among callers on the same instance,
		// while the marker itself is static.
		activeHandleCall = parentData4NextActivity == null ? "" : parentData4NextActivity.getId() + ":"
				+ System.currentTimeMillis();
		MainActivity.parentData4NextActivity = parentData4NextActivity;
		// The activity itself is the task parameter; the task's action uses it to start the next
		// activity.
		new HandleParentDataTask().execute(this);
	}

	/**
	 * Show the (sub-) content of the by parentData given element.
	 * Set View's header, content and footer.
	 * 
	 * @param reload
	 */
	public void handleShowContent(boolean reload) {
		AppUtils.log(getClass(), Log.INFO, getActivityLabel() + ".handleShowContent(), parentData4NextActivity="
				+ parentData4NextActivity + ", myParentData=" + myParentData + ", reload=" + reload);
		// On a plain resume the hand-over slot may be empty; filling it with this activity's
		// element gives AppUtils.getData a non-null element for reading the intent data.
		if (parentData4NextActivity == null) {
			parentData4NextActivity = myParentData;
		}

		List<AbstractContentElement> list;
		// reload asks the DataProvider again, as after a language change; otherwise the children
		// stored in the intent by AppUtils.putData are read back.
		if (reload) {
			list = getDataProvider().get(myParentData, null);
		} else {
			list = AppUtils.getData(parentData4NextActivity, getIntent());
		}
		setHeader();
		setContent(list);
		setFooter(list);
	}

	protected String[] getLabelArray(List<AbstractContentElement> data) {
		List<String> datas = new ArrayList<String>();
		for (AbstractContentElement row : data) {
			datas.add(row.getLabel());
		}
		return datas.toArray(new String[0]);
	}

	/**
	 * Load (sub-) data of given parentData (MainActivity.parentData4NextActivity)
	 * then start the activity of given activity that display the data.
	 * 
	 * @param activity
	 * @throws Exception
	 */
	private void startActivity(final Activity activity) throws Exception {
		// Runs on the task's background thread. parentData4NextActivity must be set, which
		// HandleParentDataTask ensures, and the returned list must not be null.
		List<AbstractContentElement> data = getDataProvider().get(parentData4NextActivity, null);
		AppUtils.log(getClass(), Log.INFO, "found " + (data == null ? null : data.size())
				+ " childs of parentData4NextActivity " + parentData4NextActivity.getId());

		// A single web child marked show-extern bypasses the app's own activities. PDFs go to a
		// PDF viewer and, if none exists, remote PDFs open in the stock browser through the Google
		// Docs viewer; other pages open in the stock browser. A local PDF without a viewer starts
		// nothing.
		if (!data.isEmpty() && data.size() == 1 && "web".equals(data.get(0).getName()) && data.get(0).isShowExtern()) {
			AbstractContentElement element = data.get(0);
			AppUtils.log(getClass(), "startActivity()", Log.INFO, "show in Browser: " + element.getData());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri path = getDataProvider().getFileURI(element.getData());
			if (element.getData() != null && element.getData().endsWith(".pdf")) {
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no app for PDF available, therefore show it with google docs
					if (NetUtils.isURL(element.getData())) {
						// A link that already points to Google Docs is used as it is rather than
						// being wrapped a second time.
						if (!element.getData().startsWith("http://docs.google.com")
								&& !element.getData().startsWith("https://docs.google.com")) {
							path = getDataProvider().getFileURI(
									"https://docs.google.com/gview?embedded=true&url=" + element.getData());
						}
						intent.setDataAndType(path, "text/html");
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
						activity.startActivity(intent);
					}
				}
			} else { // html
				intent.setDataAndType(path, "text/html");
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				activity.startActivity(intent);
			}
			return;
		}

		// The target is chosen from the children, skipping footer elements. List-like children set
		// ListActivity, EditableListActivity, MapActivity, RouteGuideActivity or
		// PreferencesActivity and the last one wins, but the first child of any other kind selects
		// ContentActivity and ends the scan. For [list, text] the result is ContentActivity, for
		// [map, list] ListActivity, and with no children ContentActivity.
		Class targetActivity = ContentActivity.class;
		for (AbstractContentElement element : data) {
			if ("footer".equals(element.getType())) {
				continue;
			}
			if ("list".equals(element.getName()) || "poi_outdoor".equals(element.getName())
					|| "poi_indoor".equals(element.getName())) {
				targetActivity = ListActivity.class;
			} else if ("editlist".equals(element.getName())) {
				targetActivity = EditableListActivity.class;
			} else if ("map".equals(element.getName())) {
				targetActivity = MapActivity.class;
			} else if ("routeguide".equals(element.getName())) {
				targetActivity = RouteGuideActivity.class;
			} else if ("preferences".equals(element.getName())) {
				targetActivity = PreferencesActivity.class;
			} else {
				targetActivity = ContentActivity.class;
				break;
			}
		}
		Intent intent = new Intent(activity, targetActivity);
		AppUtils.putData(parentData4NextActivity, intent, data);
		// show the main layout for at least 2 s
		if (isMainActivity) {
			// Remaining splash time: with a SHOW_MAIN_TIME of 2000 and 500 ms already shown it
			// sleeps 1500 ms. The sleep runs on the background thread, so the UI stays responsive
			// meanwhile.
			long showMain = SHOW_MAIN_TIME - (System.currentTimeMillis() - showMainSince);
			AppUtils.log(getClass(), "startActivity(" + activity.getClass() + ")", Log.DEBUG, "showMain: " + showMain);
			if (showMain > 0) {
				try {
					Thread.sleep(showMain);
				} catch (InterruptedException e) {
				}
			}
		}
		activity.startActivity(intent);
	}

	// a started activity ends the active handleCall
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every start through this override clears the marker, whichever path led here; the marker
		// is static, so this also frees calls made from other activities.
		activeHandleCall = null;
	}

	protected View[] getVideoView(final AbstractContentElement row, float scale, ORIENTATION orientation) {
		VideoView video = new VideoView(this);
		try {
			video.setVideoURI(getDataProvider().getFileURI(row.getVideo()));
		} catch (Exception e) {
			AppUtils.log(getClass(), Log.ERROR, "cannot set video:" + row.getVideo(), e);
		}
		// A bad URI above is only logged and leaves the view without a source; the tap handler is
		// set only when the element names a video.
		if (row.getVideo() != null) {
			setVideoActivityListener(video, row);
		}

		VideoPlayButton mPlayButton = new VideoPlayButton(row, AppUtils.getStateListDrawable(this, null, null, scale,
				R.drawable.film, R.drawable.film_aktiv), AppUtils.getStateListDrawable(this, null, null, scale,
				R.drawable.film_aus, R.drawable.film_aus_aktiv), orientation, video, null);

		// The returned order is play button, video view, then this empty TextView, and addView
		// chains them in that order.
		TextView dummy = new TextView(this);

		return new View[] { mPlayButton, video, dummy };
	}

	protected Button getAudioView(final AbstractContentElement row, float scale, ORIENTATION orientation) {
		MediaPlayButton mPlayButton = new AudioPlayButton(row, AppUtils.getStateListDrawable(this, null, null, scale,
				R.drawable.lautsprecher, R.drawable.lautsprecher_aktiv), AppUtils.getStateListDrawable(this, null,
				null, scale, R.drawable.lautsprecher_aus, R.drawable.lautsprecher_aus_aktiv), orientation);
		// The button is disabled when the element lists no audio files; getAudios must not return
		// null.
		mPlayButton.setEnabled(!row.getAudios().isEmpty());
		return mPlayButton;
	}

	// stop all playings
	protected void stopAllPlayings() {
		// Only the direct children of content and footer are scanned. Running frame animations set
		// as ImageView backgrounds are stopped, and playing media buttons are reset through their
		// stopPlaying.
		if (content != null) {
			for (int i = 0; i < content.getChildCount(); i++) {
				View view = content.getChildAt(i);
				if (view instanceof ImageView) {
					Drawable animation = view.getBackground();
					if (animation instanceof AnimationDrawable) {
						if (((AnimationDrawable) animation).isRunning()) {
							((AnimationDrawable) animation).stop();
						}
					}
				} else if (view instanceof MediaPlayButton) {
					if (((MediaPlayButton) view).isPlaying) {
						((MediaPlayButton) view).stopPlaying();
					}
				}
			}
		}
		if (footer != null) {
			for (int i = 0; i < footer.getChildCount(); i++) {
				View view = footer.getChildAt(i);
				if (view instanceof ImageView) {
					Drawable animation = view.getBackground();
					if (animation instanceof AnimationDrawable) {
						if (((AnimationDrawable) animation).isRunning()) {
							((AnimationDrawable) animation).stop();
						}
					}
				} else if (view instanceof MediaPlayButton) {
					if (((MediaPlayButton) view).isPlaying) {
						((MediaPlayButton) view).stopPlaying();
					}
				}
			}
		}
	}

	protected String getNextId(String prefName) {
		// Reads the stored notes of that preference and derives the next free id from them.
		List<Note> notes = getDataProvider().getNotes(prefName, null);
		return getNextId(notes, prefName);
	}

	protected String getNextId(List<Note> notes, String prefName) {
		int nextId = -1;
		for (Note note : notes) {
			String id = note.getId();
			nextId = Math.max(nextId, Integer.parseInt(id.substring(id.lastIndexOf("_") + 1)));
		}
		return prefName + "_" + Integer.toString(nextId + 1);
	}

	protected void handleFunction(final AbstractContentElement function) {
		if (function.getFunctionName().equals("addNote")) {
			String prefName = function.getPrefName();
			List<String> datas = function.getDatas();
			// For the POI list the configured data is replaced by the first child POI's headline
			// (its label when the headline is empty), description and id, in that order. Without a
			// child POI the configured data is kept.
			if ("poi_list".equals(prefName)) {
				List<AbstractContentElement> pois = Utils.getByName(getDataProvider().get(function, null),
						"poi_outdoor", "poi_indoor");
				if (!pois.isEmpty()) {
					AbstractContentElement poi = pois.get(0);

					datas.clear();
					String s = poi.getHeadline();
					if (s == null || s.length() == 0) {
						s = poi.getLabel();
					}
					datas.add(s);
					datas.add(poi.getDescription());
					datas.add(poi.getId().toString());
				}
			}
			handleFunctionAddNote(function.getPrefName(), datas);
		} else if (function.getFunctionName().equals("nextBikeAvailableBikes")) {
			// An empty text view is appended below the current content and handed to
			// ViewCache.setCustom together with this activity's element.
			TextView text = getTextView(null);
			ViewCache.setCustom(this, text, myParentData);
			addView(content, text);
		} else if (function.getFunctionName().equals("search")) {
			handleFunctionSearch(function);
		} else {
			AppUtils.log(getClass(), Log.ERROR, "function " + function.getFunctionName()
					+ " is not implemented, ignore it");
		}
	}

	protected void handleFunctionAddNote(String prefName, List<String> datas) {
		List<Note> notes = getDataProvider().getNotes(prefName, null);
		// POI notes are not editable; notes of any other preference are.
		boolean isEditable = !("poi_list".equals(prefName));
		Note newNote = new Note(getNextId(notes, prefName), false, isEditable, true, datas.toArray(new String[datas
				.size()]));

		// A note whose text equals an existing one according to Note.equalsText is not stored
		// again, and the toast says it was already there. The id was computed before this check,
		// so a duplicate costs nothing but that unused id.
		boolean allready_added = false;
		for (Note note : notes) {
			if (note.equalsText(newNote)) {
				AppUtils.log(getClass(), Log.DEBUG, "ignore addNote because note already exists: " + newNote.getText(null, " "));
				allready_added = true;
				break;
			}
		}
		showToast(getMessage(prefName, allready_added, newNote), false);
		if (!allready_added) {
			getDataProvider().setNote(newNote);
		}
	}

	/**
	 * Shows a dialog with an input field. On Go, a phrase of at least two characters adds a
	 * headline child to the function element, gathers linkable matches plus the function's own
	 * children and opens a ListActivity, or a ContentActivity with a no-result text when nothing
	 * was found. A shorter phrase shows a hint and opens the dialog again.
	 */
	protected void handleFunctionSearch(final AbstractContentElement function) {
		AlertDialog.Builder input = new AlertDialog.Builder(this);
		input.setIcon(getDataProvider().getDrawable(function.getLogo(), 1f, R.drawable.lupe100_aktiv));
		input.setTitle(function.getHeadline());
		input.setMessage(function.getData());

		final EditText inputName = new EditText(this);
		input.setView(inputName);

		input.setPositiveButton(getDataProvider().resources.getString(R.string.go),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						parentData4NextActivity = function;
						String value = inputName.getText().toString();
						if (value.length() > 1) {
							// The headline reads like "Search: 'castle'", built from the
							// function's label value and the phrase.
							parentData4NextActivity.addChild(new Type("headline", "TEXT", null, function
									.getFirstTypeValue("label") + ": '" + value + "'"));
							// show content of all results
							List<AbstractContentElement> data = getDataProvider().findLinkableContentElements(value);
							// findLinkableContentElements must return a modifiable list, because
							// the function's children are appended to it.
							data.addAll(getDataProvider().get(parentData4NextActivity, null));

							AppUtils.log(getClass(), Log.INFO, "handleFunctionSearch(" + value + "): found "
									+ data.size() + " results");
							Intent intent;
							if (data.isEmpty()) {
								data.add(new Text(false, getDataProvider().resources
										.getString(R.string.search_no_result)));
								intent = new Intent(MainActivity.this, ContentActivity.class);
							} else {
								intent = new Intent(MainActivity.this, ListActivity.class);
							}
							AppUtils.putData(parentData4NextActivity, intent, data);
							MainActivity.this.startActivity(intent);
						} else {
							showToast(getDataProvider().resources.getString(R.string.insert_correct_search_phrase),
									false);
							handleFunctionSearch(function);
						}
					}
				});

		input.show();
	}

	/**
	 * Chooses the toast text by note kind: calendar entries, POIs and plain notes each have an
	 * already-added and an added text. The added texts for dates and POIs insert the formatted
	 * date or the note's first text as {0}.
	 */
	private String getMessage(String prefName, boolean allready_added, Note newNote) {
		String s;
		if (allready_added) {
			if ("kalender_list".equals(prefName)) {
				s = getDataProvider().resources.getString(R.string.added_already_date);
			} else if ("poi_list".equals(prefName)) {
				s = getDataProvider().resources.getString(R.string.added_already_poi);
			} else {
				s = getDataProvider().resources.getString(R.string.added_already_note);
			}
		} else {
			if ("kalender_list".equals(prefName)) {
				String date = newNote.getText2(getDataProvider().resources.getString(R.string.datetime));
				s = MessageFormat.format(getDataProvider().resources.getString(R.string.added_date), date);
			} else if ("poi_list".equals(prefName)) {
				s = MessageFormat.format(getDataProvider().resources.getString(R.string.added_poi), newNote.getText1());
			} else {
				s = getDataProvider().resources.getString(R.string.added_note);
			}
		}
		return s;
	}

	public void showToast(final String text, final boolean isLong) {
		// May be called from any thread; the feedback and the toast run on the UI thread. The
		// short feedback path does not use the view, so getCurrentFocus() may be null here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				performHapticFeedback(getCurrentFocus(), false);
				Toast.makeText(getApplicationContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showProgressBar(final String title, final String msg) {
		AppUtils.log(getClass(), LOG_PROGRESSBAR, getActivityLabel() + ".showProgressBar(): " + msg);
		try {
			// Each call replaces the field with a new non-cancelable dialog, so closeProgressBar
			// dismisses only the latest one. Any failure while showing is logged and swallowed.
			progressBar = new ProgressDialog(this);
			progressBar.setCancelable(false);
			progressBar.setTitle(title);
			progressBar.setMessage(msg);
			progressBar.show();
		} catch (Throwable e) {
			AppUtils.log(getClass(), Log.ERROR, "showProgressBar() failed", e);
		}
	}

	public void closeProgressBar() {
		AppUtils.log(getClass(), LOG_PROGRESSBAR, getActivityLabel() + ".closeProgressBar(): progressBar "
				+ progressBar.getOwnerActivity());
		// progressBar is non-null from onCreate on, since an unshown dialog is created there;
		// dismissing a dialog that is not showing has no effect.
		progressBar.dismiss();
	}

	public void showDialog(final Note dateNote) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(dateNote.getText(getDataProvider().resources.getString(R.string.datetime), "\n"));
				String message;
				// Positive millis means the date lies ahead, zero or less that it has started.
				final long millis = dateNote.getDate().getTime() - System.currentTimeMillis();
				if (millis <= 0) {
					message = getDataProvider().resources.getString(R.string.date_has_started);
				} else {
					message = getDataProvider().resources.getString(R.string.date_will_start);
				}

				// Minutes are millis / 60000 + 1 with integer division: 90 s ahead gives 2, and 30
				// s past (millis -30000) gives 0 + 1 = 1.
				Object[] minutesYet = new Long[] { millis / 1000 / 60 + 1 };
				message = MessageFormat.format(message, minutesYet);
				builder.setIcon(R.drawable.uhr);
				final String referenceId = dateNote.getReferenceId();
				// Without a reference there is only an OK button; with one, Yes opens the
				// referenced element through showDataRow and No just closes.
				if (referenceId == null) {
					builder.setMessage(message);
					builder.setNeutralButton(getDataProvider().resources.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									performHapticFeedback(getCurrentFocus(), false);
									dialog.dismiss();
								}
							});
				} else {
					// a referenced data row may be displayed
					builder.setMessage(message + " " + getDataProvider().resources.getString(R.string.show_date));
					builder.setPositiveButton(getDataProvider().resources.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									performHapticFeedback(getCurrentFocus(), false);
									showDataRow(dateNote);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(getDataProvider().resources.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									performHapticFeedback(getCurrentFocus(), false);
									dialog.dismiss();
								}
							});
				}
				builder.show();
			}
		});
	}

	// show a unique row based on referenceId
	protected void showDataRow(final Note note) {
		try {
			// The reference id must be an integer element id; otherwise the NumberFormatException
			// is logged and nothing opens. A found element is loaded through handleCall like any
			// other navigation.
			int id = Integer.parseInt(note.getReferenceId());
			List<AbstractContentElement> rows = getDataProvider().get(null, id);
			if (rows.isEmpty()) {
				AppUtils.log(getClass(), Log.ERROR, "no data row found with id=" + id);
			} else {
				handleCall(rows.get(0));
			}
		} catch (NumberFormatException e) {
			AppUtils.log(MainActivity.class, Log.ERROR, "cannot show data row id=" + note.getReferenceId(), e);
		}
	}

	// ask whether media data should be cached, then continue with handleCall()
	public void startFileCachingAndHandleCall(final AbstractContentElement parentData4NextActivity,
			final boolean fileCachingWasCanceled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getDataProvider().resources.getString(R.string.load_media_data));
				Object[] additionalInfo = new String[] {};
				// Even with no arguments, MessageFormat applies its quoting rules, so a single
				// quote in the resource must be doubled to appear.
				String message = MessageFormat.format(getDataProvider().resources.getString(fileCachingWasCanceled ? R.string.continue_load_media_data_question
						: R.string.load_media_data_question), additionalInfo);
				builder.setMessage(message);
				builder.setIcon(R.drawable.lautsprecher);
				builder.setPositiveButton(getDataProvider().resources.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								performHapticFeedback(getCurrentFocus(), false);
								dialog.dismiss();
								// Either answer continues with handleCall for the same element;
								// Yes starts background file caching first.
								getDataProvider().startFileCachingThread();
								handleCall(parentData4NextActivity);
							}
						});
				builder.setNegativeButton(getDataProvider().resources.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								performHapticFeedback(getCurrentFocus(), false);
								dialog.dismiss();
								handleCall(parentData4NextActivity);
							}
						});
				builder.show();
			}
		});
	}

	// ------------------------------------------------------------------------
	// inner classes
	// ------------------------------------------------------------------------

	private abstract class UpdateFeedTask extends AsyncTask<Activity, Integer, Void> {
		/**
		 * Parameters of execute(), kept for action(); set only inside the SHOW_PROGRESS branch.
		 */
		protected Activity[] activity;
		/**
		 * Set in finally after action(); the watcher thread and onProgressUpdate read it from
		 * other threads, hence volatile.
		 */
		private volatile boolean backgroundActivityFinished = false;
		private final boolean SHOW_PROGRESS = true;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The watcher may publish just before action() ends; onPostExecute may then have
			// run already, and a dialog shown now would stay open.
			if (backgroundActivityFinished) {
				return;
			}
			// The launch activity takes the texts from the application resources, other activities
			// from the DataProvider's resources.
			if (isMainActivity) {
				showProgressBar(getApplicationContext().getResources().getString(R.string.progress_header),
						getApplicationContext().getResources().getString(R.string.progress_msg));
			} else {
				showProgressBar(getDataProvider().resources.getString(R.string.progress_header), getDataProvider().resources
						.getString(R.string.progress_msg));
			}
		}

		@Override
		protected Void doInBackground(final Activity... activity) {
			// A watcher thread asks for the progress dialog only if action() is still running
			// after its delay, so quick loads show no dialog. action() then runs on this
			// background thread; its exceptions are logged, and the finally block marks completion
			// even on failure.
			if (SHOW_PROGRESS) {
				this.activity = activity;
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						// show the progressBar if the action has not finished
						// after 2 s for MainActivity or 0.5 s for other
						// activities
						try {
							Thread.sleep(isMainActivity ? 2000 : 500);
						} catch (InterruptedException e) {
						}

						if (!backgroundActivityFinished) {
							publishProgress(50);
						} else {
							AppUtils.log(getClass(), LOG_PROGRESSBAR, getActivityLabel()
									+ ".doInBackground(): dont show ProgressDialog, backgroundActivityFinished is true");
						}
					}
				});
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}
			try {
				action();
			} catch (Exception e) {
				AppUtils.log(getClass(), Log.ERROR, "ERROR", e);
			}
			finally {
				backgroundActivityFinished = true;
			}
			return null;
		}

		protected abstract void action() throws Exception;

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after action() and closes the dialog whether or not it was
			// shown.
			if (SHOW_PROGRESS) {
				closeProgressBar();
			}
		}
	}

	/**
	 * The work behind handleCall: it resolves the home page when no element was given, may divert
	 * to the media-caching question, and otherwise starts the activity for the element.
	 */
	private class HandleParentDataTask extends UpdateFeedTask {

		@Override
		protected void action() throws Exception {
			if (parentData4NextActivity == null) {
				try {
					parentData4NextActivity = getDataProvider().getHomePage();
				} catch (IOException e) {
					AppUtils.log(getClass(), "action()", Log.ERROR, "cannot get parentData4NextActivity", e);
					// no activity starts: the empty home-page marker would refuse every later call
					activeHandleCall = null;
					return;
				}

				// ask for media caching when flag file_caching is not set or true
				Boolean fileCachingWasCanceled = getDataProvider().getBooleanPref("file_caching", null);
				// An unset file_caching preference asks for the first time, true asks again with
				// the continue text, and only false skips the question. The dialog's answers call
				// handleCall with the resolved home page, which is non-null, so this branch is not
				// entered again; the marker is cleared first so that call is accepted.
				if (fileCachingWasCanceled == null || fileCachingWasCanceled) {
					startFileCachingAndHandleCall(parentData4NextActivity, fileCachingWasCanceled != null);
					activeHandleCall = null;
					return;
				}
			}

			// activity[0] is the MainActivity that handleCall passed to execute().
			startActivity(activity[0]);
		}
	}

	/**
	 * After the normal text drawing, draws a 3 px stroke in the border colour around the visible
	 * part of the view.
	 */
	protected class TextViewWithBorder extends TextView {
		TextViewWithBorder(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			Rect rect = new Rect();

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getDataProvider().resources.getColor(R.color.border));
			paint.setStrokeWidth(3);

			getLocalVisibleRect(rect);
			canvas.drawRect(rect, paint);
		}
	}

	/**
	 * Same border drawing as TextViewWithBorder, for an editable field.
	 */
	protected class EditTextViewWithBorder extends EditText {
		EditTextViewWithBorder(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			Rect rect = new Rect();

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getDataProvider().resources.getColor(R.color.border));
			paint.setStrokeWidth(3);

			getLocalVisibleRect(rect);
			canvas.drawRect(rect, paint);
		}
	}

	/**
	 * Play/stop toggle shared by audio and video. Subclasses set labelStart and labelStop and do
	 * the actual playback in their startPlaying and stopPlaying, and isPlaying tracks the button's
	 * own state.
	 */
	abstract class MediaPlayButton extends Button implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		String labelStart;
		String labelStop;
		boolean isPlaying = false;
		OnClickListener clicker = new OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.performHapticFeedback(v, false);
				// An idle button first stops every playing button and the shared player, waits 100
				// ms on the UI thread and then starts; a playing button just stops.
				if (!isPlaying) {
					stopAllPlayings();
					// Calling stopPlaying on this still idle button resets its drawable and label
					// and, for audio, releases the shared player before the new start.
					stopPlaying();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					startPlaying();
				} else {
					stopPlaying();
				}
			}
		};
		de.elteren.app.elements.AbstractContentElement row;

		public MediaPlayButton(de.elteren.app.elements.AbstractContentElement row, StateListDrawable drawableOn,
				StateListDrawable drawableOff, ORIENTATION orientation) {
			super(MainActivity.this, row, drawableOn, drawableOff, orientation);
			this.row = row;
			LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			setLayoutParams(p);
			setOnClickListener(clicker);
		}

		protected void startPlaying() {
			switchOff();
			isPlaying = true;
		}

		protected void stopPlaying() {
			AppUtils.log(getClass(), Log.DEBUG, "---------stopPlaying():" + row.getAudios());
			switchOn();
			isPlaying = false;
			setText(labelStart);
			setPressed(isPlaying);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			AppUtils.log(getClass(), Log.DEBUG, "onKeyUp()");
			return super.onKeyUp(keyCode, event);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			AppUtils.log(getClass(), Log.DEBUG, "onCompletion()");
			stopPlaying();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			AppUtils.log(getClass(), Log.ERROR, "what:" + what + ", extra:" + extra);
			// Returning true marks the error as handled, so the MediaPlayer does not also call
			// onCompletion.
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			AppUtils.log(getClass(), Log.DEBUG, "onPrepared()");
			// The audio player is ready, so the label switches to the stop text.
			setText(labelStop);
			setPressed(isPlaying);
		}
	}

	/**
	 * Controls an inline VideoView; the labels fall back to the localized video texts when the
	 * element gives none.
	 */
	class VideoPlayButton extends MediaPlayButton {
		private VideoView video;
		@SuppressWarnings("unused")
		private MediaController mediaController;

		public VideoPlayButton(de.elteren.app.elements.AbstractContentElement row, StateListDrawable drawableOn,
				StateListDrawable drawableOff, ORIENTATION orientation, VideoView video,
				MediaController mediaController) {
			super(row, drawableOn, drawableOff, orientation);
			this.video = video;
			this.mediaController = mediaController;
			this.labelStart = row.getLabelStart() == null ? getDataProvider().resources
					.getString(R.string.video_start) : row.getLabelStart();
			this.labelStop = row.getLabelStop() == null ? getDataProvider().resources.getString(R.string.video_stop)
					: row.getLabelStop();
			setText(labelStart);
		}

		@Override
		protected void startPlaying() {
			super.startPlaying();
			try {
				// Completion and errors of the video are reported to this button, so the end of
				// the video resets it through stopPlaying.
				video.setOnCompletionListener(this);
				video.setOnErrorListener(this);
				video.requestFocus();
				video.start();
				setText(labelStop);
				setPressed(isPlaying);
			} catch (Exception e) {
				AppUtils.log(getClass(), Log.ERROR, "startPlaying() failed", e);
			}
		}

		@Override
		protected void stopPlaying() {
			super.stopPlaying();
			video.stopPlayback();
		}
	}

	/**
	 * Plays the element's audio files one after another through the shared player started by
	 * MainActivity.startPlaying; labels fall back to the localized audio texts.
	 */
	class AudioPlayButton extends MediaPlayButton implements MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnInfoListener {
		public AudioPlayButton(de.elteren.app.elements.AbstractContentElement row, StateListDrawable drawableOn,
				StateListDrawable drawableOff, ORIENTATION orientation) {
			super(row, drawableOn, drawableOff, orientation);
			this.labelStart = row.getLabelStart() == null ? getDataProvider().resources
					.getString(R.string.audio_start) : row.getLabelStart();
			this.labelStop = row.getLabelStop() == null ? getDataProvider().resources.getString(R.string.audio_stop)
					: row.getLabelStop();
			setText(labelStart);
		}

		@Override
		protected void startPlaying() {
			super.startPlaying();

			List<String> audios = row.getAudios();
			MainActivity.this.startPlaying(this, audios.toArray(new String[audios.size()]));
			// The shared field is read once here; the worker thread started by the call above
			// assigns its own new player to that field.
			if (mediaPlayer != null) {
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnErrorListener(this);
			}
		}

		@Override
		protected void stopPlaying() {
			super.stopPlaying();
			// Stopping the shared player clears the field, which ends the worker's polling loop
			// and file sequence.
			MainActivity.this.stopPlaying();
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			AppUtils.log(getClass(), Log.DEBUG, "onBufferingUpdate percent:" + percent);
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			AppUtils.log(getClass(), Log.DEBUG, "what:" + what + ", extra:" + extra);
			return true;
		}
	}

	/**
	 * Draws a marker for each POI at its percentage position on the image. With actualTrk null,
	 * the layout-plan filter lets every POI through.
	 */
	class ImageViewWithPOI extends ImageView {
		float scale;
		AbstractContentElement actualTrk = null;
		List<AbstractContentElement> pois;
		MainActivity activity;

		ImageViewWithPOI(MainActivity activity, List<AbstractContentElement> pois) {
			super(activity);
			this.pois = pois;
			this.activity = activity;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// scale is the larger of the intrinsic-to-canvas ratios. A 2000x1000 image on a
			// 1000x1000 canvas gives scale 2, and a POI at x=50, y=50 lands at (500, 250) before
			// the marker offset.
			scale = getDrawable().getIntrinsicHeight() / (float) canvas.getHeight();
			scale = Math.max(scale, getDrawable().getIntrinsicWidth() / (float) canvas.getWidth());
			for (int i = 0; i < pois.size(); i++) {
				AbstractContentElement poi = pois.get(i);
				if (actualTrk == null || actualTrk.getLayoutPlan() == null
						|| actualTrk.getLayoutPlan().equals(poi.getLayoutPlan())) {

					try {
						float x = getDrawable().getIntrinsicWidth() * poi.getX() / 100f / scale;
						float y = getDrawable().getIntrinsicHeight() * poi.getY() / 100f / scale;
						AppUtils.log(getClass(), Log.DEBUG, "ImageViewWithPOI.onDraw() scale: " + scale + ", x: " + x
								+ ", y: " + y);

						Paint paint = new Paint();
						// Every marker uses the drawable chosen by getMarkerPOIColor(1, 2, null,
						// null): index 1 of 2 is the last position and, with null POIs, yields
						// marker_poi_rot; it is then scaled to 0.3.
						Bitmap bitmap = getDataProvider().getBitmap(getMarkerPOIColor(1, 2, null, null));
						bitmap = getDataProvider().resizeBitmap(bitmap, 0.3f,
								String.valueOf(getMarkerPOIColor(1, 2, null, null)));
						// The marker is centred horizontally on the point and its bottom edge is
						// placed on it.
						x = x - bitmap.getWidth() / 2;
						y = y - bitmap.getHeight();
						canvas.drawBitmap(bitmap, x, y, paint);
					} catch (Exception e) {
						AppUtils.log(getClass(), Log.ERROR, "cannot show POI: " + poi, e);
					}
				}
			}
		}
	}

	/**
	 * A SimpleDirectedWeightedGraph of vertices V and edges E whose edge weights can be overridden
	 * for a while and restored afterwards.
	 */
	protected class SDWGraph<V, E> extends SimpleDirectedWeightedGraph<V, E> {
		/**
		 * Original weights of edges changed by setEdgeWeightTmp. Only the first change of an edge
		 * records its value, so repeated changes still restore the true original.
		 */
		Map<E, Double> weights = new HashMap<E, Double>();

		public SDWGraph(Class<? extends E> edgeClass) {
			super(edgeClass);
		}

		public void setEdgeWeightTmp(E dwe, double weight) {
			if (!weights.containsKey(dwe)) {
				weights.put(dwe, getEdgeWeight(dwe));
			}
			setEdgeWeight(dwe, weight);
		}

		/**
		 * Weight before any temporary change: an edge that started at 120 and was set to
		 * Double.MAX_VALUE returns 120.
		 */
		public double getEdgeWeightOriginal(E dwe) {
			return weights.containsKey(dwe) ? weights.get(dwe) : getEdgeWeight(dwe);
		}

		/**
		 * Restores every recorded edge and empties the record, so the next round of temporary
		 * changes starts fresh.
		 */
		public void clearTmpWeights() {
			for (E dwe : weights.keySet()) {
				setEdgeWeight(dwe, weights.get(dwe));
			}
			weights.clear();
		}
	}

	protected void showFilter() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Only asks the input method to show the soft keyboard for the focused view.
			imm.showSoftInput(getCurrentFocus(), 0);
		}
	}

	/*
	 * Post an empty task that runs after 5 sec.
	 */
	public final void alertAfter5Sec() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 5000);
	}

	public void performHapticFeedback(View view, boolean longPress) {
		// Long presses use the view's own haptic feedback regardless of the view setting. Other
		// feedback is a 30 ms vibration, only when the system haptic setting is on; a missing
		// setting counts as off. The view is used only for long presses.
		if (longPress) {
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		} else {
			new Settings.System();
			boolean isEnabled = android.provider.Settings.System.getInt(getContentResolver(),
					android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
			if (isEnabled) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(30);
			}
		}
	}

	/**
	 * Build the two head lines of an arrow pointing from start to end.
	 * 
	 * @param sx
	 *            start x
	 * @param sy
	 *            start y
	 * @param ex
	 *            end x
	 * @param ey
	 *            end y
	 * @param arrowWidth
	 *            length of the head lines
	 */
	protected Path getTriangle(float sx, float sy, float ex, float ey, float arrowWidth) {

		// Each head line is 30 degrees off the shaft.
		double Phi = Math.PI / 6;

		final Path linePath = new Path();
		linePath.moveTo(ex, ey);
		// calculate angle in radian, measured relative to the horizontal axis
		double fi = Math.atan2(ey - sy, ex - sx);
		// For a shaft from (0,0) to (10,0) with arrowWidth 4, fi is 0, so the lines end at (10 -
		// 4cos(-30 degrees), -4sin(-30 degrees)), about (6.54, 2), and at about (6.54, -2).
		double xx = ex - arrowWidth * Math.cos(fi - Phi);
		double yy = ey - arrowWidth * Math.sin(fi - Phi);
		linePath.lineTo((float) xx, (float) yy);
		linePath.moveTo(ex, ey);
		xx = ex - arrowWidth * Math.cos(fi + Phi);
		yy = ey - arrowWidth * Math.sin(fi + Phi);
		linePath.lineTo((float) xx, (float) yy);

		return linePath;
	}

	/**
	 * Plays the files in sequence on a new thread, so prepare() and the polling stay off the UI
	 * thread. For each file the worker resets, loads, prepares and starts its player under the
	 * class lock, then polls every 10 ms until playback ends or the player is replaced, pausing
	 * 100 ms between files. A null array does nothing.
	 */
	public void startPlaying(final Button mediaButton, final String... audioFiles) {
		AppUtils.log(MainActivity.class, "startPlaying()", Log.DEBUG, "audioFiles: " + StringUtils.toString(audioFiles));
		if (audioFiles != null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// if there is an old mediaPlayer stop it first
					if (MainActivity.this.stopPlaying()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					// This worker drives only its own player. A stop clears the shared field and a later
					// start replaces it, which ends this sequence.
					final MediaPlayer player = new MediaPlayer();
					mediaPlayer = player;
					for (String audioFile : audioFiles) {
						if (isMute) {
							break;
						}
						try {
							synchronized (MainActivity.class) {
								// stopPlaying() from another thread sets mediaPlayer to null, and
								// a later start replaces it, which ends the sequence here and the
								// polling loop below.
								if (mediaPlayer != player) {
									break;
								}
								player.reset();
								Uri uri = getDataProvider().getFileURI(audioFile);
								AppUtils.log(MainActivity.class, Log.DEBUG, "startPlaying(), uri: " + uri);
								player.setDataSource(MainActivity.this, uri);
								player.setAudioStreamType(AudioManager.STREAM_MUSIC);
								// prepare() blocks until the source is ready, and the class lock
								// is held meanwhile, so stopPlaying and isPlaying calls from other
								// threads wait for it.
								player.prepare();
								player.start();
							}
							while (isPlaying(player)) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
								}
							}
						} catch (Exception e) {
							// A file that fails is logged and skipped, and the loop continues with
							// the next one.
							AppUtils.log(MainActivity.class, Log.ERROR, "startPlaying() failed", e);
						} finally {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
					}
					// After the last file, the player is released (unless a stop or a later start
					// has taken it already) and the button is reset on the UI thread.
					final boolean ended;
					synchronized (MainActivity.class) {
						// Only the worker whose player is still the shared one stops and releases
						// it here.
						ended = mediaPlayer == player;
						if (ended) {
							MainActivity.this.stopPlaying();
						}
					}
					if (mediaButton != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mediaButton.switchOn();
								// At the sequence's own end the play button is idle again, as after
								// its stopPlaying, which would also stop a player started since.
								if (ended) {
									MediaPlayButton button = (MediaPlayButton) mediaButton;
									button.isPlaying = false;
									button.setText(button.labelStart);
									button.setPressed(false);
								}
							}
						});
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Returns whether a player was stopped. Afterwards the shared field is null, which tells a
	 * running sequence to end.
	 */
	public boolean stopPlaying() {
		synchronized (MainActivity.class) {
			boolean stopped = false;
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				stopped = true;
			}
			return stopped;
		}
	}

	/**
	 * True while the given player is still the shared one and plays.
	 */
	private static boolean isPlaying(MediaPlayer player) {
		synchronized (MainActivity.class) {
			return mediaPlayer == player && player.isPlaying();
		}
	}

	/**
	 * The drawable pairs are passed with the speaker-off pair first, and switchOn stands for the
	 * muted state. Muting stops the shared player at once; unmuting does not resume playback.
	 */
	public Button getMuteButton(final MainActivity activity,
			de.elteren.app.elements.AbstractContentElement row, float resizeScale) {
		final Button mute = new Button(activity, row, AppUtils.getStateListDrawable(activity, null, null, resizeScale,
				R.drawable.lautsprecher_aus, R.drawable.lautsprecher_aus_aktiv), AppUtils.getStateListDrawable(activity,
				null, null, resizeScale, R.drawable.lautsprecher, R.drawable.lautsprecher_aktiv), ORIENTATION.RIGHT);
		if (isMute) {
			mute.switchOn();
		} else {
			mute.switchOff();
		}
		mute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performHapticFeedback(v, false);
				isMute = !isMute;
				if (isMute) {
					MainActivity.this.stopPlaying();
					mute.switchOn();
				} else {
					mute.switchOff();
				}
			}
		});
		return mute;
	}

	/**
	 * Order the POIs to a short tour, show the result as toast.
	 * 
	 * @param routeguide
	 * @return distance as String
	 */
	protected String getTourWithShortestPath(AbstractContentElement routeguide) {
		AppUtils.log(getClass(), Log.INFO, "getTourWithShortestPath(): pois1=" + StringUtils.toString(pois));

		List<AbstractContentElement> poisNew = new ArrayList<AbstractContentElement>();
		List<AbstractContentElement> poisTmp = new ArrayList<AbstractContentElement>();

		// The first and last POIs stay fixed as start and end, and only the ones in between are
		// reordered. pois must hold at least two entries.
		AbstractContentElement poiPrev = pois.get(0);
		pois.remove(poiPrev);
		AbstractContentElement poiEnd = pois.get(pois.size() - 1);
		pois.remove(poiEnd);
		if (poiPrev != null) {
			poisNew.add(poiPrev);
		}
		// copy pois (to poisTmp)
		poisTmp.addAll(pois);
		// always go on with the nearest of the remaining POIs
		while (!poisTmp.isEmpty()) {
			double minWeight = Double.MAX_VALUE;
			AbstractContentElement poiBest = null;
			for (int i = 0; i < poisTmp.size(); i++) {
				pois.clear();
				pois.add(poiPrev);
				pois.add(poisTmp.get(i));
				// Each candidate is scored by a two-stop tour from poiPrev, so its weight is the
				// shortest path length to it.
				double weight = createTour(routeguide);
				// a candidate without a path from poiPrev is not near
				if (edgeLists.isEmpty() && !poiPrev.equals(poisTmp.get(i))) {
					weight = Double.MAX_VALUE;
				}
				// With <=, ties go to the later candidate. If every candidate is unreachable, the
				// last one is still picked with weight MAX_VALUE, so each pass removes one POI and
				// the loop ends.
				if (weight <= minWeight) {
					minWeight = weight;
					poiBest = poisTmp.get(i);
				}
			}
			poisNew.add(poiBest);
			poisTmp.remove(poiBest);
			poiPrev = poiBest;
		}
		if (poiEnd != null) {
			poisNew.add(poiEnd);
		}
		// The static list now holds start, the greedy order and end.
		pois = poisNew;

		AppUtils.log(getClass(), Log.INFO, "getTourWithShortestPath(): pois2=" + StringUtils.toString(pois));

		long time = System.currentTimeMillis();

		// The final tour is measured once more with the whole ordered list, which also refills
		// edgeLists.
		double totalWeight = createTour(routeguide);

		String distance;
		// Examples: 0 or less gives an empty string, 734.6 gives "735 m", 4260 gives "4,3 km" with
		// one decimal after a comma, and 12600 gives "13 km".
		if (totalWeight <= 0) {
			distance = "";
		} else if (totalWeight < 1000) {
			distance = (int) (0.5 + totalWeight) + " m";
		} else if (totalWeight < 10000) {
			distance = (int) (totalWeight / 1000) + "," + ((int) (totalWeight / 100 + 0.5) % 10) + " km";
		} else {
			distance = (int) (totalWeight / 1000 + 0.5) + " km";
		}
		AppUtils.log(getClass(), Log.WARN, "found shortest path(weight=" + totalWeight + ") from: "
				+ pois.get(0).getLabel() + " (" + pois.get(0) + ") to " + pois.get(pois.size() - 1).getLabel()
				+ " (" + pois.get(pois.size() - 1) + ") in "
				+ Utils.getDuration(System.currentTimeMillis() - time) + ": ");
		// edgeLists holds the legs of the final tour that had a path, so it is empty only when no
		// leg was found.
		if (edgeLists.isEmpty()) {
			showToast(MessageFormat.format(getDataProvider().resources.getString(R.string.route_not_found),
					pois.get(0).getLabel(), pois.get(pois.size() - 1).getLabel()), true);
		} else {
			showToast(MessageFormat.format(getDataProvider().resources.getString(R.string.route_found), pois.get(0)
					.getLabel(), pois.get(pois.size() - 1).getLabel(), distance), true);
		}
		return distance;
	}

	/**
	 * Links every POI into the graph, then finds a Dijkstra shortest path for each consecutive
	 * pair, adding original edge weights to the total and storing each path in edgeLists. After
	 * each leg its positive-weight edges and their reverse edges get a temporary weight of
	 * Double.MAX_VALUE, so later legs avoid that way; all temporary weights are restored at the
	 * end.
	 */
	private double createTour(AbstractContentElement routeguide) {
		edgeLists.clear();
		double totalWeight = 0;
		// connect the POIs to the graph
		for (AbstractContentElement poi : pois) {
			if (poi != null) {
				addPOI2DirectedGraph(routeguide, poi);
			}
		}
		for (int i = 1; i < pois.size(); i++) {
			AbstractContentElement prevPoi = pois.get(i - 1);
			AbstractContentElement poi = pois.get(i);
			// Equal consecutive POIs are skipped and add no leg.
			if (!prevPoi.equals(poi)) {

				try {
					long time = System.currentTimeMillis();
					List<DefaultWeightedEdge> path = DijkstraShortestPath.findPathBetween(
							getDirectedGraph(routeguide), prevPoi, poi);
					AppUtils.log(getClass(), "createTour()", Log.DEBUG, "create path from: " + prevPoi.getLabel() + "("
							+ prevPoi + ") to " + poi.getLabel() + "(" + poi + ") in "
							+ Utils.getDuration(System.currentTimeMillis() - time));

					if (path == null) {
						throw new Exception("no path found");
					}
					for (DefaultWeightedEdge dwe : path) {
						double weight = getDirectedGraph(routeguide).getEdgeWeightOriginal(dwe);
						totalWeight += weight;
						// Zero-weight edges keep their weight, so later legs may reuse them.
						if (weight > 0) {
							getDirectedGraph(routeguide).setEdgeWeightTmp(dwe, Double.MAX_VALUE);
							// the path to the next POI should not go back over the same way
							DefaultWeightedEdge dweBack = getDirectedGraph(routeguide).getEdge(
									getDirectedGraph(routeguide).getEdgeTarget(dwe),
									getDirectedGraph(routeguide).getEdgeSource(dwe));
							if (dweBack != null) {
								getDirectedGraph(routeguide).setEdgeWeightTmp(dweBack, Double.MAX_VALUE);
							}
						}
					}
					List<DefaultWeightedEdge> edges = new ArrayList<DefaultWeightedEdge>();
					edges.addAll(path);
					edgeLists.add(edges);
				} catch (Exception e) {
					AppUtils.log(getClass(), "createTour()", Log.ERROR, "cannot found route between "
							+ prevPoi.getLabel() + " and " + poi.getLabel(), e);
				}
			}
		}
		// Restoring here leaves the cached graph with its original weights for the next tour.
		getDirectedGraph(routeguide).clearTmpWeights();
		return totalWeight;
	}

	/**
	 * Adds the POI as a vertex once and links it in both directions to the nearest other vertex,
	 * which may be a track point or another POI, with the geographic distance as weight. A POI
	 * already in the graph keeps its earlier link.
	 */
	private void addPOI2DirectedGraph(AbstractContentElement routeGuide, AbstractContentElement poi) {
		SDWGraph<AbstractContentElement, DefaultWeightedEdge> graph = getDirectedGraph(routeGuide);
		if (graph.addVertex(poi)) {
			AppUtils.log(getClass(), "addPOI2DirectedGraph()", Log.DEBUG, "addVertex poi: " + poi.getLabel() + "("
					+ poi + ")");
			GeoPoint point = AppUtils.getGeoPoint(poi);
			AbstractContentElement nearestTrk = null;
			double nearestDistance = Integer.MAX_VALUE;
			// Vertices without a distance count as Double.MAX_VALUE; since nearestDistance starts
			// at Integer.MAX_VALUE, they are never chosen.
			for (AbstractContentElement trk : graph.vertexSet()) {
				if (!trk.equals(poi)) {
					Double distance = AppUtils.getDistanceTo(trk, point);
					distance = (distance == null ? Double.MAX_VALUE : distance);
					if (distance < nearestDistance) {
						nearestTrk = trk;
						nearestDistance = distance;
					}
				}
			}
			AppUtils.log(getClass(), "addPOI2DirectedGraph()", Log.DEBUG, "found nearestTrk: " + nearestTrk
					+ " with nearestDistance: " + nearestDistance + " to poi: " + poi);
			if (nearestTrk != null) {
				// addEdge returns null when the edge already exists, because a simple graph allows
				// one edge per direction.
				DefaultWeightedEdge dweForth = graph.addEdge(nearestTrk, poi);
				if (dweForth != null) {
					graph.setEdgeWeight(dweForth, nearestDistance);
				} else {
					AppUtils.log(getClass(), "addPOI2DirectedGraph()", Log.WARN, "not addEdge from: " + nearestTrk
							+ " to " + poi);
				}
				DefaultWeightedEdge dweBack = graph.addEdge(poi, nearestTrk);
				if (dweBack != null) {
					graph.setEdgeWeight(dweBack, nearestDistance);
				} else {
					AppUtils.log(getClass(), "addPOI2DirectedGraph()", Log.WARN, "not addEdge from: " + poi + " to "
							+ nearestTrk);
				}
			}
		} else {
			AppUtils.log(getClass(), "addPOI2DirectedGraph()", Log.DEBUG, "graph already contains poi: "
					+ poi.getLabel() + " and its edges");
		}
	}

	/**
	 * Get the directed graph of the given routeguide. It is created on the
	 * first call and cached by the routeguide's id.
	 * 
	 * @param routeguide
	 */
	protected synchronized SDWGraph<AbstractContentElement, DefaultWeightedEdge> getDirectedGraph(
			AbstractContentElement routeguide) {
		SDWGraph<AbstractContentElement, DefaultWeightedEdge> graph = directedGraphs.get(routeguide.getId());
		if (graph == null) {
			// On failure the built graph is null; it is stored, get returns null for it again, and
			// the next call tries to build once more.
			graph = createDirectedGraph(routeguide);
			directedGraphs.put(routeguide.getId(), graph);
		}
		return graph;
	}

	/**
	 * Builds one graph from the routeguide's first routegraph child: its edge and trk children
	 * first, then those of each tour child. Any failure is logged and returns null.
	 */
	private synchronized SDWGraph<AbstractContentElement, DefaultWeightedEdge> createDirectedGraph(
			AbstractContentElement routeguide) {
		SDWGraph<AbstractContentElement, DefaultWeightedEdge> graph = null;
		try {
			long time = System.currentTimeMillis();
			AppUtils.log(getClass(), Log.INFO, "createDirectedGraph(): calculate directed graph for routeguide "
					+ routeguide);

			List<AbstractContentElement> graphs = Utils.getByName(
					getDataProvider().get(routeguide, null), "routegraph");
			// Without a routegraph child the exception below leads to a null result; with several,
			// only the first is used.
			if (graphs.isEmpty()) {
				throw new Exception("no route graph given");
			} else if (graphs.size() > 1) {
				AppUtils.log(getClass(), Log.WARN, "createDirectedGraph(): " + graphs.size()
						+ " route graphs given, take first");
			}
			graph = new SDWGraph<AbstractContentElement, DefaultWeightedEdge>(DefaultWeightedEdge.class);

			// create tour edges + nodes:
			List<AbstractContentElement> edges = Utils.getByName(
					getDataProvider().get(graphs.get(0), null), "edge");
			fillGraphFromEdges(edges, graph);
			// create tour nodes from trk:
			List<AbstractContentElement> trks = Utils.getByName(
					getDataProvider().get(graphs.get(0), null), "trk");
			fillGraphFromTrks(trks, graph);
			// create tour nodes from trk of tour:
			List<AbstractContentElement> tours = Utils.getByName(
					getDataProvider().get(graphs.get(0), null), "tour");
			for (AbstractContentElement tour : tours) {
				// create tour edges + nodes:
				edges = Utils.getByName(getDataProvider().get(tour, null), "edge");
				fillGraphFromEdges(edges, graph);
				// create tour nodes from trk:
				trks = Utils.getByName(getDataProvider().get(tour, null), "trk");
				fillGraphFromTrks(trks, graph);
			}

			AppUtils.log(getClass(), Log.INFO, "createDirectedGraph(): graph with "
					+ graph.vertexSet().size() + " nodes and " + graph.edgeSet().size()
					+ " edges successfully calculated in "
					+ Utils.getDuration(System.currentTimeMillis() - time));
		} catch (Exception e) {
			AppUtils.log(getClass(), Log.ERROR, "createDirectedGraph(): cannot calculate graph", e);
		}
		return graph;
	}

	private void fillGraphFromEdges(List<AbstractContentElement> edges,
			SDWGraph<AbstractContentElement, DefaultWeightedEdge> graph) {
		// Each edge element lists its nodes in order. Consecutive nodes get a directed edge from
		// earlier to later only, weighted by getDistanceXY, and edges that carry text or audio are
		// recorded in expliciteEdges.
		for (AbstractContentElement edge : edges) {
			List<AbstractContentElement> nodes = Utils.getByName(getDataProvider()
					.get(edge, null), "trk", "poi_outdoor", "poi_indoor");
			for (int i = 0; i < nodes.size(); i++) {
				AbstractContentElement node = nodes.get(i);
				// Nodes other than poi_indoor get their id from AppUtils.setIdFromCoordinates
				// before being added.
				if (!"poi_indoor".equals(node.getName())) AppUtils.setIdFromCoordinates(node);
				graph.addVertex(node);
				// addEdge failures, such as an edge from a node to itself, which a simple graph
				// rejects, are logged and the pair is skipped.
				if (i > 0) {
					DefaultWeightedEdge dwe = null;
					AbstractContentElement prevNode = nodes.get(i - 1);
					try {
						dwe = graph.addEdge(prevNode, node);
					} catch (Exception e) {
						AppUtils.log(getClass(), Log.WARN,
								"createDirectedGraph(): cannot addEdge from: " + prevNode + " to "
										+ node, e);
					}
					if (dwe != null) {
						double weight = prevNode.getDistanceXY(node);
						graph.setEdgeWeight(dwe, weight);
						// only set dwe as explicit edges if edge contains text or audio
						List<AbstractContentElement> textAndAudio = Utils.getByName(getDataProvider().get(
								edge, null), "text", "audio");
						if (!textAndAudio.isEmpty()) {
							expliciteEdges.put(dwe, edge);
						}
					}
				}
			}
		}
	}

	private void fillGraphFromTrks(List<AbstractContentElement> trkStrings,
			SDWGraph<AbstractContentElement, DefaultWeightedEdge> graph) {
		// maximum deviation for the track optimization
		final int maxDeviation = 5;
		for (int j = 0; j < trkStrings.size(); j++) {
			AbstractContentElement trkString = trkStrings.get(j);
			long time = System.currentTimeMillis();
			// Each element must be a Track; its points go through AppUtils.optimizeTracks, and the
			// result must hold at least one point.
			List<Track> trks = AppUtils.optimizeTracks(((Track) trkString).getTracks(), maxDeviation);
			// Consecutive points are joined in both directions with their geographic distance as
			// weight, MAX_VALUE when unknown.
			AbstractContentElement from = trks.get(0);
			AppUtils.setIdFromCoordinates(from);
			graph.addVertex(from);
			for (int i = 1; i < trks.size(); i++) {
				AbstractContentElement to = trks.get(i);
				AppUtils.setIdFromCoordinates(to);
				graph.addVertex(to);
				Double weight = AppUtils.getDistanceTo(from, AppUtils.getGeoPoint(to));
				weight = (weight == null ? Double.MAX_VALUE : weight);
				DefaultWeightedEdge dweForth = null;
				try {
					dweForth = graph.addEdge(from, to);
				} catch (Exception e) {
					AppUtils.log(getClass(), Log.WARN, "createDirectedGraph(): cannot addEdge from: " + from + " to "
							+ to, e);
				}
				if (dweForth != null) {
					graph.setEdgeWeight(dweForth, weight);
				}
				DefaultWeightedEdge dweBack = null;
				try {
					dweBack = graph.addEdge(to, from);
				} catch (Exception e) {
					AppUtils.log(getClass(), Log.WARN, "createDirectedGraph(): cannot addEdge from: " + to + " to "
							+ from, e);
				}
				if (dweBack != null) {
					graph.setEdgeWeight(dweBack, weight);
				}
				from = to;
			}
			AppUtils.log(getClass(), Log.INFO, "fillGraphFromTrks(): process trkStrings(" + (j + 1) + "/"
					+ trkStrings.size() + ") in " + Utils.getDuration(System.currentTimeMillis() - time)
					+ ", graph has " + graph.vertexSet().size() + " nodes and " + graph.edgeSet().size() + " edges");
		}
	}

	// returns the marker drawable id for the POI at the given index
	protected int getMarkerPOIColor(int idx, int size, AbstractContentElement poi,
			AbstractContentElement firstPoi) {
		int i;
		// The last index gets marker_poi_rot, or marker_poi_gruenrot when the last POI's GeoPoint
		// equals the first's; index 0 gets marker_poi_gruen and all others marker_poi_gelb. With
		// size 1 the single POI counts as last.
		if (idx == size - 1) {
			GeoPoint poiPoint = poi == null ? null : AppUtils.getGeoPoint(poi);
			GeoPoint firstPoiPoint = firstPoi == null ? null : AppUtils.getGeoPoint(firstPoi);
			boolean rundkurs = poi != null && firstPoi != null && firstPoiPoint != null
					&& firstPoiPoint.equals(poiPoint);
			i = rundkurs ? R.drawable.marker_poi_gruenrot : R.drawable.marker_poi_rot;
		} else {
			i = idx == 0 ? R.drawable.marker_poi_gruen : R.drawable.marker_poi_gelb;
		}
		return i;
	}

	// ------------------------------------------------------------------------
	// Menu methods
	// ------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = false;
		try {
			// The helper supplies the inflater; a helper that cannot do so throws
			// UnsupportedOperationException, and the plain inflater is used instead.
			MenuInflater menuInflater = mActionBarHelper.getMenuInflater(super.getMenuInflater());
			menuInflater.inflate(R.menu.menu, menu);
			retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
			retValue |= super.onCreateOptionsMenu(menu);
		} catch (UnsupportedOperationException e) {
			AppUtils.log(MainActivity.class, Log.INFO,
					"defined ActionBar is not supported, use legacy menu button, " + e.getMessage());
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, menu);
			retValue = true;
		}
		// The help item is made visible only when the element has help text; the menu resource
		// must contain menu_help.
		String helpText = myParentData == null ? "" : myParentData.getHelp();
		if (helpText.length() > 0) {
			menu.findItem(R.id.menu_help).setVisible(true);
		}
		return retValue;
	}

	/*
	 * Prepare the Screen's standard options menu to be displayed. This is
	 * called right before the menu is shown, every time it is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * This method is called once for each Menu Item that is selected.
	 * Returns 'true' to successfully handle the selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Help shows the element's help text, search opens the search dialog, preferences opens
		// PreferencesActivity, about shows the app info, and exit leaves the app; other items go
		// to the superclass.
		boolean handled = false;
		if (R.id.menu_help == item.getItemId()) {
			showToast(myParentData.getHelp(), true);
			handled = true;
		} else if (R.id.menu_search == item.getItemId()) {
			// A temporary Function element built from the localized search texts opens the same
			// dialog as a search function in the content.
			AbstractContentElement search = new Function(null, null, null, null, getDataProvider().resources
					.getString(R.string.search), getDataProvider().resources.getString(R.string.search), null, null,
					getDataProvider().resources.getString(R.string.enter_search));
			handleFunctionSearch(search);
			handled = true;
		} else if (R.id.menu_preferences == item.getItemId()) {
			final Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			handled = true;
		} else if (R.id.menu_about == item.getItemId()) {
			showToast(getDataProvider().getAppInfo(), true);
			// In debug builds the check for a new database version runs on a low-priority
			// background thread.
			if (DataProvider.isDebugVersion) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						getDataProvider().checkNewDBVersion();
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			handled = true;
		} else if (R.id.menu_exit == item.getItemId()) {
			exit();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Destroys the DataProvider, marks the whole app as exiting and finishes this activity.
	 * onRestart then finishes each activity below it as it comes back, and onDestroy of the exact
	 * MainActivity ends the process with System.exit(0).
	 */
	private void exit() {
		AppUtils.log(getClass(), Log.WARN, "-----------------------exit()");
		DataProvider.destroyInstance();
		MainActivity.exitApp = true;
		finish();
	}
}
