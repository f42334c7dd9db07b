/*
 * Holds per-URI cache bookkeeping as plain public fields with no logic; empty() gives a fresh item
 * with status NONE, no file name and position 0.
 */
package com.galtevik.song.ringtone.kw;

/** What the audio cache knows about one audio URI: its cached copy, its state and its stored position. */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	/** The cached copy's file name inside the cache directory, "" if none. */
	public String filePath = "";
	public CacheState status = CacheState.NONE;
	/** The stored playback position. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
