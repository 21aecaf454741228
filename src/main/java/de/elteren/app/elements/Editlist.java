/*
 * Edit list element identified by its pref_name; it may contain input, note and group elements and
 * shows its pref_name in select names.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Editlist extends AbstractContentElement {

	private static final long serialVersionUID = -2480268387086350605L;

	public Editlist(String pref_name) {
		super(null, "editlist", null);
		childs.add(new Type("pref_name", Type.PREF_NAME, null, pref_name));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[]{"input", "note", "group"});
	}

	@Override
	public String getSelectNameAddInfo() {
		// Joins every pref_name value, each followed by a space, so "shopping" gives "shopping ".
		// getSelectName trims the trailing space.
		String addInfo = "";
		for (String value : getTypeValues("pref_name")) {
			addInfo += value + " ";
		}
		return addInfo;
	}

}
