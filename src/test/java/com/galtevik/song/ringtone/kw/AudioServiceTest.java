/*
 * Checks AudioService's playback rules against real asset tracks, with Robolectric's media player
 * told every source lasts 1000 ms. Each test hands the service a playlist built from the
 * Audio501497 assets, sends an action through onStartCommand, and idles the main looper so
 * preparing, playing and completion run. State names and error messages reach the test as local
 * broadcasts and are recorded in order. Track ends are simulated by advancing the looper clock by
 * the track length.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.galtevik.song.ringtone.kw.AudioService.PlaybackState;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The service's rules, played with the Audio501497 screen's asset tracks; the player is told each lasts one second. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.galtevik.song.ringtone.kw.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * State names in broadcast order; a broadcast without a STATE extra is counted as an error.
	 */
	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every source reports a length of 1000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter("com.galtevik.song.ringtone.kw.broadcast.STATE_CHANGED");
		filter.addAction("com.galtevik.song.ringtone.kw.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra(EXTRA + "STATE")) {
					states.add(intent.getStringExtra(EXTRA + "STATE"));
				} else {
					errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
				}
			}
		}, filter);
		// A fresh service and recorder lists per test, since JUnit builds a new instance of this
		// class for each test.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private static Playlist playlist(String id, Playlist.RepeatMode repeatMode, String... files) {
		// The file names fill both of the first two arrays and the last two stay empty.
		Playlist playlist = new Playlist.PlaylistBuilder(id, "Audio501497/list").addTracks(files, files, new String[0], new String[0])
				.build();
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	private Playlist hand(Playlist.RepeatMode repeatMode, String... files) {
		Playlist playlist = playlist("screen", repeatMode, files);
		service.setPlaylist(playlist);
		return playlist;
	}

	/**
	 * All commands use start id 1; idling afterwards lets the player prepare and the broadcasts
	 * arrive.
	 */
	private void command(String action, int trackIndex) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void finishTrack() {
		// Advances the clock by 1000 ms, the length set in setUp, so the current track completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void playingAnAssetTrackPreparesItThenPlaysInTheForeground() {
		Playlist playlist = hand(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav");
		command(service.getPlayAction(), 1);

		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("track2.wav", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertEquals(PlaybackState.Playing, playlist.playbackState);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void pauseThenPlayResumesTheTrackAndStopEndsIt() {
		Playlist playlist = hand(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav");
		command(service.getPlayAction(), 0);
		command(service.getPauseAction(), 0);
		assertTrue(service.isPaused());

		command(service.getPlayAction(), 0);
		command(service.getStopAction(), 0);

		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
		assertNull(service.getCurrentItem());
		// After stop the service reports -1 as its position and no current item.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(PlaybackState.Stopped, playlist.playbackState);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		Playlist playlist = hand(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav", "track3.wav");
		command(service.getPlayAction(), 0);

		// The index passed with NEXT does not pick the track: from track 0 the playlist moves to
		// index 1.
		command(service.getNextAction(), 0);
		assertEquals(1, playlist.getCurrentIndex());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());

		command(service.getPreviousAction(), 0);
		assertSame(playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void endOfTheLastTrackStopsWithRepeatOff() {
		hand(Playlist.RepeatMode.OFF, "track1.wav", "track2.wav");
		command(service.getPlayAction(), 1);
		finishTrack();

		assertTrue(service.isStopped());
	}

	@Test
	public void endOfATrackPlaysItAgainWithRepeatOneTrack() {
		Playlist playlist = hand(Playlist.RepeatMode.ONE_TRACK, "track1.wav", "track2.wav");
		command(service.getPlayAction(), 0);
		finishTrack();

		// With ONE_TRACK the same item is prepared and played again, so the states repeat once.
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
		assertSame(playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void endOfTheLastTrackPlaysTheFirstWithRepeatAllTracks() {
		Playlist playlist = hand(Playlist.RepeatMode.ALL_TRACKS, "track1.wav", "track2.wav");
		command(service.getPlayAction(), 1);
		finishTrack();

		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatFailsToOpenStopsWithAnError() {
		// No asset of this name exists, so opening fails before playback starts.
		hand(Playlist.RepeatMode.OFF, "missing.wav");
		command(service.getPlayAction(), 0);

		assertEquals(Arrays.asList("Preparing", "Stopped"), states);
		assertEquals(Arrays.asList(app.getString(R.string.audio_service_unable_to_play, "missing.wav")), errors);
	}

	@Test
	public void aPlaybackErrorIsRetriedThreeTimesThenReported() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			// Every play hits an error 100 ms in, so each retry fails the same way.
			info.scheduleErrorAtOffset(100, 1, 0);
			return info;
		});
		hand(Playlist.RepeatMode.OFF, "track1.wav");
		command(service.getPlayAction(), 0);
		// One second is enough for all retries; after the third the service stops and reports one
		// error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(3, service.retryCount);
		assertEquals(1, errors.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayForAPlaylistNotHeldLoadsItAndPlaysOnceLoaded() {
		// The playlist is not held by the service, so it must send this intent to have the
		// playlist loaded.
		PendingIntent load = PendingIntent.getService(app, 1, new Intent("LOAD").setClass(app, AudioService.class),
				PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "closed.Screen").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load), 0, 1);
		idle();
		// Nothing plays yet; the service only sent the load intent.
		assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
		assertTrue(states.isEmpty());

		Playlist loaded = playlist("closed.Screen", Playlist.RepeatMode.OFF, "track1.wav", "track2.wav");
		// Once the loaded playlist is handed over, the play request that was waiting is carried
		// out for track index 1.
		AudioService.playlistLoaded(loaded);
		idle();

		assertSame(loaded, service.getPlaylist());
		assertSame(loaded.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}
}
