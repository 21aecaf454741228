/*
 * SMS element named "sms" that stores its label, number and two icons as children, and builds
 * extra text for its selection entry from the label and number values.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class SMS extends AbstractContentElement {
	private static final long serialVersionUID = 3765452667926077418L;
	
	public SMS(String label, String number, String icon, String icon_active) {
		super(null, "sms", null);
		childs.add(new Type("label", "TEXT", null, label));
		childs.add(new Type("data", "TEXT", null, number));
		childs.add(new Type("icon", "FILE", null, icon));
		childs.add(new Type("icon_active", "FILE", null, icon_active));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}

	@Override
	public String getSelectNameAddInfo() {
		String addInfo = "";
		// Each value is followed by a space, so "Office" and "12345" give "Office 12345 " with a
		// trailing space; if there are no values, the result stays empty.
		for (String value : getTypeValues("label", "data")) {
			addInfo = addInfo+value+" ";
		}
		return addInfo;
	}

}
