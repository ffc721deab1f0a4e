package com.prideno.sabaatiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

	@Test
	public void expandsASectionFetchingItsM3uFromTheServer() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isExpandable(context, R.array.Audio563133_track_types, R.array.Audio563133_track_files));
		Playlist playlist;
		try (StubServer server = StubServer.start(StubServer.DEFAULT_PORT)) {
			playlist = new Playlist.PlaylistExpander("Audio563133", "Audio563133/playlist_1002395_794668_563133")
					.fromResources(context, R.array.Audio563133_track_files, R.array.Audio563133_track_titles,
							R.array.Audio563133_track_descriptions, R.array.Audio563133_track_types)
					.build();
		}
		assertEquals("Audio563133", playlist.folder);
		assertEquals(5, playlist.size());
		AudioItem asset = playlist.getItem(0);
		assertTrue(asset.isAsset());
		// The asset's uri is relative to the playlist's folder.
		context.getAssets().open(playlist.folder + "/" + asset.uri).close();
		assertTrue(playlist.getItem(1).isDownloadable());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		// The M3U's two entries, titled by their #EXTINF lines (the second title holds a comma).
		assertEquals("Stub Radio", playlist.getItem(3).title);
		assertEquals("Stub Radio, second mount", playlist.getItem(4).title);
		assertEquals("http://localhost:8765/live2", playlist.getItem(4).uri);
		assertTrue(playlist.getItem(4).type.isLiveStream());
	}

	@Test
	public void anM3uTheServerCannotServeGivesNoPlaylist() throws Exception
	{
		try (StubServer server = StubServer.start(0)) {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
			expander.expand(new String[] { server.url("/missing.m3u") }, new String[] { "Missing" },
					new String[] { "" }, new String[] { "Playlist" });
			assertNull(expander.build());
		}
	}
}
