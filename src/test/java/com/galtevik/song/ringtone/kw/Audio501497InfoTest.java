/*
 * Drives the first playlist screen, opened from the home list, through its long-press context
 * menu: setting a track as ringtone, notification or alarm sound, and showing its track info. Menu
 * groups 1, 2 and 3 pick the ringtone, notification and alarm entries, and INFO picks the info
 * entry. Playlists are swapped in through the screen's manager, and a loopback HTTP server acts as
 * a stream's status page. AsyncTasks run on the calling thread and the main looper is idled after
 * each step, so every check sees finished work.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issues 5 and 6 on the first playlist screen: a row's ringtone entries and its track info, opened from home. */
@RunWith(RobolectricTestRunner.class)
public class Audio501497InfoTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final int INFO = 6;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio501497> controller;
	private Audio501497 screen;
	private HttpServer server;
	/**
	 * Counts requests that reach the status page; one test checks that a failed page is asked for
	 * only once.
	 */
	private final AtomicInteger asked = new AtomicInteger();
	/**
	 * Volatile because the server's handler thread reads these while the test thread sets them.
	 */
	private volatile int status = 200;
	/**
	 * A count of 0 lets the handler answer at once; one test sets 1 to hold the answer until the
	 * dialog is cancelled.
	 */
	private volatile CountDownLatch go = new CountDownLatch(0);

	@Before
	public void setUp() {
		// With a direct executor doInBackground runs inside execute, so the result waits only on
		// idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screen's bind to AudioService then succeeds with that service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.screens);
		// The list has no children until it is laid out, so row 0 can be clicked only after this.
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The screen is built from the very intent home started, so it gets the extras a real
		// click gives.
		controller = Robolectric.buildActivity(Audio501497.class, shadowOf(home).getNextStartedActivityForResult().intent).setup();
		screen = controller.get();
		idle();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A status page on loopback, answering with status once go opens; the stream's URL. */
	private String serve(String page) throws IOException {
		// Port 0 takes a free port. The handler serves /7.html while the test hands out the /live
		// URL, so the screen's status request reaches the handler and bumps asked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			try {
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The declared length is page.length(), which matches the bytes written because the
			// pages here are ASCII.
			exchange.sendResponseHeaders(status, page.length());
			exchange.getResponseBody().write(page.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	/** Hands the screen a playlist as its manager does; every track is titled "Item" and described by description. */
	private void playlist(String description, String[] files, String[] types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
		builder.title = "Audio501497/test";
		String[] titles = new String[files.length];
		String[] descriptions = new String[files.length];
		Arrays.fill(titles, "Item");
		Arrays.fill(descriptions, description);
		// The manager's current playlist is replaced and PLAYLIST_LOADED is broadcast, so the
		// screen rebuilds its rows from it.
		Audio501497_PlaylistManager.setCurrentPlaylist(builder.addTracks(files, titles, descriptions, types).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle();
	}

	/** The entry of the group in the row's context menu, as its long press builds it; null when not offered. */
	private MenuItem entry(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Creating the row view's context menu asks the screen to fill it as a long press would;
		// the group, not the position, finds the entry.
		screen.layoutManager.findViewByPosition(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int row, int group) {
		// The screen must report the entry as handled; the idle then runs any dialog, service
		// start or toast it queued.
		assertTrue(screen.onContextItemSelected(entry(row, group)));
		idle();
	}

	/** Runs the SetRingtoneService the screen started: the default of its type, or null when none started. */
	private Uri setByService() {
		// Other started services are taken off the queue and skipped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				// onHandleIntent is called directly on the test thread, so the copy and the
				// media-store entry are done before the default is read.
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
				idle();
				return RingtoneManager.getActualDefaultRingtoneUri(app,
						intent.getIntExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_TYPE", -1));
			}
		}
		return null;
	}

	private byte[] asset(String name) throws IOException {
		try (InputStream in = app.getAssets().open("Audio501497/" + name)) {
			return in.readAllBytes();
		}
	}

	private byte[] stored(Uri ringtone) throws IOException {
		try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
			return in.readAllBytes();
		}
	}

	/** The dialog's title, then its artist, album, year, status and description sections: null for a hidden one. */
	private static String[] shown(Dialog dialog) {
		int[] headings = {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading};
		int[] texts = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		// Index 0 is the title, which is always read; indexes 1 to 5 follow the order of headings
		// and texts.
		String[] shown = {((TextView) dialog.findViewById(R.id.title_text)).getText().toString(), null, null, null, null, null};
		for (int i = 0; i < texts.length; i++) {
			TextView text = dialog.findViewById(texts[i]);
			// A heading must be shown exactly when its text is, or the test fails.
			assertEquals(text.getVisibility(), dialog.findViewById(headings[i]).getVisibility());
			shown[i + 1] = (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
		}
		return shown;
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private static void click(int button) {
		((AlertDialog) latest()).getButton(button).performClick();
		idle();
	}

	private void writeSettings(int mode) {
		// The write-settings grant is set as an app op for this app's uid and package.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void ringtoneWithBothGrantsBecomesTheDefault() throws IOException {
		shadowOf(app).grantPermissions(STORAGE);
		// Row 0 of the playlist opened from home is track1.wav, so the stored ringtone must hold
		// that asset's bytes.
		choose(0, 1);
		assertArrayEquals(asset("track1.wav"), stored(setByService()));
		// Nothing is served at this URL, so only a read from the prepared cache file can give the
		// bytes 7, 8, 9.
		String remote = "http://127.0.0.1:1/tone.mp3";
		File cached = new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.generateFileName(remote));
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[] {7, 8, 9});
		}
		playlist("", new String[] {remote}, new String[] {"url"});
		choose(0, 1);
		assertArrayEquals(new byte[] {7, 8, 9}, stored(setByService()));
	}

	@Test
	public void withoutWriteSettingsTheConfirmDialogOpensTheSettingsAndTheSetGoesOnWithTheGrant() throws IOException {
		shadowOf(app).grantPermissions(STORAGE);
		// MODE_ERRORED withholds write settings while storage is granted, so the alarm entry on
		// row 1 asks for the grant first.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(1, 3);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		choose(1, 3);
		click(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens this app's write-settings page with request code 50, and
		// nothing is set yet.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(50, settings.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
		assertNull(setByService());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The result code is RESULT_CANCELED, yet the set goes on, so the grant itself, now
		// allowed, decides.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertArrayEquals(asset("track2.wav"), stored(setByService()));
	}

	/** The system's answer to the screen's request for the storage permission. */
	private void answer(int result) {
		// Robolectric delivers the runtime-permission request as an activity started for result,
		// and its answer carries the names and the results.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertArrayEquals(new String[] {STORAGE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
				new Intent(request).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}

	@Test
	public void storagePermissionIsRequestedAndOnlyGrantingCompletes() throws IOException {
		// Row 2 with group 2 asks for storage since none is granted; a denial starts no service,
		// and only the second, granted answer copies track3.wav.
		choose(2, 2);
		answer(PackageManager.PERMISSION_DENIED);
		assertNull(setByService());
		choose(2, 2);
		// The app-level grant is set before answering, so any later permission check agrees with
		// the granted result.
		shadowOf(app).grantPermissions(STORAGE);
		answer(PackageManager.PERMISSION_GRANTED);
		assertArrayEquals(asset("track3.wav"), stored(setByService()));
	}

	@Test
	public void refusalsTellWhyAndARingtoneIsNotOfferedWithoutPhoneService() {
		shadowOf(app).grantPermissions(STORAGE);
		playlist("", new String[] {"http://127.0.0.1:1/live", "track1.wav"}, new String[] {"stream", "asset"});
		// Row 0 is a live stream, so the refusal toast names the notification sound and no service
		// starts.
		choose(0, 2);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// Unmounted storage refuses the alarm sound for the asset on row 1 with its own toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(1, 3);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(setByService());
		// Without a phone the row offers no ringtone entry at all.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(entry(1, 1));
	}

	@Test
	public void trackInfoShowsTheTagsAndHidesSectionsWithoutText() throws IOException {
		// Asset file descriptors become keys of the form asset@offset, so tags can be attached to
		// track1.wav by its offset in the assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource track1 = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio501497/track1.wav").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// track1.wav has artist, album and year tags; the status section stays hidden for an
		// asset, and the description comes from the playlist.
		choose(0, INFO);
		assertTrue(latest().isShowing());
		assertArrayEquals(new String[] {"Classic Ring One", "The Band", "Tones", "1999", null, "A 440 Hz tone, 1.5 seconds."}, shown(latest()));
		click(DialogInterface.BUTTON_POSITIVE);
		// track2.wav has no tags, so only the title and the description show.
		choose(1, INFO);
		assertArrayEquals(new String[] {"Classic Ring Two", null, null, null, null, "A 550 Hz tone, 1.5 seconds."}, shown(latest()));
	}

	@Test
	public void anAssetThatCannotBeOpenedClosesTheProgressWithAToast() {
		playlist("", new String[] {"missing.wav"}, new String[] {"asset"});
		// A missing asset makes the fetch fail, so neither the progress dialog 3 nor the details
		// dialog 2 is left, and a toast tells why.
		choose(0, INFO);
		// The progress dialog was removed, which on a device dismisses it (Robolectric's activity shadow only forgets it).
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamShowsItsSongAndTheServersStatus() throws IOException {
		// Of the body's numbers, 12 and 9 fill the current-listeners line, 30 the peak, 100 the
		// maximum and 128 the bitrate; the song goes under the title after a blank line.
		playlist("On air", new String[] {serve("<html><body>12,1,30,100,9,128,Band - Song</body></html>")}, new String[] {"stream"});
		choose(0, INFO);
		String line = System.getProperty("line.separator");
		String lines = String.join(line, screen.getString(R.string.metadata_status_online),
				screen.getString(R.string.metadata_current_listeners, 12, 9), screen.getString(R.string.metadata_peak_listeners, 30),
				screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128));
		assertArrayEquals(new String[] {"Item" + line + line + "Band - Song", null, null, null, lines, "On air"}, shown(latest()));
	}

	@Test
	public void aStatusPageAnsweringAnErrorIsNotAskedAgain() throws IOException {
		// A 404 page fails the fetch, so the details open without a status section, and asking
		// again for the same row opens them without a second request.
		status = 404;
		playlist("On air", new String[] {serve("gone")}, new String[] {"stream"});
		choose(0, INFO);
		assertNull(shadowOf(screen).getDialogById(3));
		assertArrayEquals(new String[] {"Item", null, null, null, null, "On air"}, shown(latest()));
		click(DialogInterface.BUTTON_POSITIVE);
		choose(0, INFO);
		assertTrue(latest().isShowing());
		assertEquals(1, asked.get());
	}

	@Test
	public void cancellingTheProgressDialogDropsTheLateResult() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor(); // the fetch runs while the dialog is cancelled
		ShadowPausedAsyncTask.overrideExecutor(pool);
		// The latch holds the server's answer, so the fetch is still running when the dialog is
		// cancelled.
		go = new CountDownLatch(1);
		playlist("", new String[] {serve("<body>1,1,1,1,1,1,Song</body>")}, new String[] {"stream"});
		choose(0, INFO);
		// Waiting until the request arrives proves the fetch started before the cancel.
		while (asked.get() == 0) {
			Thread.sleep(10);
		}
		Dialog progress = latest();
		progress.cancel();
		idle();
		go.countDown();
		pool.shutdown();
		// Once the pool has ended the background work is over and its completion is posted; the
		// idle below runs it.
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		idle();
		// No details dialog appeared, so the cancelled task's result went nowhere.
		assertEquals(progress, latest());
	}

	@Test
	public void theDetailsAndTheirScrollPositionSurviveARestart() {
		// Eighty lines make the details long enough for the scroll view to move 300 pixels.
		String description = String.join("\n", Collections.nCopies(80, "A long description."));
		playlist(description, new String[] {"track1.wav"}, new String[] {"asset"});
		choose(0, INFO);
		((ScrollView) latest().findViewById(R.id.scrollview)).scrollTo(0, 300);
		controller.recreate();
		screen = controller.get();
		// Android shows a managed dialog again after a restart; Robolectric's activity shadow keeps none, so it is asked here.
		screen.showDialog(2);
		idle();
		assertEquals(description, shown(latest())[5]);
		// The restored dialog returns to the same scroll offset.
		assertEquals(300, ((ScrollView) latest().findViewById(R.id.scrollview)).getScrollY());
	}
}
