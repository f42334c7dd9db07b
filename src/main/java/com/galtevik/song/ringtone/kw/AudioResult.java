/*
 * Immutable value holding the six counters and the song title parsed from a status page. The
 * shared EMPTY instance stands for "no status" and must be obtained through empty(), so that
 * identity checks hold.
 */
package com.galtevik.song.ringtone.kw;

/**
 * What a live stream's server tells of itself on its status page (AudioInfoDownloader). A
 * serverStatus of 0 is offline. empty() is the one result that stands for "no status": the
 * screens compare with it by identity.
 */
final class AudioResult {
	/**
	 * All zeros, so its serverStatus also reads as offline.
	 */
	private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	AudioResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static AudioResult empty() {
		return EMPTY;
	}

	/** The song now playing; "" when the server names none, never null. */
	String getSongTitle() {
		return songTitle;
	}
}
