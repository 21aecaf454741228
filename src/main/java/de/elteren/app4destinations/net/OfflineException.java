package de.elteren.app4destinations.net;

import java.io.IOException;

/**
 * Thrown when a host cannot be reached: the network or the CMS is offline.
 */
public class OfflineException extends IOException {

	private static final long serialVersionUID = 1L;

	public OfflineException(String message) {
		super(message);
	}
}
