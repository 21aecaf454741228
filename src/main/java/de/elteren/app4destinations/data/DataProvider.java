/*
 * Reads and writes shared preferences, loads content elements from the local database through
 * DBAdapter, expands group and child rows, caches them in a static map and sorts them by the
 * parent's sorting type. Files come from the cache directory, the expansion-file content provider
 * or a server download, and decoded bitmaps are kept in a static map. Network and GPS state,
 * reminder timers for dated notes and background threads for database updates, content caching and
 * file caching live here too; the threads pause through static wait flags while the UI reads.
 * getInstance must run first, and destroyInstance interrupts the update and caching threads and
 * closes the database.
 */
package de.elteren.app4destinations.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;

import de.elteren.app.Constants;
import de.elteren.app.ContentElementFactory;
import de.elteren.app.QueryGenerator;
import de.elteren.app.Type;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.content.ContentOverlayItem;
import de.elteren.app4destinations.content.MainActivity;
import de.elteren.app4destinations.content.MapOverlay;
import de.elteren.app4destinations.net.HttpReader;
import de.elteren.app4destinations.net.OfflineException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Document;
import org.jdom.Element;

import utils.NetUtils;
import utils.StringUtils;
import utils.Utils;

/**
 * Constants used here without qualifier, such as OOM_WAIT, OOM_TRYS, LOG_OOM, REMINDER_TIME,
 * CMS_ONLINE_CHECK_INTERVAL, STANDARD_FILES and the search lists, come from the Constants
 * interface this class implements.
 */
public class DataProvider implements Constants {
	
	/**
	 * The only instance; getInstance creates it on the first call, and destroyInstance sets it
	 * back to null so the next getInstance builds a fresh one.
	 */
	private static DataProvider instance;
    /**
     * Set in the constructor to a file in the cache directory named after the current date as
     * yyyyMMdd with a .log suffix.
     */
    public static File logFile;                           //today's logFile
	/**
	 * Overwritten in the constructor by setIsDebugVersion, which ANDs the signature check with a
	 * local flag that is false, so after construction this is false.
	 */
	public static boolean isDebugVersion = true;
	
	// store all (bitmap)images which are not bound to parent class, they were used by different views
	public static HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	
	
	/**
	 * Connectivity receiver, registered on the application context in the constructor and
	 * unregistered in destroyInstance.
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Recomputed by the connectivity receiver; while false, getStream and getURI throw
	 * OfflineException before any request is made.
	 */
	private boolean isOnline = true;
	/**
	 * Cleared when a CMS request throws OfflineException; isCMSOnline() then probes the server
	 * again only after nextCMSOnlineCheck, a time in milliseconds.
	 */
	private boolean isCMSOnline = true;
	private long nextCMSOnlineCheck;
	/**
	 * Once cacheFile fails to produce a file this becomes false, and because it is only set back
	 * to true inside branches that require it to be true already, caching stays off for the life
	 * of the instance.
	 */
	private boolean isCacheAccessable = true;
    /**
     * isGPSAvailable is set by the location listener; the msg flags let each GPS toast in
     * getLocation appear once until the listener re-arms it.
     */
    private boolean isGPSAvailable = false;
    private boolean isGPSActivated = false;
    private boolean msgGPSNotEnabled = true;
    private boolean msgGPSNotAvailable = true;
    private boolean msgGPSAvailable = false;
    public boolean msgNextBikeAvailable = true;
	private Notification notification;
	public Resources resources;
	public AssetManager assetManager;
	private PackageManager packageManager;
	private NotificationManager notificationManager;
	private LocationManager locationManager;
	private SharedPreferences preferences;
	/**
	 * Both threads are interrupted by destroyInstance; the caching thread is also restarted after
	 * a database update and after a language change.
	 */
	private Thread contentElementCachingThread;
	private Thread checkNewDBVersionThread;

	/**
	 * initialActivity keeps the activity whose application context registers the receiver, so the
	 * same context unregisters it; actualActivity follows the latest getInstance caller and
	 * receives toasts, dialogs and UI-thread work.
	 */
	private MainActivity initialActivity;
	public MainActivity actualActivity;

	/**
	 * Holds all scheduled reminders; isTimerStarted tells startCalendarTimer that an old timer has
	 * to be cancelled first.
	 */
	private Timer timer; // for notifications
	public boolean isTimerStarted = false; // for notifications
	/**
	 * Last known position, written by GeoUpdateHandler.handleOnLocationChanged and returned by
	 * getLocation; null until a first location arrives.
	 */
	private GeoPoint pointLocation = null;
	private GeoUpdateHandler geoUpdateHandler = null;
	private HttpReader httpReader;
	public DBAdapter dbAdapter;
	public PackageInfo packageInfoConfig;
    public String server_url, app_url;
	/**
	 * Filled by readSystemPreferences; imageWidth is the reference width for the density bucket,
	 * and screenWidth is the portrait width used by getResizeScale.
	 */
	public int densityDpi, imageWidth, iconWidth, screenWidth, screenHeigth;
    public String densityType;
	/**
	 * Order matters: readSystemPreferences picks entries by index, and the same names are the
	 * density subdirectories of the file cache.
	 */
	private final String[] densities = { "ldpi", "mdpi", "hdpi", "xhdpi" };
	/**
	 * fileCache always ends with a slash, so file names are appended to it directly.
	 */
	public String fileCache, language;
	/**
	 * Always holds "de" plus every language_available entry of preferences.xml; stored as CSV in
	 * the language_available preference.
	 */
	private Set<String> availableLanguages = new HashSet<String>();
	/**
	 * File names changed in builds newer than the previously installed one; filled by checkNewFile
	 * while reading preferences and consumed by cleanupFileCache, so readCMSPreferences must run
	 * before cleanupFileCache.
	 */
	private Set<String> newFiles = new HashSet<String>();

	
	/**
	 * Builds everything in dependency order: the language must be known before setResources, the
	 * resources before the server URLs, the DBAdapter before the update and caching threads, and
	 * the cache directory before preferences.xml is read and the cache is cleaned. Being private,
	 * it is reached only through getInstance.
	 */
	private DataProvider(MainActivity activity) {
		AppUtils.log(getClass(), "DataProvider("+ activity + ")", Log.INFO);
		this.initialActivity = activity;
		this.actualActivity = activity;
		this.packageManager = activity.getPackageManager();
		this.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		this.locationManager = (LocationManager) actualActivity.getSystemService(Context.LOCATION_SERVICE);
		this.assetManager = actualActivity.getAssets();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(actualActivity);
		this.httpReader = new HttpReader();
		try {
			// Version code and name from this package info feed the update requests, checkNewFile
			// and getAppInfo.
			this.packageInfoConfig = packageManager.getPackageInfo(actualActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			AppUtils.log(getClass(), "DataProvider()", Log.INFO, 
                    "sharedUserId: " + packageInfoConfig.sharedUserId
					+ ", signatures: " + StringUtils.toString(packageInfoConfig.signatures));
		} catch (PackageManager.NameNotFoundException e) {
			AppUtils.log(getClass(), "DataProvider()", Log.ERROR, "cannot read packageManager info", e);
		}
		setIsDebugVersion();

        // read language from preferences, if no language is set, read locale language from device
        this.language = getPref("language");
        // getPref returns null for a missing key, so the device locale language is used only until
        // changeLanguage stores a choice.
        if (language != null) {
            AppUtils.log(getClass(), "DataProvider()", Log.INFO, "get language: " + language + " from preferences");
        } else {
            this.language = actualActivity.getResources().getConfiguration().locale.getLanguage();
            AppUtils.log(getClass(), "DataProvider()", Log.INFO, "get language: " + language + " from device");
        }
        setResources(language);
		this.server_url = resources.getString(R.string.server_url);
		// app_url is the base for every file path requested from the server, e.g. app_url +
		// "preferences.xml".
		this.app_url = server_url + resources.getString(R.string.app_url);

        // initialize database connection
        this.dbAdapter = new DBAdapter(this);

        // get new DiffDB Version
        startCheckNewDBVersionThread();

        // cache content elements from database
        startContentElementCachingThread();

        // register listener for network connection
        registerNetworkConnectionListener();

        // use the external cache directory if mounted, otherwise the internal cache of the application
        String state = android.os.Environment.getExternalStorageState();
        AppUtils.log(getClass(), "DataProvider()", Log.DEBUG, "ExternalStorageState: " + state);
        // When external storage is not mounted, the internal cache is used and the user is told by
        // a toast.
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            fileCache = activity.getExternalCacheDir().getAbsolutePath() + "/";
        } else {
            fileCache = activity.getCacheDir().getAbsolutePath() + "/";  // internal cache of the application
            actualActivity.showToast(resources.getString(R.string.cache_no_extern), false);
        }
        // getCacheDirsAndFiles also creates any missing density subdirectories, so this log line
        // prepares the cache layout as a side effect.
        AppUtils.log(getClass(), "DataProvider()", Log.INFO, "use cache dir: " + fileCache + ", contains " + getCacheDirsAndFiles().size() + " files");

        logFile = new File(fileCache + "/" + Utils.date2String(new Date(), "yyyyMMdd") + ".log");

		
		// init notification
		notification = new Notification();
		// vibrate by default
		notification.defaults |= Notification.DEFAULT_VIBRATE;

        // getFileURI may resolve the sound from the cache, the expansion file or a download; if
        // all of these fail, an internal media store audio entry is used instead.
        try {
            // set user sound
            notification.sound = getFileURI("newpoi.mp3");
        } catch (Exception e) {
            AppUtils.log(getClass(), "DataProvider()", Log.ERROR, "cannot load newpoi.mp3, take default sound", e);
            notification.sound = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "5");
        }

		// Added before readCMSPreferences so the stored language list includes it even when
		// preferences.xml names no languages.
		availableLanguages.add("de");
		
		// read system preferences like screen size
		readSystemPreferences();
		// Reads the version_code stored by the previous run, so it has to come before the setPref
		// below overwrites it with this build's code.
		readCMSPreferences();
		// Deletes the files named in newFiles, which readCMSPreferences has just filled.
		cleanupFileCache();
		
		setPref("version_code", String.valueOf(packageInfoConfig.versionCode));
		
		// Logs every preference, sorted by key.
		List<String> allKeys = new ArrayList<String>(preferences.getAll().keySet());
		Collections.sort(allKeys);
		for (String key : allKeys) {
			AppUtils.log(getClass(), "DataProvider()", Log.INFO, "preference: " + key + " = " + preferences.getAll().get(key));
		}
	}

	/**
	 * The first call builds the instance with the given activity; later calls only replace
	 * actualActivity, so the instance, its threads and its receiver outlive single activities.
	 */
	public static synchronized DataProvider getInstance(MainActivity activity) {
		if (instance == null) {
			instance = new DataProvider(activity);
		} else {
			instance.actualActivity = activity;
		}
		return instance;
	}

	/**
	 * Not synchronized with getInstance. The interrupts make the caching thread return at its next
	 * wait or row and the update thread return from its daily sleep; GPS updates and the receiver
	 * are then removed and the database closed before the instance is dropped.
	 */
	public static void destroyInstance() {
		if (instance != null) {
			AppUtils.log(instance.getClass(), Log.INFO, "destroyInstance(" + instance + ")...");
			instance.contentElementCachingThread.interrupt();
			instance.checkNewDBVersionThread.interrupt();
			instance.deactivateGPS();
			instance.unregisterNetworkConnectionListener();
			instance.dbAdapter.close();
			instance = null;
		}
	}

	
	/* read data from server ===================================================================================================================== */
	
	public void checkNewDBVersion() {
		// Downloads the database changes newer than the stored db_date page by page: request i
		// carries AppDiffDBCount=i, and the loop stops at the first empty response. The first
		// non-empty page starts with a date header that is cut off and kept. Each page runs as a
		// script, and the date is stored only if every page succeeded, so a failed import is
		// requested again from the old date next time. Any exception, offline included, leaves
		// db_date unchanged.
		try {
			// call CMS and get DiffDB, whose date is later than the stored db_date
			AppUtils.log(getClass(), "checkNewDBVersion()", Log.INFO, "get DiffDB, dbDate: " + getPref("db_date"));
			String cms_url = server_url + resources.getString(R.string.cms_url);
			String mandant = resources.getString(R.string.app_url);
			// Drops the last character of the app_url resource to form the mandant parameter.
			mandant = mandant.substring(0, mandant.length() - 1);
			String android_id = android.provider.Settings.Secure.getString(actualActivity.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			
			// call all inserts via http
			int i = 0;
			String dbDate = null, inserts;
			boolean success = true;
			do {
				InputStream in = getStream(cms_url + "?android_id=" + android_id + "&build=" + packageInfoConfig.versionCode
						+ "&user=app-updater&mandant=" + mandant + "&AppDiffDB&AppDiffDBDate=" + getPref("db_date")
						+ "&AppDiffDBCount=" + i, true, false);
				inserts = NetUtils.getString(in);
				AppUtils.log(getClass(), "checkNewDBVersion()", Log.INFO, "get inserts " + (i * 1000) + "-" + ((i + 1) * 1000)
						+ ", length=" + inserts.length() 
						+ (inserts.length() == 0 ? "" : ": " + inserts.substring(0, Math.min(inserts.length(), 100)) + "..."));

				if (i == 0 && inserts.length() > 0) {
					// get date of update if we have new updates 
					// but only store it if DiffDB version will be successfully imported
					stopContentElementCachingThread();
					int idx1 = inserts.indexOf("/*");
					int idx2 = inserts.indexOf("*/");
					dbDate = inserts.substring(idx1 + 2, idx2).trim();
					inserts = inserts.substring(idx2 + 2);
					AppUtils.log(getClass(), "checkNewDBVersion()", Log.INFO, "get new dbDate: " + dbDate);
				}
				// Only non-empty pages are counted in i. Because executeScript is evaluated before
				// success in the && below, every later page still runs after an earlier one has
				// failed.
				if (inserts.length() > 0) {
					// collect success
					success = dbAdapter.executeScript(inserts) && success;
	                i++;
				}
			} while (inserts.length() > 0);
			
			// i > 0 means at least one page arrived, so the content cache is rebuilt even when a
			// script failed, while the date is stored only on full success.
			if (i > 0) {
				// set new date in shared preferences, the next diff starts at this date
				// so we have no gap in our update logic
				startContentElementCachingThread();
				if (success) {
					setPref("db_date", dbDate);
				}
			}
		} catch (Exception e) {
			AppUtils.log(getClass(), "checkNewDBVersion()", Log.ERROR, "cannot get DiffDB, dbDate: " + getPref("db_date"), e);
		}
	}
	
	/* preferences  ===================================================================================================================== */
	
	/**
	 * return this application informations like build(version id) and date of local database
	 * @return String: built + db_date separated by \n
	 */
	public String getAppInfo() {
		// The result is "Version: <versionName>, Build: <versionCode>" on the first line, with "
		// (debug)" only when isDebugVersion is true, and the stored db_date on the second.
		String versionInfo = "Version: " + packageInfoConfig.versionName + ", Build: " + packageInfoConfig.versionCode + (isDebugVersion ? " (debug)" : "");
		return versionInfo + "\nDatenbank: " + getPref("db_date");
	}
	
	/**
	 * Compares the hashCode of each signing certificate with one fixed value and combines the
	 * result with a local flag; a mismatch between the two is logged as an error. Any failure
	 * reading the signatures leaves isDebugVersion false.
	 */
	private void setIsDebugVersion() {
		// check if this application is signed with a known signature
		try {
			boolean isKnownSignature = false;
			Signature[] sigs = packageManager.getPackageInfo(actualActivity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for (int i = 0; i < sigs.length; i++) {
				AppUtils.log(getClass(), "setIsDebugVersion()", Log.DEBUG, "signatures[" + i + "].hashCode(): " + sigs[i].hashCode());
				if (sigs[i].hashCode() == 683288257) {
					isKnownSignature = true;
					break;
				} 
			}
			boolean isDebugEnabled = false;
			if (isKnownSignature != isDebugEnabled) {
				AppUtils.log(getClass(), "setIsDebugVersion()", Log.ERROR, "isKnownSignature: " + isKnownSignature + ", isDebugEnabled: " + isDebugEnabled);
			}
			// Both must hold; with isDebugEnabled fixed to false, the result is false whatever the
			// signature.
			isDebugVersion = isKnownSignature && isDebugEnabled;
		} catch (Exception e) {
			AppUtils.log(getClass(), "setIsDebugVersion()", Log.ERROR, "cannot determine if we have a debug version", e);
			isDebugVersion = false;
		}
		AppUtils.log(getClass(), "setIsDebugVersion()", Log.INFO, "isDebugVersion=" + isDebugVersion);
	}

	/**
	 * this method sets the locale language of this application and reinitialize resources
	 * @param language
	 */
	public void changeLanguage(String language) {
		// The field is set before startContentElementCachingThread so the restarted thread builds
		// cache keys and type lists for the new language.
		this.language = language;
		AppUtils.log(getClass(), Log.INFO, "setLanguage(" + language + ")");
		setPref("language", language);
		startContentElementCachingThread();
		// Resources are rebuilt last, so strings looked up afterwards come in the new language.
		setResources(language);
	}

	/**
	 * The first call seeds resources from the application context; each call then builds new
	 * Resources over the same AssetManager and display metrics with a copy of the configuration
	 * whose locale is the given language, leaving the old configuration unchanged.
	 */
	private void setResources(String language) {
		if (resources == null) {
			resources = actualActivity.getApplicationContext().getResources();
		}
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = new Configuration(resources.getConfiguration());
		conf.locale = new Locale(language);
		resources = new Resources(assetManager, dm, conf);
	}
	
	/**
	 * Files are matched by bare name only, so an entry in newFiles removes that file in the cache
	 * root and in every density subdirectory. Directories are left out of the total that is
	 * logged.
	 */
	private void cleanupFileCache() {
		// delete all newFiles, which have been changed in this build
		List<File> files = getCacheDirsAndFiles();
		int allFilesCount = files.size(), deletedFilesCount = 0;
		for (File file : files) {
			if (file.isDirectory()) {
				allFilesCount--;
			} else if (newFiles.contains(file.getName())) {
				if (file.delete()) {
					AppUtils.log(getClass(), Log.INFO, "successfully delete deprecated file: " + file.getName());
					deletedFilesCount++;
				} else {
					AppUtils.log(getClass(), Log.ERROR, "cannot delete deprecated file: " + file.getName());
				}
			}
		}
		AppUtils.log(getClass(), Log.INFO, "remove " + deletedFilesCount + "/" + allFilesCount + " files from cache dir " + new File(fileCache).getAbsolutePath());
	}

	/**
	 * Derives screen size labels, the density bucket with its reference image and icon widths and
	 * the screen dimensions, then stores the size label as the screen_size preference.
	 */
	private void readSystemPreferences() {
		Configuration config = resources.getConfiguration();
		AppUtils.log(getClass(), Log.INFO, "Configuration: " + config);

		// get values of device in order to calculate (image) resolutions
		WindowManager wm = actualActivity.getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		AppUtils.log(getClass(), Log.INFO, "metrics: " + metrics);
		wm.getDefaultDisplay().getMetrics(metrics);
		String screenSize, screenLong;
		int screenSizeDevice = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSizeDevice) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			screenSize = "small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			screenSize = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			screenSize = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			screenSize = "xlarge";
			break;
		default:
			screenSize = "unknown";
			break;
		}
		int screenLayoutSize = config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
		switch (screenLayoutSize) {
		case Configuration.SCREENLAYOUT_LONG_NO:
			screenLong = "taller";
			break;
		case Configuration.SCREENLAYOUT_LONG_YES:
			screenLong = "wider";
			break;
		default:
			screenLong = "unknown";
		}

		// imageWidth and iconWidth are original image sizes of the density type
		densityDpi = metrics.densityDpi;
		// Example: a DENSITY_HIGH (240 dpi) screen gives "hdpi", imageWidth 480 and iconWidth 96;
		// any density other than the four listed falls back to the xhdpi values.
		switch (densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            densityType = densities[0];		// low-density screen
            imageWidth = 240;
            iconWidth = 48;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
			densityType = densities[1];		// medium-density screen
			imageWidth = 320;
			iconWidth = 64;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			densityType = densities[2];  // high-density screen
			imageWidth = 480;
			iconWidth = 96;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			densityType = densities[3];  // extra-high-density screen
			imageWidth = 640;
			iconWidth = 128;
			break;
		default:
			densityType = densities[3];
			imageWidth = 640;
			iconWidth = 128;
			AppUtils.log(getClass(), Log.ERROR, "cannot read density: " + densityDpi + ", use default");
			break;
		}

		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeigth = display.getHeight();
		// In landscape the width is replaced by half the height, e.g. an 800 x 480 display gives
		// screenWidth 240 and screenHeigth 480, so scaling uses a portrait-like width.
		if (screenWidth > screenHeigth) {
			screenWidth = screenHeigth / 2;
		}
		AppUtils.log(getClass(), Log.INFO, "get from device screenSize: " + screenSize + ", displaysize: " + screenWidth + " x " + screenHeigth 
				+ ", screenLong: " + screenLong + ", densityDpi: " + densityDpi + ", densityType: " + densityType);

		// write used preferences into configuration
		setPref("screen_size", screenSize);
	}

	/**
	 * Tries three sources in turn, each reached only when the previous one throws: the cached
	 * preferences.xml, the copy in the expansion file, and a download from app_url that is written
	 * into the cache. If none yields a document, no preference changes.
	 */
	private void readCMSPreferences() {
		// the update from CMS is disabled, so read preferences.xml from the cache,
		// then from the expansion file and finally download it from the CMS into the cache
		
		Document document = null;
		long time = System.currentTimeMillis();
		try {
	        // Since this always throws, control always enters the catch block and no CMS-first
	        // read happens.
	        throw new Exception("no prefs update from CMS");
		} catch (Exception e) {
			AppUtils.log(getClass(), "readCMSPreferences()", Log.WARN, "cannot read preferences.xml from cms: " + e.getMessage());
			try {
				// cache: preferences.xml
				File file = new File(fileCache + "preferences.xml");
				String xmlString = StringUtils.getString(file);
				document = AppUtils.getDocument(xmlString);
				AppUtils.log(getClass(), "readCMSPreferences()", Log.INFO, "read preferences.xml from cache in " 
						+ Utils.getDuration(System.currentTimeMillis() - time) + ", length:" + xmlString.length());
			} catch (Exception e2) {
				AppUtils.log(getClass(), "readCMSPreferences()", Log.WARN, "cannot read preferences.xml from cache: " + e2.getMessage());
				try {
					// zip stream: preferences.xml
					InputStream in = getZipStream("preferences.xml");
					String xmlString = NetUtils.getString(in);
					document = AppUtils.getDocument(xmlString);
					AppUtils.log(getClass(), "readCMSPreferences()", Log.INFO, "read preferences.xml from expansion file in " 
							+ Utils.getDuration(System.currentTimeMillis() - time) + ", length:" + xmlString.length());
				} catch (Exception e3) {
					AppUtils.log(getClass(), "readCMSPreferences()", Log.WARN, "cannot read preferences.xml from expansion file: " + e3.getMessage());
					try {
						// CMS & cache: preferences.xml, read CMS and write into cache
						InputStream in = getStream(app_url + "preferences.xml", true, true);
						File file = new File(fileCache + "preferences.xml");
						// cacheFile returns a stream on the cached file when caching works,
						// otherwise the downloaded stream itself.
						String xmlString = NetUtils.getString(cacheFile(in, file));
						document = AppUtils.getDocument(xmlString);
						AppUtils.log(getClass(), "readCMSPreferences()", Log.INFO, "read preferences.xml from cms in " 
								+ Utils.getDuration(System.currentTimeMillis() - time) + ", length:" + xmlString.length());
					} catch (Exception e4) {
						AppUtils.log(getClass(), "readCMSPreferences()", Log.ERROR, "cannot read preferences.xml from cms", e4);
					}
				}
			}
			if (document != null) {
				// check if app version is new, we have to remove files
				int prevVersionCode = getIntPref("version_code", 0);
				Element mainElement = document.getRootElement();
				List<Element> prefs = mainElement.getChildren();
				// Each child of the root is handled by name: language_available adds a language,
				// lastmodified is stored as a number, versioned new-file markers feed newFiles,
				// and any other element becomes a preference named after the element with its text
				// as value.
				for (Element element : prefs) {
					if (element.getName().equals("language_available")) {
						availableLanguages.add(element.getText());
					} else if (element.getName().equals("lastmodified")) {
						String lastModified = element.getText();
						try {
							// convert to long
							long lastModifiedTime = Long.parseLong(lastModified);
							long lastModifiedTimePref = getLongPref("lastmodified", 0L);
							AppUtils.log(getClass(), "readCMSPreferences()", Log.INFO, "lastmodified: " + lastModifiedTimePref + ", preferences.xml.lastModified: " + lastModifiedTime);
							// A value that does not parse as a long is only logged, and the stored
							// value stays as it was.
							setPref("lastmodified", String.valueOf(lastModifiedTime)); // always set this value
						} catch (Exception e1) {
							AppUtils.log(getClass(), "readCMSPreferences()", Log.WARN, "cannot read lastmodified: " + lastModified + " from preferences.xml", e1);
						}
					} else if (!checkNewFile(element, prevVersionCode)) {
						setPref(element.getName(), element.getText());
					}
				}
				
				// actual available languages
				setPref("language_available", StringUtils.getCSV(availableLanguages));
			}
		}
	}

	/**
	 * Looks for the build number in names of the form v<N>_new_file, counting down from the
	 * current versionCode to 0. A match returns true so the element is not stored as a preference,
	 * but its file name joins newFiles only when N is newer than prevVersionCode. Example: build
	 * 12 after build 10 adds the file of v11_new_file, only skips v9_new_file, and a v13_new_file
	 * matches nothing and is stored as an ordinary preference.
	 */
	private boolean checkNewFile(Element element, int prevVersionCode) {
		// element names like v<versionCode>_new_file mark files changed in that build
		boolean isNewFile = false;
		for (int i = packageInfoConfig.versionCode; i >= 0; i--) {
			if (element.getName().equals("v" + i + "_new_file")) {
				isNewFile = true;
				if (i > prevVersionCode) {
					if (newFiles.add(element.getText())) {
						AppUtils.log(getClass(), "checkNewFile()", Log.DEBUG, 
								"add " + element.getText() + " to newFiles, versionCode: " + packageInfoConfig.versionCode + ", prevVersionCode: " + prevVersionCode);
					}
				}
				break;
			}
		}
		return isNewFile;
	}
	
	public String getPref(String key) {
		// Reads with getString, so a missing key gives null.
		return this.preferences.getString(key, null); // null as default value
	}

	/**
	 * A null prefix returns every preference. Values are cast to String, which holds for
	 * everything setPref writes.
	 */
	public Map<String, String> getPrefs(String keyPraefix) {
		Map<String, String> prefs = new HashMap<String, String>();
		for (String key : preferences.getAll().keySet()) {
			if (keyPraefix == null || key.startsWith(keyPraefix)) {
				Object value = preferences.getAll().get(key);
				prefs.put(key, (String)value);
			}
		}
		return prefs;
	}

	/**
	 * commit writes synchronously; a failed write is only logged and the caller is not told.
	 */
	public void setPref(String key, String value) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString(key, value);
		if (!editor.commit()) {
			AppUtils.log(getClass(), "setPref(" + key + "=" + value + ")", Log.ERROR, "cannot write");
		}
	}

	public void deletePref(String key) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.remove(key);
		if (!editor.commit()) {
			AppUtils.log(getClass(), "deletePref(" + key + ")", Log.ERROR, "cannot delete");
		}
	}

	/**
	 * Each selected preference is parsed as a Note; hasDate null means no filter, otherwise only
	 * notes whose hasDate matches are kept. With a null prefix every preference is tried, so
	 * ordinary settings that fail to parse are skipped without a log entry.
	 */
	public List<Note> getNotes(String keyPraefix, Boolean hasDate) {
		List<Note> values = new ArrayList<Note>();
		Map<String, String> prefs = getPrefs(keyPraefix);
		for (String key : prefs.keySet()) {
			try {
				Note note = new Note(key, prefs.get(key));
				if (hasDate != null) {
					if (hasDate != note.hasDate()) {
						continue;
					}
				}
				values.add(note);
			} catch (Exception e) {
				if (keyPraefix != null) {
					AppUtils.log(getClass(), Log.ERROR, "cannot parse pref " + prefs.get(key) + " as note", e);
				}
			}
		}
		return values;
	}

	public void setNote(Note note) {
		// The note id is the preference key and its data the value; a dated note restarts the
		// reminder timer so the schedule includes the change.
		setPref(note.getId(), note.getData());

		if (note.hasDate()) {
			startCalendarTimer();
		}
	}

	public void deleteNote(Note note) {
		deletePref(note.getId());

		// Only dated, enabled notes are ever scheduled, so only their removal needs a new
		// schedule.
		if (note.hasDate() && note.isEnabled()) {
			startCalendarTimer();
		}
	}

	public List<Note> getDateNotes() {
		// Scans all preferences and keeps those that parse as notes with a date.
		return getNotes(null, true);
	}

	public String getStringPref(String key, String defaultValue) {
		String value = getPref(key);
		return value != null ? value : defaultValue;
	}

	public Boolean getBooleanPref(String key, Boolean defaultValue) {
		String value = getStringPref(key, "");
		// Case-insensitive, so "TRUE" gives true, while anything else, such as "yes", an empty
		// string or a missing key, returns the default.
		if (value.equalsIgnoreCase(Boolean.toString(true))) {
			defaultValue = true;
		} else if (value.equalsIgnoreCase(Boolean.toString(false))) {
			defaultValue = false;
		}
		return defaultValue;
	}

	public Integer getIntPref(String key, Integer defaultValue) {
		try {
			// A missing key leads to parseInt(null), which throws NumberFormatException just like
			// text that is not a number, so both return the default.
			defaultValue = Integer.parseInt(getStringPref(key, null));
		} catch (NumberFormatException e) {
			// do nothing, will keep default value
		}
		return defaultValue;
	}

	public Long getLongPref(String key, Long defaultValue) {
		try {
			// Same rule as getIntPref: a missing or non-numeric value keeps the default.
			defaultValue = Long.parseLong(getStringPref(key, null));
		} catch (NumberFormatException e) {
			// do nothing, will keep default value
		}
		return defaultValue;
	}

	public AbstractContentElement getHomePage() throws IOException {
		// A stored homepage_id overrides the id built into the resources.
		Integer app_homepage_id = getIntPref("homepage_id", null);
		if (app_homepage_id == null) {
			app_homepage_id = Integer.valueOf(resources.getString(R.string.app_homepage_id));
		}
		// With no parent the list is not sorted, so it keeps database order when several elements
		// share the id.
		List<AbstractContentElement> homepages = get(null, app_homepage_id);
		if (homepages.size() > 1) {
			AppUtils.log(getClass(), Log.WARN, "found " + homepages.size() + " home sites, take first");
		} else if (homepages.isEmpty()) {
			// An empty result ends in an IOException rather than in null.
			throw new IOException("homepage " + app_homepage_id + " not found");
		}
		return homepages.get(0);
	}
	
	
	/* read DB (via recursion) ===================================================================================================================== */

	/**
	 * reads content elements of parent or with childId from cache or database, groups and childs are replaced
	 * @param parent: if parent != null and childId = null: get all children of parent
	 * @param childId: if parent = null: get all elements with this id
	 * @return List of content elements, sorted by the sorting type of parent
	 */
	public List<AbstractContentElement> get(AbstractContentElement parent, Integer childId) {
		// Sorts by default; internal lookups pass false because they only need the raw expanded
		// lists.
		return get(parent, childId, true);
	}
	
	private List<AbstractContentElement> get(AbstractContentElement parent, Integer childId, boolean doSort) {
		// Raising the static wait flags makes the content and file caching threads sleep in their
		// wait loops until this lookup lowers them again.
		contentElementCachingThreadWait = true;
		fileCachingThreadWait = true;
		List<AbstractContentElement> list = get(parent, childId, new ArrayList<Integer>(), doSort); 
		contentElementCachingThreadWait = false;
		fileCachingThreadWait = false;
		return list;
	}
	
	/**
	 * replacedIds is shared through one whole expansion. Cache keys join parent id, child id and
	 * language, e.g. parent 12 with language "de" gives "12_null_de".
	 */
	private List<AbstractContentElement> get(AbstractContentElement parent, Integer childId, ArrayList<Integer> replacedIds, boolean doSort) {
		long time = System.currentTimeMillis();
		Integer parentId = parent == null ? null : parent.getId();
		List<AbstractContentElement> list;
		String key = parentId + "_" + childId + "_" + language;
		// With both ids null, a parent object without an id returns its own elements, and no
		// parent at all gives an empty list.
		if (parentId == null && childId == null) {
			
			// if parentId is null and id is null  
			if (parent != null) {
				// get all children rows of parent
				list = parent.getElements(); 
			} else {
				AppUtils.log(getClass(), "get(" + key + ")", Log.WARN, "both parent and childId should not be null");
				list = new ArrayList<AbstractContentElement>();
			}
		} else if (parent != null && parent.elementsLoaded) {
			
			// no extra db call
			list = parent.getElements();
		} else {
			// get rows from cache or db
			list = contentElementCache.get(key);
			// A list found in the cache was expanded when it was stored and is not expanded again
			// below.
			if (list == null) {
				list = dbAdapter.getContentElements(parentId, childId, language);
			}
		}
		// Only lists not yet cached are expanded and stored, including lists taken from a parent
		// whose elements were already loaded. Cached lists are shared between callers, so they
		// must not be changed in place.
		if (!contentElementCache.containsKey(key)) {
			list = replaceGroupsAndChilds(list, replacedIds);
			contentElementCache.put(key, list);
			AppUtils.log(getClass(), "get(" + key + ")", Log.DEBUG, "doSort: " + doSort + ", size: " + list.size() + " took " + Utils.getDuration(System.currentTimeMillis() - time));
		}
		if (doSort) {
			// sort removes rows beyond the maximum count or distance, so it gets a copy of the cached list
			list = sort(new ArrayList<AbstractContentElement>(list), parent);
		}
		return list;
	}

	/**
	 * Builds a new list in which each group row is replaced by its own children and each child row
	 * by all elements carrying its referenceId; other rows are copied as they are. Nested lookups
	 * are unsorted and share replacedIds.
	 */
	private List<AbstractContentElement> replaceGroupsAndChilds(List<AbstractContentElement> list, ArrayList<Integer> replacedIds) {
		ArrayList<AbstractContentElement> newList = new ArrayList<AbstractContentElement>();
		for (AbstractContentElement row : list) {
			if ("group".equals(row.getName())) {
				// Ids are never removed from replacedIds, so within one top-level call a group is
				// expanded at its first occurrence and dropped at any later one, not only inside a
				// cycle.
				if (replacedIds.contains(row.getId())) {
					AppUtils.log(getClass(), "replaceGroupsAndChilds()", Log.WARN, "recursion detected, group: " + row.getId() + " has already been replaced");
					continue;
				}
				replacedIds.add(row.getId());
				List<AbstractContentElement> groupChilds = get(row, null, replacedIds, false);
				if (groupChilds.isEmpty()) {
					AppUtils.log(getClass(), "replaceGroupsAndChilds()", Log.WARN, "group " + row.getId() + " has no childs");
				} else {
					for (AbstractContentElement groupChild : groupChilds) {
						newList.add(groupChild);
					}
				}
			} else if ("child".equals(row.getName())) {
				Integer referenceId = row.getReferenceId();
				// A child row without a referenceId is dropped after the error log.
				if (referenceId != null) {
					List<AbstractContentElement> refChilds = get(null, referenceId, replacedIds, false);
					if (refChilds.isEmpty()) {
						AppUtils.log(getClass(), "replaceGroupsAndChilds()", Log.WARN, "referenceId " + referenceId + " of child id=" + row.getId() + " not found or is empty group");
					} else if (refChilds.size() > 1) {
						AppUtils.log(getClass(), "replaceGroupsAndChilds()", Log.WARN, "found " + refChilds.size() + " occurences of referenceId " + referenceId + " of child id=" + row.getId());
					}
					// Every match is added, so a reference id found several times yields several
					// rows.
					for (AbstractContentElement refChild : refChilds) {
						newList.add(refChild);
					}
				} else {
					AppUtils.log(getClass(), "replaceGroupsAndChilds()", Log.ERROR, "referenceId " + row.getFirstTypeValue("referenceId") + " of child id=" + row.getId() + " cannot be parsed");
				}
			} else {
				newList.add(row);
			}
		}
		return newList;
	}

	
	/* sort ===================================================================================================================== */

	/*
	 * sorts the elements by the sorting type of parent,
	 * for distance sorting the location of the device or of parent (or its reference) is used
	 */
	public List<AbstractContentElement> sort(List<AbstractContentElement> list, AbstractContentElement parent) {
		// The parent's sorting type picks the reference point: "distanceToLocation" uses the
		// device location, "distance" the parent's own position or, if it has none, the first
		// element carrying the parent's referenceId.
		String sortingType = parent == null ? null : parent.getSortingType();
		GeoPoint point4Distance = null;
		if ("distanceToLocation".equals(sortingType)) {
			// getLocation may start GPS and show a toast, and it returns null until a location is
			// known; with a null point the elements are not reordered.
			point4Distance = getLocation(false);
		} else if ("distance".equals(sortingType)) {
			point4Distance = AppUtils.getGeoPoint(parent);
			if (point4Distance == null) {
				if (parent == null || parent.getReferenceId() == null) {
					AppUtils.log(getClass(), "sort()", Log.ERROR, "referenceId of parent=" + parent + " is null");
				} else {
					List<AbstractContentElement> references = get(null, parent.getReferenceId());
					point4Distance = AppUtils.getGeoPoint(references.get(0));
				}
			}
		} 
		return sort(list, parent, sortingType, point4Distance, null);
	}
	
	public List<AbstractContentElement> sort(List<AbstractContentElement> list, AbstractContentElement parent, String sortingType, GeoPoint point4Distance, String keyword) {
		// Three steps follow in order: reorder by sorting type, move advertised elements to the
		// top, then limit the number of pois. "position", null and an empty type keep the current
		// order.
		if ("position".equals(sortingType)) {
			// do nothing - keep position
			
		} else if ("distance".equals(sortingType) || "distanceToLocation".equals(sortingType)) {
			
			// sort elements by distance
			if (point4Distance != null) {
				// Footers always go last; two elements with equal distance, or both without one,
				// fall back to label order, and elements without a distance come after those with
				// one.
				Collections.sort(list, new Comparator<AbstractContentElement>() {
					public int compare(AbstractContentElement d1, AbstractContentElement d2) {
						if ("footer".equals(d1.getType())) {
							return "footer".equals(d2.getType()) ? 0 : 1;
						} else if ("footer".equals(d2.getType())) {
							return -1;
						} else {
							Double distance1 = AppUtils.getDistanceTo(d1, point4Distance);
							Double distance2 = AppUtils.getDistanceTo(d2, point4Distance);
							if (distance1 == null ? distance2 == null : distance1.equals(distance2)) {
								// if same distance - sort by label
								return sortByLabel(d1, d2);
							} else if (distance1 != null) {
								return distance2 == null ? -1 : distance1.compareTo(distance2);
							}
						}
						return 1;
					}
				});
			}
			// remove pois beyond the maximum distance of parent
			Integer distance = parent == null ? null : parent.getDistance();
			// The limit uses the same point as the sort; only poi_outdoor and poi_indoor rows with
			// a known distance beyond it are removed, and all other rows stay.
			if (distance != null) {
				Iterator<AbstractContentElement> i = list.iterator();
				while (i.hasNext()) {
					AbstractContentElement element = i.next();
					if ("poi_outdoor".equals(element.getName())
							|| "poi_indoor".equals(element.getName())) {
						Double dist = AppUtils.getDistanceTo(element, point4Distance);
						if (dist != null && dist > distance) {
							i.remove();
						}
					}
				}
			}
			
		} else if ("keyword".equals(sortingType)) {
			
			// sort by special keyword [keyword]:
			Collections.sort(list, new Comparator<AbstractContentElement>() {
				// Footers go last here as well; the rest is ordered by the value after the
				// keyword.
				public int compare(AbstractContentElement d1, AbstractContentElement d2) {
					if ("footer".equals(d1.getType())) {
						return "footer".equals(d2.getType()) ? 0 : 1;
					} else if ("footer".equals(d2.getType())) {
						return -1;
					} else {
						return sortByKeyword(d1, d2, keyword);
					}
				}
			});
			
		} else if ("alphabetical".equals(sortingType)) {
			
			// sort by label & description
			Collections.sort(list, new Comparator<AbstractContentElement>() {
				// Label first, then description, both ignoring case, with footers last.
				public int compare(AbstractContentElement d1, AbstractContentElement d2) {
					if ("footer".equals(d1.getType())) {
						return "footer".equals(d2.getType()) ? 0 : 1;
					} else if ("footer".equals(d2.getType())) {
						return -1;
					} else {
						return sortByLabel(d1, d2);
					}
				}
			});
		
		} else if (sortingType != null && !sortingType.equals("")) {
			AppUtils.log(getClass(), Log.ERROR, "sort(): unknown sorting type " + sortingType 
					+ " in element " + (parent == null ? null : parent.getId()) + ", do nothing");
		}

        // Example: list [A, B, C] where advertisedIds is "7,9", element 7 is C and element 9 is
        // not in the list: 9 is dropped, C is taken out and put back at the front, giving [C, A,
        // B]. Ids that are not numbers are skipped, and membership is tested with the elements'
        // equals.
        if (parent != null) {
            List<AbstractContentElement> advertisedElems = new ArrayList<AbstractContentElement>();
            for (String advertisedId : StringUtils.fromCSV(parent.getFirstTypeValue("advertisedIds"))) {
                try {
                    advertisedElems.addAll(get(null, Integer.valueOf(advertisedId), false));
                } catch (NumberFormatException e) {
                    // do nothing, just do not advert
                }
            }

            // advertised elements have to be shown in current list
            Iterator<AbstractContentElement> i = advertisedElems.iterator();
            while (i.hasNext()) {
                AbstractContentElement advertisedElem = i.next();
                if (list.contains(advertisedElem)) {
                    list.remove(advertisedElem); // remove old advertised elems
                } else {
                    i.remove();
                }
            }
            AppUtils.log(getClass(), Log.DEBUG, "sort(): advertisedElems: " + StringUtils.toString(advertisedElems));
            // Advertised elements keep the order of advertisedIds and come before the limit below,
            // so advertised pois are counted first.
            list.addAll(0, advertisedElems); // but set all elements at top
        }

		// limit the number of pois to the maximum of parent
		Integer max = parent == null ? null : parent.getMax();
		// Keeps the first max poi rows and removes later ones, leaving other rows alone. Example:
		// max 2 on [poi1, text, poi2, poi3] gives [poi1, text, poi2]; max 0 removes every poi.
		if (max != null) {
			int count = 0;
			Iterator<AbstractContentElement> i = list.iterator();
			while (i.hasNext()) {
				AbstractContentElement element = i.next();
				if ("poi_outdoor".equals(element.getName())
						|| "poi_indoor".equals(element.getName())) {
					if (count == max) {
						i.remove();
					} else {
						count++;
					}
				}
			}
		}

		return list;
	}

	private int sortByLabel(AbstractContentElement d1, AbstractContentElement d2) {
		// Labels and descriptions are dereferenced directly, so both must be non-null for every
		// element compared.
		int i = d1.getLabel().compareToIgnoreCase(d2.getLabel());
		if (i == 0) {
			i = d1.getDescription().compareToIgnoreCase(d2.getDescription());
		}
		return i;
	}

	/**
	 * For each element, the value comes from the first "text" child whose text yields one after
	 * the keyword and a colon; decimal commas become dots so "1,5" parses as 1.5. Children are
	 * read through the public get, so they are sorted by the element's own sorting type and the
	 * wait flags are raised.
	 */
	private int sortByKeyword(AbstractContentElement d1, AbstractContentElement d2, String keyword) {
		String value1 = null, value2 = null;
		for (AbstractContentElement text : Utils.getByName(get(d1, null), "text")) {
			value1 = getValueOfFirstKeyword(text.getText(), keyword +":");
			if (value1 != null) {
				value1 = value1.replace(',', '.');
				break;
			}
		}
		for (AbstractContentElement text : Utils.getByName(get(d2, null), "text")) {
			value2 = getValueOfFirstKeyword(text.getText(), keyword+":");
			if (value2 != null) {
				value2 = value2.replace(',', '.');
				break;
			}
		}
		AppUtils.log(getClass(), Log.DEBUG, "sortByKeyword() value1=" + value1 + ", value2=" + value2);

		// An element without a value sorts after the other one, equal strings give 0, and
		// otherwise both are compared as numbers, or case-insensitively as text when either does
		// not parse.
		int i = (value1 == null) ? 1 : (value2 == null) ? -1 : (value1.equals(value2)) ? 0 : Integer.MIN_VALUE;
		if (i == Integer.MIN_VALUE) {
			try {
				// works not with cases like height 1/2-3/4, or 50-100
				double double1 = Double.parseDouble(value1);
				double double2 = Double.parseDouble(value2);
				i = double1 - double2 > 0 ? 1 : -1;
			} catch (NumberFormatException e) {
				// values which are no numbers are compared as text
				i = value1.compareToIgnoreCase(value2);
			}
		}
		return i;
	}

	/**
	 * Returns the word right after the keyword. Example: "Height: 1,5 m" with "Height:" trims to
	 * "1,5 m" and returns "1,5". A value at the very end of the text has no following space and
	 * gives null.
	 */
	private String getValueOfFirstKeyword(String text, String keyword) {
		int index = text.indexOf(keyword);
		if (index > -1) {
			String s = text.substring(index + keyword.length()).trim();
			index = s.indexOf(" ");
			if (index > -1) {
				return s.substring(0, index);
			}
		}
		return null;
	}

	
	/* download files with or without caching to filesystem ===================================================================================================================== */
	
	private InputStream getStream(String path, boolean fromCMS, boolean useTimeout) throws Exception {
		// Network state is checked first, then, for CMS requests, the throttled server probe; both
		// fail fast with OfflineException without touching the network.
		if (!isOnline) {
			throw new OfflineException("aborting, network is offline");
		} else if (fromCMS && !isCMSOnline()) { 
			throw new OfflineException("aborting, cms is offline, next cms check in " + Utils.getDuration(nextCMSOnlineCheck - System.currentTimeMillis()));
		} else {
			long time = System.currentTimeMillis();
			try {
				return httpReader.getStream(path, useTimeout);
			} catch (OfflineException e) {
				if (fromCMS) {
					// Only an OfflineException from a CMS request marks the server offline; other
					// errors pass through and leave the flag as it is.
					isCMSOnline = false;
				}
				throw e;
			} catch (Exception e) {
				throw e;
			} finally {
				// Requests taking longer than 300 ms are logged as warnings, whether they
				// succeeded or not.
				time = System.currentTimeMillis() - time;
				if (time > 300) {
					AppUtils.log(getClass(), Log.WARN, "reading stream '" + path + "' took " + Utils.getDuration(time));
				}
			}
		}
	}

	/**
	 * Opens the file through the app's ZipFileContentProvider; a null stream becomes an
	 * IOException, so a missing entry fails like any other error. The caller must close the
	 * stream.
	 */
	private InputStream getZipStream(String fileName) throws Exception {
		try {
            Uri uri = getZipFileUri(fileName);
            InputStream input = actualActivity.getContentResolver().openInputStream(uri);
            if (input == null) {
            	throw new IOException("Uri: " + uri + " doesn't exists");
            } else {
            	return input;
            }
		} catch (NullPointerException e) {
			throw e;
		}
	}

	private Uri getZipFileUri(String fileName) {
        return Uri.parse("content://" + actualActivity.getPackageName() + ".ZipFileContentProvider/" + fileName);
    }
	
	/**
	 * Applies the same online checks as getStream but only parses the address; nothing is fetched
	 * here.
	 */
	private Uri getURI(String path, boolean fromCMS) throws IOException {
		if (!isOnline) {
			throw new OfflineException("aborting, network is offline");
		} else if (fromCMS && !isCMSOnline()) { 
			throw new OfflineException("aborting, cms is offline, next cms check in " + Utils.getDuration(nextCMSOnlineCheck - System.currentTimeMillis()));
		} else {
			long time = System.currentTimeMillis();
			Uri uri = Uri.parse(path);
			time = System.currentTimeMillis() - time;
			if (time > 1000) {
				AppUtils.log(getClass(), Log.WARN, "parse uri '" + path + "' took " + Utils.getDuration(time));
			}
			return uri;
		}
	}

	/**
	 * While the server is flagged offline, at most one probe runs per CMS_ONLINE_CHECK_INTERVAL:
	 * it opens app_url + "preferences.xml" and closes it at once. The next check time moves
	 * forward after every probe, successful or not, and only an OfflineException shows a toast.
	 */
	private boolean isCMSOnline() { 
		if (!isCMSOnline) {
			if (System.currentTimeMillis() > nextCMSOnlineCheck) {  // new check every minute
				try {
					httpReader.getStream(app_url + "preferences.xml", true).close();
					isCMSOnline = true;
				} catch (OfflineException e) {
					AppUtils.log(getClass(), Log.ERROR, "cannot connect to " + app_url, e);
					actualActivity.showToast(resources.getString(R.string.cms_not_available), false);
				} catch (Exception e) {
					AppUtils.log(getClass(), Log.ERROR, "cannot read " + app_url + "preferences.xml", e);
				}
				nextCMSOnlineCheck = System.currentTimeMillis() + CMS_ONLINE_CHECK_INTERVAL;
			}
		}
		return isCMSOnline;
	}

	/**
	 * this method retrieves the Uri of a file
	 * if addressOrFileName is a URL, it is parsed directly
	 * if file is existing in local filesystem, Uri of the file is returned
	 * or file can be retrieved from expansion file (as zipped stream)
	 * otherwise the file is downloaded from CMS and cached
	 * @param addressOrFileName: URL or file name
	 * @return Uri for file
	 * @throws Exception 
	 */
	public Uri getFileURI(String addressOrFileName) throws Exception {
        Uri uri;
		// Full URLs are parsed as they are and never cached.
		if (NetUtils.isURL(addressOrFileName)) {
            uri = getURI(addressOrFileName, false);      // read provided URI
		} else {
			if (Utils.isImage4App(addressOrFileName)) {
                // Names that Utils.isImage4App accepts live in the density subdirectory, e.g.
                // "icon.png" on an hdpi screen becomes "hdpi/icon.png", both in the cache and on
                // the server.
                addressOrFileName = densityType + "/" + addressOrFileName;
            }
			File file = new File(fileCache + addressOrFileName);
            if (file.exists()) {
				uri = Uri.fromFile(file);    // get Uri directly from file

			} else {
				try {
					// Opening and closing the expansion-file stream only proves the entry exists;
					// the content Uri is returned instead of the stream.
					getZipStream(addressOrFileName).close();            // check zip stream is available
					uri = getZipFileUri(addressOrFileName);
					AppUtils.log(getClass(), Log.DEBUG, "getFileURI(" + addressOrFileName + "): return Uri from " + uri);
				} catch (Exception e2) {
					Uri remoteUri = getURI(app_url + addressOrFileName, true); // if no offline file with given name exist
                    // The Uri points at the cached file when caching works, otherwise at the
                    // remote address.
                    uri = cacheFile(remoteUri, file, true);             // cache InputStream & read Uri from file
				}
			}
		}
        return uri;
	}

	/**
	 * this method retrieves a stream
	 * if addressOrFileName is a URL, it is read from network
	 * if file is existing in local filesystem, stream will returned from local source
	 * or file can be retrieved from expansion file (as zipped stream)
	 * otherwise the file is downloaded from CMS and cached
	 * @param addressOrFileName: URL or file name
	 * @return InputStream of file
	 */
	private InputStream getFileStream(String addressOrFileName) throws Exception {
        // Same lookup order as getFileURI, but it yields a stream that the caller must close.
        InputStream stream;
		if (NetUtils.isURL(addressOrFileName)) {
            stream = getStream(addressOrFileName, false, true);
		} else {
			if (Utils.isImage4App(addressOrFileName)) {
                addressOrFileName = densityType + "/" + addressOrFileName;
            }
			File file = new File(fileCache + addressOrFileName);
			if (file.exists()) {
				stream = new FileInputStream(file);     // return stream
			} else {
				try {
					stream = getZipStream(addressOrFileName);
				} catch (Exception e2) {
					stream = getStream(app_url + addressOrFileName, true, true);
					try {
						// When cacheFile throws, the stream from the server is kept as the result.
						stream = cacheFile(stream, file);
					} catch (Throwable t) {
						AppUtils.log(getClass(), Log.ERROR, "cannot cache: " + addressOrFileName, t);
					}
				}
			}
		}
        return stream;
	}

	public BitmapFactory.Options getImageSize(String imageName) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled in; no pixel memory is
		// allocated.
		o.inJustDecodeBounds = true;
		try (InputStream input = getFileStream(imageName)) {
			BitmapFactory.decodeStream(input, null, o);
		}
		return o;
	}
	

    /* images, icon, media ==================================================================================================== */

	private float getResizeScale() {
		// Example: screenWidth 720 with imageWidth 640 on an xhdpi screen gives 1.125, so images
		// scale to the screen width relative to their density reference.
		return (float) screenWidth / (float) imageWidth;
	}
	
	public float resizeScaleImageToHeight(String imageName, int height) {
		try {
			BitmapFactory.Options o = getImageSize(imageName);
			// Example: an image 200 pixels high with a target of 100 gives 0.5; the same height or
			// any decoding failure gives 1.
			if (o.outHeight != height) {
				return (float)height / (float)o.outHeight;
			}
		} catch (Exception e) {
			AppUtils.log(getClass(), Log.ERROR, "resizeScaleImageToHeight(" + imageName + "): cannot decode image size: " + e.getMessage());
		}
		return 1;
	}
	
	public Bitmap getBitmap(String imageName) throws Exception {
		// imageCache is static and keyed by image name, by resource id as text, and by name plus
		// "_" plus scale for resized copies; its bitmaps are shared by all views.
		Bitmap bitmap = imageCache.get(imageName);
		if (bitmap == null) {
			// count tracks out-of-memory failures, scale is the sample size, and countNULL counts
			// decodes that returned null.
			int count = 0, scale = 1, countNULL = 0;

			do {
				// The stream is reopened on every pass because decoding consumes it.
				try (InputStream input = getFileStream(imageName)) {
					bitmap = BitmapFactory.decodeStream(input, null, getBitmapFactoryOptions(scale));
					AppUtils.log(getClass(), LOG_OOM, "decodeStream " + imageName + " OK");
					long time = System.currentTimeMillis();
					// A null result is retried after 100 and then 200 ms; the third null ends the
					// loop with bitmap still null.
					if (bitmap != null) {
						break;
					}
					
					// try to get again decoded bitmap - it is possible that we can not do it at the first try
					if (++countNULL > 2) {
						AppUtils.log(getClass(), Log.ERROR, "getBitmap(" + imageName + "): " + countNULL + ". try to decode bitmap failed");
						break;
					} else {
						AppUtils.log(getClass(), Log.WARN, "bitmap " + imageName + " not decoded after "
								+ Utils.getDuration(System.currentTimeMillis() - time)
								+ ", try again...");
						try {
							Thread.sleep(countNULL * 100); // 100, 200 ms
						} catch (Exception e2) {
						}
					}
				} catch (OutOfMemoryError e) {
					// Each out-of-memory failure raises the sample size and waits count times
					// OOM_WAIT, so attempts run with sample sizes 1, 2 and 3, and the third
					// failure ends the loop.
					if (++count > 2) {
						AppUtils.log(getClass(), Log.ERROR, "getBitmap(" + imageName + "): " + count + ". try to create bitmap with scale=" + scale + " failed because " + e.getClass() + ": " + e.getMessage());
						break;
					} 
					// wait a moment
					scale++;
					try {
						Thread.sleep(count * OOM_WAIT);
					} catch (Exception e2) {
					}
				}
			} while (true);
			
			if (bitmap != null) {
				bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				// Bitmaps loaded from full URLs are not cached, so they are decoded again on every
				// call.
				if (!NetUtils.isURL(imageName)) {
					// cache file
					imageCache.put(imageName, bitmap);
				}
			} else {
				// Both failure paths end here with bitmap null, so callers get an IOException
				// rather than null.
				throw new IOException("cannot decode bitmap " + imageName);
			}
			return bitmap;
		} 
		return bitmap;
	}

	public Bitmap getBitmap(int resourceId) {
		// Resource bitmaps share imageCache with file bitmaps, keyed by the id as text.
		Bitmap bitmap = imageCache.get(String.valueOf(resourceId));
		if (bitmap == null) {
			int count = 0, scale = 1;
			do {
				try {
					bitmap = BitmapFactory.decodeResource(resources, resourceId, getBitmapFactoryOptions(scale));
					// A resource that decodes to null is returned as null and not cached;
					// getDrawable logs it.
					if (bitmap == null) {
						break; // cannot be decoded, getDrawable reports it
					}
					bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					AppUtils.log(getClass(), LOG_OOM, "decodeResource " + resourceId + " OK");
                    imageCache.put(String.valueOf(resourceId), bitmap);
					break;
				} catch (OutOfMemoryError e) {
					// After OOM_TRYS retries, the transparent 1 px resource is returned instead,
					// unless that resource is the one that failed; in that case the result is
					// null.
					if (++count > OOM_TRYS) {
						AppUtils.log(getClass(), Log.ERROR, "getBitmap(" + resourceId + "): " + count + ". try to create bitmap with scale=" + scale + " failed because " + e.getClass() + ": " + e.getMessage());
						// fall back to a transparent bitmap
						if (resourceId != R.drawable.transparent_1px) {
							try {
								bitmap = getBitmap(R.drawable.transparent_1px);
							} catch (OutOfMemoryError e2) {
								AppUtils.log(getClass(), Log.ERROR, "getBitmap(R.drawable.transparent_1px) failed because " + e.getClass() + ": " + e.getMessage());
								bitmap = null;
							}
						}
						break;
					} 
					// wait a moment
					scale++;
					try {
						Thread.sleep(count * OOM_WAIT);
					} catch (Exception e2) {}
				}
			} while (true);
		}
		return bitmap;
	}

	private BitmapFactory.Options getBitmapFactoryOptions(int scale) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A sample size of 2 decodes about half the width and height, a quarter of the pixels.
		o.inSampleSize = scale; 
		o.inPurgeable = true;
		o.inInputShareable = true;
		return o;
	}

	private int getScale(BitmapFactory.Options o, String name) {
		// Example: on a 480 x 800 screen the limit is 1200; a 3000 x 2000 image gives 3000 / 1200
		// + 0.5 = 3.0, so 3. Images within 1200 on both sides keep 1.
		double scale = 1, IMAGE_MAX_SIZE = Math.max(screenWidth, screenHeigth) * 1.5;  // 1.5 times of max screen size
		if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
			scale = Math.max(o.outHeight, o.outWidth) / IMAGE_MAX_SIZE + 0.5;
			AppUtils.log(getClass(), Log.INFO, name + ": getScale(" + o.outWidth + "," + o.outHeight + ") = " + scale + ", return " + (int)scale);
		}
		return (int)scale;
	}

	private int getScalePowerOfTwo(BitmapFactory.Options o, String name) {
		// Rounds the ratio up to a power of two with a small tolerance: with limit 1200, a 3000 x
		// 2000 image has ratio 2.5, log2 about 1.32, rounded up to 2, result 4. A ratio of exactly
		// 2 gives log2 1, floor(1.99999999) = 1, result 2.
		double scale = 1, IMAGE_MAX_SIZE = Math.max(screenWidth, screenHeigth) * 1.5;  // 1.5 times of max screen size
		if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
			
			// round the scale up to a power of two
			scale = Math.max(o.outHeight, o.outWidth) / IMAGE_MAX_SIZE;
			AppUtils.log(getClass(), Log.WARN, name + ", scale1 = " + scale);
			scale = Math.log(scale) / Math.log(2);
			AppUtils.log(getClass(), Log.WARN, name + ", scale2 = " + scale);
			scale = Math.floor(0.99999999 + scale);
			AppUtils.log(getClass(), Log.WARN, name + ", scale3 = " + scale);
			
			scale = Math.pow(2, scale);
			AppUtils.log(getClass(), Log.INFO, name + ": getScale(" + o.outWidth + "," + o.outHeight + ") = " + scale + ", return " + (int)scale);
		}
		return (int)scale;
	}

	private BitmapDrawable getDrawable(String imageName, float resizeScale) throws Exception {
		Bitmap bitmap = getBitmap(imageName);
		// The caller's scale is multiplied by the screen-to-reference ratio, e.g. 0.5 on a screen
		// where getResizeScale is 1.125 gives 0.5625.
		bitmap = resizeBitmap(bitmap, getResizeScale() * resizeScale, imageName);
		return new BitmapDrawable(bitmap);
	}

	/**
	 * this method creates an BitmapDrawable from imageName or alternative resourceId
	 */
	public BitmapDrawable getDrawable(String imageName, float resizeScale, int defaultRes) {
		// A null name or any loading failure falls back to the resource, which is scaled by
		// resizeScale alone, without the screen ratio.
		if (imageName != null) {
			try {
				return getDrawable(imageName, resizeScale);
			} catch (Exception e) {
				AppUtils.log(getClass(), Log.ERROR, "cannot load file: " + imageName, e);
			}
		}
		return getDrawable(defaultRes, resizeScale);
	}

	public BitmapDrawable getDrawable(int imageRes, float resizeScale) {
		// A negative resource id gives null instead of a drawable.
		if (imageRes < 0) {
			return null;
		}

		Bitmap bitmap = getBitmap(imageRes);
		// The drawable is still built when decoding failed, then around a null bitmap.
		if (bitmap == null) {
			AppUtils.log(getClass(), Log.ERROR, "cannot decode resource: " + imageRes + ", please clean project");
		} else {
			bitmap = resizeBitmap(bitmap, resizeScale, String.valueOf(imageRes));
		}
		return new BitmapDrawable(bitmap);
	}

	public Bitmap resizeBitmap(Bitmap bitmap, float resizeScale, String imageName) {
		// A scale of exactly 1 returns the same bitmap. Otherwise the scaled copy is cached under
		// name plus "_" plus scale, e.g. "icon.png_0.5", and reused on later calls.
		if (resizeScale != 1.0f) {
			// first get resized bitmap from cache
			Bitmap resizedBitmap = imageCache.get(imageName + "_" + resizeScale);		
			if (resizedBitmap != null) {
				bitmap = resizedBitmap;
			} else {
				// matrix resize
				Matrix matrix = new Matrix();
				matrix.postScale(resizeScale, resizeScale);

				// recreate bitmap with new size
				int count = 0;
				do {
					try {
						// Filtered scaling of the whole bitmap into a new one; the source bitmap
						// is left as it is.
						resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						if (!NetUtils.isURL(imageName)) {
							// cache bitmap
							imageCache.put(imageName + "_" + resizeScale, resizedBitmap);
						}
						break;
					} catch (OutOfMemoryError e) {
						// After OOM_TRYS retries with growing waits, the unscaled bitmap is
						// returned instead.
						if (++count > OOM_TRYS) {					
							AppUtils.log(getClass(), Log.WARN, "resizeBitmap(): " + count + ". try failed because " + e.getClass() + ": " + e.getMessage());
							break;
						} 
						// wait a moment
						try {
							Thread.sleep(count * OOM_WAIT);
						} catch (Exception e2) {
						}
					}
				} while (true);
				return resizedBitmap != null ? resizedBitmap : bitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Copies the stream into the file with a 1 KB buffer; try-with-resources closes both the file
	 * and the given input. If the file exists afterwards, a new stream on it is returned; a failed
	 * copy deletes the file and turns caching off. When caching is already off, the input is
	 * returned untouched.
	 */
	private InputStream cacheFile(InputStream input, File file) throws FileNotFoundException {
		if (isCacheAccessable) {
			// cache InputStream as File and return again the file stream
			// stream has to be returned anyway, even if caching is not accessible
			long time = System.currentTimeMillis();
			// the streams are closed after the copy; a cached file is returned as a new stream
			try (FileOutputStream out = new FileOutputStream(file); BufferedInputStream bInput = new BufferedInputStream(input)) {
				byte[] buffer = new byte[1024];
				int bytesRead, allBytes = 0; 
				while ((bytesRead = bInput.read(buffer)) > 0) {
					out.write(buffer, 0, bytesRead);
					allBytes += bytesRead;
				}
			} catch (Exception e) {
				AppUtils.log(getClass(), Log.WARN, "caching of " + file.getName() + " failed", e);
				file.delete();
			}
			// A failed copy deleted the file, so its existence here tells success from failure.
			if (file.exists()) {
				AppUtils.log(DataProvider.class, Log.INFO, "successfully cache file: " + file.getName());
				AppUtils.log(getClass(), Log.DEBUG, "return stream of file: " + file.getAbsolutePath());
				isCacheAccessable = true;
				input = new FileInputStream(file);
				
			} else {
				// do not report this exception all the time
				if (isCacheAccessable) {
					// The toast appears only on the first failure, because the flag set below
					// keeps later calls out of this branch.
					actualActivity.showToast(resources.getString(R.string.cache_not_available), false);
				}
				AppUtils.log(getClass(), Log.WARN, "file " + file.getName() + " could not be cached, disable caching");
				isCacheAccessable = false;
			}
		}
		return input;
	}
	
	/**
	 * Runs the copy in a background thread and polls the file length every 200 ms, 500 ms for .jpg
	 * or 1000 ms for .xml, returning a stream on the file once the length stays the same between
	 * two polls. If the file has not appeared within about 2 seconds, caching is turned off as in
	 * cacheFile.
	 */
	private InputStream cacheFile_asynchron(InputStream input, File file) throws FileNotFoundException {
        if (isCacheAccessable) {
			// cache InputStream as File in background and return the file stream when file stops growing
			long time = System.currentTimeMillis();
			final InputStream stream = input;
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						FileOutputStream out = new FileOutputStream(file);
						BufferedInputStream bInput = new BufferedInputStream(stream);
						byte[] buffer = new byte[1024];
						int bytesRead, allBytes = 0; 
						while ((bytesRead = bInput.read(buffer)) > 0) {
							out.write(buffer, 0, bytesRead);
							allBytes += bytesRead;
						}
						AppUtils.log(getClass(), Log.DEBUG, "copy " + allBytes + " bytes to: " + file.getAbsolutePath() + "(" + file.length() + " byte) took " + Utils.getDuration(System.currentTimeMillis() - time));
					} catch (Exception e) {
						AppUtils.log(getClass(), Log.ERROR, "caching of " + file.getName() + " failed", e);
						file.delete();
					}
				}
			});
			t.start();
			int sleepTime = 200;
			if (file.getName().endsWith(".xml")) {
				sleepTime = 1000; 
			} else if (file.getName().endsWith(".jpg")) {
				sleepTime = 500; 
			}
			// fileLengthIncrease starts at -1 so the first pass always sleeps and measures before
			// deciding.
			long fileLength = 0, fileLengthIncrease = -1;
			// The loop goes on while the file exists, and otherwise only up to 2 seconds from the
			// start.
			do {
				// Also true when the file exists but stays empty across one poll.
				if (fileLengthIncrease == 0) { 
					AppUtils.log(getClass(), Log.DEBUG, "return stream of file: " + file.getAbsolutePath());
					isCacheAccessable = true;
					input = new FileInputStream(file);
					return input;
				}
				
				// wait till file has been cached
				try {
					Thread.sleep(sleepTime); // depending on expected size of file
				} catch (Exception e) {}
				if (file.exists()) {
					long newFileLength = file.length();
					fileLengthIncrease = newFileLength - fileLength;
					fileLength = newFileLength;
				}
				AppUtils.log(getClass(), Log.DEBUG, file.getAbsolutePath() + " exists()=" + file.exists() + ", length: " + fileLength + ", lastModified: " + file.lastModified());

			} while (file.exists() || System.currentTimeMillis() - time <= 2000);
			
			// do not report this exception all the time
			if (isCacheAccessable) {
                actualActivity.showToast(resources.getString(R.string.cache_not_available), false);
			}
			AppUtils.log(getClass(), Log.ERROR, "file " + file.getName() + " could not be cached, disable caching");
			isCacheAccessable = false;
		}
        return input;
	}
	
	/**
	 * Reads the whole input into memory one byte at a time, starts a background thread that writes
	 * those bytes to the file, and returns a stream over the in-memory copy at once, so the caller
	 * does not wait for the disk. Memory use equals the full file size.
	 */
	private InputStream cacheFileViaMemory(InputStream input, File file) throws Throwable {
		// read InputStream into memory, write it to file in background and return a memory stream
		long time = System.currentTimeMillis();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 
		int b;
		while ((b = input.read()) != -1) {
		     baos.write(b); 
		}
		baos.close();
		AppUtils.log(getClass(), Log.DEBUG, "read input into ByteArrayOutputStream took " + Utils.getDuration(System.currentTimeMillis() - time));
		
		// The same array backs both the file write and the returned stream.
		final byte[] data = baos.toByteArray();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					AppUtils.log(getClass(), Log.DEBUG, "copy " + data.length + " bytes to: " + file.getAbsolutePath() + "(" + file.length() + " byte)");
				} catch (Exception e) {
					AppUtils.log(getClass(), Log.ERROR, "caching of " + file.getName() + " failed", e);
					file.delete();
				}
			}
		});
		t.start();
		return new ByteArrayInputStream(data);
	}

	/**
	 * With caching on, downloads the Uri under the online checks, copies it into the file and
	 * closes the resulting stream, returning the file's Uri if caching is still on afterwards. If
	 * opening the download throws, the exception reaches the caller; a failure while copying is
	 * logged and the original Uri returned. With caching off nothing is downloaded.
	 */
	private Uri cacheFile(Uri uri, File file, boolean fromCMS) throws Exception {
		if (isCacheAccessable) {
			// cache stream of uri as File and return the Uri of the file
			InputStream input = getStream(uri.toString(), fromCMS, true);
			try {
				cacheFile(input, file).close();
				if (isCacheAccessable) {
					uri = Uri.fromFile(file);
				}
			} catch (Throwable e) {
				AppUtils.log(getClass(), Log.ERROR, "caching of " + file.getName() + " failed", e);
			}
		}
		return uri;
	}


	/* multimedia ===================================================================================================================== */

	private List<File> getCacheDirsAndFiles() {
		try {
            File cachedir = new File(fileCache);
			// The root listing includes the density subdirectories themselves, so callers filter
			// with isDirectory or isFile.
			List<File> list = new ArrayList<File>(Arrays.asList(cachedir.listFiles()));

			// create missing density directories, otherwise add their files
			for (String density : densities) {
				File cacheSubdir = new File(fileCache + density);
				// mkdir returns false when the directory already exists, and then its files are
				// added; a newly created one is empty.
				if (!cacheSubdir.mkdir()) {
					list.addAll(Arrays.asList(cacheSubdir.listFiles()));
				}
			}
			return list;
		} catch (Exception e) {
			AppUtils.log(getClass(), Log.WARN, "cannot retrieve cachedFiles list, " + e.getMessage());
			// Any failure, such as a missing cache directory, gives an empty list instead of an
			// exception.
			return new ArrayList<File>();
		}
	}

    /**************************************************************************
	 * Activity Functions
	 **************************************************************************/
	
	private void registerNetworkConnectionListener() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo[] infos = cm.getAllNetworkInfo();
				// Recomputed from scratch on each broadcast: online means at least one mobile or
				// Wi-Fi network is connected; other network types are ignored.
				isOnline = false;
				for (NetworkInfo info : infos) {
					if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI) {
						isOnline = isOnline || (info.getState() == NetworkInfo.State.CONNECTED);
					}
				}
                AppUtils.log(DataProvider.class, "registerNetworkConnectionListener()", Log.INFO, "set isOnline = " + isOnline);
			}
		};
		// Registered on the application context so it keeps working after the initial activity
		// ends; unregistering must use the same context.
		initialActivity.getApplicationContext().registerReceiver(receiver, filter);
	}

	private void unregisterNetworkConnectionListener() {
		AppUtils.log(getClass(), "unregisterNetworkConnectionListener()", Log.INFO);
		initialActivity.getApplicationContext().unregisterReceiver(receiver);
	}

	/* notifications ===================================================================================================================== */

	public void doNotification() {
		// Always uses id 0, so each reminder replaces the previous notification.
		notificationManager.notify(0, notification);
	}

	public synchronized void startCalendarTimer() {
		// Cancelling and purging drops every pending reminder; all enabled dated notes are then
		// scheduled again from scratch.
		if (isTimerStarted) {
			timer.cancel();
			timer.purge();
		}
		List<Note> allDateNotes = getDateNotes();
		timer = new Timer();
		for (Note dateNote : allDateNotes) {
			if (dateNote.isEnabled()) {
				// Example: if REMINDER_TIME were 10 minutes, a note due in 30 minutes fires after
				// 20 minutes, and one due in 5 minutes or already past fires at once because the
				// delay is clamped to 0.
				long time = dateNote.getDate().getTime() - new Date().getTime();
				time -= REMINDER_TIME; // 10 min before
				if (time < 0) {
					time = 0;
				}
				AppUtils.log(getClass(), Log.INFO, "next reminder for " + dateNote.getText(null, " ") + " will be show in " + (time / 1000 / 60) + " min");
				timer.schedule(new DateNoteTask(dateNote), time);
			}
		}
		isTimerStarted = true;
	}

	/**
	 * A TimerTask that handles one dated note when its reminder time comes.
	 */
	class DateNoteTask extends TimerTask {
		Note dateNote;

		DateNoteTask(Note dateNote) {
			this.dateNote = dateNote;
		}

		/**
		 * Runs on the timer's own thread, so handleDate is called off the UI thread.
		 */
		public void run() {
			Message msg = new Message();
			msg.obj = this.dateNote;
			handleDate(dateNote);
		}
	}

	/**
	 * this method opens a dateNote
	 * if the actual activity has a task, a dialog will be opened
	 * otherwise MainActivity is started with the dateNote
	 * @param dateNote
	 */
	public void handleDate(Note dateNote) {
		AppUtils.log(getClass(), Log.DEBUG, "actualActivity.getTaskId(): " + actualActivity.getTaskId());
		// A task id other than -1: the dialog is shown, the notification sent and the note saved
		// as disabled, which restarts the timer without it. Otherwise MainActivity is started with
		// the note.
		if (actualActivity.getTaskId() != -1) {
			actualActivity.showDialog(dateNote);
			doNotification();
			dateNote.setEnabled(false);
			setNote(dateNote); // disable dateNote
		} else {
			Intent intent = new Intent(actualActivity, MainActivity.class);
			MainActivity.parentData4NextActivity = null;
			actualActivity.setDateNote(dateNote);
			actualActivity.startActivity(intent);
		}
	}
	
	/*  geolocation (GPS) ===================================================================================================================== */

    public GeoPoint getLocation(boolean isUserInteraction) {

        // The handler must exist before activateGPS, which does nothing without it.
        if (geoUpdateHandler == null) {
			geoUpdateHandler = new GeoUpdateHandler();
		}
		// When called off the UI thread, activateGPS only posts its work, so the location may
		// still be null when this returns. isGPSActivated turns true only once a starting location
		// was found, so until then each call requests updates again.
		if (!isGPSActivated) {
			activateGPS();
		}

        actualActivity.useGPS = true;

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Provider on but no fix yet: the "not available" toast shows once, or on every user
			// interaction, mentioning the last location when one exists; in that case
			// msgGPSAvailable arms a one-time "available" toast for when a fix arrives.
			if (!isGPSAvailable && (msgGPSNotAvailable || isUserInteraction)) {
				String msg = resources.getString(R.string.gps_not_available);
				if (pointLocation != null) {
					msg = MessageFormat.format(msg, resources.getString(R.string.gps_last_location));
					msgGPSAvailable = true;
				} else {
					msg = MessageFormat.format(msg, "");
				}
                actualActivity.showToast(msg, false);
				msgGPSNotAvailable = false;
			} else if (isGPSAvailable && msgGPSAvailable) {
                actualActivity.showToast(resources.getString(R.string.gps_available), false);
				msgGPSAvailable = false;
			}

		} else if (msgGPSNotEnabled || isUserInteraction) {
			// Provider off: the "not enabled" toast appears once, or on each user interaction,
			// until onProviderEnabled re-arms it.
			String msg = resources.getString(R.string.gps_not_enabled);
			if (pointLocation != null) {
				msg = MessageFormat.format(msg, resources.getString(R.string.gps_last_location));
				msgGPSAvailable = true;
			} else {
				msg = MessageFormat.format(msg, "");
			}
            actualActivity.showToast(msg, false);
			msgGPSNotEnabled = false;
		}
		// May be a stored or earlier position rather than a current fix.
		return pointLocation;
	}

	// used for map overlay (position)
	public void setLocation(MapOverlay overlayLocation, AbstractContentElement locationRow) {
		
		// run location listener in background
		// if we have last known location, call immediately a new location update handler event
		getLocation(true);
        // getLocation(true) above creates geoUpdateHandler, so it is not null here.
        geoUpdateHandler.setMap(overlayLocation, locationRow);
	}

	public void removeLocation() {
		// don't remove location listener cause it can be used by other classes
		if (geoUpdateHandler != null) {
			// Only detaches the overlay; GPS updates keep running.
			geoUpdateHandler.removeMap();
		}
	}

	/**
	 * Receives location updates and pushes each position into pointLocation, the last_location
	 * preference and, when a map is attached, the map overlay.
	 */
	public class GeoUpdateHandler implements LocationListener {
		private MapOverlay overlayLocation;
		private AbstractContentElement locationRow;

		@Override
		public void onLocationChanged(Location location) {
			AppUtils.log(getClass(), "onLocationChanged()", Log.INFO, "overlayLocation=" + overlayLocation + ", latitude=" + location.getLatitude() + ", longitude=" + location.getLongitude());
			handleOnLocationChanged(AppUtils.getGeoPoint(location));
			// A real fix marks GPS as available and re-arms the "not available" toast for a later
			// loss.
			isGPSAvailable = true;
			msgGPSNotAvailable = true;
		}

		/** map overlay: setLocation can be called before first location has been found,
		 * so the location is shown as soon as it is available */
		public void setMap(MapOverlay overlayLocation, AbstractContentElement locationRow) {
			this.overlayLocation = overlayLocation;
			this.locationRow = locationRow;
			// show point as soon as possible
			Thread t = new Thread(new Runnable() {
				// Polls every 100 ms with no time limit, at minimum priority, until pointLocation
				// is set, then shows it on the overlay.
				public void run() {
					while (pointLocation == null) {
						try {
							Thread.sleep(100); // so wait till we get last location from system
						} catch (InterruptedException e) {
						}
					}
					handleOnLocationChanged(pointLocation);
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

		public void removeMap() {
			overlayLocation = null;
			locationRow = null;
		}
		
		public void handleOnLocationChanged(GeoPoint location) {
			pointLocation = location;
			// Stored as microdegrees joined by "_", e.g. 52.5 and 13.4 become "52500000_13400000";
			// activateGPS parses this format back.
			setPref("last_location", location.getLatitudeE6() + "_" + location.getLongitudeE6());
			// locationRow is set together with overlayLocation in setMap, so it is present
			// whenever an overlay is.
			if (overlayLocation != null) {
				locationRow.setLatitude(location.getLatitudeE6() / 1E6);
				locationRow.setLongitude(location.getLongitudeE6() / 1E6);
				String description = "Latitude: " + locationRow.getLatitude() + ", Longitude: " + locationRow.getLongitude();
				ContentOverlayItem overlayitem = new ContentOverlayItem(pointLocation, locationRow.getLabel(), description);
				overlayLocation.setLocation(overlayitem, locationRow);
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			isGPSAvailable = false;
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Re-arms both GPS toasts so the user hears about the state again after the provider
			// was switched on.
			msgGPSNotAvailable = true;
			msgGPSNotEnabled = true;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String statusText = " (?)";
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE: {
					statusText = " (OUT_OF_SERVICE)";
				}
				break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE: {
					statusText = " (TEMPORARILY_UNAVAILABLE)";
				}
				break;
				case LocationProvider.AVAILABLE: {
					statusText = " (AVAILABLE)";
				}
				break;
			}
			AppUtils.log(getClass(), Log.WARN, "location provider " + provider + " change status to " + status + statusText);
		}
	}

	public void activateGPS() {
		// run Runnable on UI thread (cause location provider must run within UI thread)
		if (geoUpdateHandler != null) {
			actualActivity.runOnUiThread(new Runnable() {
				public void run() {
					
					// minimum time between updates 1 second, minimum distance 2 meters
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, geoUpdateHandler);
					
					// handle last known position
					Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					// Without a system location the last_location preference is used, e.g.
					// "52500000_13400000" gives 52.5 and 13.4; with neither, nothing is pushed and
					// isGPSActivated stays false.
					if (location == null) {
						String locationStr = getPref("last_location");
						if (locationStr != null) {
							location = new Location(LocationManager.GPS_PROVIDER);
							int idx = locationStr.indexOf("_");
							location.setLatitude(Double.valueOf(locationStr.substring(0, idx)) / 1000000);
							location.setLongitude(Double.valueOf(locationStr.substring(idx + 1)) / 1000000);
							AppUtils.log(DataProvider.class, "activateGPS()", Log.INFO, "getLastKnownLocation from prefs: " + location);
						} else {
							AppUtils.log(DataProvider.class, "activateGPS()", Log.INFO, "no LastKnownLocation");
						}
					} else {
						AppUtils.log(DataProvider.class, "activateGPS()", Log.INFO, "getLastKnownLocation from device: " + location);
					}
					if (location != null) {
						isGPSActivated = true;
						AppUtils.log(DataProvider.class, "activateGPS()", Log.INFO,
								"latitude=" + location.getLatitude() + ", longitude=" + location.getLongitude());
						// The starting position goes through the handler, so it also reaches
						// pointLocation, the preference and any attached overlay.
						geoUpdateHandler.handleOnLocationChanged(AppUtils.getGeoPoint(location));
					}
				}
			});
		}
	}

	public void deactivateGPS() {
		if (geoUpdateHandler != null) {
			// isGPSActivated is cleared so the next getLocation requests updates again.
			locationManager.removeUpdates(geoUpdateHandler);
		}
		isGPSActivated = false;
	}

	public void fireOnLocationChanged() {
		// Re-sends the current position, e.g. after a map overlay has been attached.
		if (geoUpdateHandler != null && pointLocation != null) {
			geoUpdateHandler.handleOnLocationChanged(pointLocation);
		}
	}
	
	/* cache all MultimediaData ===================================================================================================================== */

	// store wait state for load methods
	public static boolean contentElementCachingThreadWait = false;
	/**
	 * Set by the UI-side get while it reads; the content element caching thread and the file
	 * caching thread sleep in loops while they are true. contentElementCache below is static, so
	 * its entries outlive destroyInstance until the caching thread is started again and clears it.
	 */
	public static boolean fileCachingThreadWait = false;
	
	// store all data obtained by load method by parent id, child id and language
	// filled by the caching thread and read by the UI thread
	private static Map<String, List<AbstractContentElement>> contentElementCache = Collections.synchronizedMap(new HashMap<String, List<AbstractContentElement>>());

	/**
	 * Sets the file_caching preference to "true", orders the file names from the database with
	 * icons first and mp3 files last, appends STANDARD_FILES, and resolves each name through
	 * getFileURI, which downloads and caches anything missing. Then it deletes cached files whose
	 * name is not listed and sets file_caching back to "false"; after an unexpected error the
	 * preference stays "true".
	 */
	public void startFileCachingThread() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				AppUtils.log(DataProvider.class, "startFileCachingThread()", Log.INFO, "begin ...");
				DataProvider.this.setPref("file_caching", "true");
				long time = System.currentTimeMillis();
				try {
					List<String> allFiles = dbAdapter.getFileNames();
					
					try {
						// icons first, mp3 files last
						Collections.sort(allFiles, new Comparator<String>() {
							public int compare(String s1, String s2) {
								// Only icons move forward and mp3 files back; all other pairs
								// compare equal. If sorting throws, the list stays in database
								// order.
								if (isIcon(s1) || isMP3(s2)) {
									return -1;
								} else if (isIcon(s2) || isMP3(s1)) {
									return 1;
								} else {
									return 0;
								}
							}
							private boolean isIcon(String s) {
								return s != null && (s.toLowerCase().startsWith("th_") || ".png".equals(getEndung(s).toLowerCase())); 
							}
							private boolean isMP3(String s) {
								return s == null ? false : ".mp3".equals(getEndung(s).toLowerCase()); 
							}
							private String getEndung(String s) {
								// The extension starts at the first dot, so "a.b.png" gives
								// ".b.png" and is not taken for an icon unless it starts with th_.
								return s != null && s.indexOf(".") != -1 ? s.substring(s.indexOf(".")) : "";
							}
						});
					} catch (Exception e) {
						AppUtils.log(DataProvider.class, "startFileCachingThread()", Log.WARN, "cannot sort allFiles list, " + e.getMessage());
					}
					
					allFiles.addAll(Arrays.asList(STANDARD_FILES));

					for (String value : allFiles) {
						
						// Waits while a UI lookup is running.
						while (fileCachingThreadWait) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}

						// An OfflineException retries the same file every 65 seconds without
						// limit; any other error skips the file.
						while (true) {
							try {
								getFileURI(value); // load file or get already cached
								break;
							} catch (OfflineException e) {
								// just wait one moment
								int waitTime = 65000;
								AppUtils.log(DataProvider.class, "startFileCachingThread()", Log.ERROR,
										"cannot cache file: " + value + ", try again in " + Utils.getDuration(waitTime),
										e);
								try {
									Thread.sleep(waitTime);
								} catch (InterruptedException e1) {
								}
							} catch (Exception e) {
								AppUtils.log(DataProvider.class, "startFileCachingThread()", Log.ERROR,
										"cannot cache file: " + value, e);
								break;
							}
						}
					}  //next value of complete files
					
					// clear cache from obsolete files 
					for (File file : getCacheDirsAndFiles()) {
						// Names are compared without directory, so a file in a density
						// subdirectory is kept when its bare name is listed.
						if (file.isFile() && !allFiles.contains(file.getName())) {
							if (file.delete()) {
								AppUtils.log(DataProvider.class, "startFileCachingThread()", Log.INFO,
										"delete obsolete file: " + file.getName());
							} else {
								AppUtils.log(DataProvider.class, "startFileCachingThread()", Log.ERROR,
										"cannot delete obsolete file: " + file.getAbsolutePath());
							}
						}
					}
					
					DataProvider.this.setPref("file_caching", "false");
					AppUtils.log(DataProvider.class, "startFileCachingThread()", Log.INFO,
							"finished successfully after " + Utils.getDuration(System.currentTimeMillis() - time));

					// show toast
                    DataProvider.this.actualActivity.showToast(resources.getString(R.string.load_media_data_ok), false);

				} catch (Exception e) {
					AppUtils.log(DataProvider.class, "startFileCachingThread()", Log.ERROR, "cannot start", e);
                    DataProvider.this.actualActivity.showToast(resources.getString(R.string.load_media_data_error), false);
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	@Deprecated
	public void startIconCachingThread(final List<AbstractContentElement> rows) {
		// Decodes the normal and the active icon of each row into imageCache; names of one
		// character or less are skipped, and an OfflineException retries the row after 65 seconds.
		Thread t = new Thread(new Runnable() {
			public void run() {
				for (AbstractContentElement row : rows) {
					String icon = null;
					do {
						try {
							if ((icon = row.getIcon()) != null && icon.length() > 1) { 
								getBitmap(icon);
							}
							if ((icon = row.getIconActive()) != null && icon.length() > 1) {
								getBitmap(icon);
							}
							break;
						} catch (OfflineException e) {
							// just wait one moment
							int waitTime = 65000;
							AppUtils.log(DataProvider.class, Log.ERROR, "cannot cache icon: "
									+ icon + ", try again in " + Utils.getDuration(waitTime), e);
							try {
								Thread.sleep(waitTime);
							} catch (InterruptedException e1) {
							}
						} catch (Exception e) {
							AppUtils.log(DataProvider.class, Log.ERROR, "cannot cache icon " + icon, e);
							break;
						}
					} while (true);
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private void stopContentElementCachingThread() {
		// Only a thread that is still alive is interrupted and joined; otherwise this returns at
		// once.
		if (contentElementCachingThread != null && contentElementCachingThread.isAlive()) {
			contentElementCachingThread.interrupt();
			AppUtils.log(DataProvider.class, "stopContentElementCachingThread()", Log.INFO, "stop...");
			// it ends after the element it is caching, so it puts nothing into a cache cleared after this
			try {
				contentElementCachingThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // keeps destroyInstance's stop of the daily update thread
			}
		}
	}
	
	
	/**
	 * Stops any running caching thread, empties the static cache, then walks the query result and
	 * caches the expanded children of each element under "<id>_null_<language>" for the current
	 * language. It runs at minimum priority and pauses whenever a UI lookup raises the wait flag.
	 */
	private void startContentElementCachingThread() {
		stopContentElementCachingThread();		

		contentElementCache.clear();
		contentElementCachingThread = new Thread(new Runnable() {
			public void run() {
				AppUtils.log(DataProvider.class, "startContentElementCachingThread()", Log.INFO, "start...");
				long timeAll = System.currentTimeMillis();
				Cursor cursor = null;
				try {
					cursor = dbAdapter.getCursor(QueryGenerator.getLoadContentElements4CachingQuery(5));
					// An empty result skips the loop; the cursor is closed in finally on every
					// path.
					if (cursor.moveToFirst()) {
						do {
							long time = System.currentTimeMillis();
							// Checked again after the types are loaded, so a lookup that started
							// meanwhile also pauses the following get call.
							while (contentElementCachingThreadWait) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return; // stopped
								}
							}
							AbstractContentElement element = ContentElementFactory.createContentElement(
									cursor.getInt(0), cursor.getString(1), null); // content id, type
							for (Type type : dbAdapter.getTypes(element.getId(), language)) {
								element.addChild(type);
							}
							while (contentElementCachingThreadWait) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return; // stopped
								}
							}
							String key = element.getId() + "_" + null + "_" + language;
							// Elements whose children are already cached, e.g. by a UI lookup, are
							// skipped.
							if (!contentElementCache.containsKey(key)) {
								get(element, null, new ArrayList<Integer>(), false);
								AppUtils.log(DataProvider.class, "startContentElementCachingThread()", Log.DEBUG, "caching content element " + 
										element.getId() + " took " + Utils.getDuration(System.currentTimeMillis() - time));
							}
						} while (!Thread.currentThread().isInterrupted() && cursor.moveToNext());
					}
					AppUtils.log(DataProvider.class, "startContentElementCachingThread()", Log.INFO,
							cursor.getCount() + " elements successfully cached in " + Utils.getDuration(System.currentTimeMillis() - timeAll));
				} catch (Exception e) {
					AppUtils.log(DataProvider.class, Log.ERROR, "cannot cache content elements", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}		
			}
		});
		contentElementCachingThread.setPriority(Thread.MIN_PRIORITY);
		contentElementCachingThread.start();
	}
	
	
	/**
	 * The first check runs as soon as the thread starts, later ones every 24 hours (86,400,000
	 * ms); an interrupt during the sleep ends the thread.
	 */
	private void startCheckNewDBVersionThread() {
		// check for a new DiffDB once a day
		checkNewDBVersionThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					checkNewDBVersion();
					try {
						Thread.sleep(1000 * 60 * 60 * 24);
					} catch (InterruptedException e) {
						return; // destroyInstance
					}
				}
			}
		});
		checkNewDBVersionThread.setPriority(Thread.MIN_PRIORITY);
		checkNewDBVersionThread.start();
	}


    /* search ===================================================================================================================== */

    /**
     * If the given intent can be handled by this phone
     * @return     true, if it can
     */
    public boolean isIntentAvailable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the check to activities that accept the default category, as
        // used by startActivity.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Search for the given search term and return only {@link AbstractContentElement} which are directly linkable
     *  - for elements without link their parents are returned
     *
     * @param search - the search query
     * @return list with distinct elements which are linkable
     */
    public List<AbstractContentElement> findLinkableContentElements(String search) {
        // Hits with a link id are kept; for the others one database call fetches their parents
        // instead. The set removes duplicates by the elements' equals and hashCode, so the order
        // of the result is not defined, and a null search result gives null.
        List<AbstractContentElement> searchResults = dbAdapter.findContentElements(language, search, SEARCHCONTENTNAMES, SEARCHTYPES);
        List<Integer> childIds = new ArrayList<Integer>();
        Set<AbstractContentElement> results = new HashSet<AbstractContentElement>();
        if (searchResults != null) {
            for (AbstractContentElement element : searchResults) {
                if (element.getLinkId() != null) {
                    results.add(element);
                } else {
                    childIds.add(element.getId());
                }
            }
            if (!childIds.isEmpty()) {
                List<AbstractContentElement> parentElems = dbAdapter.findParentContentElements(language, childIds);
                results.addAll(parentElems);
            }
        } else {
            return null;
        }

        return new ArrayList<AbstractContentElement>(results);
    }
}
