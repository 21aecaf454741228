/*
 * Child element holding only a referenceId attribute; it allows no nested elements, so getLinkId
 * returns null.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Child extends AbstractContentElement {

	private static final long serialVersionUID = 5396683614416029568L;

	public Child(Integer referenceId) {
		super(null, "child", null);
		// A null reference is stored as "", which getReferenceId reads as null.
		attributes.add(new Type("referenceId", Type.NUMBER, null, referenceId == null ? null : Integer.toString(referenceId)));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[0]);
	}

}
