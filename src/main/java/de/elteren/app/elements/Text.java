/*
 * Text element named "text" that holds the bold flag as a BOOLEAN attribute and all lines in one
 * TEXTAREA child.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Text extends AbstractContentElement {
	private static final long serialVersionUID = -2480268387086350605L;

	public Text(boolean bold, String lines) {
		super(null, "text", null);
	    // Boolean.toString turns the primitive into "true" or "false", so this value is never
	    // null.
	    attributes.add(new Type("bold", "BOOLEAN", null, Boolean.toString(bold)));
	    childs.add(new Type("line", "TEXTAREA", null, lines));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}
}
