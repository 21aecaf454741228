/*
 * Group element named "group" whose given label is stored as its only TEXT child when it is
 * constructed.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

public class Group extends AbstractContentElement {

	private static final long serialVersionUID = 5927566493731910767L;

	public Group(String type, String label) {
		super(null, "group", type);
		childs.add(new Type("label", "TEXT", null, label));
	}
}
