/*
 * Container element named "imagerow" that adds no attributes or children of its own and lists
 * image and group as its accepted element names.
 */
package de.elteren.app.elements;

import java.util.Collection;

import utils.StringUtils;

public class ImageRow extends AbstractContentElement {

	private static final long serialVersionUID = 5927566445431910767L;

	public ImageRow() {
		super(null, "imagerow", null);
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[] { "image", "group" });
	}

}
