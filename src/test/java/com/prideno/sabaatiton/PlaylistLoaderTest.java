/*
 * Builds a two-item playlist with PlaylistExpander, saves it with PlaylistLoader into the
 * Robolectric application's private files, loads it back with a fresh loader and checks that the
 * name, folder, source, repeat mode, author, items and save time survive the round trip. The other
 * test writes a cut-off JSON document and expects the loader to report failure through hasFailed
 * instead of yielding a playlist.
 */
package com.prideno.sabaatiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

	/**
	 * Robolectric's application; its private files directory holds the saved file between save and
	 * load.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio563505", "Audio563505/playlist");
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.author = "Author";
		// The four arrays are parallel, one entry per track (file or URL, title, description,
		// type), so index 1 is the stream with an empty description; the upper-case STREAM is
		// still read as a live stream, as the later isLiveStream check shows.
		Playlist saved = expander.expand(new String[] { "tone.ogg", "http://localhost:8765/live" },
				new String[] { "Tone", "Live" }, new String[] { "A tone", "" }, new String[] { "asset", "STREAM" }).build();
		// Set on the built playlist after build, so the save has to pick up changes made to its
		// items.
		saved.getItem(1).artist = "Artist";

		// Taken before saving, so the save time read back must lie between this and the moment of
		// the check.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "Audio563505_playlist.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio563505_playlist.json");
		assertFalse(loader.hasFailed());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

		Playlist loaded = loader.toPlaylist(context);
		assertTrue(loaded.isSamePlaylist(saved));
		assertEquals("Audio563505/playlist", loaded.name);
		assertEquals("Audio563505", loaded.folder);
		assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Author", loaded.author);
		// No category was given to the expander, so none may appear after loading.
		assertNull(loaded.category);
		assertEquals(2, loaded.size());
		assertTrue(loaded.getItem(0).isAsset());
		assertEquals("A tone", loaded.getItem(0).description);
		assertTrue(loaded.getItem(1).isSameAs(saved.getItem(1)));
		assertTrue(loaded.getItem(1).type.isLiveStream());
		assertEquals("Artist", loaded.getItem(1).artist);
	}

	@Test
	public void aFileThatIsNoPlaylistFails() throws Exception
	{
		try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			// The JSON stops after a key and cannot be parsed; load is called with no expected
			// exception, so the failure must show only through hasFailed.
			out.write("{\"timestamp\":".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "broken.json");
		assertTrue(loader.hasFailed());
	}
}
