/*
 * Downloads an HTTP response body as UTF-8 text. fetch opens the connection with a 10 second
 * connect timeout, reads the whole stream through readStream and disconnects in finally.
 */
package com.jaltero.flashair;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTextFetcher {

	/**
	 * Appends 1024-char chunks until read stops returning a positive count. The reader is not
	 * closed here; fetch closes the underlying stream.
	 */
	private static String readStream(InputStream is) throws IOException {
		Reader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder buffer = new StringBuilder();
		char[] rawBuffer = new char[1024];
		int readSize;
		while ((readSize = reader.read(rawBuffer)) > 0) {
			buffer.append(rawBuffer, 0, readSize);
		}
		return buffer.toString();
	}

	public static String fetch(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		// This bounds only the connection step; no read timeout is set here.
		int timeoutInMilliseconds = 10000;
		urlConnection.setConnectTimeout(timeoutInMilliseconds);
		try {
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			String result = readStream(in);
			// If readStream throws, this close is skipped, but the finally block still
			// disconnects.
			in.close();
			return result;
		} finally {
			urlConnection.disconnect();
		}
	}

}
