/*
 * Opens the Audio563046 screen from the home screen and checks the title its track-info dialog
 * shows for two rows. The shadow metadata retriever is primed so the asset track carries a title
 * tag, while the server track has no tags. trackInfo long-presses a row and picks the track-info
 * menu item. It then waits for the dialog to appear and returns its title, the visible tag texts
 * and its description. The shared Host gives each test a fresh audio service and stub server, and
 * is closed after each test.
 */
package com.prideno.sabaatiton;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Section 563046's own track-info rule: a track's title tag names it in the dialog, and a track
 * without one (or without any tag) keeps its playlist title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Audio563046Test {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own Host and its
	 * own bound AudioService.
	 */
	private final Host host = new Host();

	@After
	public void close() {
		// Destroys the screens still alive, stops the stub server and destroys the audio service,
		// which frees the default port for the next test class.
		host.close();
	}

	@Test
	public void theTitleTagOrElseThePlaylistTitle() throws Exception {
		host.server();
		// Robolectric looks up metadata by data source, so mapping every file descriptor and
		// offset to "asset" lets the tag on the next line match whatever descriptor the screen
		// opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
		Audio563046 screen = (Audio563046) host.open(Robolectric.buildActivity(HomeActivity.class).setup().get(),
				host.app.getString(R.string.Audio563046_activity_title)).get();

		assertEquals("Tone tag", trackInfo(screen, 0).get(0));
		// The song on the server has no tags at all.
		String[] titles = host.app.getResources().getStringArray(R.array.Audio563046_track_titles);
		String[] descriptions = host.app.getResources().getStringArray(R.array.Audio563046_track_descriptions);
		// The middle entry is empty because none of the artist, album or year views is visible.
		assertEquals(Arrays.asList(titles[1], "", descriptions[1]), trackInfo(screen, 1));
	}

	/** The title, the tags shown and the description of the track-info dialog of the row. */
	private List<String> trackInfo(Audio563046 screen, int row) throws InterruptedException {
		// getChildAt counts laid-out children, so the row must be on screen.
		host.trackMenu(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row), R.string.audio_context_menu_track_info);
		// The check on title_text tells the info dialog apart from the track menu, which was the
		// latest dialog just before.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		Dialog info = ShadowDialog.getLatestDialog();
		String tags = "";
		// Visible tags are joined with no separator, and hidden views add nothing, so "" means no
		// tag was shown.
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text }) {
			if (info.findViewById(id).getVisibility() == View.VISIBLE) tags += text(info, id);
		}
		List<String> shown = Arrays.asList(text(info, R.id.title_text), tags, text(info, R.id.description_text));
		// Dismissed so the next row's menu opens over a screen with no info dialog left showing.
		info.dismiss();
		return shown;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
