package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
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
	private final AtomicInteger asked = new AtomicInteger();

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.screens);
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, 0);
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

	/** A status page on loopback; the stream's URL. */
	private String serve(int status, String page, CountDownLatch go) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			try {
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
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
		java.util.Arrays.fill(titles, "Item");
		java.util.Arrays.fill(descriptions, description);
		Audio501497_PlaylistManager.setCurrentPlaylist(builder.addTracks(files, titles, descriptions, types).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle();
	}

	/** The row's context menu as its long press builds it: the entry of the group, or null when not offered. */
	private MenuItem entry(int row, int group) {
		screen.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.recyclerView.layout(0, 0, 480, 800);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.layoutManager.findViewByPosition(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int row, int group) {
		assertTrue(screen.onContextItemSelected(entry(row, group)));
		idle();
	}

	/** Runs the SetRingtoneService the screen started; the new default of its type, or null when none started. */
	private Uri setByService() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
				idle();
				return RingtoneManager.getActualDefaultRingtoneUri(app,
						intent.getIntExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_TYPE", -1));
			}
		}
		return null;
	}

	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	private byte[] stored(Uri ringtone) throws IOException {
		return bytes(app.getContentResolver().openInputStream(ringtone));
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void ringtoneWithBothGrantsBecomesTheDefault() throws IOException {
		shadowOf(app).grantPermissions(STORAGE);
		choose(0, 1);
		assertArrayEquals(bytes(app.getAssets().open("Audio501497/track1.wav")), stored(setByService()));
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
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(1, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		choose(1, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(50, settings.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
		assertNull(setByService());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertArrayEquals(bytes(app.getAssets().open("Audio501497/track2.wav")), stored(setByService()));
	}

	/** The system's answer to the screen's storage request, after checking what was asked. */
	private void answer(int result) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertArrayEquals(new String[] {STORAGE}, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}

	@Test
	public void storagePermissionIsRequestedAndOnlyGrantingCompletes() throws IOException {
		choose(2, 2);
		answer(PackageManager.PERMISSION_DENIED);
		assertNull(setByService());
		choose(2, 2);
		shadowOf(app).grantPermissions(STORAGE);
		answer(PackageManager.PERMISSION_GRANTED);
		assertArrayEquals(bytes(app.getAssets().open("Audio501497/track3.wav")), stored(setByService()));
	}

	@Test
	public void refusalsTellWhyAndARingtoneIsNotOfferedWithoutPhoneService() {
		shadowOf(app).grantPermissions(STORAGE);
		playlist("", new String[] {"http://127.0.0.1:1/live", "track1.wav"}, new String[] {"stream", "asset"});
		choose(0, 2);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(1, 3);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(setByService());
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(entry(1, 1));
	}
}
