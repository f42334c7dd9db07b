/*
 * Downloads and parses a stream's status page in the background. The failure reason is kept in
 * fields so that onPostExecute can report it on the main thread.
 */
package com.galtevik.song.ringtone.kw;

import java.io.IOException;

/**
 * Fetches the status of a live stream: execute(the stream URL). The listener hears the result on
 * the main thread; a failure comes as onError(the stream URL, one of the AudioInfoDownloader
 * codes) and then onResult(AudioResult.empty()), so the screen always leaves its progress dialog.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, AudioResult> {
	private final AudioInfoDownloader.DownloadListener listener;
	private String url;
	private int error;

	ShoutcastInfoTask(AudioInfoDownloader.DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioResult doInBackground(String... urls) {
		// The URL is stored because onPostExecute gets only the result.
		url = urls[0];
		try {
			String page = AudioInfoDownloader.download(url);
			if (page == null) {
				error = AudioInfoDownloader.ERROR_BAD_RESPONSE;
				return null;
			}
			AudioResult result = AudioInfoDownloader.parse(page);
			// A page that parses to nothing counts as ERROR_BAD_HTML, and its null result goes on
			// to onError.
			if (result == null) {
				error = AudioInfoDownloader.ERROR_BAD_HTML;
			}
			return result;
		} catch (IOException e) {
			error = AudioInfoDownloader.ERROR_IO;
			return null;
		}
	}

	@Override
	protected void onPostExecute(AudioResult result) {
		if (result == null) {
			listener.onError(url, error);
			result = AudioResult.empty();
		}
		listener.onResult(result);
	}
}
