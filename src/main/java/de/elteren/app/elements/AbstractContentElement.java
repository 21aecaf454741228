/*
 * Base of all content elements, holding named Type values in three lists (attributes, childs,
 * childsHeader) plus an ordered list of nested elements. Subclass constructors create every Type
 * an element can carry, and addChild later fills them by name. All name lookups go through
 * getAllChildTypes, which first waits for isTypesLoaded and then searches header, childs and
 * attributes in that order. The typed getters read the first matching value as a string and parse
 * it. Most of them give null or "" when the value is missing or malformed, while the float and
 * double coordinate getters throw.
 */
package de.elteren.app.elements;

import de.elteren.app.Constants;
import de.elteren.app.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import utils.StringUtils;

public abstract class AbstractContentElement implements Constants, Serializable {

	private static final long serialVersionUID = -4027332186481146151L;

	/**
	 * While this is false, getAllChildTypes and isFooter block. It defaults to true, so lookups
	 * only wait after something clears it.
	 */
	public boolean isTypesLoaded = true;

	/**
	 * The constructor always puts a "type" entry here first.
	 */
	public ArrayList<Type> attributes = new ArrayList<Type>();
	public ArrayList<Type> childs = new ArrayList<Type>();
	public ArrayList<Type> childsHeader = new ArrayList<Type>();
	/**
	 * Nested elements in insertion order. getElements returns this list itself, so changes a
	 * caller makes to it change the element.
	 */
	private java.util.List<AbstractContentElement> elements = new ArrayList<AbstractContentElement>();
	public boolean elementsLoaded = false;
	protected String name;
	private Integer id;
	private boolean referencable;

	protected AbstractContentElement(Integer id, String name, String type) {
		this.id = id;
		this.name = name;
		// The "type" attribute is created even for a null type; Type.setValue then stores "".
		attributes.add(new Type("type", Type.TYPE, null, type));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Adds to the caller's collection and returns that same collection, so it must be modifiable.
	 */
	public Collection<String> addDefaultPossibleElementNames(Collection<String> possibleElementNames) {
		possibleElementNames.addAll(StringUtils.toCollection(new String[]{"trk", "poi_outdoor", "edge"}));
		return possibleElementNames;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public java.util.List<AbstractContentElement> getElements() {
		return this.elements;
	}

	public void addElement(AbstractContentElement element) {
		this.elements.add(element);
	}

	public void addElement(int position, AbstractContentElement element) {
		this.elements.add(position, element);
	}

	public void addElements(java.util.List<AbstractContentElement> subElements) {
		this.elements.addAll(subElements);
	}

	public void clearElements() {
		this.elements.clear();
	}

	/**
	 * Null means any nested element is allowed (see isChildPossible). A subclass returning an
	 * empty collection allows none.
	 */
	public Collection<String> getPossibleElementNames() {
		return null;
	}

	public boolean isChildPossible(String elementName) {
		Collection<String> possibleElementNames = getPossibleElementNames();
		return (possibleElementNames == null) || (possibleElementNames.contains(elementName));
	}

	/**
	 * Never adds new names. It copies id and value into the first same-named Type, searching
	 * attributes, then childs, then childsHeader. A name found in none of them is only reported on
	 * stderr, so subclasses must create placeholders for every name they load.
	 */
	public void addChild(Type aType) {
		// find type in attributes and update its id and value
		for (int i = 0; i < attributes.size(); i++) {
			Type type = attributes.get(i);
			if (type.name.equals(aType.name)) {
				type.id = aType.id;
				type.value = aType.value;
				return;
			}
		}

		// find type in childs and update its id and value
		for (int i = 0; i < childs.size(); i++) {
			Type type = childs.get(i);
			if (type.name.equals(aType.name)) {
				type.id = aType.id;
				type.value = aType.value;
				return;
			}
		}

		// find type in childsHeader and update its id and value
		for (int i = 0; i < childsHeader.size(); i++) {
			Type type = childsHeader.get(i);
			if (type.name.equals(aType.name)) {
				type.id = aType.id;
				type.value = aType.value;
				return;
			}
		}
		System.err
			.println("############################ AbstractContentElement.addChild(): cannot add unknown type "
					+ aType.name + " to element " + name + ", id = " + id);
	}

	/**
	 * Results are ordered first by typeNames, then by header, childs and attributes order. A name
	 * given twice yields its Types twice.
	 */
	public ArrayList<Type> getTypes(String... typeNames) {
		ArrayList<Type> allChilds = new ArrayList<Type>();
		for (String typeName : typeNames) {
			for (Type type : getAllChildTypes()) {
				if (typeName.equals(type.name)) {
					allChilds.add(type);
				}
			}
		}
		return allChilds;
	}

	public ArrayList<String> getTypeValues(String... typeNames) {
		ArrayList<String> allValues = new ArrayList<String>();
		for (Type type : getTypes(typeNames)) {
			allValues.add(type.getValue());
		}
		return allValues;
	}

	public Type getFirstType(String... typeNames) {
		return getFirstType(false, typeNames);
	}

	/**
	 * return type with first matching typeName, but in the order of typeNames.
	 */
	public Type getFirstType(boolean notEmpty, String... typeNames) {
		// With notEmpty set, a match whose unescaped value is empty is skipped and the search goes
		// on. For example, with headline "" and label "Go", the names {"headline","label"} return
		// the label Type.
		for (String typeName : typeNames) {
			for (Type type : getAllChildTypes()) {
				if (typeName.equals(type.name)) {
					if (!notEmpty) {
						return type;
					} else if (type.getValue().length() > 0) {
						return type;
					}
				}
			}
		}
		return null;
	}

	public String getFirstTypeValue(String... typeNames) {
		return getFirstTypeValue(false, typeNames);
	}

	private String getFirstTypeValue(boolean notEmpty, String... typeNames) {
		Type type = getFirstType(notEmpty, typeNames);
		// A missing Type and an empty value both give "", so callers cannot tell them apart.
		return type == null ? "" : type.getValue();
	}

	public ArrayList<Type> getAllChildTypes() {
		ArrayList<Type> allChilds = new ArrayList<Type>();
		// Waits before copying so that lists still being loaded are not read.
		waitUntilTypesLoaded();
		// This order decides which Type wins when a name appears in more than one list.
		allChilds.addAll(childsHeader);
		allChilds.addAll(childs);
		allChilds.addAll(attributes);
		return allChilds;
	}

	public String getSelectNameAddInfo() {
		// Returns the first non-empty value among these names, or "" if none.
		return getFirstTypeValue(true,
			new String[]{"headline", "label", "icon", "logo", "line", "data"});
	}

	public String getSelectName() {
		String name = getName();
		// Builds id-name-info: id 7, name "button" and label "Start" give "7-button-Start". A null
		// id prints as "null", and the result is cut to 50 characters.
		String selectName = getId() + "-" + name + "-" + getSelectNameAddInfo().trim();
		if (selectName.length() > 50) {
			selectName = selectName.substring(0, 50);
		}
		return selectName;
	}

	public Integer getInteger(String typeName) {
		Integer integer = null;
		try {
			// A missing value arrives as "", which fails to parse and yields null.
			integer = Integer.parseInt(getFirstTypeValue(typeName));
		} catch (NumberFormatException e) {
		}
		return integer;
	}

	public Double getDouble(String typeName) {
		Double d = null;
		try {
			d = Double.parseDouble(getFirstTypeValue(typeName));
		} catch (NumberFormatException e) {
		}
		return d;
	}

	public Double getDouble(String typeName, int digits) {
		String s = getFirstTypeValue(typeName);
		try {
			// Truncates rather than rounds: "12.3456" with digits 2 becomes "12.34". If the cut
			// goes past the end of the string, the whole value is parsed, so "12.3" stays 12.3; a
			// value without a point, such as "1234", is parsed whole.
			s = s.indexOf(".") < 0 ? s : s.substring(0, s.indexOf(".") + digits + 1);
		} catch (Exception e) {
		}
		Double d = null;
		try {
			d = Double.parseDouble(s);
		} catch (NumberFormatException e) {
		}
		return d;
	}

	/**
	 * Checks only the attributes, and matches any attribute whose value is "footer", whatever its
	 * name.
	 */
	public boolean isFooter() {
		waitUntilTypesLoaded();
		for (Type type : this.attributes) {
			if ("footer".equals(type.getValue())) {
				return true;
			}
		}
		return false;
	}

	public final Integer getLinkId() {
		// Returns null for elements that allow no nested elements, such as Address with its empty
		// collection. A null collection (anything allowed) or a non-empty one keeps the id.
		return getPossibleElementNames() != null && getPossibleElementNames().isEmpty() ? null : getId();
	}

	/**
	 * Expects map values to be String arrays. A missing key, a non-array value or an empty array
	 * all give null.
	 */
	protected String getFirstValue(java.util.Map aParameterMap, String aKey) {
		String value = null;
		try {
			value = ((String[])aParameterMap.get(aKey))[0];
		} catch (Exception e) {
		}
		return value;
	}

	public String getLabel() {
		return getFirstTypeValue(new String[]{"label"});
	}

    public String getLabelStart() {
        return getFirstTypeValue(new String []{"label_start"});
    }

    public String getLabelStop() {
        return getFirstTypeValue(new String[]{"label_stop"});
    }

	public String getIcon() {
		return getFileName(getFirstTypeValue(new String[]{"icon"}));
	}

    public String getIconActive() {
        return getFileName(getFirstTypeValue(new String []{"icon_active"}));
    }

	public String getIconMap() {
		String fileName = getFileName(getFirstTypeValue(new String[]{"icon_map"}));
		// getFileName maps a missing or one-character icon_map to null, which triggers the
		// fallback to "icon".
		if (fileName == null){
			fileName = getFileName(getFirstTypeValue(new String[]{"icon"}));
		}
		return fileName;
	}

	public String getDescription() {
		return getFirstTypeValue(new String[]{"description"});
	}

	public String getLogo() {
		return getFileName(getFirstTypeValue(new String[]{"logo"}));
	}

	public String getHeadline() {
		return getFirstTypeValue(new String[]{"headline"});
	}

	public String getHelp() {
		return getLinesAsString("help");
	}

	public java.util.List<String> getDatas() {
		return getTypeValues("data");
	}

	public String getData() {
		String value = null;
		try {
			// Without any "data" Type, getFirstType returns null and the caught exception makes
			// the result null.
			value = getFirstType("data").getValue();
		} catch (NullPointerException e) {
		}
		return value;
	}

	public void setData(String value) {
		// Requires the element to have a "data" Type; otherwise type is null here.
		Type type = getFirstType("data");
		type.setValue(value);
		addChild(type);
	}

    public String getText() {
        return getLinesAsString("line");
    }

	/**
	 * Joins the lines with newlines, so "a" and "b" give "a\nb". The leading separator added by
	 * the loop is stripped afterwards.
	 */
	private String getLinesAsString(String typeName) {
		String s = "";
		java.util.List<String> lines = getTypeValues(typeName);
		if (lines.isEmpty()) {
			return s;
		} else {
			for (String aLine : lines) {
				s += "\n" + aLine;
			}
			s = s.substring("\n".length());
			return s;
		}
	}

	/**
	 * Blocks until isTypesLoaded is set, polling every 100 ms.
	 */
	public void waitUntilTypesLoaded() {
		// There is no timeout. An interrupt does not end the wait; the loop just keeps polling.
		while (!isTypesLoaded) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
		}
	}

	public boolean isBold() {
		// Boolean.parseBoolean is true only for "true" in any case; a missing value ("") gives
		// false.
		return Boolean.parseBoolean(getFirstTypeValue(new String[]{"bold"}));
	}

	public boolean isShowExtern() {
		return Boolean.parseBoolean(getFirstTypeValue(new String[]{"show_extern"}));
	}

	public String getImage() {
		// Images and videos both read the first "data" value.
		return getFileName(getData());
	}

	public String getVideo() {
		return getFileName(getData());
	}

	public java.util.List<String> getAudios() {
		return getFileNames(getDatas());
	}

	public String getPrefName() {
		return getFirstTypeValue(new String[]{"pref_name"});
	}

	public boolean isEditable() {
		// An element is editable unless pref_name is exactly "undefined_list".
		return !"undefined_list".equals(getPrefName());
	}

	public String getType() {
		return getFirstTypeValue(new String[]{"type"});
	}

	public String getSortingType() {
		return getFirstTypeValue(new String[]{"sort"});
	}

	public java.util.List<String> getKeywords() {
		return StringUtils.fromCSV(getFirstTypeValue(new String[]{"keywords"}));
	}

	public Integer getReferenceId() {
		Integer integer = null;
		try {
			integer = Integer.parseInt(getFirstTypeValue(new String[]{"referenceId"}));
		} catch (NumberFormatException e) {
		}
		return integer;
	}

	public Integer getMax() {
		Integer integer = null;
		try {
			integer = Integer.parseInt(getFirstTypeValue(new String[]{"max"}));
		} catch (NumberFormatException e) {
		}
		return integer;
	}

	public Integer getDistance() {
		Integer integer = null;
		try {
			integer = Integer.parseInt(getFirstTypeValue(new String[]{"distance"}));
		} catch (NumberFormatException e) {
		}
		return integer;
	}

	public float getX() throws NumberFormatException {
		// A missing value is "", which throws NumberFormatException here instead of returning
		// null.
		return Float.parseFloat(getFirstTypeValue(new String[]{"x"}));
	}

	public float getY() throws NumberFormatException {
		return Float.parseFloat(getFirstTypeValue(new String[]{"y"}));
	}

	public String getLayoutPlan() {
		return getFileName(getFirstTypeValue(new String[]{"layoutplan"}));
	}

	public double getLongitude() throws NumberFormatException {
		return Double.parseDouble(getFirstTypeValue(new String[]{"longitude"}));
	}

	public void setLongitude(double longitude) {
		// Requires an existing longitude Type. The value is stored via Double.toString, so 7
		// becomes "7.0".
		Type type = getFirstType(new String[]{"longitude"});
		type.setValue(Double.toString(longitude));
		addChild(type);
	}

	public double getLongitudeNW() throws NumberFormatException {
		return Double.parseDouble(getFirstTypeValue(new String[]{"longitude_nw"}));
	}

	public double getLongitudeSE() throws NumberFormatException {
		return Double.parseDouble(getFirstTypeValue(new String[]{"longitude_se"}));
	}

	public double getLongitudeSpan() throws NumberFormatException {
		// SE minus NW for longitude, while latitude uses NW minus SE, so both spans are positive
		// when NW lies north-west of SE. For example, NW latitude 50.0 and SE 49.5 give 0.5.
		return getLongitudeSE() - getLongitudeNW();
	}

	public double getLatitude() throws NumberFormatException {
		return Double.parseDouble(getFirstTypeValue(new String[]{"latitude"}));
	}

	public void setLatitude(double latitude) {
		Type type = getFirstType(new String[]{"latitude"});
		type.setValue(Double.toString(latitude));
		addChild(type);
	}

	public double getLatitudeNW() throws NumberFormatException {
		return Double.parseDouble(getFirstTypeValue(new String[]{"latitude_nw"}));
	}

	public double getLatitudeSE() throws NumberFormatException {
		return Double.parseDouble(getFirstTypeValue(new String[]{"latitude_se"}));
	}

	public double getLatitudeSpan() throws NumberFormatException {
		return getLatitudeNW() - getLatitudeSE();
	}

	public Double getDistanceXY(AbstractContentElement aRow) {
		Double d = null;
		try {
			float x1 = getX();
			float y1 = getY();
			float x2 = aRow.getX();
			float y2 = aRow.getY();
			// Plane Euclidean distance: (0,0) and (3,4) give 5.0. The result is null if either
			// element lacks a parseable x or y.
			d = Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
		} catch (NumberFormatException e) {
		}
		return d;
	}

	public String getFunctionName() {
		return getFirstTypeValue(new String[]{"function_name"});
	}

	private String getFileName(String value) {
		// Null, empty and one-character values all count as no file.
		return value == null || value.length() <= 1 ? null : value;
	}

	/**
	 * Keeps the input order and drops the values that getFileName rejects.
	 */
	private java.util.List<String> getFileNames(java.util.List<String> values) {
		ArrayList<String> list = new ArrayList<String>();
		for (String value : values) {
			String s = getFileName(value);
			if (s != null) {
				list.add(s);
			}
		}
		return list;
	}

	@Override
	public boolean equals(Object o) {
		// With a non-null id, elements are equal when their ids are equal. Without one, only the
		// same instance is equal.
		if (o instanceof AbstractContentElement) {
			if (getId() != null) {
				AbstractContentElement d = (AbstractContentElement)o;
				return this.getId().equals(d.getId());
			} else {
				return super.equals(o);
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// The id value itself serves as the hash, matching the id-based equals.
		return getId() != null ? getId() : super.hashCode();
	}

	@Override
	public String toString() {
		// Missing coordinates print as empty strings, for example "poi (id=3,,)".
		String s = name + " (id=" + id;
		s += "," + getFirstTypeValue(new String[]{"longitude"});
		s += "," + getFirstTypeValue(new String[]{"latitude"});
		s += ")";
		return s;
	}

	public boolean isReferencable() {
		return referencable;
	}

	public void setReferencable(boolean referencable) {
		this.referencable = referencable;
	}

}
