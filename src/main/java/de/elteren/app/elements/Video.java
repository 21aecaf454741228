package de.elteren.app.elements;

import de.elteren.app.Type;

import java.util.Collection;

import utils.StringUtils;

/**
 * A video element.
 * 
 *
 */
public class Video extends AbstractContentElement {
	private static final long serialVersionUID = -4497219631553974295L;

	/**
	 * Constructor.
	 * 
	 * @param label_start	Start button label 
	 * @param label_stop	stop button label
	 * @param icon_start	Start button icon
	 * @param icon_stop		stop button icon
	 */
	public Video(String url, String label_start, String label_stop, String icon_start, String icon_stop) {
		// Children are added as label_start, then label_stop, the two icons, then data holding the
		// url as a FILE type.
		super(null, "video", null);
		childs.add(new Type("label_start", "TEXT", null, label_start));
		childs.add(new Type("label_stop", "TEXT", null, label_stop));
		childs.add(new Type("icon_start", "FILE", null, icon_start));
		childs.add(new Type("icon_stop", "FILE", null, icon_stop));
		childs.add(new Type("data", "FILE", null, url));
	}

	@Override
	public Collection<String> getPossibleElementNames() {
		return StringUtils.toCollection();
	}
}
