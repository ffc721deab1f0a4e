/*
 * Drives Audio563133_PlaylistManager by building the service with Robolectric and handing LOAD and
 * EXPAND intents straight to onHandleIntent. After each call it checks the status kept by
 * readStatus, the broadcasts collected by a Broadcasts helper and the static current playlist. The
 * load test walks a missing file, a fresh one, one older than the allowed age and one timestamped
 * in the future. The expand test runs against the stub server, then again without it to get the
 * error path.
 */
package com.prideno.sabaatiton;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Section 563133's playlist manager, driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names are this prefix plus a suffix; extras use the shorter EXTRA
	 * prefix, which carries no section number.
	 */
	private static final String PREFIX = "com.prideno.sabaatiton.Audio563133.PlaylistManager.";
	private static final String EXTRA = "com.prideno.sabaatiton.PlaylistManager.extra.";
	/**
	 * Both load and expand use this file in the application's files directory, so the tests read
	 * and write the same saved playlist.
	 */
	private static final String FILE = "Audio563133_playlist.json";
	private static final String ID = "com.prideno.sabaatiton.Audio563133";

	private Application app;
	private Broadcasts broadcasts;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registered before each test so every listed broadcast is collected; take's result is
		// compared with lines of the form NAME KEY=value.
		broadcasts = new Broadcasts(app, PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
	}

	private void handle(Intent intent) {
		// onHandleIntent is called directly on the test thread, so each helper returns only after
		// the manager's handling of the intent has returned.
		Robolectric.buildService(Audio563133_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
	}

	private void load(long maxAge) {
		// The maximum age is in milliseconds; the tests pass one day (86400000), 1 and 0.
		handle(new Intent(PREFIX + "action.LOAD", null, app, Audio563133_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	private void expand() {
		// The extras are resource ids of the section's parallel track arrays; SAVE_AFTER_EXPANDING
		// makes the manager also write FILE, which the second test sees as a PLAYLIST_SAVED
		// broadcast and the file on disk.
		handle(new Intent(PREFIX + "action.EXPAND", null, app, Audio563133_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio563133_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio563133_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio563133_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio563133_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	@Test
	public void loadGivesFreshStaleOrMissing() throws Exception {
		// Nothing has been saved yet, so this first load gives NOT_FOUND and a PLAYLIST_NOT_LOADED
		// broadcast.
		load(86400000L);
		assertEquals(PlaylistStatus.NOT_FOUND, Audio563133_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED FILENAME=" + FILE + " STATUS=NOT_FOUND"), broadcasts.take());

		// Written directly with PlaylistLoader so the next load finds a file saved just now, well
		// within one day.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(ID, "Audio563133/playlist_1002395_794668_563133")
				.expand(new String[] {"tone.ogg"}, new String[] {"Lake tone"}, new String[] {""}, new String[] {"asset"})
				.build()).save(app, FILE);
		load(86400000L);
		assertEquals(PlaylistStatus.FRESH, Audio563133_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("PLAYLIST_LOADED FILENAME=" + FILE + " PLAYLIST_ID=" + ID), broadcasts.take());
		Playlist loaded = Audio563133_PlaylistManager.getCurrentPlaylist();
		assertEquals("tone.ogg", loaded.getItem(0).uri);

		// The sleep makes the file older than the 1 ms limit, so the same file is now STALE; the
		// playlist loaded before stays current, the identity check shows.
		Thread.sleep(5);
		load(1L);
		assertEquals(PlaylistStatus.STALE, Audio563133_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED FILENAME=" + FILE + " STATUS=STALE"), broadcasts.take());
		assertTrue(loaded == Audio563133_PlaylistManager.getCurrentPlaylist());

		// A file saved in the future is stale too, unless the limit is off (0).
		File file = new File(app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Only the timestamp key is replaced, one hour (3600000 ms) ahead of now; the rest of the
		// saved JSON is written back as it was.
		Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() + 3600000L).toString().getBytes(StandardCharsets.UTF_8));
		load(86400000L);
		assertEquals(PlaylistStatus.STALE, Audio563133_PlaylistManager.readStatus(app));
		load(0L);
		assertEquals(PlaylistStatus.FRESH, Audio563133_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandFetchesTheRadioListAndSaves() throws Exception {
		// The screen hands the manager a stub with the playlist's key and id.
		Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(app);
		stub.name = "Audio563133/playlist_1002395_794668_563133";
		stub.id = ID;
		// The EXPAND intent carries no id, so the PLAYLIST_ID in the broadcasts has to come from
		// this stub set as the current playlist.
		Audio563133_PlaylistManager.setCurrentPlaylist(stub.build());
		// The stub server runs only inside this try, so the second expand finds no server.
		try(StubServer server = Host.onDefaultPort(() -> StubServer.start(StubServer.DEFAULT_PORT))) {
			expand();
		}
		assertEquals(PlaylistStatus.SAVED, Audio563133_PlaylistManager.readStatus(app));
		// The expansion is broadcast before the save, and take keeps that order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED PLAYLIST_ID=" + ID, "PLAYLIST_SAVED FILENAME=" + FILE), broadcasts.take());
		Playlist expanded = Audio563133_PlaylistManager.getCurrentPlaylist();
		// Asset, file and stream, then the two stations of radio.m3u.
		assertEquals(5, expanded.size());
		// Index 4 is the second station, read from the radio list the stub server served.
		assertEquals("http://localhost:8765/live2", expanded.getItem(4).uri);
		assertTrue(expanded.getItem(4).type.isLiveStream());
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		// With no server the radio list can't be fetched.
		expand();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio563133_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("ERROR PLAYLIST_ID=" + ID + " STATUS=ERROR_EXPANDING"), broadcasts.take());
		// After the failed expansion the playlist from the successful one is still current, the
		// same object.
		assertTrue(expanded == Audio563133_PlaylistManager.getCurrentPlaylist());
	}
}
