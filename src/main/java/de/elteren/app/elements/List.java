/*
 * List element whose constructor fills three groups of Type entries: attributes for sort,
 * reference and limits; plain children for label, description and icons; and header children for
 * headline, logo, help and two further text slots that start without a value. The protected
 * constructor takes the element name, so POI_Indoor and POI_Outdoor build the same layout under
 * their own names, while the public constructor fixes the name to "list".
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

public class List extends AbstractContentElement {
	private static final long serialVersionUID = -7372405535650394392L;

	protected List(String name, String label, String description, String icon, String icon_active, String headline, String logo, String help, String sort, Integer referenceId) {
		super(null, name, null);

		attributes.add(new Type("sort", "SORT", null, sort));
		// A null referenceId is stored as a null value instead of throwing; otherwise 42 becomes
		// "42".
		attributes.add(new Type("referenceId", "INT", null, referenceId != null ? referenceId.toString() : null));
		// max and distance start with no value here, while Map fills the same names from its
		// arguments.
		attributes.add(new Type("max", "INT", null, null));
		attributes.add(new Type("distance", "INT", null, null));
		childs.add(new Type("label", "TEXT", null, label));
		childs.add(new Type("description", "TEXT", null, description));
		childs.add(new Type("icon", "FILE", null, icon));
		childs.add(new Type("icon_active", "FILE", null, icon_active));
		childsHeader.add(new Type("headline", "TEXT", null, headline));
		childsHeader.add(new Type("logo", "FILE", null, logo));
		childsHeader.add(new Type("help", "TEXTAREA", null, help));
		childsHeader.add(new Type("keywords", "TEXT", null, null));
		childsHeader.add(new Type("advertisedIds", "TEXT", null, null));
	}

	public List(String label, String description, String icon, String icon_active, String headline, String logo, String help, String sort, Integer referenceId) {
		this("list", label, description, icon, icon_active, headline, logo, help, sort, referenceId);
	}
}
