/*
 * IntentService that saves the cache map AudioCacheService holds for a file name. Requests run one
 * at a time on its worker thread while it runs in the foreground with a bare sync notification.
 */
package com.galtevik.song.ringtone.kw;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under extra FILENAME to that file, then broadcasts SAVED or
 * ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread for every start request, before the intent reaches
		// onHandleIntent. The notification uses channel "audio_cache".
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getAudioCacheInternal(filename);
		String result = "ERROR";
		try {
			// With no map registered under the name, nothing is written and ERROR is sent, the
			// same as for a write failure.
			if (map != null) {
				map.writeFile(this, filename);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.galtevik.song.ringtone.kw.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
