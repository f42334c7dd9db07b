/*
 * Opens Audio501504 from the launcher activity's sixth row with a real AudioService bound, then
 * plays the first track. It checks that the current time blinks only while paused and that track
 * info shows tags faked on the asset's DataSource. deliverCommands passes the app's audio actions
 * from Robolectric's started-service queue to the service and drains the looper, so it must follow
 * every control tap. DataSource is reset after the test so the offset transform does not carry
 * into other tests.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio501504Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;

	@After
	public void tearDown() {
		DataSource.reset();
	}

	/** Hands the service the commands the screen sent it, as the system would. */
	private void deliverCommands() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Only intents whose action starts with the app's audio action prefix are delivered;
			// others, including those with no action, are dropped.
			if (intent.getAction() != null && intent.getAction().startsWith("com.galtevik.song.ringtone.kw.audio.action.")) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		// Draining once after the whole queue lets the UI catch up with every state change the
		// commands caused.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home → Audio501504: its tracks are listed, a row tap plays, the time blinks only while paused, track info shows the tags. */
	@Test
	public void opensFromHomePlaysAndShowsTrackInfoWithTags() throws Exception {
		// Assets are told apart by their place in the package, as one would be on a device.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor track = app.getAssets().openFd("Audio501504/track1.wav");
		DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
		// Every source plays for 1000 ms, so the 500 ms waits below fall inside the track.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The tags written in track1.wav, as the device's retriever would read them.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calm Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// AsyncTasks run inline, so the track info loads before the dialog is checked.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ListView screens = home.findViewById(R.id.screens);
		screens.layout(0, 0, 480, 800);
		// Position 5 is Audio501504's row on the home screen.
		screens.performItemClick(screens.getChildAt(5), 5, 5);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Audio501504.class.getName(), started.getComponent().getClassName());
		Audio501504 screen = Robolectric.buildActivity(Audio501504.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list = screen.findViewById(R.id.recycler);
		// The rows exist only after measure and layout, which getChildAt relies on.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Calm Tone One", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

		list.getChildAt(0).performClick();
		deliverCommands();
		assertEquals("Calm Tone One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While playing, the time stays visible after 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		screen.findViewById(R.id.pause).performClick();
		deliverCommands();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Once paused, the time is hidden within 500 ms; it is INVISIBLE, not GONE, so it keeps
		// its space.
		assertEquals(View.INVISIBLE, time.getVisibility());

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getChildAt(0).createContextMenu(menu);
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
		screen.onContextItemSelected(menu.getItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details.isShowing());
		// The latest dialog must be the details dialog itself, not a progress dialog.
		assertFalse(details instanceof android.app.ProgressDialog);
		assertEquals("Calm Tone One", ((TextView) details.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Generator", ((TextView) details.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Calm Tones", ((TextView) details.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2024", ((TextView) details.findViewById(R.id.year_text)).getText().toString());
	}
}
