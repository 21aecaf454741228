/*
 * Preferences element named "preferences" that adds no attributes or children of its own and lists
 * no child element names.
 */
package de.elteren.app.elements;

import java.util.Collection;

import utils.StringUtils;

public class Preferences extends AbstractContentElement {
	private static final long serialVersionUID = 5927566445429410767L;

	public Preferences() {
		super(null, "preferences", null);
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}
}
