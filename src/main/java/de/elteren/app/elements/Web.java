/*
 * Web element named "web" that holds the url as a TEXT data child next to a show_extern BOOLEAN
 * attribute with no value.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Web extends AbstractContentElement {

	private static final long serialVersionUID = 1042059145174159775L;

	public Web(String url) {
		super(null, "web", null);
		attributes.add(new Type("show_extern", "BOOLEAN", null, null));
		childs.add(new Type("data", "TEXT", null, url));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}

}
