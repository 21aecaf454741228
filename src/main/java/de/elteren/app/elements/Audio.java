/*
 * Audio element with start and stop labels and icons and a FILE "data" child that getAudios reads.
 * It takes no nested elements.
 */
package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

public class Audio extends AbstractContentElement {

	private static final long serialVersionUID = -7689320706066283102L;

	public Audio(String type, String label_start, String label_stop, String icon_start, String icon_stop, String data) {
		super(null, "audio", type);
		childs.add(new Type("label_start", Type.TEXT, null, label_start));
		childs.add(new Type("label_stop", Type.TEXT, null, label_stop));
		// These are named icon_start and icon_stop, so getIcon, which looks up "icon", finds
		// nothing here and returns null.
		childs.add(new Type("icon_start", Type.FILE, null, icon_start));
		childs.add(new Type("icon_stop", Type.FILE, null, icon_stop));
		childs.add(new Type("data", Type.FILE, null, data));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection(new String[0]);
	}

}
