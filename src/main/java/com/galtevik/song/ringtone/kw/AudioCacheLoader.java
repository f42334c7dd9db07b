/*
 * IntentService that loads a saved cache map on its worker thread, one request at a time, and
 * reports the outcome through a local broadcast whose action ends in the result name.
 */
package com.galtevik.song.ringtone.kw;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (extra FILENAME) and registers the map with AudioCacheService under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
		String result = "LOADED";
		try {
			// Registration happens only when readFile returns normally, so on any failure nothing
			// is registered under the name.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFile(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied back so a receiver can match the broadcast to its
		// FILENAME.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
