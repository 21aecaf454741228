/*
 * Routegraph element named "routegraph" with no fields of its own, accepting tours, edges, indoor
 * and outdoor points, tracks and groups as child element names.
 */
package de.elteren.app.elements;

import java.util.Collection;

import utils.StringUtils;

public class Routegraph extends AbstractContentElement {
	private static final long serialVersionUID = -9159774712632531787L;

	public Routegraph() {
		super(null, "routegraph", null);
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection("tour", "edge", "poi_indoor", "poi_outdoor", "trk", "group", "POIs (Outdoor)", "Tour POI (Outdoor)");
	}
}
