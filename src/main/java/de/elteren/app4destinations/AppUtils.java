/*
 * Static helpers for debug logging to logcat and a log file, passing element lists between
 * activities through intents, JDOM XML parsing and output, geographic conversions, distances and
 * bearings, track thinning, and small view, drawable and colour helpers. Logging runs only while
 * DataProvider.isDebugVersion is set, and file lines are held in memory until DataProvider.logFile
 * is known. A list stored with putData must be read back with getData using the same parent
 * element, because large lists travel through a static map rather than the intent. Coordinates
 * move between degrees and GeoPoint micro-degrees through getGeoPoint and getMicroDegrees, and
 * getDistance underlies getDistanceTo, getFromDirection and optimizeTracks.
 */
package de.elteren.app4destinations;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.View;

import com.google.android.maps.GeoPoint;

import de.elteren.app.Constants;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app.elements.Edge;
import de.elteren.app.elements.Track;
import de.elteren.app4destinations.content.MainActivity;
import de.elteren.app4destinations.data.DataProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import utils.StringUtils;
import utils.Utils;

public class AppUtils implements Constants {
    public static final boolean LOGGING2FILE = true;
    /**
     * One parser shared by every caller; getDocument is synchronized so only one thread uses it at
     * a time.
     */
    private static SAXBuilder builder = new SAXBuilder("org.xmlpull.v1.sax2.Driver");
    private static XMLOutputter format = new XMLOutputter(Format.getPrettyFormat());
    private static XMLOutputter compact = new XMLOutputter(Format.getCompactFormat());
    /**
     * Holds timestamped log lines written before DataProvider.logFile is set; log2File writes them
     * ahead of the first line that reaches the file.
     */
    private static String tempLog = "";
    /**
     * Keeps lists too large for an intent, keyed by the parent element, until getData removes
     * them; an entry stays here if getData is never called for that parent.
     */
    private static Map<AbstractContentElement, List<AbstractContentElement>> data4NextActivity = new HashMap<AbstractContentElement, List<AbstractContentElement>>();

    public static synchronized Document getDocument(final String data) throws JDOMException, IOException {
        StringReader sr = new StringReader(data);
        return builder.build(sr);
    }

    /**
     * Does nothing unless the app is a debug version and priority is non-null. Logcat shows DEBUG
     * messages at INFO, while the file line keeps the letter D. The line reads Class.method: msg,
     * and the stack trace, if any, is written as a second entry at the original priority.
     */
    public static void log(Class clazz, String method, Integer priority, String msg, Throwable t) {
        if (DataProvider.isDebugVersion && priority != null) {
            Log.println((priority == Log.DEBUG ? Log.INFO : priority), "App4Destinations", clazz.getSimpleName() + "." + method + (msg == null ? "" : (": " + msg)));
            log2File(getLogLevel(priority) + " " + clazz.getSimpleName() + "." + method + (msg == null ? "" : (": " + msg)));
            if (t != null) {
                Log.println(priority, "App4Destinations", Log.getStackTraceString(t));
                log2File(getLogLevel(priority) + " " + "App4Destinations" + " " + Log.getStackTraceString(t));
            }
        }
    }

    public static void log(Class clazz, String method, Integer priority) {
        log(clazz, method, priority, null, null);
    }

    public static void log(Class clazz, String method, Integer priority, String msg) {
        log(clazz, method, priority, msg, null);
    }

    public static void log(Class clazz, String method, Integer priority, Throwable t) {
        log(clazz, method, priority, null, t);
    }

    public static void log(Class clazz, Integer priority, String msg, Throwable t) {
        log(clazz, "", priority, msg, t);
    }

    public static void log(Class clazz, Integer priority, String msg) {
        log(clazz, "", priority, msg, null);
    }

    public static void logMemory() {
        log(
                AppUtils.class,
                Log.INFO,
                "totalMemory: " + Runtime.getRuntime().totalMemory() + ", maxMemory: " + Runtime.getRuntime().maxMemory() + ", freeMemory: "
                        + Runtime.getRuntime().freeMemory() + ", HeapAllocatedSize: " + Debug.getNativeHeapAllocatedSize());
    }

    /**
     * Maps an android.util.Log priority to its one-letter tag for file lines; an unknown priority
     * gives a single space so the columns stay aligned.
     */
    private static String getLogLevel(int priority) {
        String s;
        switch (priority) {
        case Log.ASSERT:
            s = "A";
            break;
        case Log.DEBUG:
            s = "D";
            break;
        case Log.ERROR:
            s = "E";
            break;
        case Log.INFO:
            s = "I";
            break;
        case Log.VERBOSE:
            s = "V";
            break;
        case Log.WARN:
            s = "W";
            break;
        default:
            s = " ";
        }
        return s;
    }

    /**
     * Opens the file in append mode and closes it on every call. The buffer is cleared only after
     * it has been written, so a failed write leaves the earlier lines buffered for the next call.
     * Failures go to logcat only, since writing them here would recurse.
     */
    private static void log2File(String logs) {
        if (DataProvider.isDebugVersion) {
            String s = Utils.date2String(new Date(), "MM-dd HH:mm:ss.SSS") + " " + logs;
            if (DataProvider.logFile == null) {
                // buffer until the log file is known
                tempLog += s + System.getProperty("line.separator");
            } else {
                try {
                    FileWriter writer = new FileWriter(DataProvider.logFile, true);
                    if (tempLog.length() > 0) {
                        writer.write(tempLog);
                        tempLog = "";
                    }
                    writer.write(s);
                    writer.write(System.getProperty("line.separator"));
                    writer.flush();
                    writer.close();
                } catch (Exception e) {
                    Log.println(Log.ERROR, "App4Destinations", AppUtils.class + ".log2File(): failed");
                    Log.println(Log.ERROR, "App4Destinations", Log.getStackTraceString(e));
                }
            }
        }
    }

    public static void logHeap(Class clazz) {
        // Each figure is divided by 1048576 to give megabytes, shown with exactly two decimals;
        // 5242880 bytes prints as 5.00MB, with the separator set by the default locale.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / (1024 * 1024);
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        log(AppUtils.class, Log.INFO, "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free)
                + "MB free) in [" + clazz.getSimpleName() + "]");
        log(AppUtils.class, Log.INFO, "debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576.0) + "MB of "
                + df.format(Runtime.getRuntime().maxMemory() / 1048576.0) + "MB (" + df.format(Runtime.getRuntime().freeMemory() / 1048576.0)
                + "MB free)");
        // Garbage collection is requested only after both lines are logged, so the figures show
        // the heap before collection.
        System.gc();
        System.gc();
    }

    /**
     * Wraps the single element in a one-item list so the receiver always reads a list through
     * getData.
     */
    public static void putData(final AbstractContentElement parent, final Intent intent, final AbstractContentElement data) {
        List<AbstractContentElement> datas = new ArrayList<AbstractContentElement>();
        datas.add(data);
        putData(parent, intent, datas);
    }

    public static void putData(final AbstractContentElement parent, final Intent intent, final List<AbstractContentElement> datas) {
        // An intent extra has size limits, so lists over 500 elements go into the static map and
        // DATA is set to null to send the receiver to that map. Lists of 500 or fewer travel
        // serialized inside the intent.
        if (datas.size() > 500) {
            data4NextActivity.put(parent, datas);
            intent.putExtra("DATA", (Serializable) null);
        } else {
            intent.putExtra("DATA", (Serializable) datas);
        }
    }

    /**
     * Reads the DATA extra first and falls back to the static map only when it is null. The map
     * entry is removed, so a second call with the same parent returns null. An intent with no
     * extras at all returns null without looking in the map.
     */
    public static List<AbstractContentElement> getData(final AbstractContentElement parent, Intent intent) {
        List<AbstractContentElement> datas = null;
        log(AppUtils.class, Log.DEBUG, "getData(): intent.getExtras(): " + intent.getExtras());
        if (intent.getExtras() != null) {
            datas = (List<AbstractContentElement>) intent.getExtras().getSerializable("DATA");
            if (datas == null) {
                datas = data4NextActivity.remove(parent);
            }
        }
        return datas;
    }

    /**
     * True only for an existing regular file; directories, missing paths and any throwable, such
     * as a null path, all give false.
     */
    public static boolean existFile(final String path) {
        boolean exists = false;
        try {
            File file = new File(path);
            exists = file.isFile();
        } catch (Throwable e) {
            // nothing to do
        }
        return exists;
    }

    /**
     * Warning: this can change xml data: spaces, line endings and encoding are automatically generated.
     * 
     * @param elem
     *            element to write
     * @param formatted
     *            true for pretty format, false for compact format
     * @return the element as string, null if elem is null or writing failed
     */
    public static String element2String(Element elem, boolean formatted) {
        String s = null;
        if (elem != null) {
            // The first OutOfMemoryError makes count 1, waits 1000 ms and retries. A second makes
            // count 2, which is logged and ends the loop with s still null.
            int count = 0;
            while (true) {
                try {
                    s = formatted ? format.outputString(elem) : compact.outputString(elem);
                    break;
                } catch (OutOfMemoryError e) {
                    count++;
                    if (count > 1) {
                        log(AppUtils.class, Log.ERROR, "element2String(): " + count + ". try failed because " + e.getClass() + ": " + e.getMessage());
                        break;
                    } else {
                        try {
                            Thread.sleep(count * 1000);
                        } catch (Exception e1) {
                            // nothing to do
                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * Returns the root element, or null when parsing fails for any reason. An out-of-memory
     * failure is logged without its stack trace.
     */
    public static Element string2Element(String data) {
        Element element = null;
        try {
            Document d = getDocument(data);
            element = d.getRootElement();
        } catch (java.lang.OutOfMemoryError e) {
            log(AppUtils.class, Log.ERROR, "cannot parse " + data + ": " + e.getMessage());
        } catch (Throwable e) {
            log(AppUtils.class, Log.ERROR, "cannot parse " + data, e);
        }
        return element;
    }

    public static String attribute2String(Attribute attribute) {
        return attribute == null ? null : (attribute.getName() + "=" + attribute.getValue());
    }

    /**
     * Java-serializes obj into a byte array; obj and everything it references must be
     * Serializable, otherwise writeObject throws an IOException.
     */
    public static byte[] getBytes(Object obj) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(obj);
        o.flush();
        byte[] data = b.toByteArray();
        o.close();
        b.close();
        return data;
    }

    /**
     * @return Meter
     */
    public static double getDistance(final GeoPoint point1, final GeoPoint point2) {
        float[] results = new float[1];
        // GeoPoint holds micro-degrees, so each value is divided by 1E6 for the degrees
        // Location.distanceBetween expects. The result is written into results[0] in meters as a
        // float.
        Location.distanceBetween(point1.getLatitudeE6() / 1E6, point1.getLongitudeE6() / 1E6, point2.getLatitudeE6() / 1E6, point2.getLongitudeE6() / 1E6,
                results);
        return results[0];
    }

    /**
     * Returns the compass bearing of from as seen from to, with 0 for north, counting clockwise.
     * The result is 180 when the points coincide and null when the calculation throws.
     */
    public static Integer getFromDirection(final DataProvider dataProvider, final Edge edge, final GeoPoint from, final GeoPoint to) {
        Integer direction = new Integer(180);
        try {
            double hypothenuse = getDistance(from, to);
            // This corner point has from's latitude and to's longitude, so the leg from from to it
            // runs east-west and the angle found from its sine is measured from the north-south
            // axis.
            GeoPoint rechterwinkelpunkt = new GeoPoint(from.getLatitudeE6(), to.getLongitudeE6());
            double gegenkathete = getDistance(from, rechterwinkelpunkt);
            if (hypothenuse != 0) {
                double sinus = gegenkathete / hypothenuse; // sinus(alpha)
                // both distances are floats and the leg lies on from's latitude, so sinus can come
                // out a hair above 1, where asin has no value
                direction = (int) (Math.toDegrees(Math.asin(Math.min(sinus, 1))) + 0.5);
                // The quadrant fixes the bearing. With to due east of from, alpha is 90 and the
                // else branch gives 360 - 90 = 270, west. With to due north, alpha is 0 and the ne
                // branch gives 180, south. With to due south, the result stays 0.
                if (from.getLatitudeE6() >= to.getLatitudeE6()) { // sueden
                    if (from.getLongitudeE6() >= to.getLongitudeE6()) { // sw
                        // nothing to do
                    } else {
                        direction = 360 - direction;
                    }
                } else {// from.getLatitudeE6() < to.getLatitudeE6()
                    if (from.getLongitudeE6() < to.getLongitudeE6()) { // ne
                        direction = 180 + direction;
                    } else { // nw
                        direction = 180 - direction;
                    }
                }
            }
        } catch (Exception e) {
            log(AppUtils.class, "getFromDirection(" + from + ", " + to + ")", Log.ERROR, "cannot calculate fromDirection", e);
            direction = null;
        }
        if (edge != null) {
            List<AbstractContentElement> list = Utils.getByName(dataProvider.get(edge, null), "text");
            if (!list.isEmpty()) {
                list.get(0).getText();
            }
        }
        return direction;
    }

    public static void enableView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void disableView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a two-state button image from the data provider's icons. The not-pressed state shows
     * iconName and the pressed state shows iconNameAktiv, or the normal icon again when the active
     * one resolves to null.
     */
    public static StateListDrawable getStateListDrawable(final MainActivity activity, final String iconName, final String iconNameAktiv, final float resizeScale,
            final int defaultResNormal, final int defaultResAktiv) {
        StateListDrawable d = new StateListDrawable();
        Drawable iconNormal = activity.getDataProvider().getDrawable(iconName, resizeScale, defaultResNormal);
        d.addState(new int[] { -android.R.attr.state_pressed }, iconNormal);
        Drawable iconAktiv = activity.getDataProvider().getDrawable(iconNameAktiv, resizeScale, defaultResAktiv);
        if (iconAktiv != null) {
            d.addState(new int[] { android.R.attr.state_pressed }, iconAktiv);
        } else {
            d.addState(new int[] { android.R.attr.state_pressed }, iconNormal);
        }
        return d;
    }

    /**
     * Parses the element's color value with Color.parseColor, which accepts forms such as #RRGGBB
     * or a color name. Any failure is logged and gives black.
     */
    public static int getColor(AbstractContentElement element) {
        int color;
        try {
            color = Color.parseColor(element.getFirstTypeValue("color"));
        } catch (Exception e) {
            log(AppUtils.class, Log.ERROR, "getColor(" + element + "): cannot parse color: " + element.getFirstTypeValue("color") + ", return BLACK");
            color = Color.BLACK;
        }
        return color;
    }

    /**
     * Returns null when the coordinates cannot be parsed or lie outside the valid ranges. A
     * warning is logged only when at least one raw value is non-empty, so elements without
     * coordinates stay silent.
     */
    public static GeoPoint getGeoPoint(final AbstractContentElement element) {
        GeoPoint geoPoint;
        try {
            geoPoint = getGeoPoint(element.getLatitude(), element.getLongitude());
        } catch (NumberFormatException e) {
            String lon = element.getFirstTypeValue("longitude");
            String lat = element.getFirstTypeValue("latitude");
            if (lat.length() > 0 || lon.length() > 0) {
                log(AppUtils.class, Log.WARN, "getGeoPoint(" + element.getId() + "): cannot construct GeoPoint from: " + lat + ", " + lon);
            }
            geoPoint = null;
        }
        return geoPoint;
    }

    public static GeoPoint getGeoPoint(final Location location) {
        return getGeoPoint(location.getLatitude(), location.getLongitude());
    }

    /**
     * Takes degrees. Values beyond +-90 latitude or +-180 longitude
     * throw NumberFormatException, which getGeoPoint(element) turns into null.
     */
    public static GeoPoint getGeoPoint(final double latitude, final double longitude) throws NumberFormatException {
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) { // ungueltiger latitude Wert bzw longitude Wert
            throw new NumberFormatException("value range exceeded");
        }
        return new GeoPoint(getMicroDegrees(latitude), getMicroDegrees(longitude));
    }

    public static int getMicroDegrees(final double degrees) {
        // Rounds to the nearest micro degree, e.g. 52.5200004 -> 52520000 and -8.8000006 -> -8800001.
        return (int) Math.round(degrees * 1E6);
    }

    /**
     * Meters between point and the element's position, or null when either position is unknown.
     */
    public static Double getDistanceTo(final AbstractContentElement element, final GeoPoint point) {
        Double distance;
        GeoPoint point2 = getGeoPoint(element);
        if (point == null || point2 == null) {
            distance = null;
        } else {
            distance = getDistance(point, point2);
        }
        return distance;
    }

    /**
     * Bundles print as (key=value,...) with each value rendered recursively; the leading comma is
     * stripped, and an empty bundle gives (). Other objects go to StringUtils.toString, and null
     * stays null.
     */
    public static String toString(Object o) {
        String s;
        if (o == null) {
            s = null;
        } else if (o instanceof Bundle) {
            String s1 = "";
            for (String key : ((Bundle) o).keySet()) {
                s1 += "," + key + "=" + toString(((Bundle) o).get(key));
            }
            s = "(" + (s1.length() == 0 ? s1 : s1.substring(1)) + ")";
        } else {
            s = StringUtils.toString(o);
        }
        return s;
    }

    /**
     * Greedy thinning that keeps the input order. Once two points are kept, each new track point
     * tests whether the last kept point lies within deviationInMeters of the line from the one
     * before it to the new point, and drops it if so. For three points in a straight line A, B, C,
     * B is dropped and A, C remain.
     */
    public static List<Track> optimizeTracks(final List<Track> trks, final int deviationInMeters) {
        ArrayList<Track> optimizedTrks = new ArrayList<Track>();
        long time = System.currentTimeMillis();
        log(AppUtils.class, Log.DEBUG, trks.size() + " Trackpoints gefunden, optimiere mit max. Abweichung von " + deviationInMeters + " m");
        for (Track trk : trks) {
            GeoPoint point = AppUtils.getGeoPoint(trk);
            if (optimizedTrks.size() > 1) {
                GeoPoint prev = AppUtils.getGeoPoint(optimizedTrks.get(optimizedTrks.size() - 1));
                GeoPoint prevPrev = AppUtils.getGeoPoint(optimizedTrks.get(optimizedTrks.size() - 2));
                try {
                    // At most one earlier point is dropped per new point. A track point without
                    // valid coordinates makes this test throw, which is logged, and the point is
                    // kept.
                    if (isPointOnLine(prevPrev, prev, point, deviationInMeters)) {
                        optimizedTrks.remove(optimizedTrks.size() - 1);
                    }
                } catch (Exception e) {
                    log(AppUtils.class, Log.ERROR, "cannot test Trk: " + trk, e);
                }
            }
            // Every input point is appended, so the first and last track points always survive.
            optimizedTrks.add(trk);
        }
        log(AppUtils.class, Log.DEBUG, " Trks optimiert von " + trks.size() + " auf " + optimizedTrks.size() + " in "
                + Utils.getDuration(System.currentTimeMillis() - time));
        return optimizedTrks;
    }

    /**
     * Checks if the point (b) is on the line from point a to point c within a range of deviation
     * 
     * @param a
     *            the starting point of the line
     * @param b
     *            the point to check
     * @param c
     *            the ending point of the line
     * @param deviationInMeters
     *            punkt b darf max. deviationInMeters vom geraden teilstueck ab/c abweichen
     * @return true if b lies within the deviation, otherwise false
     */
    private static boolean isPointOnLine(GeoPoint a, GeoPoint b, GeoPoint c, int deviationInMeters) {
        // Works by bisection. Each pass takes the micro-degree midpoint of a and c and accepts b
        // if b is within deviationInMeters of it. Otherwise the endpoint farther from b is
        // replaced by the midpoint, halving the segment toward b. The search stops after 25 passes
        // or when b is equally far from both ends, returning false in those cases.
        boolean result = false;
        int count = 0;
        while (true) {
            if (++count > 25) { // loop iteration control
                break;
            }
            double distanceBA = AppUtils.getDistance(b, a);
            double distanceBC = AppUtils.getDistance(b, c);
            int gapLongitudeAC = a.getLongitudeE6() - c.getLongitudeE6();
            int gapLatitudeAC = a.getLatitudeE6() - c.getLatitudeE6();
            // The midpoint is a plain average of micro-degree values, with integer division
            // truncating toward zero, not a point on the great circle.
            GeoPoint middle = new GeoPoint(c.getLatitudeE6() + gapLatitudeAC / 2, c.getLongitudeE6() + gapLongitudeAC / 2);
            double lot = AppUtils.getDistance(b, middle);
            if (lot <= deviationInMeters) {// punkt liegt in akzeptablem bereich/deviation
                result = true;
                break;
            }
            // If b is nearer to a, the a half is kept by moving c to the middle. For example, with
            // a 1000 m and c 3000 m from b, c becomes the midpoint.
            if (distanceBA < distanceBC) {
                c = middle;
            } else if (distanceBA > distanceBC) {
                a = middle;
            } else {
                break;
            }
            if ((distanceBA == lot) && (distanceBC == lot)) {// schnittpunkte bzw. mittelpunkte gleichen sich, versuch abbrechen, ungueltiges ergebnis
                break;
            }
        }
        return result;
    }

    /**
     * Get a zero-width character to fill a string on whitespace or other characters for intermediate line breaks
     * 
     * @return zero-width character for replacing spacing signs
     */
    public static String getHyphen() {
        return new String("\u200B");
    }

    /**
     * Generates a new ID from the coordinates of the passed AbstractContentElement
     * 
     * @param node
     */
    public static void setIdFromCoordinates(AbstractContentElement node) {
        // Multiplies by 10000 and truncates, so only four decimal places count. The % 10000 then
        // keeps just those decimals. For lon 13.40495 and lat 52.52001, 134049 % 10000 = 4049 and
        // 525200 % 10000 = 5200, giving id 40495200. Java's % keeps the sign, so negative
        // coordinates give negative parts, and positions that agree in those four decimals get the
        // same id.
        int lon = (int) (node.getLongitude() * 10000.0);
        int lat = (int) (node.getLatitude() * 10000.0);
        lon = (int) (lon % 10000.0);
        lat = (int) (lat % 10000.0);
        int id = (int) (lon * 10000.0 + lat);
        node.setId(id);
    }

    /**
     * Generates an Adler32 checksum as long value for setting an ID
     * 
     * @param lon
     * @param lat
     * @return the checksum
     */
    public static long getCRCFromCoordinates(int lon, int lat) {
        Adler32 crc = new Adler32();
        // all four bytes of each int: update(int) would take only the lowest one
        crc.update(ByteBuffer.allocate(4).putInt(lon).array());
        crc.update(ByteBuffer.allocate(4).putInt(lat).array());
        return crc.getValue();
    }

}
