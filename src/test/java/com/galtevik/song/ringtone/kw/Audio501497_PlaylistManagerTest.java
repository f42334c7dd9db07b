/*
 * Exercises Audio501497_PlaylistManager by calling onHandleIntent directly and collecting the
 * local broadcasts it sends. Action and broadcast names share one prefix and extra keys another,
 * and the tests spell both out. The manager's current playlist is static: tests set it before SAVE
 * or EXPAND and read it back after LOAD or EXPAND, while readStatus reports the outcome of the
 * last operation. The main looper is idled after each handled intent so the broadcasts reach the
 * receiver before anything is asserted.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio501497_PlaylistManagerTest {
	/**
	 * Prefix for both action names ("action.") and broadcast names ("broadcast.").
	 */
	static final String PREFIX = "com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.";
	/**
	 * Prefix for every extra key, which differs from the action prefix.
	 */
	static final String EXTRA = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.";
	static final String FILE = "Audio501497_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private Audio501497_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// The five broadcasts the manager sends; all are recorded in order.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		manager = Robolectric.buildIntentService(Audio501497_PlaylistManager.class).create().get();
	}

	static Playlist twoTracks() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Owner", "Audio501497/playlist_1");
		// Builder arrays in order: file names, titles, descriptions, track types, one entry per
		// track.
		return builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"", ""},
				new String[] {"asset", "asset"}).build();
	}

	private void handle(String action, String filename, long maxAge) {
		Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
		// A negative maxAge leaves the extra out, so the manager's own default age applies.
		if (maxAge >= 0) {
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		}
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper, so broadcasts appear only after this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String broadcast) {
		// Checks that the newest broadcast has the given name and returns it for further checks on
		// its extras.
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	@Test
	public void saveWritesTheJsonFileAndLoadReadsItBack() throws Exception {
		Playlist playlist = twoTracks();
		Audio501497_PlaylistManager.setCurrentPlaylist(playlist);
		handle("SAVE", FILE, -1);
		assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio501497_PlaylistManager.readStatus(app));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()),
				StandardCharsets.UTF_8));
		assertEquals(2, json.getJSONArray("items").length());

		// Clearing the current playlist means the playlist checked below can only have come from
		// the file.
		Audio501497_PlaylistManager.setCurrentPlaylist(null);
		handle("LOAD", FILE, -1);
		Intent loaded = last("PLAYLIST_LOADED");
		assertEquals("Owner", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		// A successful load reports FRESH, where the save before it reported SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio501497_PlaylistManager.readStatus(app));
		Playlist current = Audio501497_PlaylistManager.getCurrentPlaylist();
		assertTrue(current.isSamePlaylist(playlist) && current.hasSameOrder(playlist));
	}

	@Test
	public void expandBuildsFromTheArraysKeepsMetadataAndSaves() {
		Playlist seed = new Playlist.PlaylistBuilder("Owner", "Audio501497/playlist_1").build();
		seed.author = "me";
		Audio501497_PlaylistManager.setCurrentPlaylist(seed);
		// Any string array resource serves; the same one supplies files, titles, descriptions and
		// types, so each item's uri equals the array's entry.
		int array = android.R.array.emailAddressTypes;
		Intent intent = new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "FILES_RES_ID", array).putExtra(EXTRA + "TITLES_RES_ID", array)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		// SAVE_AFTER_EXPANDING makes the manager send PLAYLIST_EXPANDED first and PLAYLIST_SAVED
		// second.
		assertEquals(2, broadcasts.size());
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("Owner", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		last("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, Audio501497_PlaylistManager.readStatus(app));
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		Playlist expanded = Audio501497_PlaylistManager.getCurrentPlaylist();
		String[] files = app.getResources().getStringArray(array);
		assertEquals(files.length, expanded.size());
		assertEquals(files[0], expanded.getItem(0).uri);
		// Fields set on the seed, such as author, carry over into the expanded playlist.
		assertEquals("me", expanded.author);
		// The folder is expected to match the part of "Audio501497/playlist_1" before the slash.
		assertEquals("Audio501497", expanded.folder);
		assertTrue(expanded.isSamePlaylist(seed));
	}

	@Test
	public void cancelMakesTheNextLoadReportCancelled() {
		Audio501497_PlaylistManager.setCurrentPlaylist(twoTracks());
		handle("SAVE", FILE, -1);
		// CANCEL goes to onStartCommand, not onHandleIntent; the next LOAD then ends with an ERROR
		// broadcast whose status is CANCELLED_LOADING.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		handle("LOAD", FILE, -1);
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio501497_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadOfAMissingFileIsNotFoundAndOfAFileWithNoPlaylistIsAnError() throws Exception {
		// A file that does not exist gives NOT_FOUND, and the broadcast echoes the requested name.
		handle("LOAD", "missing.json", -1);
		Intent notLoaded = last("PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals("missing.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));

		// A file that exists but does not hold a playlist gives ERROR_LOADING.
		Files.write(new File(app.getFilesDir(), FILE).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		handle("LOAD", FILE, -1);
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio501497_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadOfAFileOlderThanMaxAgeIsStale() throws Exception {
		Audio501497_PlaylistManager.setCurrentPlaylist(twoTracks());
		handle("SAVE", FILE, -1);
		File file = new File(app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Dates the saved file 25 hours back (90,000,000 ms), which the default age used when no
		// MAX_AGE extra is sent treats as stale.
		json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		handle("LOAD", FILE, -1);
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// Max age 0 (createLoadIntent) never declares a file stale.
		manager.onHandleIntent(Audio501497_PlaylistManager.createLoadIntent(app, FILE));
		shadowOf(Looper.getMainLooper()).idle();
		last("PLAYLIST_LOADED");
	}
}
