/*
 * Location element named "location" with longitude and latitude attributes that start without a
 * value, plus label and icon children taken from the constructor.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Location extends AbstractContentElement {
	private static final long serialVersionUID = -6702426710844897197L;

	public Location(String label, String icon) {
		super(null, "location", null);
		attributes.add(new Type("longitude", "INT", null, null));
		attributes.add(new Type("latitude", "INT", null, null));
		childs.add(new Type("label", "TEXT", null, label));
		childs.add(new Type("icon", "FILE", null, icon));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		// No element names are passed, so a location lists no children.
		return StringUtils.toCollection();
	}
}
