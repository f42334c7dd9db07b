/*
 * Reads a remote track's tags off the main thread and passes a TrackInfo, or null on failure, to
 * the callback.
 */
package com.galtevik.song.ringtone.kw;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track: execute(its http(s) URL). */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released on every path, and a failing release is ignored.
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
