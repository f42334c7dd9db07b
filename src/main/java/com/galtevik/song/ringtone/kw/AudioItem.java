/*
 * Describes one playlist track by URI, display texts and Source, and decides from these how it may
 * be played: from the assets, as a cacheable download, or as a live stream. Items pass between
 * components as Parcelables, so writeToParcel and CREATOR must keep the same field order.
 */
package com.galtevik.song.ringtone.kw;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. Items come from the playlist builder, the playlist file and CREATOR. */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track. Its type string is the entry of R.array.AudioNNN_track_types at the track's
	 * position, matched without regard to case:
	 * "asset"    - a file in the APK assets, under the playlist's folder;
	 * "url"      - an http(s) audio file, which may be downloaded into the audio cache;
	 * "stream"   - an http(s) live stream, never cached nor set as a ringtone;
	 * "playlist" - an http(s) M3U list, expanded into its tracks when the playlist is built.
	 * A missing or unknown type counts as "url" for an http(s) file and as "asset" otherwise.
	 */
	public enum Source {
		ASSET, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Source fromType(String type, String uri) {
			for (Source source : values()) {
				if (source.name().equalsIgnoreCase(type)) {
					return source;
				}
			}
			return isHttp(uri) ? URL : ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * ASSET is the default, which empty() items keep.
	 */
	public Source source = Source.ASSET;

	/** A placeholder that is the same track as no other item. */
	public static AudioItem empty() {
		return new AudioItem();
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isWebUrl() {
		return isHttp(uri);
	}

	/** A remote file (not a live stream) that the audio cache can download. */
	public boolean isCacheable() {
		// A URL item whose uri is not http(s) is still not cacheable.
		return source == Source.URL && isHttp(uri);
	}

	public boolean isSameTrack(AudioItem other) {
		// A null uri matches nothing, not even another null uri, which keeps empty() items apart.
		return other != null && uri != null && uri.equals(other.uri) && source == other.source;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same track. A null and an item never do.
		return a == b || (a != null && a.isSameTrack(b));
	}

	static boolean isHttp(String uri) {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf throws IllegalArgumentException for an unknown name, so writer and reader
			// must share this enum.
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
