/*
 * Names the phases of loading, expanding and saving a playlist, each with its own success, error
 * and cancel states.
 */
package com.galtevik.song.ringtone.kw;

/**
 * Status of a playlist manager. Stored by name in the manager's preferences ("STATUS") and sent as
 * its extra.STATUS, so the names are a file format.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
