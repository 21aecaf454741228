/*
 * Indoor point of interest that reuses the List layout under the name "poi_indoor" with no sort or
 * reference values. It then adds a layout plan file, x and y attributes and a map icon child that
 * has no value.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

public class POI_Indoor extends List {
	private static final long serialVersionUID = -8163077962169864831L;

	public POI_Indoor(String label, String description, String icon, String icon_active, String headline, String logo, String help, String layoutplan, Double x, Double y) {
		super("poi_indoor", label, description, icon, icon_active, headline, logo, help, null, null);
		attributes.add(new Type("layoutplan", "FILE", null, layoutplan));
		attributes.add(new Type("x", "INT", null, String.valueOf(x)));
		attributes.add(new Type("y", "INT", null, String.valueOf(y)));
		childs.add(new Type("icon_map", "FILE", null, null));
	}
}
