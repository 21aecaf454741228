/*
 * Shared settings and names for the app: user tuning values, preference keys, XML element and
 * attribute names, template and permission names, file suffixes and date patterns. Classes
 * implement this interface to use the names without qualification, as ContentElementFactory and
 * QueryGenerator do. ContentElementFactory matches incoming element names against the XML_*
 * strings. QueryGenerator builds the file-name query from the FILETYPES_* arrays and uses
 * XML_GROUP and XML_TYPE as SQL values and table names. Several arrays repeat values held in
 * single constants, so the two must be changed together.
 */
package de.elteren.app;

public interface Constants {
	
	// user parameters
	public static final int OOM_TRYS = 0;
	public static final int OOM_WAIT = 250;
	
	public static final int POI_DISTANCE = 5000; // m
	public static final int POI_MAX = 100;
	
	/**
	 * 5*60*1000 is computed in int and then widened to long, giving 300000 ms, which is five
	 * minutes.
	 */
	public static final long READ_NEXTBIKE_INTERVAL = 5*60*1000; // ms
	
	public static final int SHOW_MAIN_TIME = 2 * 1000; // ms
	
	/**
	 * 1*60*1000 gives 60000 ms, which is one minute.
	 */
	public static final int CMS_ONLINE_CHECK_INTERVAL = 1 * 60 * 1000; // ms

	/**
	 * These are compile-time constants, so Java copies their values into each class that uses
	 * them; a class compiled against an old value keeps that value until it is recompiled.
	 */
	public static final boolean AUTO_SCALE = false;
	public static final boolean AT_HOME = true;
	public static final boolean CACHE_IMAGES = true;
	public static final boolean SHOW_MAPS = false;
	public static final boolean UPDATE_PREFS_FROM_CMS = false;

	// fix parameters
	public static final String PREF_LAST_LOCATION = "last_location";
	public static final String PREF_HOMEPAGE_ID = "homepage_id";
	public static final String PREF_SCREEN_SIZE = "screen_size";
	public static final String PREF_VERSIONCODE = "version_code";
	public static final String PREF_LASTMODIFIED = "lastmodified";
	public static final String PREF_DBDATE = "db_date";
	public static final String PREF_LANGUAGE = "language";
	public static final String PREF_FILE_CACHING = "file_caching";
	public static final String PREF_LANGUAGE_AVAILABLE = "language_available";
	public static final String PREF_FONT = "font";

	/**
	 * The six literals repeat the values of the PREF_*_LIST constants below, in the same order.
	 * The trailing numbers count from 1, while array indexes start at 0, so "poi_list" is at index
	 * 1.
	 */
	public static final String[] PREF_NAMES = new String[]{
		"kalender_list", // 1
		"poi_list",		 // 2
		"shopping_list", // 3
		"customer_list", // 4
		"park_list",	 // 5
		"undefined_list" // 6
	};
	/**
	 * Each value here must stay equal to its entry in PREF_NAMES above, because PREF_NAMES holds
	 * literals and does not refer to these constants.
	 */
	public static final String PREF_CALENDAR_LIST = "kalender_list";
	public static final String PREF_POI_LIST = "poi_list";
	public static final String PREF_SHOPPING_LIST = "shopping_list";
	public static final String PREF_CUSTOMER_LIST = "customer_list";
	public static final String PREF_PARKING_LIST = "park_list";
	public static final String PREF_UNDEFINED_LIST = "undefined_list";

	public static final String XML_ADDRESS = "address";
	public static final String XML_AUDIO = "audio";
	public static final String XML_BOLD = "bold";
	public static final String XML_BUTTON = "button";
	public static final String XML_BUTTONROW = "buttonrow";
	public static final String XML_CHILD = "child";
	public static final String XML_COLOR = "color";
	public static final String XML_CUSTOM = "custom";
	public static final String XML_DATA = "data";
	public static final String XML_DESCRIPTION = "description";
	public static final String XML_EDGE = "edge";
	public static final String XML_EDITLIST = "editlist";
	public static final String XML_EDITTEXT = "edittext";
	public static final String XML_EMAIL = "email";
	public static final String XML_FOOTER = "footer";
	public static final String XML_FUNCTION = "function";
	public static final String XML_FUNCTION_NAME = "function_name";
	public static final String XML_GALLERY = "gallery";
	public static final String XML_GROUP = "group";
	public static final String XML_HEADLINE = "headline";
	public static final String XML_HELP = "help";
	public static final String XML_ICON = "icon";
	public static final String XML_ICON_ACTIVE = "icon_active";
	public static final String XML_ICON_MAP = "icon_map";
	public static final String XML_ID = "id";
	public static final String XML_IMAGE = "image";
	public static final String XML_IMAGEROW = "imagerow";
	public static final String XML_INPUT = "input";
	public static final String XML_LABEL = "label";
	public static final String XML_LANGUAGE = "language";
	public static final String XML_LINK = "link";
	public static final String XML_LIST = "list";
	public static final String XML_LOCATION = "location";
	public static final String XML_LOGO = "logo";
	public static final String XML_MAP = "map";
	public static final String XML_MAX = "max";
	public static final String XML_NOTE = "note";
	public static final String XML_OPENING = "opening";
	public static final String XML_POI_INDOOR = "poi_indoor";
	public static final String XML_POI_OUTDOOR = "poi_outdoor";
	public static final String XML_PREFERENCES = "preferences";
	public static final String XML_PREF_NAME = "pref_name";
	public static final String XML_PROXIMITY_ALERT_RADIUS = "prox_alert_radius";
	public static final String XML_RADIO = "radio";
	public static final String XML_REFERENCEID = "referenceId";
	public static final String XML_ROUTE = "route";
	public static final String XML_ROUTEGRAPH = "routegraph";
	public static final String XML_ROUTEGUIDE = "routeguide";
	public static final String XML_SELECT = "select";
	public static final String XML_SHOW_EXTERN = "show_extern";
	public static final String XML_SLIDE = "slide";
	public static final String XML_SMS = "sms";
	public static final String XML_TELEPHONE = "telephone";
	public static final String XML_TEXT = "text";
	public static final String XML_TOUR = "tour";
	public static final String XML_TRK = "trk";
	public static final String XML_TYPE = "type";
	public static final String XML_USERMAP = "usermap";
	public static final String XML_VIDEO = "video";
	public static final String XML_WEB = "web";

	/**
	 * Every name in this array, like every name in CONTENT_ELEMENTS, has a branch in
	 * ContentElementFactory.createContentElement. A name added here without such a branch makes
	 * that method print an error and return null.
	 */
	public static final String[] FOOTER_ELEMENTS = new String[]{
		XML_AUDIO, XML_BUTTONROW, XML_BUTTON, XML_FUNCTION, XML_GROUP,XML_IMAGE, XML_VIDEO
	};
	public static final String[] CONTENT_ELEMENTS = new String[]{
		XML_ADDRESS, XML_EDGE, XML_EDITLIST, XML_EMAIL, XML_GALLERY, XML_IMAGEROW,
		XML_INPUT, XML_LINK, XML_LIST, XML_LOCATION, XML_MAP, XML_NOTE, XML_POI_OUTDOOR,
		XML_PREFERENCES, XML_ROUTE, XML_ROUTEGRAPH, XML_ROUTEGUIDE, XML_SLIDE, XML_SMS,
		XML_TELEPHONE, XML_TEXT, XML_TOUR, XML_TRK, XML_WEB
	};
	
	/**
	 * The same strings as XML_SORTING_TYPE_POSITION to XML_SORTING_TYPE_DISTANCE, written as
	 * literals; XML_SORTING_TYPE_KEYWORD is not in this array.
	 */
	public static final String[] SORTING_TYPES = new String[] { "position", "alphabetical", "distanceToLocation", "distance" };

	public static final String[] COMMON_TYPES = new String[] { XML_TEXT, XML_SELECT };

	public static final String ADDCONTENT = "AddContent";
	public static final String ADDFOOTER = "AddFooter";

	public static final String TEMPLATE_FOOTER = "Footer";
	public static final String TEMPLATE_EVENT = "Event";
	public static final String TEMPLATE_POIS = "POIs (Outdoor)";
	public static final String TEMPLATE_POI_FOOTER = "POI Footer (Outdoor)";
	public static final String TEMPLATE_TOUR = "Tour (Outdoor)";
	public static final String TEMPLATE_TOUR_FOOTER = "Tour Footer (Outdoor)";
	public static final String TEMPLATE_TOUR_POI = "Tour POI (Outdoor)";

	public static final String[] CONTENT_TEMPLATES = new String[]{
		TEMPLATE_TOUR_POI, TEMPLATE_TOUR, TEMPLATE_EVENT, TEMPLATE_POIS
	};
	public static final String[] FOOTER_TEMPLATES = new String[]{
		TEMPLATE_FOOTER, TEMPLATE_POI_FOOTER, TEMPLATE_TOUR_FOOTER
	};

	// values for xml
	public static final String XML_LINE = "line";
	public static final String XML_POSITION = "position";
	public static final String XML_DISTANCE = "distance";
	public static final String XML_LABEL_START = "label_start";
	public static final String XML_LABEL_STOP = "label_stop";
	public static final String XML_SORTING_TYPE = "sort";
	// values for the sorting type
	public static final String XML_SORTING_TYPE_POSITION = "position";
	public static final String XML_SORTING_TYPE_ALPHABETICAL = "alphabetical";
	public static final String XML_SORTING_TYPE_DISTANCETOLOCATION = "distanceToLocation";
	public static final String XML_SORTING_TYPE_DISTANCE = "distance";
	public static final String XML_SORTING_TYPE_KEYWORD = "keyword";
	public static final String XML_FROM_DIRECTION = "from_direction";
	
	public static final String[] COLORS = new String[]{
		"black", "red", "blue", "green", "white", "gray", "cyan", "magenta", "yellow", "lightgray", "darkgray"
	};

	/**
	 * Fields of an interface are implicitly public, static and final, so these are constants just
	 * like the fields declared with static.
	 */
	public final String FUNCTION_SEARCH = "search";
	public final String FUNCTION_NEXTBIKE_AVAILABLE_BIKES = "nextBikeAvailableBikes";
	public final String FUNCTION_ADDNOTE = "addNote";

	/**
	 * Holds the three FUNCTION_* values and no others.
	 */
	public static final String[] FUNCTION_NAMES = new String[]{
		FUNCTION_ADDNOTE, FUNCTION_NEXTBIKE_AVAILABLE_BIKES, FUNCTION_SEARCH };

	public static final String XML_LATITUDE = "latitude";
	public static final String XML_LONGITUDE = "longitude";

	// POI caching
	public static final String XML_LATITUDE_NW = "latitude_nw";
	public static final String XML_LONGITUDE_NW = "longitude_nw";
	public static final String XML_LATITUDE_SE = "latitude_se";
	public static final String XML_LONGITUDE_SE = "longitude_se";

	// server filetypes
	public static final String[] FILETYPES_IMAGE = {".png",".jpg",".jpeg",".gif"};
	public static final String[] FILETYPES_AUDIO = {".mp3"};
	public static final String[] FILETYPES_VIDEO = {".3gp"};
	public static final String[] FILETYPES_WEB = {".htm",".html"};

	public static final String INDENT = "  ";
	/**
	 * HTML collapses a run of spaces into one, so this uses two non-breaking-space entities to
	 * keep the width that INDENT gives in plain text.
	 */
	public static final String INDENT_HTML = "&nbsp;&nbsp;";

	public static final String XML_X = "x";
	public static final String XML_Y = "y";
	
	/**
	 * These are implicitly static as well, like every field of an interface.
	 */
	public final String XML_ADV_IDS = "advertisedIds";
	public final String XML_LAYOUTPLAN = "layoutplan";
	
	public static final String[] STANDARD_FILES = { "preferences.xml", "newpoi.mp3", "startpunkt100.png" };
	
	// search
	public static final String PERMISSION_SEARCH = "search";
	
	/**
	 * Passed as the contentnames of QueryGenerator.getFindContentElementsQuery, these three names
	 * give "contentelement.name IN (?,?,?)".
	 */
	public static final String[] SEARCHCONTENTNAMES = new String[] { XML_LIST, XML_POI_INDOOR, XML_POI_OUTDOOR };
	/**
	 * This array is empty, so passed as the types of getFindContentElementsQuery it adds no
	 * type.name filter at all.
	 */
	public static final String[] SEARCHTYPES = new String[] { };

	public static final String PERMISSION_ELEMENT_PRAEFIX = "element_";
	public static final String PERMISSION_EXPORT = "export";
	public static final String PERMISSION_REF = "reference";
	public static final String PERMISSION_READ = "read";
	public static final String PERMISSION_WRITE = "write";
	public static final String PERMISSION_COMPRESS = "compress";
	public final static String PERMISSION_DIFF_READ = "diff-read";
	public final static String PERMISSION_DIFF_WRITE = "diff-write";
	public static final String PERMISSION_TEMPLATE_PRAEFIX = "template_";

	public static final boolean EXPORT_WITHOUT_GROUPS = false;

	// error messages
	public static final String ERROR_EYECATCHER = "############################ ";

	// log levels
	public final static Integer LOG_LIFECYCLE = 4;
	public final static Integer LOG_OOM = null;
	public final static Integer LOG_ZOOM = null;
	public final static Integer LOG_TIME = null;
	public final static Integer LOG_PROGRESSBAR = 5;

	public static final boolean RESIZE_SCALE_IMAGE_TO_WIDTH = true;
	public static final boolean POI_FOOTER_SHOW_ALL_POIS = true;
	public static final String XML_KEYWORDS = "keywords";
	public static final int HINT_PROXIMITY_ALERT_RADIUS = 10;
	public static final int POI_PROXIMITY_ALERT_RADIUS = 50;

	public final static String DATE_PATTERN = "yyyy-MM-dd";
	public final static String TIME_PATTERN = "HH:mm";
	/**
	 * This is DATE_PATTERN and TIME_PATTERN joined by a space. In the java.text.SimpleDateFormat
	 * letter syntax, MM is the month, mm the minute and HH the hour from 0 to 23.
	 */
	public final static String DATETIME_PATTERN = "yyyy-MM-dd HH:mm";
	/**
	 * 10 * 60 * 1000 evaluates to 600000.
	 */
	public static final int REMINDER_TIME = 10 * 60 * 1000;
	
}
