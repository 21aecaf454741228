/*
 * Email element keeping the address as a TEXT "data" child. It takes no nested elements and shows
 * label and address in select names.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Email extends AbstractContentElement {

	private static final long serialVersionUID = 3765452667926077418L;

	public Email(String label, String email, String icon, String icon_active) {
		super(null, "email", null);

		childs.add(new Type("label", Type.TEXT, null, label));
		childs.add(new Type("data", Type.TEXT, null, email));
		childs.add(new Type("icon", Type.FILE, null, icon));
		childs.add(new Type("icon_active", Type.FILE, null, icon_active));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[0]);
	}

	@Override
	public String getSelectNameAddInfo() {
		String addInfo = "";
		// Label values come first, then data values, each followed by a space; getSelectName trims
		// the end.
		for (String value : getTypeValues("label", "data")) {
			addInfo += value + " ";
		}
		return addInfo;
	}

}
