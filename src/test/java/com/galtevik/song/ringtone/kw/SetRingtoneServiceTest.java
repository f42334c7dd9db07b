/*
 * Calls SetRingtoneService through onHandleIntent under Robolectric and checks what it leaves
 * behind. That is the bytes copied into a new media-store audio entry, the entry's columns, the
 * system default for the chosen type, a toast and a local broadcast. setUp serves a four-byte tone
 * from a local HttpServer, routes the output of media entries 1 to 3 into byte buffers and records
 * each RINGTONE_SET or ERROR action in order.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final byte[] TONE = {1, 2, 3, 4};
	private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;
	/**
	 * Indexed by media-store id; slot 0 stays null, and ids 1 to 3 cover the three inserts the
	 * longest test makes.
	 */
	private final ByteArrayOutputStream[] written = new ByteArrayOutputStream[4];
	private SetRingtoneService service;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/bell.mp3", exchange -> {
			exchange.sendResponseHeaders(200, TONE.length);
			exchange.getResponseBody().write(TONE);
			exchange.close();
		});
		server.start();
		service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
		// The bytes of media-store entries 1 to 3 are taken here: the media store's own file would be
		// closed as a ParcelFileDescriptor, which Robolectric can do only with java.io opened to it.
		for (int id = 1; id < written.length; id++) {
			written[id] = new ByteArrayOutputStream();
			shadowOf(service.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MEDIA, id), written[id]);
		}
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// A filter with the DEFAULT category still matches intents that carry no category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Uri set(AudioItem.Source source, String uri, int type) {
		AudioItem item = new AudioItem();
		item.source = source;
		item.uri = uri;
		item.title = "Bell";
		// onHandleIntent runs on the test thread here, so the work is done when it returns.
		service.onHandleIntent(new Intent(service, SetRingtoneService.class)
				.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_FOLDER", "")
				.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_TYPE", type));
		// LocalBroadcastManager and toasts deliver through the main looper, so nothing reaches
		// broadcasts or ShadowToast until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// The default stays null for a type the service never set, which the error test relies on.
		return RingtoneManager.getActualDefaultRingtoneUri(service, type);
	}

	private String remote() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/bell.mp3";
	}

	private ContentValues entry(Uri uri) {
		try (Cursor cursor = service.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return values;
		}
	}

	@Test
	public void eachTypeGoesToItsFolderWithItsFlagAndBecomesTheDefault() {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		int[] messages = {R.string.ringtone_set_as_ringtone, R.string.ringtone_set_as_notification_sound, R.string.ringtone_set_as_alarm_sound};
		for (int i = 0; i < types.length; i++) {
			Uri ringtone = set(AudioItem.Source.URL, remote(), types[i]);
			// The new entry's id picks the buffer its bytes went to, which must hold exactly the
			// served tone.
			assertArrayEquals(TONE, written[(int) ContentUris.parseId(ringtone)].toByteArray());
			ContentValues values = entry(ringtone);
			// DATA must lie directly in the type's folder on external storage, for example
			// Ringtones for TYPE_RINGTONE. The display name comes from the URL's last segment and
			// TITLE from the item.
			assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), new File(values.getAsString(MediaStore.MediaColumns.DATA)).getParentFile());
			assertEquals("bell.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertEquals("Bell", values.getAsString(MediaStore.MediaColumns.TITLE));
			for (int flag = 0; flag < flags.length; flag++) {
				// Only the flag at the same position as the type is 1.
				assertEquals(flags[flag], (flag == i) ? 1 : 0, (int) values.getAsInteger(flags[flag]));
			}
			assertEquals(service.getString(messages[i], "Bell"), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET), broadcasts);
	}

	@Test
	public void settingTheSameTrackAgainReplacesItsEntry() {
		Uri first = set(AudioItem.Source.URL, remote(), RingtoneManager.TYPE_RINGTONE);
		Uri again = set(AudioItem.Source.URL, remote(), RingtoneManager.TYPE_RINGTONE);
		// Setting the same URL and type again reuses the entry: the same URI and still one row.
		assertEquals(first, again);
		try (Cursor cursor = service.getContentResolver().query(MEDIA, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
		}
	}

	@Test
	public void aTrackThatCannotBeReadBroadcastsError() {
		// A missing asset leaves no default, one ERROR broadcast, the ringtone_not_set toast and
		// no media row.
		assertNull(set(AudioItem.Source.ASSET, "missing.mp3", RingtoneManager.TYPE_ALARM));
		assertEquals(Arrays.asList(SetRingtoneService.ERROR), broadcasts);
		assertEquals(service.getString(R.string.ringtone_not_set, "Bell"), ShadowToast.getTextOfLatestToast());
		try (Cursor cursor = service.getContentResolver().query(MEDIA, null, null, null, null)) {
			assertEquals(0, cursor.getCount());
		}
	}
}
