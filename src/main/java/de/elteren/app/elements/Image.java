/*
 * Image element named "image" that keeps the url as a FILE child under "data", next to a TEXTAREA
 * label child with no value.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Image extends AbstractContentElement {
	private static final long serialVersionUID = 3765452667926077418L;

	public Image(String icon, String url, String type) {
		super(null, "image", type);
		childs.add(new Type("data", "FILE", null, url));
		childs.add(new Type("label", "TEXTAREA", null, null));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		// No element names are passed here, unlike containers such as ImageRow, which list the
		// names they accept.
		return StringUtils.toCollection();
	}

}
