/*
 * Saves a playlist whose only track names an asset the app doesn't ship. The test then opens the
 * section from the home activity and picks the track-info item from that row's context menu. Since
 * the asset can't be read, no tags come back. The dialog therefore shows only the saved title and
 * description and hides the artist, album, year and shoutcast views.
 */
package com.prideno.sabaatiton;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Section 563014's own track-info helpers, where the job tests don't reach them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Audio563014Test {

	/** A saved track whose asset the app no longer has: TrackInfoReset shows its title and description only. */
	@Test
	public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception {
		try(Host host = new Host()) {
			// Each array holds one entry per track, so this playlist has a single track.
			new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Audio563014.class.getName(), "Audio563014/playlist_1002395_794668_563014")
					.expand(new String[] {"gone.ogg"}, new String[] {"Lost tone"}, new String[] {"No longer shipped"}, new String[] {"asset"})
					.build()).save(host.app, "Audio563014_playlist.json");
			Activity screen = host.open(Robolectric.buildActivity(HomeActivity.class).setup().get(),
					host.app.getString(R.string.Audio563014_activity_title)).get();

			// The recycler's first child is the row of that single track.
			host.trackMenu(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0), R.string.audio_context_menu_track_info);

			// The latest dialog is the one the menu item just opened.
			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			assertEquals("Lost tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals("No longer shipped", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
			// A view left visible for any of these would mean tag text was shown for a file with
			// no tags.
			for(int tag : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
				assertEquals(View.GONE, info.findViewById(tag).getVisibility());
			}
		}
	}
}
