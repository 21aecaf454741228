/*
 * Static helpers that filter element and Type lists by name or type and render values as SQL
 * literals and comparisons. Others classify file names by extension against the lists in
 * Constants, convert dates with a pattern and format a millisecond duration. The three filters
 * share one shape: each row matching any of the given keys is kept once, in input order, and a
 * null list gives an empty result.
 */
package utils;

import de.elteren.app.Constants;
import de.elteren.app.Type;
import de.elteren.app.elements.AbstractContentElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils implements Constants{

// extract lists (name, type)

	public static List<AbstractContentElement> getByName(List<AbstractContentElement> data, String... names) {
		// A null entry in names throws NullPointerException, since equals is called on it; the
		// break keeps a row from being added twice when names repeat.
		List<AbstractContentElement> list = new ArrayList<>();
		if (data != null) {
			for (AbstractContentElement row: data) {
				for (String name: names) {
					if (name.equals(row.getName())) {
						list.add(row);
						break;
					}
				}
			}
		}
		return list;
	}


	public static List<AbstractContentElement> getByType(List<AbstractContentElement> data, String... types) {
		List<AbstractContentElement> list = new ArrayList<>();
		if (data != null) {
			for (AbstractContentElement row: data) {
				for (String type: types) {
					if (type.equals(row.getType())) {
						list.add(row);
						break;
					}
				}
			}
		}
		return list;
	}


	public static List<Type> getTypesByName(List<Type> data, String... names) {
		List<Type> list = new ArrayList<>();
		if (data != null) {
			for (Type type: data) {
				for (String name: names) {
					if (name.equals(type.name)) {
						list.add(type);
						break;
					}
				}
			}
		}
		return list;
	}

	public static String getWhereValue(Object o) {
		// Builds an SQL comparison: null gives "IS NULL", 5 gives "= 5", and a'b gives "= 'a''b'".
		return o == null ? "IS "+ getValue(o) : "= "+ getValue(o);
	}


	public static String getValue(Object o) {

		// Only null, Integer and String are handled; any other type throws ClassCastException. A
		// quote is doubled, as SQLite reads it (a backslash escapes nothing there).
		return o == null ? "NULL" : o instanceof Integer ? String.valueOf(o) : "'"+ ((String) o).replace("'", "''")+"'";
	}

	/**
	 * Two nulls are equal, and null never equals a non-null value.
	 */
	public static boolean equals(Object o1, Object o2) {
		return o1 != null ? o1.equals(o2) : o2 == null;
	}


	public static boolean isImage4App(String fileName) {
		return isFileType4App(fileName, FILETYPES_IMAGE);
	}

	public static boolean isAudio4App(String fileName) {
		return isFileType4App(fileName, FILETYPES_AUDIO);
	}

	public static boolean isVideo4App(String fileName) {
		return isFileType4App(fileName, FILETYPES_VIDEO);
	}

	private static boolean isFileType4App(String fileName, String[] fileTypes) {

		boolean result = false;

		if (fileName != null) {
			for (String fileType: fileTypes) {
				// Matches on the lower-cased suffix, so "X.PNG" matches an entry "png" but never
				// an entry "PNG".
				if (fileName.toLowerCase().endsWith(fileType)) {
					result = true;
					break;
				}
			}
		}
		return result;

	}

	public static String date2String(Date date, String pattern) {
		// A new formatter is made on each call, so none is shared between threads; the default
		// locale and time zone apply.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}

	public static Date string2Date(String date, String pattern) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Throws ParseException when the start of the text does not match the pattern; text after
		// a match is ignored.
		return sdf.parse(date);
	}

	/**
	 * Splits milliseconds into hours, minutes, seconds and millis, leaving out zero parts except
	 * millis: 3723004 gives "1h 2min 3s 4ms" and 5000 gives "5s 0ms".
	 */
	public static String getDuration(long l) {

		long hours, mins, secs, millis;
		hours = l/(60*60*1000);
		l = l % (60*60*1000);

		mins = l/(60*1000);
		l = l % (60*1000);

		secs = l/(1000);
		millis = l % (1000);

		return (hours == 0 ? "" : hours+"h ") + (mins == 0 ? "" : mins+"min ") + (secs == 0 ? "" : secs+"s ") + millis +"ms";
	}


}
