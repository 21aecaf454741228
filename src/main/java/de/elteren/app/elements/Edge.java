/*
 * Edge element with a distance, a direction and an icon, limited to the listed nested element
 * names.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Edge extends AbstractContentElement {

	private static final long serialVersionUID = -9159774712632531787L;
	/**
	 * Used only when the stored from_direction is not a parseable integer.
	 */
	public Integer fromDirectionCalculated = null;

	public Edge(Integer distance, String icon) {
		super(null, "edge", null);

		attributes.add(new Type("distance", Type.NUMBER, null, distance != null ? distance.toString() : null));
		attributes.add(new Type("from_direction", Type.NUMBER, null, null));

		childs.add(new Type("icon", Type.FILE, null, icon));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[]{"text", "audio", "trk",
			"poi_indoor", "poi_outdoor", "group", "Tour POI (Outdoor)", "POIs (Outdoor)"});
	}

	public double getProximityAlertRadius() {
		Integer proxAlertRadius = getDistance();
		// A missing or unparseable distance falls back to HINT_PROXIMITY_ALERT_RADIUS from
		// Constants.
		return proxAlertRadius != null ? proxAlertRadius : HINT_PROXIMITY_ALERT_RADIUS;
	}

	public int getFromDirection() {
		Integer fromDirection = getFromDirectionFromCMS();
		// 180 applies only when neither the stored value nor fromDirectionCalculated is available.
		return fromDirection == null ? 180 : fromDirection;
	}

	private Integer getFromDirectionFromCMS() {
		Integer integer;
		try {
			integer = Integer.parseInt(getFirstTypeValue("from_direction"));
		} catch (NumberFormatException e) {
			integer = fromDirectionCalculated;
		}
		return integer;
	}

}
