/*
 * Drives the two stream lookups and the tag lookups through their listeners and records what
 * reaches the main thread. StreamInfoTask2 fetches /7.html from the stream's host and turns it
 * into TrackMetadata. On a failure it reports "url code" and then TrackMetadata.empty().
 * AssetInfoTask and StreamInfoTask read tags through the metadata shadow and give a TrackInfo or
 * null. Each task is awaited by finish(), which then idles the main looper so its callbacks arrive
 * in order.
 */
package com.prideno.sabaatiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/** The track-info lookups: a stream's /7.html figures and a track's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/** What the listeners heard on the main thread, in order: "url code" for an error, else the result. */
	private final List<Object> heard = new ArrayList<>();

	private final StreamInfoTask2.DownloadListener statsListener = new StreamInfoTask2.DownloadListener() {
		@Override
		public void onDownloaded(TrackMetadata metadata) {
			hear(metadata);
		}

		@Override
		public void onError(String url, int code) {
			hear(url + " " + code);
		}
	};

	private final TrackInfoListener tagListener = this::hear;

	/**
	 * Callbacks arriving on any other thread are dropped, so a result counts only if it was
	 * delivered on the main thread.
	 */
	private void hear(Object what) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			heard.add(what);
		}
	}

	/** Waits for a task's background work, then lets the main thread deliver its result. */
	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Throws TimeoutException if the background work takes more than 20 seconds.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamFiguresCountTheListenerHoldingTheStream() throws Exception {
		try (StubServer server = StubServer.start(0)) {
			server.songTitle = "Band - Song, live";
			server.bitrate = 128;
			server.maxListeners = 50;
			// Reading one byte means the server has already added this connection to its
			// listeners, since it does so before writing audio.
			try (InputStream stream = new URL(server.url("/live")).openStream()) {
				stream.read();
				finish(new StreamInfoTask2(statsListener).execute(server.url("/live")));
			}
		}
		assertEquals(1, heard.size());
		TrackMetadata metadata = (TrackMetadata) heard.get(0);
		// Fields in status-line order: current, source flag, peak, max, unique, bitrate; the one
		// open connection gives 1 for each count.
		assertEquals(Arrays.asList(1, 1, 1, 50, 1, 128), Arrays.asList(metadata.currentListeners, metadata.status,
				metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
		// The title is the last field, so its comma survives the split.
		assertEquals("Band - Song, live", metadata.getSongTitle());
	}

	@Test
	public void unreadablePageOrUnreachableServerGivesErrorThenEmpty() throws Exception {
		// A one-slot holder that the handler reads on each request, so each case can change the
		// page.
		String[] page = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
		try {
			// A page with no HTML body gives -3; too few fields, or a non-numeric one ("two"),
			// gives -1.
			String[][] cases = {
					{ "ICY 200 OK, no page here", "-3" },
					{ "<html><body>3,1,4</body></html>", "-1" },
					{ "<html><body>3,1,4,32,two,64,Song</body></html>", "-1" } };
			for (String[] c : cases) {
				page[0] = c[0];
				heard.clear();
				finish(new StreamInfoTask2(statsListener).execute(stream));
				assertEquals(c[0], Arrays.asList(stream + " " + c[1], TrackMetadata.empty()), heard);
			}
		} finally {
			server.stop(0);
		}

		int closedPort;
		// Binding and closing a socket yields a port with nothing listening, which gives -2.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		heard.clear();
		String unreachable = "http://localhost:" + closedPort + "/live";
		finish(new StreamInfoTask2(statsListener).execute(unreachable));
		assertEquals(Arrays.asList(unreachable + " -2", TrackMetadata.empty()), heard);
	}

	@Test
	public void tagsOfAnAssetAndARemoteFileOrNullWithoutThem() throws Exception {
		// The asset stands on a real file; the shadow answers the tags registered for its descriptor.
		ParcelFileDescriptor file = ParcelFileDescriptor.open(new File("stubs/server/files/song.ogg"),
				ParcelFileDescriptor.MODE_READ_ONLY);
		AssetFileDescriptor asset = new AssetFileDescriptor(file, 0, file.getStatSize());
		// Offset 0 and the full length must match what the task passes, or the shadow finds no
		// tags.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.getStatSize());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		finish(new AssetInfoTask(tagListener).execute(asset));
		TrackInfo info = (TrackInfo) heard.get(0);
		// Album was not registered, so it comes back null.
		assertEquals(Arrays.asList("Song", "Band", null, "2001"), Arrays.asList(info.title, info.artist, info.album, info.year));

		String tagged = "http://localhost/tagged.ogg";
		String broken = "http://localhost/broken.ogg";
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		// This URL throws when set as the source, and the listener then gets null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		heard.clear();
		for (String url : new String[] { tagged, "http://localhost/untagged.ogg", broken }) {
			// Each task finishes before the next starts, so the results keep URL order: tagged,
			// untagged, broken.
			finish(new StreamInfoTask(tagListener).execute(url));
		}
		assertEquals(3, heard.size());
		assertEquals("Album", ((TrackInfo) heard.get(0)).album);
		assertNull(heard.get(1));
		assertNull(heard.get(2));
	}
}
