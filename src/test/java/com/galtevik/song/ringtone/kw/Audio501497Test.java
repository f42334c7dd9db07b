/*
 * Drives the Audio501497 screen end to end under Robolectric, opening it from the home screen's
 * first row with a real AudioService bound in place and every media source reported as 65000 ms
 * long. Robolectric only queues the service intents the app starts, so idle() passes them to the
 * service's onStartCommand and then runs the main looper. Every UI action (tap, choose, a row
 * click) must therefore be followed by idle before its effect is checked. A local-broadcast
 * receiver appends each player state the service announces to states, so tests can assert the
 * exact sequence. setUp must install the media info provider and the bind mapping before open(),
 * because opening the screen binds to the service.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Audio501497 screen as the home screen opens it, joined to the real AudioService (each track lasts 65 s). */
@RunWith(RobolectricTestRunner.class)
public class Audio501497Test {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Player states taken from STATE_CHANGED broadcasts in arrival order; JUnit builds a new test
	 * instance per test, so each test starts with an empty list.
	 */
	private final List<String> states = new ArrayList<>();
	private AudioService service;
	private ActivityController<Audio501497> controller;
	private Audio501497 screen;

	@Before
	public void setUp() {
		// Every source opens as 65000 ms with a zero preparation delay, which is why totals read
		// 1:05 and the seek bar maximum is 65000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// The screen's bindService call then receives this very service's binder, so the test
		// inspects the same instance the screen drives.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
		IntentFilter filter = new IntentFilter("com.galtevik.song.ringtone.kw.broadcast.STATE_CHANGED");
		// IntentFilter matching lets an intent with no categories match regardless, and one
		// carrying the default category match because the filter lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.STATE"));
			}
		}, filter);
		open();
	}

	/** Taps the screen's row on the home screen and starts the activity that asks for. */
	private void open() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.screens);
		// A ListView has no child views until it is laid out, so without this getChildAt(0)
		// returns null.
		list.layout(0, 0, 480, 800);
		// Row 0 is this screen's entry; the start request HomeActivity makes is recorded by its
		// shadow instead of launching anything.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Building from the recorded intent gives the screen exactly the extras the home screen
		// sent.
		controller = Robolectric.buildActivity(Audio501497.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		// Delivers the service commands the screen sent while it was created and started.
		idle(Duration.ZERO);
	}

	/** Hands every AudioService intent the app started to the service, as Android does, then lets the time pass. */
	private void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idle();
		// Each delivered command can post work or start further services, so the looper is drained
		// after every one until the queue is empty.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
				// Intents for other components are taken off the queue and dropped unhandled; 0
				// and 1 are the flags and start id handed over.
				service.onStartCommand(started, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The clock moves only after the queue is empty, so timed callbacks such as progress
		// updates run against the settled state.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		idle(Duration.ZERO);
	}

	private void choose(int menuItemId) {
		shadowOf(screen).clickMenuItem(menuItemId);
		idle(Duration.ZERO);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// findViewByPosition returns null for a position that is not laid out, so the tests rely
		// on every track row being on screen.
		return recycler.getLayoutManager().findViewByPosition(position);
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensWithItsTracksAndIdleControlsAndUpReturnsHome() {
		assertEquals(app.getString(R.string.Audio501497_activity_title), screen.getSupportActionBar().getTitle());
		String[] titles = app.getResources().getStringArray(R.array.Audio501497_track_titles);
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		// With nothing played yet both times read 0:00.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));

		// android.R.id.home is the Up button; the screen answers by starting HomeActivity and
		// finishing itself.
		choose(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	private Menu preparedMenu() {
		// A fresh menu on every call, run through both callbacks, so its check marks show the
		// shuffle and repeat settings at that moment.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void shuffleAndRepeatFollowTheIndicatorsAndTheMenuAndAreKept() {
		ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		// The filter with shuffle off is the baseline: turning shuffle on must change it and
		// turning it off must restore an equal one.
		Object sequential = shuffle.getColorFilter();
		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(sequential, shuffle.getColorFilter());
		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(sequential, shuffle.getColorFilter());

		String[] toasts = { app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
				app.getString(R.string.repeat_is_off) };
		// Repeat cycles from off through one, all and back to off; all and off share the plain
		// repeat icon, so only the toast tells them apart.
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
		for (int i = 0; i < 3; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}
		// Three taps bring repeat back to off, and both menu groups agree with the indicators.
		assertTrue(preparedMenu().findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());

		choose(R.id.repeat_mode_single);
		choose(R.id.shuffle_mode_on);
		// Settings picked from the menu must outlive destroying this screen and opening a fresh
		// one.
		controller.pause().stop().destroy();
		open();

		Menu menu = preparedMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withShuffleOnARowPlaysAndOffersItsOwnTrackAndNextGoesThroughEveryTrackOnce() {
		// Two taps from off set repeat to all, so next wraps past the last track.
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		String[] titles = app.getResources().getStringArray(R.array.Audio501497_track_titles);
		for (int i = 0; i < titles.length; i++) {
			// Each time shuffle is turned on, a new play order is made.
			tap(R.id.indicator_shuffle);
			// A row click is followed by idle so its play command reaches the service before the
			// title is read.
			row(i).performClick();
			idle(Duration.ZERO);
			assertEquals(titles[i], text(R.id.track_title));
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			row(i).createContextMenu(menu);
			assertEquals(titles[i], menu.getHeaderTitle());
			MenuItem share = menu.getItem(menu.size() - 1);
			// The share item is the last entry of the row's context menu and carries group id 4;
			// it is handed to onContextItemSelected as a selection would be.
			assertEquals(4, share.getGroupId());
			screen.onContextItemSelected(share);
			assertEquals(app.getString(R.string.listening_to, titles[i]),
					shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
			// Shuffle goes off again so the next pass turns it on anew.
			tap(R.id.indicator_shuffle);
		}

		// The loop left the last title playing, so the shuffled walk below starts from it.
		tap(R.id.indicator_shuffle);
		Set<String> played = new HashSet<>();
		for (int i = 0; i < titles.length; i++) {
			tap(R.id.next);
			played.add(text(R.id.track_title));
			assertTrue(row(Arrays.asList(titles).indexOf(text(R.id.track_title))).isActivated());
		}
		// With repeat all, n presses over n tracks visit every other track once and come back to
		// the starting one, so the set holds every title.
		assertEquals(titles.length, played.size());
		// The walk ends where it began, on the last title the loop above played.
		assertEquals(titles[titles.length - 1], text(R.id.track_title));
	}

	@Test
	public void shareFromTheMenuAndFromARowSendsTheListeningText() {
		choose(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Sharing from the options menu names the app rather than a track.
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
				sent.getStringExtra(Intent.EXTRA_TEXT));

		row(1).performLongClick();
		// A long press shows the row's context menu as an AlertDialog list; the entry whose label
		// equals the share string is clicked.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (app.getString(R.string.audio_context_menu_share).equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
			}
		}
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Row 1 holds the second track, so its title fills the listening text.
		assertEquals(app.getString(R.string.listening_to, "Classic Ring Two"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void takesAPlaylistTheManagerLoaded() {
		// Two tracks in reversed order, saved under the file name the screen loads from; the empty
		// descriptions and types arrays are passed as given.
		Playlist saved = new Playlist.PlaylistBuilder(Audio501497.class.getName(), "Audio501497/playlist_939918_797311_501497")
				.addTracks(new String[] { "track3.wav", "track1.wav" }, new String[] { "Third", "First" }, new String[0],
						new String[0]).build();
		Audio501497_PlaylistManager.setCurrentPlaylist(saved);
		Audio501497_PlaylistManager manager = Robolectric.buildIntentService(Audio501497_PlaylistManager.class).create().get();
		manager.onHandleIntent(new Intent(Audio501497_PlaylistManager.getActionPrefix() + "action.SAVE")
				.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", "Audio501497_playlist.json"));
		// createLoadIntent uses max age 0, which never marks the file stale, so the LOADED
		// broadcast reaches the screen and it swaps its list.
		manager.onHandleIntent(Audio501497_PlaylistManager.createLoadIntent(app, "Audio501497_playlist.json"));
		idle(Duration.ZERO);

		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Third", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
		assertEquals("First", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
		row(1).performClick();
		idle(Duration.ZERO);
		// Preparing comes before Playing, and no other state is announced in between.
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Classic Ring Two", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(65000, seekBar.getMax());
		// 2100 ms of clock time shows as 0:02, the extra 100 ms dropped by the minute:second
		// format.
		idle(Duration.ofMillis(2100));
		assertEquals("0:02", text(R.id.time_current));

		tap(R.id.pause);
		assertTrue(shown(R.id.play));
		// While paused the current time blinks: hidden 500 ms after the pause, shown again after
		// another 500 ms.
		idle(Duration.ofMillis(500));
		assertFalse(shown(R.id.time_current));
		idle(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));
		tap(R.id.play);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
		// Pausing and resuming keeps the position, still 2 s in.
		assertEquals("0:02", TimeFormatter.format(service.getCurrentPosition()));

		// Calling the listener with fromUser true acts as a drag; the screen seeks the service to
		// 30000 ms, shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle(Duration.ZERO);
		assertEquals(30000, service.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));

		tap(R.id.next);
		assertEquals("Classic Ring Three", text(R.id.track_title));
		// From the third track two prev presses step back through the second to the first.
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Classic Ring One", text(R.id.track_title));

		choose(R.id.stop);
		idle(Duration.ofSeconds(1));
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play));
		// After stop the screen resets: play button shown, progress 0, time 0:00.
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void withRepeatAllTheLastTrackIsFollowedByTheFirst() {
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		row(2).performClick();
		// Row 2 is the last track; idling 65100 ms runs it past its 65000 ms end.
		idle(Duration.ofMillis(65100));
		// The completion happens while the clock runs, after the queue was drained, so a second
		// pass delivers the commands it started.
		idle(Duration.ZERO);

		assertEquals("Classic Ring One", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatFailsToOpenShowsTheError() {
		// With no media info for any source the track cannot be opened, and the title then reads
		// the unable-to-play text naming it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		row(0).performClick();
		idle(Duration.ZERO);

		assertEquals(app.getString(R.string.audio_service_unable_to_play, "Classic Ring One"), text(R.id.track_title));
	}

	@Test
	public void comingBackShowsTheTrackThatPlaysOn() {
		row(0).performClick();
		// 3100 ms of play, which the reopened screen must show as 0:03.
		idle(Duration.ofMillis(3100));
		// Playback goes on in the service while the screen is destroyed; the new screen rebuilds
		// its controls from the service's state.
		controller.pause().stop().destroy();
		open();

		assertTrue(service.isPlaying());
		assertEquals("Classic Ring One", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals("0:03", text(R.id.time_current));
		// The service still points at the very first item object of its playlist.
		assertSame(service.getPlaylist().getItem(0), service.getCurrentItem());
	}
}
