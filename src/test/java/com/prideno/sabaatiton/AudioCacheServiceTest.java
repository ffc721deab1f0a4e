/*
 * Drives AudioCacheService through the intents a screen would send, with this class standing in
 * for the system. runUntil takes each service start the app asks for and keeps one controller per
 * service class, calling startCommand on it. It then runs the main looper, repeating until the
 * condition holds or 20 s pass. A local receiver records the AudioCache broadcasts as "ACTION
 * extra" strings, and the tests assert on that list or on the service's items and files. Each test
 * gets a stub server on a free port; tearDown destroys every started service and closes the
 * server.
 */
package com.prideno.sabaatiton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/** The offline cache: AudioCacheService driven by the intents a screen sends, with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * cacheIntent appends an action name such as DOWNLOAD or DELETE to this prefix.
	 */
	private static final String ACTION = "com.prideno.sabaatiton.AudioCache.action.";
	private static final String EXTRA = "com.prideno.sabaatiton.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The AudioCache broadcasts, as "ACTION extra" (STATUS_CHANGE with its STATUS, the others with FROM_URI or FILENAME). */
	private final List<String> heard = new ArrayList<>();
	/** The services the app started, one instance per class, as the system keeps them. */
	private final Map<String,ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Pre-incremented in start, so the first startCommand gets id 1 and each later one a new id.
	 */
	private int startId;
	private StubServer server;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps what follows the last dot, e.g. "...broadcast.DOWNLOADED" becomes
			// "DOWNLOADED".
			String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			// STATUS takes precedence over FROM_URI, which takes precedence over FILENAME; with
			// none of them the string ends in "null".
			String extra = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
					: intent.hasExtra(EXTRA + "FROM_URI") ? intent.getStringExtra(EXTRA + "FROM_URI")
					: intent.getStringExtra(EXTRA + "FILENAME");
			// A change that leaves the status as it was is heard once.
			if(heard.isEmpty() || !heard.get(heard.size() - 1).equals(action + " " + extra)) heard.add(action + " " + extra);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, and server.url builds URLs on it.
		server = StubServer.start(0);
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction("com.prideno.sabaatiton.AudioCache.broadcast." + action);
		}
		// LocalBroadcastManager requires every category of an intent to be in the filter, so
		// broadcasts that carry CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Destroying the services ends their work before the next test runs.
		for(ServiceController<? extends Service> service : running.values()) service.destroy();
		server.close();
	}

	/** A start intent as the screens build it. */
	private Intent cacheIntent(String action, String uri) {
		// The explicit component lets getNextStartedService report the class, which start loads by
		// name.
		return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
	}

	/** Plays the system's part until done: starts what the app asked to start and lets the main thread run. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// The assertion message includes heard, so a timeout shows which broadcasts did arrive.
		long end = System.currentTimeMillis() + 20000;
		while(!done.getAsBoolean()) {
			assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
			// Drains every pending start, including those the cache service makes itself, before
			// running the looper.
			Intent intent;
			while((intent = shadowOf(app).getNextStartedService()) != null) start(intent);
			// Runs main-thread work such as queued local broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
			// A short real sleep gives background download threads time to progress between
			// passes.
			Thread.sleep(5);
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> T start(Intent intent) {
		// Looked up by class name, so a second start reaches the same instance and its state, as
		// on a device.
		ServiceController<T> service = (ServiceController<T>) running.get(intent.getComponent().getClassName());
		if(service == null) {
			try {
				// create runs onCreate only when the class is first started.
				service = Robolectric.buildService((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).create();
			} catch(ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(intent.getComponent().getClassName(), service);
		}
		// Delivers the intent to onStartCommand and returns the service instance.
		return service.withIntent(intent).startCommand(0, ++startId).get();
	}

	private AudioCacheService cacheService() {
		// Assumes AudioCacheService has already been started; otherwise get throws a
		// NullPointerException.
		return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
	}

	@Test
	public void downloadFetchesTheFileAndDeleteRemovesIt() throws Exception {
		String uri = server.url("/song.ogg");
		app.startService(cacheIntent("DOWNLOAD", uri));
		runUntil(() -> heard.contains("DOWNLOADED " + uri));

		// Exact order after the receiver drops repeats. STATUS_CHANGE DOWNLOADING appears twice
		// because a DOWNLOADING broadcast comes between the two.
		assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING " + uri
				+ ", STATUS_CHANGE DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED " + uri + "]", heard.toString());
		CacheItem item = cacheService().getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		File file = new File(cacheService().getFilePath(uri));
		// Compares byte for byte with the stub server's file, resolved from the working directory.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/song.ogg").toPath()), Files.readAllBytes(file.toPath()));

		// Cleared so the delete phase is judged only on its own broadcasts.
		heard.clear();
		app.startService(cacheIntent("DELETE", uri));
		runUntil(() -> heard.contains("DELETED " + uri));
		assertFalse(file.exists());
		assertFalse(cacheService().isPresent(uri));
		// The item outlives the deletion in state READY, while isPresent is already false.
		assertEquals(CacheItem.CacheState.READY, cacheService().getItem(uri).state);
	}

	@Test
	public void failedDownloadsBroadcastError() throws Exception {
		// A missing file, and a page where audio was asked for.
		for(String uri : new String[] {server.url("/missing.ogg"), server.url("/7.html")}) {
			// Cleared each round so the first URI's ERROR does not end the second wait at once.
			heard.clear();
			app.startService(cacheIntent("DOWNLOAD", uri));
			runUntil(() -> heard.stream().anyMatch(h -> h.startsWith("ERROR ")));
			assertEquals(CacheItem.CacheState.ERROR, cacheService().getItem(uri).state);
			// No partial file is left behind on failure.
			assertFalse(new File(cacheService().getFilePath(uri)).exists());
		}
	}

	@Test
	public void cacheFileIsSavedAfterADownloadAndLoadedBack() throws Exception {
		String uri = server.url("/song.ogg");
		// Started directly, not through startService, so the test holds the instance and can call
		// setCurrentFile and download.
		AudioCacheService first = start(new Intent(ACTION + "START", null, app, AudioCacheService.class));
		first.setCurrentFile("audio_cache.dat");
		first.download(uri);
		// SAVED carries the cache file name in its FILENAME extra.
		runUntil(() -> heard.contains("SAVED audio_cache.dat"));
		String path = first.getFilePath(uri);
		// Removing the controller from running makes the next start build a fresh instance, as a
		// new process would.
		running.remove(AudioCacheService.class.getName()).destroy();

		// A new process: nothing registered, the map comes from the file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		heard.clear();
		AudioCacheService second = start(new Intent(ACTION + "START", null, app, AudioCacheService.class));
		second.setCurrentFile("audio_cache.dat");
		// LOADED shows the new instance read the map back from the file.
		runUntil(() -> heard.contains("LOADED audio_cache.dat"));
		assertTrue(second.isPresent(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(uri).state);
		// The reloaded item keeps the same local path the first instance gave it.
		assertEquals(path, second.getItem(uri).fileName);
		assertTrue(new File(second.getFilePath(uri)).exists());
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
		String uri = server.url("/song.ogg");
		Playlist playlist = new Playlist.PlaylistExpander("Audio563133", "Audio563133/playlist")
				.expand(new String[] {uri}, new String[] {"Song"}, new String[] {""}, new String[] {"file"}).build();
		// Started through start so the PLAY sent later by the PendingIntent reaches this same
		// instance, and tearDown destroys it.
		AudioService player = start(new Intent(app, AudioService.class));
		player.setPlaylist(playlist);
		// The PLAY request a screen hands to the download, as its PendingIntent.
		Intent play = new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 0)
				.putExtra(EXTRA + "PLAYER_TYPE", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		app.startService(cacheIntent("DOWNLOAD", uri)
				.putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
		runUntil(() -> heard.contains("DOWNLOADED " + uri));

		// Only the downloaded file is playable here: playing the URL would fail.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheService().getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		runUntil(player::isPlaying);
		// Not streaming confirms the player used the local file rather than the URL.
		assertFalse(player.isStreaming());
	}
}
