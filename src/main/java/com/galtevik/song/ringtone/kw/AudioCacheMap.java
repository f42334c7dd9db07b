/*
 * Keeps a CacheItem per audio URI, holding progress, state, cached flag and file name, and stores
 * the map in a versioned binary file. The setters create a missing item and notify statusListener
 * only when the item is new or the value changes. Every public access to items locks the map, and
 * merge also locks the other map. readFile and writeFile share one record layout, so they must
 * change together.
 */
package com.galtevik.song.ringtone.kw;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a CacheItem per audio URI. Every change is told to the status listener. Items keep only the
 * name of their cached file; the files live in getDirectory(). Safe for use from several threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean deleted);
	}

	/** Stands for "no map"; never changed. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written first in every map file. readFile rejects any other value, so a change to the record
	 * layout needs a new number.
	 */
	private static final int VERSION = 1;

	DeleteListener deleteListener;
	/**
	 * When null, changes are not reported.
	 */
	AudioCacheManager.StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the key's item, adding a fresh CacheItem when there is none. Callers must hold the
	 * lock, because this changes items.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(key, item.status);
		}
	}

	/** Takes the other map's entries; on the same key the other map's entry wins. */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			// Both maps now share the same CacheItem objects, so a setter on either map changes
			// both. No listener is told of the merge.
			items.putAll(other.items);
		}
	}

	public synchronized void setProgress(String key, int value) {
		// Checked before item() adds the key, so the first call for a key always notifies, even
		// when the value equals the default.
		boolean created = !items.containsKey(key);
		CacheItem item = item(key);
		if (created || item.progress != value) {
			item.progress = value;
			changed(key, item);
		}
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		boolean created = !items.containsKey(key);
		CacheItem item = item(key);
		if (created || item.status != state) {
			item.status = state;
			changed(key, item);
		}
	}

	public synchronized void setCachedFlag(String key, boolean cached) {
		boolean created = !items.containsKey(key);
		CacheItem item = item(key);
		if (created || item.cached != cached) {
			item.cached = cached;
			changed(key, item);
		}
	}

	public synchronized void setFileName(String key, String fileName) {
		boolean created = !items.containsKey(key);
		CacheItem item = item(key);
		// For a new item the created check short-circuits, so its filePath is never read.
		if (created || !item.filePath.equals(fileName)) {
			item.filePath = fileName;
			changed(key, item);
		}
	}

	public synchronized boolean isCached(String key) {
		// Uses items.get rather than item(), so a query never adds a key.
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheState.NONE;
	}

	/** A copy of the key's item, or an empty item. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Fields are copied one by one, so changing the returned item leaves the map untouched.
		CacheItem copy = CacheItem.empty();
		if (item != null) {
			copy.cached = item.cached;
			copy.filePath = item.filePath;
			copy.status = item.status;
			copy.progress = item.progress;
		}
		return copy;
	}

	/**
	 * The full path of a key's cached file, or of a stored file name when no item has that key. "" when there is
	 * no file name.
	 */
	public synchronized String getFilePath(String keyOrName) {
		CacheItem item = items.get(keyOrName);
		// Example: a key whose item holds "abc.mp3" gives getDirectory() plus "/abc.mp3". An
		// unknown name "abc.mp3" gives the same path. An absolute stored path is returned
		// unchanged.
		String name = item != null ? item.filePath : keyOrName;
		if (name == null || name.length() == 0) {
			return "";
		}
		return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
	}

	/** The app's external cache folder. */
	public String getDirectory() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.galtevik.song.ringtone.kw/cache";
	}

	/** The same name for the same URI, with the URI's extension. */
	public String generateFileName(String uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// A name-based UUID of the URI's bytes, so the same URI always yields the same name.
		// getBytes uses the platform charset.
		String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
		return extension == null || extension.length() == 0 ? name : name + "." + extension;
	}

	/** Reads a map file from the app's private files; a missing file throws FileNotFoundException. */
	public static AudioCacheMap readFile(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		// A missing file makes openFileInput throw FileNotFoundException, which AudioCacheLoader
		// reports as FILE_NOT_FOUND.
		DataInputStream in = new DataInputStream(context.openFileInput(filename));
		try {
			if (in.readInt() != VERSION) {
				throw new IOException("Unknown cache file version: " + filename);
			}
			// A count of zero or less reads no items. A file shorter than its count ends in
			// EOFException, which is an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				item.filePath = in.readUTF();
				item.cached = in.readBoolean();
				String state = in.readUTF();
				// A state name that no CacheState matches leaves the item's default status instead
				// of failing.
				for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
					if (s.name().equals(state)) item.status = s;
				}
				item.progress = in.readInt();
			}
		} finally {
			in.close();
		}
		return map;
	}

	/** Writes the map to a file in the app's private files, replacing it only once complete. */
	public synchronized void writeFile(Context context, String filename) throws IOException {
		// The map is written to a .part file and renamed only at the end, so a failure mid-write
		// leaves the previous file whole.
		String partName = filename + ".part";
		DataOutputStream out = new DataOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE));
		try {
			out.writeInt(VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				// writeUTF cannot take null, so every stored item needs a non-null file name.
				out.writeUTF(item.filePath);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
		// A failed rename is reported as an IOException. The .part file then stays and the old
		// file is kept.
		if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("Unable to write " + filename);
		}
	}
}
