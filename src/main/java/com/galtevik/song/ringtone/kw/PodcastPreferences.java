/*
 * Answers the playback preferences: any context gives the stream player type, and the context is
 * not read.
 */
package com.galtevik.song.ringtone.kw;

import android.content.Context;

/** The user's playback preferences. The app offers no setting for them, so the defaults apply. */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
