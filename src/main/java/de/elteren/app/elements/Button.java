/*
 * Button element whose constructor creates every Type a button can carry. Sorting and numeric
 * settings go into attributes, the label and icons into childs, and the header data into
 * childsHeader. Because addChild only updates existing names, these entries also define what can
 * be loaded later.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

public class Button extends AbstractContentElement {

	private static final long serialVersionUID = 8542348340667546863L;

	public Button(String type, String label, String icon, String icon_active, String headline, String logo,
			String sort, Integer referenceId, Integer max, Integer distance) {
		super(null, "button", type);

		attributes.add(new Type("sort", Type.SORT, null, sort));

		// Numbers are kept as strings, and a null becomes "", which getReferenceId, getMax and
		// getDistance then read as null.
		attributes.add(new Type("referenceId", Type.NUMBER, null, referenceId != null ? referenceId.toString() : null));
		attributes.add(new Type("max", Type.NUMBER, null, max != null ? max.toString() : null));
		attributes.add(new Type("distance", Type.NUMBER, null, distance != null ? distance.toString() : null));

		childs.add(new Type("label", Type.TEXT, null, label));
		childs.add(new Type("icon", Type.FILE, null, icon));
		childs.add(new Type("icon_active", Type.FILE, null, icon_active));
		childsHeader.add(new Type("headline", Type.TEXT, null, headline));
		childsHeader.add(new Type("logo", Type.FILE, null, logo));
		// Created empty so that addChild can later fill help, keywords and advertisedIds; without
		// these placeholders, those values would be rejected.
		childsHeader.add(new Type("help", Type.TEXTAREA, null, null));
        childsHeader.add(new Type("keywords", Type.TEXT, null, null));
        childsHeader.add(new Type("advertisedIds", Type.TEXT, null, null));
	}
}
