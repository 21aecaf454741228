/*
 * Map element named "map" whose four attributes come from nullable arguments. It lists the element
 * names it accepts as children, both lowercase names and labeled entries such as "POIs (Outdoor)".
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Map extends AbstractContentElement {
	private static final long serialVersionUID = -9159774712632531787L;

	public Map(String sort, Integer referenceId, Integer max, Integer distance) {
		super(null, "map", null);
		attributes.add(new Type("sort", "SORT", null, sort));
		// Each Integer becomes its decimal text, so a max of 25 is stored as "25"; a null argument
		// leaves the value null instead of throwing.
		attributes.add(new Type("referenceId", "INT", null, referenceId != null ? referenceId.toString() : null));
		attributes.add(new Type("max", "INT", null, max != null ? max.toString() : null));
		attributes.add(new Type("distance", "INT", null, distance != null ? distance.toString() : null));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection("usermap", "poi_outdoor", "location", "tour", "route", "group", "POIs (Outdoor)", "Tour (Outdoor)", "Tour POI (Outdoor)");
	}
}
