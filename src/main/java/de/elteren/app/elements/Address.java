/*
 * Address element whose text sits in one TEXTAREA "data" child. Its empty possible-names
 * collection forbids nested elements, so getLinkId returns null.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Address extends AbstractContentElement {

	private static final long serialVersionUID = 3765452667926077418L;
	
	public Address(String data) {
		super(null, "address", null);
		childs.add(new Type("data", Type.TEXTAREA, null, data));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[0]);
	}

}
