/*
 * Has one constant only, so every ordinal sent must be 0.
 */
package com.galtevik.song.ringtone.kw;

/** How tracks are played. STREAM comes first: the screens send its ordinal, 0, as extra.PLAYER_TYPE. */
public enum PlayerType {
	STREAM
}
