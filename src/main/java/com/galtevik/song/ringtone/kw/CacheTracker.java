package com.galtevik.song.ringtone.kw;

/** A screen's tracker of the audio cache; its slot is cleared when the cache service goes away. */
interface CacheTracker {
}
