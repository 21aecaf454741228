/*
 * Opening element named "opening" whose only content is one TEXTAREA data child holding the given
 * text, and which lists no child element names.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Opening extends AbstractContentElement {
	private static final long serialVersionUID = 3765452667926077418L;

	public Opening(String text) {
		super(null, "opening", null);
		childs.add(new Type("data", "TEXTAREA", null, text));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}

}
