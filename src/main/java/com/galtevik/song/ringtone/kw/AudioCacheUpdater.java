/*
 * IntentService that records one finished download in a named cache map and writes that map out,
 * whether or not the map is loaded in memory. Requests run one at a time on its worker thread
 * under a foreground notification. The result comes back as a local broadcast carrying the
 * request's extras.
 */
package com.galtevik.song.ringtone.kw;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (extras KEY and PATH) as cached in a cache file that is not the current one (extra
 * AUDIO_CACHE_FILENAME) and writes that file, then broadcasts SAVED or ERROR with the request's extras. Started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.KEY");
		String path = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.PATH");
		String result = "ERROR";
		try {
			// The map registered under that name, else the file, else a new map.
			AudioCacheMap map = AudioCacheService.getAudioCacheInternal(filename);
			if (map == null) {
				// A missing file starts an empty map. Any other read error goes to the outer catch
				// and gives ERROR.
				try {
					map = AudioCacheMap.readFile(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Each of the three setters notifies the map's status listener if its value changed.
			map.setCachedFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// Only the last path element is stored, since getFilePath resolves names against the
			// cache folder. Example: "/x/cache/abc.mp3" is stored as "abc.mp3".
			map.setFileName(key, new File(path).getName());
			// writeFile holds the map's lock, so setters called from other threads wait until the
			// file is written.
			map.writeFile(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.galtevik.song.ringtone.kw.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
