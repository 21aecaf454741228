/*
 * User map element named "usermap" that stores its image file and the coordinates of its
 * north-west and south-east corners as children rather than attributes.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Usermap extends AbstractContentElement {
	private static final long serialVersionUID = -8163077962169864831L;

	public Usermap(String url, Double longitude_nw, Double latitude_nw, Double longitude_se, Double latitude_se) {
		super(null, "usermap", null);
		childs.add(new Type("data", "FILE", null, url));
		// Each Double is turned into text with String.valueOf, so 7.25 is stored as "7.25", and
		// the same applies to the other three corner values.
		childs.add(new Type("longitude_nw", "INT", null, String.valueOf(longitude_nw)));
		childs.add(new Type("latitude_nw", "INT", null, String.valueOf(latitude_nw)));
		childs.add(new Type("longitude_se", "INT", null, String.valueOf(longitude_se)));
		childs.add(new Type("latitude_se", "INT", null, String.valueOf(latitude_se)));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}
}
