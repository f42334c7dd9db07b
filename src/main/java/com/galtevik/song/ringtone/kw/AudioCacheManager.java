/*
 * Declares the listener through which the audio cache reports the new state of a key.
 */
package com.galtevik.song.ringtone.kw;

/** The audio cache as its clients see it (AudioCacheService). */
public interface AudioCacheManager {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
