/*
 * Models a playlist: an item list, a current index, and an order of play that is either the list
 * order or a stored random permutation made on demand. previous() and advance() walk that order
 * and apply the repeat mode. PlaylistBuilder gathers tracks from resource arrays, expanding M3U
 * entries fetched over the network, then copies its fields into a new Playlist in build().
 * PlaylistLoader saves and reads a playlist through toJson()/fromJson() in private app files,
 * adding a save timestamp. Both helpers keep volatile flags, so the main thread can cancel work
 * running on another thread.
 */
package com.galtevik.song.ringtone.kw;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order, current track and modes. Instances come from PlaylistBuilder.build() and
 * PlaylistLoader.createPlaylist(); they are shared between a screen, its playlist manager and the audio service.
 */
public class Playlist {

	/**
	 * OFF stops at either end; ONE_TRACK only replays a track that completed and otherwise acts
	 * like OFF; ALL_TRACKS wraps in both directions.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Switching back to SEQUENTIAL keeps shuffledOrder, so a later return to SHUFFLE reuses the
	 * same random order.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked for the next track, or the current one finished playing. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The owner screen's class name. */
	public String id;
	/** The playlist key, "AudioNNN/playlist_...". */
	public String title;
	/** The asset folder of the asset tracks: the part of the key before '/'. */
	public String folder;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * PlaylistAdapter bolds the current row while this is not Stopped; toJson does not write it,
	 * so a loaded playlist starts Stopped.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Metadata that the playlist managers carry over when they expand a playlist.
	public String author;
	public String dateCreated;
	public String dateModified;
	public String version;
	public String description;
	public String link;
	public String artworkUrl;
	public String category;
	public String language;
	public String notes;
	public String inviteText;
	public int waitingTime;
	public boolean deactivatable;
	public JSONObject metadata;
	public JSONObject options;
	public JSONObject properties;
	public JSONObject extras;

	/**
	 * currentIndex and shuffledOrder both hold positions in this list. Only fromJson and build()
	 * add to it, so a playlist's tracks do not change after it is made.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * Kept at -1 or a valid position: setCurrentIndex rejects anything else, and
	 * previous()/advance() take values from the order of play.
	 */
	private int currentIndex = -1;
	/** The list positions in the order of play under SHUFFLE; made by shuffle(), or when first needed. */
	private List<Integer> shuffledOrder;

	/** Called before the service's playlist is brought in line with a reloaded copy. There is no shared state to reset. */
	public static void beginSync() {
	}

	/**
	 * Tells whether the playlist made from these arrays needs expanding in the playlist manager: true when a track
	 * type is "playlist" (see AudioItem.Source).
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// The loop runs over files, not types: a shorter types array passes a null type for the
		// remaining files, and extra type entries are ignored.
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Source.fromType(i < types.length ? types[i] : null, files[i]) == AudioItem.Source.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** The same logical playlist: same owner id and key, such as a reloaded or expanded copy. */
	public boolean isSamePlaylist(Playlist other) {
		// Compares only owner and key, not tracks or modes; two playlists whose id and title are
		// both null count as the same.
		return other != null && equal(id, other.id) && equal(title, other.title);
	}

	/**
	 * Reference identity, unlike isSamePlaylist.
	 */
	public boolean isSameObject(Object o) {
		return this == o;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		// A size mismatch ends the check early; otherwise entry i of one play order is compared
		// with entry i of the other, so the same tracks in another order count as different.
		if (other == null || other.size() != size()) {
			return false;
		}
		// Under SHUFFLE with no order yet, playOrder() makes one here, so even a comparison can
		// fix a playlist's random order.
		List<Integer> order = playOrder();
		List<Integer> otherOrder = other.playOrder();
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(getItem(order.get(i)), other.getItem(otherOrder.get(i)))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	/** The item at the position, or null for an invalid index. */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public AudioItem getCurrentItem() {
		// Gives null when currentIndex is -1.
		return getItem(currentIndex);
	}

	/** The current index, -1 when there is no current item. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets the current item; an invalid index other than -1 is ignored. */
	public void setCurrentIndex(int i) {
		// With 3 items, 2 is stored, 3 and -5 change nothing, and -1 clears the current track.
		if (i == -1 || isValidIndex(i)) {
			currentIndex = i;
		}
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match by isSameTrack, so among duplicate tracks the earliest
			// position wins.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, not even a track whose own uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	/** Makes a new random order of play; the list keeps its order, so positions keep their tracks. */
	public void shuffle() {
		// Replaces any earlier order. currentIndex is untouched, so the current track stays
		// current while its place in the order of play moves.
		shuffledOrder = listOrder();
		Collections.shuffle(shuffledOrder);
	}

	/** The list positions in order. */
	private List<Integer> listOrder() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/** The list positions in the order of play: the shuffled order under SHUFFLE, the list's own order otherwise. */
	private List<Integer> playOrder() {
		// The sequential order is built fresh on each call, while the shuffled one is the stored
		// list itself.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return listOrder();
		}
		if (shuffledOrder == null) {
			shuffle();
		}
		return shuffledOrder;
	}

	/**
	 * Steps back one track in the order of play, from the first to the last under ALL_TRACKS. Returns false when it
	 * did not move.
	 */
	public boolean previous() {
		List<Integer> order = playOrder();
		// With no current track, indexOf gives -1, so only ALL_TRACKS moves, landing on the last
		// track in the order of play.
		int position = order.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = order.get(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			// This is the last entry of the play order: with shuffled order [2,0,1] and current
			// track 2, the index becomes 1.
			currentIndex = order.get(items.size() - 1);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the next track in the order of play. A finished track repeats under ONE_TRACK; after the last track
	 * the playlist wraps under ALL_TRACKS and stops otherwise. Returns false when there is no next track.
	 */
	public boolean advance(AdvanceReason reason) {
		// Repeat-one applies only to a completed track that is still valid; a MANUAL advance moves
		// on even under ONE_TRACK.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// With shuffled order [2,0,1] and current index 0, position is 1, so the index becomes
		// order.get(2) = 1. With no current track, position is -1 and the first entry of the order
		// is chosen.
		int position = order.indexOf(currentIndex);
		if (position + 1 < order.size()) {
			currentIndex = order.get(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = order.get(0);
		} else {
			return false;
		}
		return true;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static String folderOf(String key) {
		int slash = key != null ? key.indexOf('/') : -1;
		// "Audio501497/playlist_x" gives "Audio501497"; a key without '/' or one that starts with
		// it gives null.
		return slash > 0 ? key.substring(0, slash) : null;
	}

	/**
	 * putOpt leaves out null values, and fromJson's optString(key, null) brings them back as null.
	 * Enums are written by name, so renaming a constant makes existing files unreadable.
	 * playbackState and shuffledOrder are not saved.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt("id", id).putOpt("title", title).putOpt("folder", folder);
		json.put("loadMode", loadMode.name()).put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name());
		json.put("currentIndex", currentIndex);
		json.putOpt("author", author).putOpt("dateCreated", dateCreated).putOpt("dateModified", dateModified);
		json.putOpt("version", version).putOpt("description", description).putOpt("link", link);
		json.putOpt("artworkUrl", artworkUrl).putOpt("category", category).putOpt("language", language);
		json.putOpt("notes", notes).putOpt("inviteText", inviteText);
		json.put("waitingTime", waitingTime).put("deactivatable", deactivatable);
		json.putOpt("metadata", metadata).putOpt("options", options).putOpt("properties", properties);
		json.putOpt("extras", extras);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			// Per track only uri, title, description, artist, album, year and source are written.
			tracks.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
					.putOpt("description", item.description).putOpt("artist", item.artist).putOpt("album", item.album)
					.putOpt("year", item.year).put("source", item.source.name()));
		}
		json.put("items", tracks);
		return json;
	}

	/**
	 * getString on the three modes, on items and on each source throws JSONException when one is
	 * missing, and valueOf throws IllegalArgumentException on an unknown name. PlaylistLoader.load
	 * turns either into FAILED.
	 */
	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.folder = json.optString("folder", null);
		playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.author = json.optString("author", null);
		playlist.dateCreated = json.optString("dateCreated", null);
		playlist.dateModified = json.optString("dateModified", null);
		playlist.version = json.optString("version", null);
		playlist.description = json.optString("description", null);
		playlist.link = json.optString("link", null);
		playlist.artworkUrl = json.optString("artworkUrl", null);
		playlist.category = json.optString("category", null);
		playlist.language = json.optString("language", null);
		playlist.notes = json.optString("notes", null);
		playlist.inviteText = json.optString("inviteText", null);
		playlist.waitingTime = json.optInt("waitingTime");
		playlist.deactivatable = json.optBoolean("deactivatable");
		playlist.metadata = json.optJSONObject("metadata");
		playlist.options = json.optJSONObject("options");
		playlist.properties = json.optJSONObject("properties");
		playlist.extras = json.optJSONObject("extras");
		JSONArray tracks = json.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem();
			item.uri = track.optString("uri", null);
			item.title = track.optString("title", null);
			item.description = track.optString("description", null);
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			item.source = AudioItem.Source.valueOf(track.getString("source"));
			playlist.items.add(item);
		}
		// This runs after the items are added, so an index past the saved tracks is rejected: a
		// stored 5 with 3 tracks leaves currentIndex at -1.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		return playlist;
	}

	// --------------------------------------------------------------------------

	/**
	 * Builds a playlist: on a screen from its resource arrays, in a playlist manager as the expansion of the current
	 * playlist (on the manager's worker thread, cancellable from the main thread).
	 */
	public static class PlaylistBuilder {
		public String id;
		/** The playlist key, "AudioNNN/playlist_..."; its part before '/' becomes the playlist's folder. */
		public String title;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		public String author;
		public String dateCreated;
		public String dateModified;
		public String version;
		public String description;
		public String link;
		public String artworkUrl;
		public String category;
		public String language;
		public String notes;
		public String inviteText;
		public int waitingTime;
		public boolean deactivatable;
		public JSONObject metadata;
		public JSONObject options;
		public JSONObject properties;
		public JSONObject extras;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because addTracks writes it on the worker thread while isRunning/isPending may
		 * be read from the main thread.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile boolean cancelled;

		/**
		 * The context is ignored; id and title stay null unless the public fields are set, and
		 * build() then gives a null folder.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of the four parallel string arrays with these resource ids. */
		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track per file, with the title, description and type at the same position (missing entries are
		 * null). A "playlist" entry is fetched and adds the tracks it lists; if that fails, build() returns null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoaderState.RUNNING;
			// Cancel is checked before each entry, so it stops the loop between tracks; state
			// still ends FINISHED, but build() returns null for a cancelled builder.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem item = new AudioItem();
				item.uri = files[i];
				item.title = i < titles.length ? titles[i] : null;
				item.description = i < descriptions.length ? descriptions[i] : null;
				item.source = AudioItem.Source.fromType(i < types.length ? types[i] : null, files[i]);
				if (item.source != AudioItem.Source.PLAYLIST) {
					items.add(item);
				} else if (!addListedTracks(item)) {
					state = PlaylistLoader.LoaderState.FAILED;
					return this;
				}
			}
			state = PlaylistLoader.LoaderState.FINISHED;
			return this;
		}

		/** Adds the tracks of an M3U list: each line that is not a comment is a track, titled by its #EXTINF line. */
		private boolean addListedTracks(AudioItem list) {
			try {
				// The list's own URL is the base, so a relative line resolves against the list's
				// location and an absolute line is kept as is.
				URL base = new URL(list.uri);
				BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), StandardCharsets.UTF_8));
				try {
					String title = null;
					String line;
					// Cancel is checked per line. A cancelled read still returns true; build()
					// rejects the result through the cancelled flag.
					while ((line = reader.readLine()) != null && !cancelled) {
						line = line.trim();
						// For "#EXTINF:123,Song" the text after the first comma, "Song", titles
						// only the next track line and is cleared after it. Other '#' lines, and
						// an #EXTINF without a comma, are skipped.
						if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (!line.isEmpty() && !line.startsWith("#")) {
							AudioItem item = new AudioItem();
							// A line that cannot form a URL throws MalformedURLException, an
							// IOException, so the whole list counts as failed.
							item.uri = new URL(base, line).toString();
							item.title = title != null ? title : list.title;
							item.description = list.description;
							item.source = AudioItem.Source.fromType(null, item.uri);
							items.add(item);
							title = null;
						}
					}
				} finally {
					reader.close();
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			// Each call makes a new Playlist with its own items list, but the AudioItem and JSON
			// objects are shared with the builder. currentIndex starts at -1 and there is no
			// shuffled order.
			if (cancelled || state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.folder = folderOf(title);
			playlist.loadMode = loadMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.author = author;
			playlist.dateCreated = dateCreated;
			playlist.dateModified = dateModified;
			playlist.version = version;
			playlist.description = description;
			playlist.link = link;
			playlist.artworkUrl = artworkUrl;
			playlist.category = category;
			playlist.language = language;
			playlist.notes = notes;
			playlist.inviteText = inviteText;
			playlist.waitingTime = waitingTime;
			playlist.deactivatable = deactivatable;
			playlist.metadata = metadata;
			playlist.options = options;
			playlist.properties = properties;
			playlist.extras = extras;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			// Only sets the flag; running work sees it at the next entry or line.
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Adding tracks is in progress. */
		public boolean isRunning() {
			// FINISHED and FAILED both read false here.
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** No tracks were added yet. */
		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}
	}

	// --------------------------------------------------------------------------

	/** Reads and writes a playlist as a JSON file in the app's private files. */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Set to CANCELLED from the main thread to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist file was saved, in ms since the epoch. */
		public long timestamp;

		/**
		 * Set by the saving constructor or by a load() that parsed the JSON.
		 */
		private Playlist playlist;

		/** A loader that reads a playlist file. */
		public PlaylistLoader() {
		}

		/** A loader that writes this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file. A missing file throws FileNotFoundException; content that is no playlist leaves
		 * hasFailed() true.
		 */
		public void load(Context context, String filename) throws IOException {
			// A cancelled loader ignores every later load.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			FileInputStream in = context.openFileInput(filename);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				char[] buffer = new char[4096];
				int count;
				// The loop ends when read returns -1 at end of file, or on a cancel, whose partial
				// text the check below keeps from being parsed.
				while ((count = reader.read(buffer)) > 0 && !isCancelled()) {
					text.append(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				playlist = fromJson(json);
				// A file without "timestamp" ends FAILED, like one whose JSON does not parse.
				timestamp = json.getLong("timestamp");
				setState(LoaderState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
			}
		}

		/** The playlist that load() read. */
		public Playlist createPlaylist(Context context) {
			// The context is ignored. This gives null unless load() parsed a file or the saving
			// constructor supplied a playlist.
			return playlist;
		}

		/** Writes the playlist to the file, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			// Needs a playlist, from the constructor or an earlier load().
			setState(LoaderState.RUNNING);
			// The time is stored both in the field and in the file, so after save() the field
			// matches what load() will read back.
			timestamp = System.currentTimeMillis();
			byte[] bytes;
			try {
				bytes = playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				// Wrapping keeps IOException as the one failure type for callers.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier content of the file.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			setState(LoaderState.FINISHED);
		}

		/**
		 * CANCELLED is final: later calls are ignored, so a worker that finishes cannot hide a
		 * cancel from the main thread.
		 */
		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}
}
