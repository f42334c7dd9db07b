/*
 * Holds the artist, album and year read once from a MediaMetadataRetriever, with nulls turned into
 * empty strings.
 */
package com.galtevik.song.ringtone.kw;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. A missing tag is "", so the screens hide its section. */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the retriever's data source; the artist falls back to the album artist. */
	TrackInfo(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// Only a null artist tag falls back; an empty one is kept.
		if (artist == null) {
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		this.artist = text(artist);
		this.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		this.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String text(String tag) {
		return (tag != null) ? tag : "";
	}
}
