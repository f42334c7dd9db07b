package com.galtevik.song.ringtone.kw;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Called by the playlist managers on their worker thread when a playlist was loaded. */
	static void playlistLoaded(Playlist playlist) {
	}

	/** Called by the playlist managers when a playlist was expanded; the argument is the playlist before expansion. */
	static void playlistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
