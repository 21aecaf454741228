/*
 * Routeguide element named "routeguide" with a COLOR attribute and header children for headline,
 * logo and help, accepting a routegraph, inputs, groups and locations as child elements.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Routeguide extends AbstractContentElement {
	private static final long serialVersionUID = -9159774712632531787L;

	public Routeguide(String color) {
		super(null, "routeguide", null);
		attributes.add(new Type("color", "COLOR", null, color));
		// The header entries start without values, and only the color is taken from the
		// constructor.
		childsHeader.add(new Type("headline", "TEXT", null, null));
		childsHeader.add(new Type("logo", "FILE", null, null));
		childsHeader.add(new Type("help", "TEXTAREA", null, null));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection("routegraph", "input", "group", "location");
	}
}
