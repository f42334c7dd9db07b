/*
 * Copies a track to shared storage, registers it in the media store as a ringtone, notification or
 * alarm sound, and makes it that type's default. onHandleIntent opens the source with open, hands
 * the stream to store, and sets the default only when store gave an entry. store picks the public
 * folder through getPublicFolder and finds or creates the media-store row. It writes the bytes
 * either to a file before the row or through the resolver after it. Every path ends in one
 * broadcast and one toast.
 */
package com.galtevik.song.ringtone.kw;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification sound or alarm sound. The screens start it, once they
 * hold the write-settings and storage grants, with the extras AUDIO_ITEM (the track, not a live
 * stream), AUDIO_FOLDER (the playlist's asset folder, may be null or "") and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track is copied into the
 * public folder of its type (Ringtones, Notifications or Alarms), entered in the media store with
 * the flag of its type and made the default. The outcome goes out as the local broadcast
 * RINGTONE_SET or ERROR, and to the user as a toast.
 */
public class SetRingtoneService extends IntentService {
	static final String RINGTONE_SET = "com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.galtevik.song.ringtone.kw.SetRingtoneService.ERROR";

	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_FOLDER");
		// A missing type falls back to TYPE_RINGTONE, and getPublicFolder and getSetMessage treat
		// any other unknown value the same way.
		int type = intent.getIntExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String name = Uri.parse(item.uri).getLastPathSegment();
		String title = TextUtils.isEmpty(item.title) ? name : item.title;
		Uri ringtone;
		try {
			// The stream is opened before store and closed in the finally even when store throws,
			// because store never closes its input.
			InputStream in = open(item, folder);
			try {
				ringtone = store(in, name, title, type);
			} finally {
				in.close();
			}
			if (ringtone != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			ringtone = null;
		}

		Intent result = new Intent((ringtone != null) ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);

		// The message is built here on the worker thread, and only the toast is posted to the main
		// looper, since onHandleIntent does not run there.
		final String message = getString((ringtone != null) ? getSetMessage(type) : R.string.ringtone_not_set, title);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static String getPublicFolder(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static int getSetMessage(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return R.string.ringtone_set_as_notification_sound;
			case RingtoneManager.TYPE_ALARM:
				return R.string.ringtone_set_as_alarm_sound;
			default:
				return R.string.ringtone_set_as_ringtone;
		}
	}

	/**
	 * Copies the track into the public folder of its type and gives its media-store entry, or null
	 * when none could be made. An earlier entry of the same file is updated, not doubled. Since
	 * Android 10 the media store places the file (RELATIVE_PATH) and takes its bytes; before, the
	 * file is written at its path (DATA).
	 */
	private Uri store(InputStream in, String name, String title, int type) throws IOException {
		String folder = getPublicFolder(type);
		// The MIME type comes from the name's extension, so tone.mp3 gives audio/mpeg; a name
		// without a known extension gives null and takes the audio/mpeg default below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// Only the flag of the chosen type is true, so an entry stored earlier as another type
		// loses that flag when it is updated.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		String selection;
		String[] selectionArgs;
		// From Android 10 no bytes are written yet; the still-open input is copied once the entry
		// exists, at the end of this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
			selectionArgs = new String[]{folder + "/", name};
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
			// The folder may not exist yet; the file is written in full before the entry is made,
			// so DATA names a complete file.
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			selection = MediaStore.MediaColumns.DATA + "=?";
			selectionArgs = new String[]{file.getAbsolutePath()};
		}

		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		Uri entry = null;
		// An existing row of the same file is looked up by the same key the branch above set, and
		// the first match is reused.
		Cursor cursor = resolver.query(media, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					entry = ContentUris.withAppendedId(media, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		if (entry != null) {
			resolver.update(entry, values, null, null);
		} else {
			entry = resolver.insert(media, values);
		}
		if ((entry != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
			// Mode wt truncates, so storing a shorter track over an updated entry leaves none of
			// the older bytes; copy closes the output.
			copy(in, resolver.openOutputStream(entry, "wt"));
		}
		return entry;
	}

	/**
	 * A bundled track is read from the assets, under the playlist's folder; a remote one from its file in the audio
	 * cache, or from its URL while it has none.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder Audio501497 and uri track1.wav the asset path is Audio501497/track1.wav;
			// a null or empty folder reads item.uri at the asset root.
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}
		File cached = new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.generateFileName(item.uri));
		if (cached.exists()) {
			return new FileInputStream(cached);
		}
		// Connect and read each get their own 15-second limit, so a stalled server fails with an
		// IOException instead of holding the service.
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection.getInputStream();
	}

	/**
	 * Closes only the output; the caller owns and closes the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
