/*
 * Note element named "note" that passes its radio flag through unchanged as a BOOLEAN attribute
 * and keeps its text in a TEXT data child.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Note extends AbstractContentElement {
	private static final long serialVersionUID = -9159774712632531787L;

	public Note(String radio, String text) {
		super(null, "note", null);
		attributes.add(new Type("radio", "BOOLEAN", null, radio));
		childs.add(new Type("data", "TEXT", null, text));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}
}
