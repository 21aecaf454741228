/*
 * Input element named "input" that keeps its sort value as an attribute and puts its label among
 * the header children rather than the plain children.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

public class Input extends AbstractContentElement {
	private static final long serialVersionUID = -2480268387086350605L;

	public Input(String type, String label, String sort) {
		super(null, "input", type);
		attributes.add(new Type("sort", "SORT", null, sort));
		childsHeader.add(new Type("label", "TEXT", null, label));
	}
}
