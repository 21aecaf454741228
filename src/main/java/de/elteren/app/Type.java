/*
 * Holds one named, typed value of a content element, with its value always stored as a non-null
 * string. Both constructors pass the raw values through setValue, which picks one value according
 * to the type. The getters then render the stored string for different targets: unescaped text,
 * HTML, XML or a database literal. The content elements keep these objects in lists, and
 * AbstractContentElement.addChild overwrites their public id and value fields in place.
 */
package de.elteren.app;

import java.io.Serializable;

public class Type implements Constants, Serializable {

	public static final String FUNCTION_NAME = "FUNCTION_NAME";
	public static final String MAP = "MAP";
	public static final String SORT = "SORT";
	public static final String TEXT = "TEXT";
	public static final String TEXTAREA = "TEXTAREA";
	public static final String PREF_NAME = "PREF_NAME";
	public static final String BOOLEAN = "BOOLEAN";
	public static final String ROUTEGUIDE = "ROUTEGUIDE";
	public static final String FILE = "FILE";
	public static final String COLOR = "COLOR";
	/**
	 * The constant NUMBER holds the tag "INT", so stored type strings compare against "INT", not
	 * "NUMBER".
	 */
	public static final String NUMBER = "INT";
	public static final String TYPE = "TYPE";


	private static final long serialVersionUID = -4438742225116480043L;

	public Integer id;
	public String name;
	public String type;
	public Integer length;
	public String value;

	public Type(Integer id, String name, String type, Integer length, String... values) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.length = length;
		setValue(values);
	}

	public Type(String name, String type, Integer length, String... values) {
		this(null, name, type, length, values);
	}

	public final String getPK() {
		return "";
	}

	@Override
	public String toString() {
		return name + " (id=" + id + ")" + ", type: " + type + ", length: " + length + ", value: " + value;
	}

	public String getValue() {
		// Turns literal two-character escape sequences into real characters. A stored
		// backslash-r-backslash-n becomes one newline, backslash-t becomes a tab and
		// backslash-quote becomes a quote. A lone backslash-n is left as it is.
		return value.replace("\\r\\n", "\n").replace("\\t", "\t").replace("\\\"", "\"");
	}

	public String getValueAsHTML() {
		// Only real quotes become &quot; and backslash-t sequences become tabs; other escape
		// sequences pass through unchanged.
		return value.replace("\"", "&quot;").replace("\\t", "\t");
	}

	public String getValueAsXML() {
		// The raw stored value is wrapped unchanged, with no unescaping.
		return "<![CDATA[" + value + "]]>";
	}

	public String getValue4DB() {
		// Doubles every backslash, so a stored a\tb is written as a\\tb.
		return value.replace("\\", "\\\\");
	}

	/**
	 * BOOLEAN is "true" when some element is exactly "true", otherwise "". FILE prefers a non-empty
	 * second value, so {"a.png","b.png"} gives "b.png". Any other type takes the first value and
	 * reads "null" as no value. Every type except BOOLEAN needs at least one element.
	 */
	public void setValue(String... values) {
		// A null array ends up as "" through the check at the end.
		if (values == null)
			value = null;
		else if (BOOLEAN.equals(type)) {
			value = null;
			for (String aValue : values) {
				if ("true".equals(aValue)) {
					value = aValue;
					break;
				}
			}
		} else if (FILE.equals(type)) {
			// values[0] is read first, so an empty array throws here.
			value = values[0];
			if (values.length > 1 && values[1].length() > 0) {
				value = values[1];
			}
		} else
			value = "null".equals(values[0]) ? null : values[0];

		// Guarantees that value is never null after setValue, so the getters above can call
		// replace on it.
		if (value == null) {
			value = "";
		}
	}
}
