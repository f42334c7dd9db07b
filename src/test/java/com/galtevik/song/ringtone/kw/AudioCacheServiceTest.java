/*
 * Drives AudioCacheService end to end: a loopback HTTP server serves audio, and the test plays the
 * platform by running each service the cache service starts and delivering its local broadcasts. A
 * download intent passes to FileDownloader, and the outcome comes back as a DOWNLOADED,
 * ALREADY_IN_CACHE, ERROR or CANCELLED broadcast, which the recorder collects in order. The cache
 * map changes through the service's setters and is saved, loaded and merged through further
 * started services. Each test gets a fresh AudioCacheService and recorder, while the server and
 * the two latches are static and shared by every test.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService with FileDownloader and the loader, saver and updater, joined by their intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes are joined with a name, so X + "FROM_URI" is the extra key the service reads and BC
	 * + "ERROR" the action it broadcasts.
	 */
	static final String X = "com.galtevik.song.ringtone.kw.extra.";
	static final String ACTION = "com.galtevik.song.ringtone.kw.AudioCache.action.";
	static final String BC = "com.galtevik.song.ringtone.kw.AudioCache.broadcast.";
	static final String FD_CANCELLED = "com.galtevik.song.ringtone.kw.FileDownloader.broadcast.CANCELLED";
	/**
	 * Every response is 200000 bytes, sent as two halves of 100000 zero bytes.
	 */
	static final int SIZE = 200000;
	static HttpServer server;
	static String base;
	/**
	 * Only the "slow" path touches these, so a test must create both latches before it requests
	 * such a path.
	 */
	static CountDownLatch halfSent, release;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write, because the cancel test reads this list while the downloader thread may still
	 * be broadcasting.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	AudioCacheService acs;

	/** Serves SIZE bytes of audio; "page" paths as text/html, "missing" ones as 404, "slow" ones in two halves. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 asks the system for any free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length is always SIZE, even for the 404 case, so a client reading by
			// length sees 200000 bytes either way.
			ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, SIZE);
			OutputStream out = ex.getResponseBody();
			byte[] half = new byte[SIZE / 2];
			out.write(half);
			if (path.contains("slow")) {
				out.flush();
				halfSent.countDown();
				try {
					// Holds the second half back until the test releases it, or for at most 10
					// seconds.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			out.write(half);
			ex.close();
		});
		// A thread pool lets a blocked "slow" request wait without stopping other requests from
		// being served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		// AsyncTasks then run inline on the calling thread, so their results are ready once the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter(FD_CANCELLED);
		for (String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED" }) {
			filter.addAction(BC + name);
		}
		// An intent that carries the default category matches only a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// A fresh service per test; tearDown destroys it before the recorder is removed.
		acs = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		acs.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the platform: each service started (in order) handles its intent, then its broadcasts are delivered. */
	void runServices() throws Exception {
		idle();
		// Each pass pops the oldest started service, and idling after it delivers its broadcasts
		// and any start requests it made, which the next pass then picks up; the loop ends when
		// none is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			ServiceController<? extends Service> c = Robolectric.buildService(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
			// getDeclaredMethod does not look at superclasses, so each started class must declare
			// onHandleIntent itself.
			Method handle = c.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(c.get(), intent);
			c.destroy();
		}
	}

	/**
	 * Returns the latest recorded broadcast with that action, or null if none was recorded.
	 */
	Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action)) found = intent;
		}
		return found;
	}

	static Intent download(String uri) {
		return new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", uri);
	}

	@Test
	public void downloadIsCachedThenAnsweredFromCacheThenDeleted() throws Exception {
		String uri = base + "/a.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The autoplay PendingIntent should fire as a plain broadcast once the file is complete.
		acs.onStartCommand(download(uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The download notification is already posted before any downloader has run.
		assertNotNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
		runServices();

		Intent done = last(BC + "DOWNLOADED");
		assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
		File file = new File(done.getStringExtra(X + "TO_PATH"));
		assertEquals(SIZE, file.length());
		CacheItem item = acs.getCacheItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
		assertEquals(file.getPath(), acs.getFilePath(item.filePath));
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
		// The first broadcast seen by the application is the autoplay one, fired after the
		// download finished.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		acs.onStartCommand(download(uri), 0, 2);
		idle();
		assertEquals(file.getPath(), last(BC + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		// A cached URI starts no downloader; the answer comes from the map alone.
		assertNull("nothing fetched", shadowOf(app).getNextStartedService());
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

		acs.onStartCommand(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", uri), 0, 3);
		idle();
		assertFalse(file.exists());
		assertFalse(acs.isInCache(uri));
		assertEquals(file.getPath(), last(BC + "DELETED").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void unacceptableTypeOrHttpErrorEndsInErrorWithoutFile() throws Exception {
		// "page.mp3" is served as text/html with status 200, and "missing.mp3" as audio/mpeg with
		// status 404, so each fails on a different check.
		for (String uri : new String[] { base + "/page.mp3", base + "/missing.mp3" }) {
			broadcasts.clear();
			acs.onStartCommand(download(uri), 0, 1);
			runServices();
			assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(uri).status);
			assertTrue(last(BC + "ERROR").getStringExtra(X + "FILE").contains(uri));
			assertFalse(new File(acs.getFilePath(uri)).exists());
			assertFalse(acs.isInCache(uri));
		}
	}

	@Test
	public void cancelStopsRunningDownloadWithoutFile() throws Exception {
		halfSent = new CountDownLatch(1);
		release = new CountDownLatch(1);
		String uri = base + "/slow.mp3";
		// The downloader is not run by runServices here, because its request must stay open while
		// cancel is sent.
		acs.onStartCommand(download(uri), 0, 1);
		// The downloader runs its queue on its own thread, as on a device.
		ServiceController<FileDownloader> downloader = Robolectric
				.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Waits until the first 100000 bytes are out, so the cancel lands in the middle of the
		// transfer.
		assertTrue(halfSent.await(10, TimeUnit.SECONDS));
		acs.cancelDownload(uri);
		// The platform destroys the downloader after its stopSelf.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(uri).status);

		// Lets the download thread finish its read; it should then see the cancel and broadcast
		// CANCELLED as well.
		release.countDown();
		// Polls for at most 200 × 50 ms = 10 seconds until two CANCELLED broadcasts have been
		// recorded.
		for (int i = 0; i < 200 && broadcasts.stream().filter(b -> b.getAction().equals(FD_CANCELLED)).count() < 2; i++) {
			Thread.sleep(50);
			idle();
		}
		String path = acs.getFilePath(uri);
		assertFalse(new File(path).exists());
		// Neither the final file nor its ".part" file may be left behind by a cancelled download.
		assertFalse(new File(path + ".part").exists());
		assertNull(last(BC + "DOWNLOADED"));
	}

	@Test
	public void savedCacheLoadsIntoNewServiceAndMergesOtherFile() throws Exception {
		// k1 is cached, downloaded and given a file name, while k2 only has progress 7, so both a
		// full and a partial entry are saved.
		acs.selectCache("saved_cache.dat");
		acs.setCachedFlag("k1", true);
		acs.setState("k1", CacheItem.CacheState.DOWNLOADED);
		acs.cache.setFileName("k1", "f1.mp3");
		acs.setProgress("k2", 7);
		acs.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
		runServices();
		assertEquals("saved_cache.dat", last(BC + "SAVED").getStringExtra(X + "FILENAME"));

		// A new process: a new service, nothing registered.
		acs.onDestroy();
		shadowOf(app).clearStartedServices();
		// Clearing the registration under this name forces the next service to read the map from
		// the file.
		AudioCacheService.registerCacheMap("saved_cache.dat", null);
		acs = Robolectric.buildService(AudioCacheService.class).create().get();
		acs.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", "saved_cache.dat"), 0, 1);
		// peek leaves the loader queued, so the runServices below still runs it.
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		// The cache is selected while the load is still queued; the loader runs only in the
		// runServices that follows.
		acs.selectCache("saved_cache.dat");
		runServices();
		CacheItem k1 = acs.getCacheItem("k1");
		assertTrue(k1.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, k1.status);
		assertEquals("f1.mp3", k1.filePath);
		assertEquals(7, acs.getCacheItem("k2").progress);

		// A second map written to its own file; merging it must add k3 and keep k1.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setCachedFlag("k3", true);
		other.writeFile(app, "other_cache.dat");
		acs.requestMerge("other_cache.dat");
		runServices();
		assertTrue(acs.isInCache("k3"));
		assertTrue(acs.isInCache("k1"));
		// The merged file is removed once it has been read.
		assertFalse(app.getFileStreamPath("other_cache.dat").exists());
		// A second request for the same file name starts no service.
		acs.requestMerge("other_cache.dat");
		assertNull("not asked for again", shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		String uri = base + "/b.mp3";
		acs.selectCache("first_cache.dat");
		acs.onStartCommand(download(uri), 0, 1);
		// The selected cache changes before the downloader runs, yet the result must go to the
		// cache that was current when the download began.
		acs.selectCache("second_cache.dat");
		runServices();
		AudioCacheMap first = AudioCacheMap.readFile(app, "first_cache.dat");
		assertTrue(first.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
		assertEquals(SIZE, new File(first.getFilePath(uri)).length());
		assertEquals(uri, last(BC + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
		// The now selected second cache holds nothing for this URI.
		assertFalse(acs.isTracked(uri));
	}
}
