/*
 * Renders objects, collections, maps and arrays as readable text and splits delimited strings back
 * into lists. toString picks a format from the runtime type. Collections, maps and object arrays
 * go through getSeparatedValues, which calls toString on each element, so nested structures are
 * rendered recursively. Also reads a whole file into one string and counts occurrences of a
 * character.
 */
package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StringUtils {


	/**
	 * Null yields null, not "null". A list of 1 and 2 gives "(1,2)", a map {a=1} gives "(a=1)", an
	 * Object array gives "[1,2]" and a float array gives "1.0,2.0" without brackets.
	 */
	public static String toString(Object o) {

		String result;

		if (o == null) {
			result = null;
		} else {
			if (o instanceof Collection) {
				result = "("+getCSV((Collection) o)+")";
			} else if (o instanceof Map) {
				Map m = (Map) o;
				String s = "";
				for (Object key: m.keySet()) {
					s += ","+toString(key)+"="+toString(m.get(key));
				}
				result = "("+ (s.length() == 0 ? s : s.substring(1)) + ")";
			} else {
				// Arrays are detected by trying casts: a failed cast throws ClassCastException,
				// which moves on to the next attempt. Primitive arrays other than float[] end in
				// their own toString.
				try {
					result = array2String((Object[]) o);
				} catch (Exception e) {
					try {
						result = array2String((float[]) o);
					} catch (Exception f) {
						result = o.toString();
					}
				}

			}
		}

		return result;

	}

	private static <T> String array2String(float[] o) {

		String result;

		if (o != null) {
			String s = "";
			for (float f: o) {
				s +=","+ f;
			}
			result = s.length() == 0 ? s : s.substring(",".length());
		} else {
			result = "null";
		}

		return result;
	}

	private static <T> String array2String(T[] o) {

		String result;

		if (o == null) {
			result = "null";
		} else {
			String s = "[";

			if (o.length > 0) {
				// Only the first element is checked; an array of stack trace elements is laid out
				// one per line, each indented by a tab.
				if (o[0] instanceof StackTraceElement) {
					s += "\t" + getSeparatedValues(toCollection(o), "\n\t");
				} else {
					s += getCSV(toCollection(o));
				}
			}
			s+= "]";
			result = s;
		}

		return result;

	}

	public static <T> Collection<T> toCollection(T... o) {

		Collection<T> result;

		if (o == null) {
			result = null;
		} else {
			result = new ArrayList<T>();

			for (int i = 0; i < o.length; i++) {
				result.add(o[i]);
			}
		}
		return result;

	}

	/**
	 * Puts the separator before every item, then cuts off the first one: "a" and "b" with ";"
	 * build ";a;b" and return "a;b". A null or empty collection gives "".
	 */
	public static <T> String getSeparatedValues(Collection<T> c, String trenner) {

		String s = "";

		if (c != null) {
			for (T o: c) {
				s = s+ trenner + (toString(o));
			}
		}

		return s.length() == 0 ? s : s.substring(trenner.length());
	}

	public static <T> String getCSV(Collection<T> c) {

		return getSeparatedValues(c, ",");
	}

	public static <T> String getCSV(T[] c) {

		return getSeparatedValues(Arrays.asList(c), ",");
	}


	public static List<String> fromCSV(String s) {

		List<String> result = new ArrayList<String>();

		if (s != null) {
			// StringTokenizer skips empty fields, so "a,,b" gives [a, b]; null gives an empty
			// list.
			StringTokenizer st = new StringTokenizer(s, ",");
			while (st.hasMoreTokens()) {
				result.add(st.nextToken());
			}
		}

		return result;

	}

	/**
	 * Unlike fromCSV, keeps empty fields. Delimiters come back as tokens, and a delimiter at the
	 * start or after another delimiter adds "". For example ",a,," gives ["", "a", "", ""]. A
	 * delimiter token is compared to the whole delimiter string, so this expects a
	 * single-character delimiter.
	 */
	public static ArrayList<String> tokenize(String s, String delimiter) {
		boolean previousTokenWasDelim = true;

		ArrayList<String> lines = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(s, delimiter, true);
		int countTokens = st.countTokens();
		String token;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token.equals(delimiter)) {
				if (previousTokenWasDelim) {
					lines.add("");
				}
				previousTokenWasDelim = true;
				continue;
			}
			lines.add(token);
			previousTokenWasDelim = false;
		}

		// A trailing delimiter adds a final "", while an empty input string yields an empty list.
		if (previousTokenWasDelim && countTokens > 0) {
			lines.add("");
		}
		return lines;

	}
	/**
	 * Lines are joined with no terminators, and the file is decoded with the platform default
	 * charset. Progress and elapsed time are printed to standard output.
	 */
	public static String getString(File file) throws IOException {

		long time = System.currentTimeMillis();
		System.out.println("-------------read file: "+file);
		FileReader is=new FileReader(file);
		BufferedReader bufferedReader=new BufferedReader(is);

		StringBuffer result = new StringBuffer();
		String line;
		do
		{
			line=bufferedReader.readLine();
			if (line != null) {
				result.append(line);
			}
		}while(line!=null);
		is.close();
		System.out.println("read " + file.getName() + " in " + Utils.getDuration(System.currentTimeMillis() - time));

		return result.toString();

	}


	/**
	 * Cuts s after each found occurrence until none is left; count starts at -1 because the last
	 * pass finds nothing. For 'a' in "banana" the passes find indices 1, 1, 1 and -1, giving 3.
	 */
	public static int countChar(char c, String s) {
		int index = -1;
		int count = -1;
		do {
			s = s.substring(index+1);
			index = s.indexOf(c);
			count++;
		} while (index > -1);
		return count;
	}



}
