package de.elteren.app4destinations.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Reads the response stream of a URL over HTTP.
 */
public class HttpReader {

	private static final int CONNECT_TIMEOUT = 5000; // ms
	private static final int READ_TIMEOUT = 20000; // ms

	/**
	 * @param useTimeout: with connect and read timeouts
	 * @throws OfflineException if the host cannot be reached
	 */
	public InputStream getStream(String url, boolean useTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (useTimeout) {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
		}
		try {
			connection.connect();
		} catch (ConnectException | NoRouteToHostException | UnknownHostException | SocketTimeoutException e) {
			throw new OfflineException("cannot reach " + url + ": " + e);
		}
		return connection.getInputStream();
	}

	public static InputStream openStream(String url) throws IOException {
		return new HttpReader().getStream(url, true);
	}
}
