/*
 * Link element named "link" whose four children are added in a fixed order: label and url as TEXT,
 * then the normal and active icons as FILE.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Link extends AbstractContentElement {
	private static final long serialVersionUID = 1042059145174159775L;

	public Link(String label, String url, String icon, String icon_active) {
		super(null, "link", null);
		childs.add(new Type("label", "TEXT", null, label));
		childs.add(new Type("data", "TEXT", null, url));
		childs.add(new Type("icon", "FILE", null, icon));
		childs.add(new Type("icon_active", "FILE", null, icon_active));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		// No element names are passed, so nothing is listed as a child of a link.
		return StringUtils.toCollection();
	}
}
