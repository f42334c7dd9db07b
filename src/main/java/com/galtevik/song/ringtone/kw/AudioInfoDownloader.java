/*
 * Fetches and parses a live-stream server's status page. download derives the page URL from the
 * stream URL's host and port, and parse splits the page into an AudioResult. Neither method keeps
 * state. Both run on the caller's thread, and a failure shows as null or, in download, as an
 * IOException.
 */
package com.galtevik.song.ringtone.kw;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page of a live stream's server: /7.html on the stream's host and port, one
 * line "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title"
 * inside HTML tags.
 */
final class AudioInfoDownloader {
	/** No status page: a malformed URL, or an answer other than 200. */
	static final int ERROR_BAD_RESPONSE = -1;
	/** The server could not be reached or read; it may answer another time. */
	static final int ERROR_IO = -2;
	/** A page came, but without the seven fields. */
	static final int ERROR_BAD_HTML = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Told on the main thread by ShoutcastInfoTask. A failure is told as onError(the stream URL,
	 * code) and then as onResult(AudioResult.empty()).
	 */
	interface DownloadListener {
		void onResult(AudioResult result);

		void onError(String url, int code);
	}

	private AudioInfoDownloader() {
	}

	/** The status page of the server that sends streamUrl, or null when there is none. */
	static String download(String streamUrl) throws IOException {
		HttpURLConnection connection;
		try {
			URL stream = new URL(streamUrl);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
		} catch (MalformedURLException e) {
			return null;
		}
		// With both timeouts set, a silent server throws SocketTimeoutException, an IOException,
		// after 15 s.
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// These servers send the audio stream itself to an agent that is not a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			// getResponseCode opens the connection. A network failure there throws IOException out
			// of this method, and disconnect still runs.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			for (int count; (count = in.read(buffer)) != -1; ) {
				page.append(buffer, 0, count);
			}
			in.close();
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}

	/** The status a page holds, or null when it lacks a field. The song title may hold commas. */
	static AudioResult parse(String html) {
		// Example: "<html><body>5,1,9,100,4,128,A, B</body></html>" loses its tags and splits into
		// at most seven fields. The last field is "A, B", comma included.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			// A non-numeric or empty number field throws NumberFormatException, which gives null.
			return new AudioResult(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]), number(fields[4]), number(fields[5]), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int number(String field) {
		// Trimming first lets the page put spaces around the commas.
		return Integer.parseInt(field.trim());
	}
}
