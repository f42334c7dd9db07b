/*
 * Tests Playlist under Robolectric, which supplies the Application that the loader saves to and
 * reads from. Each test builds a playlist from parallel arrays of files, titles, descriptions and
 * types. It then checks the items, the folder taken from the key, the current index, and how
 * advance and previous move through the play order. A local HttpServer on a free port serves a
 * remote list, so playlist expansion is checked on this machine.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void builderMakesOneItemPerFileWithItsKind() {
		// The arrays need not match in length: four files get three titles, one description and
		// three types. Missing entries are expected to leave the title null and the type guessed
		// from the file, and type names match in any case.
		Playlist playlist = new Playlist.PlaylistBuilder("Owner", "Audio501499/playlist_1").addTracks(
				new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live", "http://127.0.0.1/c.mp3"},
				new String[] {"A", "B", "C"}, new String[] {"dA"}, new String[] {"Asset", "url", "STREAM"}).build();
		assertEquals(4, playlist.size());
		// The folder is the key up to the slash, so Audio501499/playlist_1 gives Audio501499.
		assertEquals("Audio501499", playlist.folder);
		assertEquals(-1, playlist.getCurrentIndex());
		AudioItem a = playlist.getItem(0);
		// An asset is neither a web URL nor cacheable; of the http items only the plain url one is
		// cacheable, not the live stream.
		assertTrue(a.isAsset() && !a.isWebUrl() && !a.isCacheable());
		assertEquals("dA", a.description);
		assertTrue(playlist.getItem(1).isCacheable());
		assertTrue(playlist.getItem(2).source.isLiveStream() && !playlist.getItem(2).isCacheable());
		// No type given: an http file counts as "url".
		assertEquals(AudioItem.Source.URL, playlist.getItem(3).source);
		assertNull(playlist.getItem(3).title);
		// An index past the end gives null rather than an exception.
		assertNull(playlist.getItem(4));
	}

	@Test
	public void aPlaylistEntryExpandsIntoTheTracksItLists() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// One #EXTINF entry titled One for a relative name, a blank line to skip, and an
			// absolute URL with no #EXTINF line.
			byte[] body = "#EXTM3U\n#EXTINF:10,One\none.mp3\n\nhttp://127.0.0.1/two.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertFalse(Playlist.isExpandable(app, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
			Playlist playlist = new Playlist.PlaylistBuilder("Owner", "k").addTracks(new String[] {base + "list.m3u"},
					new String[] {"List"}, new String[] {"d"}, new String[] {"playlist"}).build();
			// Only the two track lines count; one.mp3 is resolved against the list's own URL, and
			// the entry without #EXTINF takes the title of the playlist entry it came from.
			assertEquals(2, playlist.size());
			assertEquals(base + "one.mp3", playlist.getItem(0).uri);
			assertEquals("One", playlist.getItem(0).title);
			assertEquals("List", playlist.getItem(1).title);
			// A list that cannot be fetched makes the expansion fail.
			assertNull(new Playlist.PlaylistBuilder("Owner", "k").addTracks(new String[] {base + "none.m3u"},
					new String[0], new String[0], new String[] {"playlist"}).build());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void loaderRoundTripKeepsTracksOrderCurrentAndMetadata() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Owner", "Audio501502/playlist_1");
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.waitingTime = 5;
		builder.metadata = new JSONObject().put("k", "v");
		Playlist playlist = builder.addTracks(new String[] {"a", "b", "c", "http://127.0.0.1/s"},
				new String[] {"A", "B", "C", "S"}, new String[] {"", "", "", ""},
				new String[] {"asset", "asset", "asset", "stream"}).build();
		// The year is set after build, so the save must take item fields as they are at save time.
		playlist.getItem(0).year = "1999";
		playlist.setCurrentIndex(2);
		// Taken before save, so the loaded timestamp can be checked to be no older than this save.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		assertTrue(loader.timestamp >= before && !loader.hasFailed());
		Playlist copy = loader.createPlaylist(app);
		assertTrue(copy.hasSameOrder(playlist) && copy.isSamePlaylist(playlist));
		assertEquals(playlist.getCurrentIndex(), copy.getCurrentIndex());
		assertEquals("C", copy.getCurrentItem().title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
		assertEquals("Audio501502", copy.folder);
		assertEquals(5, copy.waitingTime);
		assertEquals("v", copy.metadata.getString("k"));
		// Items are found by URI; the year and the live-stream type must survive the round trip.
		assertEquals("1999", copy.getItem(copy.indexOfUri("a")).year);
		assertTrue(copy.getItem(copy.indexOfUri("http://127.0.0.1/s")).source.isLiveStream());
	}

	@Test
	public void shuffleMakesAPlayOrderThatAdvanceAndPreviousFollowWhileTheListKeepsItsOrder() {
		String[] files = new String[10];
		for (int i = 0; i < files.length; i++) {
			files[i] = "t" + i;
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Owner", "k");
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist playlist = builder.addTracks(files, files, new String[0], new String[0]).build();
		Playlist sequential = new Playlist.PlaylistBuilder("Owner", "k").addTracks(files, files, new String[0],
				new String[0]).build();

		// From index -1, ten COMPLETED advances under ALL_TRACKS must each succeed, recording the
		// play order.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
			order.add(playlist.getCurrentIndex());
			assertEquals("t" + i, playlist.getItem(i).uri);
		}
		List<Integer> sorted = new ArrayList<>(order);
		Collections.sort(sorted);
		// Sorting the recorded order must give 0 to 9, so each track was played exactly once,
		// while list position i still holds ti.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), sorted);
		assertNotEquals(sorted, order);
		assertFalse(playlist.hasSameOrder(sequential));

		// ALL_TRACKS wraps both ways in the play order.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(0), Integer.valueOf(playlist.getCurrentIndex()));
		assertTrue(playlist.previous());
		assertEquals(order.get(9), Integer.valueOf(playlist.getCurrentIndex()));
		assertTrue(playlist.previous());
		assertEquals(order.get(8), Integer.valueOf(playlist.getCurrentIndex()));
		// ONE_TRACK repeats a finished track; the user still moves on in the play order.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// COMPLETED under ONE_TRACK still returns true but stays on order[8].
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(order.get(8), Integer.valueOf(playlist.getCurrentIndex()));
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(9), Integer.valueOf(playlist.getCurrentIndex()));
		// OFF stops at both ends of the play order.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		// setCurrentIndex takes a list index; order.get(0) is the first track in play order, so
		// previous from it fails and leaves the index unchanged.
		playlist.setCurrentIndex(order.get(0));
		assertFalse(playlist.previous());
		assertEquals(order.get(0), Integer.valueOf(playlist.getCurrentIndex()));
		// Shuffle off: the list's own order.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// Setting shuffleMode alone, with no rebuild, makes the play order match the unshuffled
		// playlist.
		assertTrue(playlist.hasSameOrder(sequential));
		playlist.setCurrentIndex(3);
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(4, playlist.getCurrentIndex());
	}

	@Test
	public void loaderFailsOnContentThatIsNoPlaylistAndThrowsOnAMissingFile() throws Exception {
		try (OutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Content that is not JSON does not throw: hasFailed reports it, whereas a missing file
		// throws FileNotFoundException.
		loader.load(app, "bad.json");
		assertTrue(loader.hasFailed());
		try {
			new Playlist.PlaylistLoader().load(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
