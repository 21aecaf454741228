/*
 * Route element named "route" with one COLOR attribute, accepting locations, outdoor points,
 * tracks and groups as children, including labeled entries such as "Tour POI (Outdoor)".
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Route extends AbstractContentElement {
	private static final long serialVersionUID = -9159774712632531787L;

	public Route(String color) {
		super(null, "route", null);
		attributes.add(new Type("color", "COLOR", null, color));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection("location", "poi_outdoor", "trk", "group", "POIs (Outdoor)", "Tour POI (Outdoor)");
	}
}
