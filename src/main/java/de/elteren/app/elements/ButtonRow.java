/*
 * Button row element that only adds a type and the list of element names it may contain, which
 * isChildPossible checks.
 */
package de.elteren.app.elements;

import java.util.Collection;

import utils.StringUtils;

public class ButtonRow extends AbstractContentElement {

	private static final long serialVersionUID = 5927566445431910767L;

	public ButtonRow(String type) {
		super(null, "buttonrow", type);
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[]{"button", "audio"
			, "function", "video", "group", "link", "email", "telephone", "sms"});
	}
}
