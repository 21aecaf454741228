/*
 * Function element that carries a function name, label, icons, header data, a pref_name and a TEXT
 * data value.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

public class Function extends AbstractContentElement {

	private static final long serialVersionUID = 3765452667926077418L;

	public Function(String type, String name, String icon, String icon_active, String label, String headline,
			String logo, String pref_name, String data) {
		super(null, "function", type);

		// The name parameter becomes the function_name value; the element's own name stays
		// "function".
		childs.add(new Type("function_name", Type.FUNCTION_NAME, null, name));
		childs.add(new Type("label", Type.TEXT, null, label));
		childs.add(new Type("icon", Type.FILE, null, icon));
		childs.add(new Type("icon_active", Type.FILE, null, icon_active));
		childsHeader.add(new Type("headline", Type.TEXT, null, headline));
		childsHeader.add(new Type("logo", Type.FILE, null, logo));
		// Empty placeholder, so that addChild can fill the help text later.
		childsHeader.add(new Type("help", Type.TEXTAREA, null, null));
		childs.add(new Type("pref_name", Type.PREF_NAME, null, pref_name));
		childs.add(new Type("data", Type.TEXT, null, data));

	}
}
