/*
 * Runs four screens derived from Audio501497 through the real app: each is reached by tapping its
 * row on the home screen, with AudioService bound by hand. The first test registers fake tags for
 * the screen's track1.wav asset, plays the first track by forwarding the audio actions the screen
 * starts to the service, and then checks the track info dialog shown from the context menu. The
 * second points the screen at a local server whose status page is bad and shows the dialog twice,
 * expecting one request and the bad URL remembered. DataSource transforms are reset after each
 * test.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The four screens written from Audio501497: each opened from home, played, and its track info shown through its own helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FourScreensTest {
	/**
	 * Each number gives one run, and the screen class and resource prefix are "Audio" plus that
	 * number.
	 */
	@Parameters(name = "Audio{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "501499" }, { "501500" }, { "501502" }, { "501505" } });
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final String name;
	private AudioService service;

	public FourScreensTest(String number) {
		name = "Audio" + number;
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	private int res(String type, String suffix) {
		// Looks up a resource by the screen's prefix plus a suffix; getIdentifier returns 0 when
		// no such resource exists.
		return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home → the screen, with the player service bound, and the list laid out. */
	private Activity open() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService from any screen returns this service's binder, so the screen and
		// the test drive the same player.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ListView screens = home.findViewById(R.id.screens);
		// The list must be laid out before getChildAt returns rows to click.
		screens.layout(0, 0, 480, 800);
		// The row to tap is the screen's place in HomeActivity.SCREENS.
		int row = Arrays.asList(HomeActivity.SCREENS).indexOf(name);
		screens.performItemClick(screens.getChildAt(row), row, row);
		Intent started = shadowOf(home).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
				.asSubclass(Activity.class), started).setup().get();
		idle();
		// Fails if the tapped row opened a different screen.
		assertEquals(name, screen.getClass().getSimpleName());
		return screen;
	}

	private static RecyclerView list(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(480, 800);
		// Without a layout pass the RecyclerView has no child views to read or click.
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	@Test
	public void opensFromHomeListsPlaysAndShowsTrackInfoWithTags() throws Exception {
		// Assets are told apart by their place in the package, as on a device; the tags are the ones written in track1.wav.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor track = app.getAssets().openFd(name + "/track1.wav");
		// With the transform above, this key is "asset@" plus the start offset of track1.wav, the
		// same key the screen's retriever produces for that asset.
		DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
		String album = app.getString(res("string", "_activity_title"));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// The tags must be registered before the screen opens, as it may read them as soon as it
		// starts.
		Activity screen = open();
		String[] titles = app.getResources().getStringArray(res("array", "_track_titles"));

		assertEquals(album, ((AndromoActivity) screen).getSupportActionBar().getTitle().toString());
		RecyclerView list = list(screen);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		assertEquals(titles[0], text(list.getChildAt(0).findViewById(R.id.title)));

		list.getChildAt(0).performClick();
		Intent intent;
		// Only intents with the audio action prefix are passed to the service; other started
		// services are drained and ignored.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getAction() != null && intent.getAction().startsWith("com.galtevik.song.ringtone.kw.audio.action.")) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		idle();
		assertEquals(titles[0], service.getCurrentItem().title);
		assertEquals(titles[0], text(screen.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getChildAt(0).createContextMenu(menu);
		assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
		screen.onContextItemSelected(menu.getItem(0));
		idle();
		Dialog details = ShadowDialog.getLatestDialog();
		// A progress dialog would mean the tags were still loading; the inline AsyncTask executor
		// lets them finish first.
		assertFalse(details instanceof ProgressDialog);
		assertEquals(titles[0], text(details.findViewById(R.id.title_text)));
		assertEquals("Tone Generator", text(details.findViewById(R.id.artist_text)));
		assertEquals(album, text(details.findViewById(R.id.album_text)));
		assertEquals("2024", text(details.findViewById(R.id.year_text)));
	}

	/** A live stream whose status page is bad is asked once, through the screen's own ShoutcastInfoListener. */
	@Test
	public void liveStreamWithABadStatusPageIsNotAskedAgain() throws Exception {
		// Counts requests to the status page, the only path this server serves.
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			byte[] body = "<html>Server is down</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Activity screen = open();
			Class<?> c = screen.getClass();
			AudioItem live = new AudioItem();
			live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			live.title = "Live";
			live.source = AudioItem.Source.STREAM;
			// Two rounds: the first should mark the URL as bad, and the second should reuse that
			// and make no request.
			for (int i = 0; i < 2; i++) {
				// The item the dialog describes is set directly on the screen before the dialog is
				// shown.
				c.getDeclaredField("pendingTrackItem").set(screen, live);
				screen.showDialog(3);
				idle();
				Dialog details = ShadowDialog.getLatestDialog();
				assertEquals("Live", text(details.findViewById(R.id.title_text)));
				// With a bad status page no stream info is shown.
				assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
				details.dismiss();
			}
			assertEquals(live.uri, c.getDeclaredField("lastBadUrl").get(screen));
			assertEquals(1, asked.get());
			// No metadata task is left running after the second round.
			assertNull(c.getDeclaredField("metadataTask").get(screen));
		} finally {
			// Stops the server even if an assertion failed.
			server.stop(0);
		}
	}
}
