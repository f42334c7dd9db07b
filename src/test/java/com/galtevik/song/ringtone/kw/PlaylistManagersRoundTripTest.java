/*
 * Round-trips a playlist through each of the six per-screen playlist managers other than
 * Audio501497's, reached by reflection on their class names. The static current playlist is set,
 * SAVE is handled, the current playlist is cleared, and LOAD is handled; the loaded one must match
 * in content and order, with the saved status FRESH. The same file is then overwritten with plain
 * text, and LOAD must broadcast PLAYLIST_NOT_LOADED with status ERROR_LOADING. onHandleIntent is
 * called directly, and idling the main looper delivers the local broadcasts to the recorder.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** SAVE then LOAD through each of the other six playlist managers, and LOAD of a file that holds no playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersRoundTripTest {
	/**
	 * Extra keys shared by all managers, while actions and broadcasts carry each manager's own
	 * prefix.
	 */
	private static final String EXTRA = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"501499"}, {"501500"}, {"501501"}, {"501502"}, {"501504"}, {"501505"}});
	}

	private final String number;

	public PlaylistManagersRoundTripTest(String number) {
		this.number = number;
	}

	@Test
	public void saveThenLoadAndAFileWithNoPlaylistIsALoadError() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The class name and action prefix are both built from the screen number.
		Class<?> type = Class.forName("com.galtevik.song.ringtone.kw.Audio" + number + "_PlaylistManager");
		String prefix = "com.galtevik.song.ringtone.kw.Audio" + number + ".PlaylistManager.";
		// getActionPrefix is static, hence the null target.
		assertEquals(prefix, type.getMethod("getActionPrefix").invoke(null));
		Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		Method getCurrent = type.getDeclaredMethod("getCurrentPlaylist");
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		List<String> actions = new ArrayList<>();
		List<String> statuses = new ArrayList<>();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_SAVED");
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
		// Only create is run; each intent is then handled by a direct call on the same instance.
		IntentService manager = Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get();
		String file = "Audio" + number + "_playlist.json";

		// The two-track playlist comes from the Audio501497 manager test, so all managers save the
		// same content.
		Playlist playlist = Audio501497_PlaylistManagerTest.twoTracks();
		setCurrent.invoke(null, playlist);
		handle.invoke(manager, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file));
		// Clearing the current playlist means only LOAD can restore it, so the check below cannot
		// pass on a leftover value.
		setCurrent.invoke(null, (Playlist) null);
		handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED"), actions);
		assertEquals(PlaylistStatus.FRESH, type.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app));
		Playlist loaded = (Playlist) getCurrent.invoke(null);
		// Both content and track order must survive the file.
		assertTrue(loaded.isSamePlaylist(playlist) && loaded.hasSameOrder(playlist));

		// Overwrites the file just saved, so the next LOAD reads text that holds no playlist.
		Files.write(app.getFileStreamPath(file).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
		shadowOf(Looper.getMainLooper()).idle();
		// Broadcasts are recorded in order, so index 2 is the answer to this third request.
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", actions.get(2));
		assertEquals("ERROR_LOADING", statuses.get(2));
		// The failed load also updates the saved status to ERROR_LOADING.
		assertEquals(PlaylistStatus.ERROR_LOADING, type.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app));
	}
}
