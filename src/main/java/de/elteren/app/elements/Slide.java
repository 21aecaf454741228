/*
 * Slide element named "slide" whose single data child holds the url as TEXT; it lists no child
 * element names.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Slide extends AbstractContentElement {
	private static final long serialVersionUID = 3765452667926077418L;

	public Slide(String url) {
		super(null, "slide", null);
		childs.add(new Type("data", "TEXT", null, url));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}

}
