/*
 * Reads an input stream into one string and checks whether a name is a web address. getString runs
 * up to three readers in turn and appends a mark to the static log field as each one starts.
 * readLines decodes as ISO-8859-1 and drops line terminators. readBytes buffers the raw bytes,
 * decodes them with the platform default charset and also drops terminators. readChars keeps every
 * character.
 */
package utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

public class NetUtils  {

	/**
	 * Shared by all callers and reset to "try: " by each getString call; a run that needed every
	 * reader ends as "try: 1,2,3".
	 */
	public static String log;

	/**
	 * Tries three readers in turn on the same stream, not a fresh one, so a fallback starts
	 * wherever the failed attempt stopped. An I/O error is passed on, not read past.
	 */
	public static String getString(InputStream inputStream) throws IOException {

		log = "try: ";
		String result;

		try {
			result = readLines(inputStream);
		} catch (IOException e) {
			// Rethrown so that only non-I/O failures, such as unchecked exceptions or errors, lead
			// to the fallbacks.
			throw e;
		} catch (Throwable e) {
			try {
				result = readBytes(inputStream);
			} catch (Throwable e2) {
				// There is no catch here, so any failure of the last reader reaches the caller.
				result = readChars(inputStream);
			}
		}
		return result;
	}

	private static String readLines (InputStream inputStream) throws IOException {
		log += "1";
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));
		StringBuffer inputs = new StringBuffer(300000);
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			inputs.append(inputLine);
		}

		// Closing the reader also closes the wrapped stream.
		in.close();
		return inputs.toString();
	}

	private static String readBytes (InputStream inputStream) throws IOException {
		log += ",2";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			byte[] buf = new byte[1024];
			// The loop stops when read returns 0 or -1.
			while ((len = inputStream.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}
			baos.close();
			StringReader sr = new StringReader(new String(baos.toByteArray()));
			BufferedReader br = new BufferedReader(sr);
			String lineread;
			StringBuffer inputs = new StringBuffer(300000);
			do {
				lineread = br.readLine();
				if (lineread != null) {
					inputs.append(lineread);
				}
			} while (lineread != null);

			br.close();
			sr.close();
			return inputs.toString();
	}


	private static String readChars (InputStream inputStream) throws IOException {
		log += ",3";
		int data;
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		StringBuffer inputs = new StringBuffer(300000);
		// Reads one character at a time with the default charset, keeping newlines that the other
		// two readers drop.
		while ((data = in.read()) != -1) {
			inputs.append((char) data);
		}
		in.close();
		return inputs.toString();
	}

	public static boolean isURL(String fileName) {
		return fileName != null && (fileName.startsWith("http://") || fileName.startsWith("https://"));
	}

}
