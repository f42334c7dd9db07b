/*
 * One callback receives the outcome of both info tasks.
 */
package com.galtevik.song.ringtone.kw;

/**
 * Told on the main thread what AssetInfoTask or StreamInfoTask read: the file's tags, or null
 * when the file could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
