/*
 * Tests two background lookups. ShoutcastInfoTask reads a stream server's comma-separated status
 * page and reports a parsed AudioResult, or an error code followed by the empty result.
 * AssetInfoTask reads tags from an asset descriptor. Background work runs inline while results
 * wait for the main looper, so each test starts a task, idles the looper, then checks what the
 * listener heard in order.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private final List<String> heard = new ArrayList<>();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads status and page and writes agent, while
	 * the test thread does the reverse.
	 */
	private volatile int status = 200;
	private volatile String page;
	private volatile String agent;

	@Before
	public void setUp() throws IOException {
		// Runnable::run runs doInBackground at once on the calling thread; onPostExecute is still
		// posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, yet fetch gets a /live URL, so the task is expected to ask for
		// the status page on the stream's host and port.
		server.createContext("/7.html", exchange -> {
			agent = exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String stream() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	private ShoutcastInfoTask fetch(String url) {
		ShoutcastInfoTask task = new ShoutcastInfoTask(new AudioInfoDownloader.DownloadListener() {
			@Override
			public void onResult(AudioResult r) {
				// The empty result is told apart by identity, so the task must pass the very
				// instance AudioResult.empty() returns.
				heard.add(r == AudioResult.empty() ? "empty" : r.currentListeners + " " + r.serverStatus + " " + r.peakListeners + " "
						+ r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getSongTitle());
			}

			@Override
			public void onError(String url, int code) {
				heard.add(url + " " + code);
			}
		});
		task.execute(url);
		return task;
	}

	@Test
	public void liveStreamStatusComesFromTheServersStatusPage() {
		page = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>";
		fetch(stream());
		shadowOf(Looper.getMainLooper()).idle();
		// The six numbers map in order to current, status, peak, max, unique listeners and
		// bitrate; the seventh field is the title and keeps its comma.
		assertEquals(Arrays.asList("12 1 30 100 9 128 Band - Song, live"), heard);
		assertTrue(agent.startsWith("Mozilla/"));
	}

	@Test
	public void statusPageWithMissingFields() {
		AudioResult noSong = AudioInfoDownloader.parse("<body>1,0,2,3,4,64,</body>");
		assertEquals("", noSong.getSongTitle());
		assertEquals(64, noSong.bitrate);
		// Fewer than seven fields, or an empty numeric field, make parse return null; an empty
		// title is allowed.
		assertNull(AudioInfoDownloader.parse("<body>1,1,2,3</body>"));
		assertNull(AudioInfoDownloader.parse("<body>1,,2,3,4,64,Song</body>"));
	}

	@Test
	public void failureTellsTheStreamUrlWithItsCodeThenTheEmptyResult() throws IOException {
		status = 404;
		page = "not here";
		fetch(stream());
		status = 200;
		page = "<html>Server is down</html>";
		fetch(stream());
		fetch("no url");
		String closed;
		// Binding and then closing a socket leaves a local port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
		}
		fetch(closed);
		shadowOf(Looper.getMainLooper()).idle();
		// Each failure reports the URL with a code and then the empty result. The code is -1 for
		// HTTP 404 and for a malformed URL, -3 for a page without the fields and -2 when the
		// connection fails.
		assertEquals(Arrays.asList(stream() + " -1", "empty", stream() + " -3", "empty", "no url -1", "empty", closed + " -2", "empty"), heard);
	}

	@Test
	public void cancelledFetchTellsNothing() {
		page = "<body>1,1,1,1,1,1,Song</body>";
		// With the inline executor the background work has already run, so this shows a cancelled
		// task drops its result at delivery.
		fetch(stream()).cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
	}

	private final boolean[] closed = {false};

	private TrackInfo[] readAsset(boolean readable) throws IOException {
		File file = File.createTempFile("track", ".mp3");
		// close() is recorded, not done: closing a ParcelFileDescriptor here needs java.io opened to Robolectric.
		AssetFileDescriptor fd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 3) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// The shadow keys metadata by descriptor, offset and length, so these must match the
		// descriptor's 0 and 3.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 3);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		if (!readable) {
			ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
		}
		final TrackInfo[] info = {null};
		new AssetInfoTask(trackInfo -> info[0] = trackInfo).execute(fd);
		shadowOf(Looper.getMainLooper()).idle();
		// The descriptor must be closed whether or not the read succeeds.
		assertTrue(closed[0]);
		return info;
	}

	@Test
	public void assetTagsAreReadWithMissingOnesBlank() throws IOException {
		TrackInfo info = readAsset(true)[0];
		// artist comes from the album-artist tag, the only artist tag set, and the untagged year
		// is blank, not null.
		assertEquals("The Band", info.artist);
		assertEquals("Tones", info.album);
		assertEquals("", info.year);
	}

	@Test
	public void unreadableAssetGivesNoTrackInfo() throws IOException {
		assertNull(readAsset(false)[0]);
	}
}
