/*
 * Gallery element with no Types beyond its type attribute; it may contain image, imagerow and
 * group elements.
 */
package de.elteren.app.elements;

import java.util.Collection;

import utils.StringUtils;

public class Gallery extends AbstractContentElement {

	private static final long serialVersionUID = 5927566445431910767L;

	public Gallery() {
		super(null, "gallery", null);
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[]{"image", "imagerow", "group"});
	}

}
