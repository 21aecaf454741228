/*
 * Tour element named "tour" with one COLOR attribute, accepting tracks, outdoor points, edges and
 * groups as child element names, including labeled entries such as "POIs (Outdoor)".
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Tour extends AbstractContentElement {
	private static final long serialVersionUID = -2182834349005753847L;

	public Tour(String color) {
		super(null, "tour", null);
		attributes.add(new Type("color", "COLOR", null, color));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection("trk", "poi_outdoor", "edge", "group", "POIs (Outdoor)", "Tour POI (Outdoor)");
	}

}
