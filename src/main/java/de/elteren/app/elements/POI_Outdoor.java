/*
 * Outdoor point of interest built on the List layout under "poi_outdoor". It adds coordinate
 * attributes, a proximity alert radius and a map icon, the last two without values, and reads the
 * radius back as a number.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

public class POI_Outdoor extends List {
	private static final long serialVersionUID = -8163077962169864831L;

	public POI_Outdoor(String label, String description, String icon, String icon_active, String headline, String logo, String help, Double longitude, Double latitude) {
		super("poi_outdoor", label, description, icon, icon_active, headline, logo, help, null, null);
		attributes.add(new Type("longitude", "INT", null, String.valueOf(longitude)));
		attributes.add(new Type("latitude", "INT", null, String.valueOf(latitude)));
		attributes.add(new Type("prox_alert_radius", "INT", null, null));
		childs.add(new Type("icon_map", "FILE", null, null));
	}

	public double getProximityAlertRadius() {
		// It starts from the inherited default, so a stored value that does not parse, such as
		// "abc", yields that default, while "150" yields 150.0.
		double d = POI_PROXIMITY_ALERT_RADIUS;
		try {
			d = Double.parseDouble(getFirstTypeValue("prox_alert_radius"));
		} catch (NumberFormatException e) {
			// ignore faulty value
		}
		return d;
	}
}
