/*
 * Runs the Track info menu item on each of five section screens and checks the dialog it opens.
 * Each run saves a three-row playlist for its section: an asset, an asset that is not shipped and
 * a stream whose station answers no status page. It then opens the section from the home screen.
 * The shown asset must list the tags the metadata shadow gives it, and the missing asset must show
 * only its own title and description. The stream must show its own info with no toast, and its
 * station may be asked only once over two lookups.
 */
package com.prideno.sabaatiton;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The five sections built on section 563133's screen run their track-info lookups through their own
 * helpers: they show an asset's tags, which 563133 leaves out, and the track's own info where 563133
 * toasts, for an asset that can't be opened and a stream whose status page is no page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class SectionTrackInfoHelpersTest {

	/**
	 * The name pattern labels each run with its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio561135.class },
				{ Audio563134.class },
				{ Audio563139.class },
				{ Audio563141.class },
				{ Audio563516.class },
		});
	}

	/**
	 * Set per run by the runner from one row of screens().
	 */
	private final Class<? extends Activity> screenClass;
	/**
	 * Simple class name, such as "Audio563134", used as the asset folder, playlist file and
	 * resource-name prefix.
	 */
	private final String section;
	private Host host;
	private Activity screen;
	/** The stream's station: its status page is no page. */
	private HttpServer station;
	/**
	 * Handed to the station; the stream test expects it to read 1 after two lookups.
	 */
	private final AtomicInteger asked = new AtomicInteger();

	public SectionTrackInfoHelpersTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
		section = screenClass.getSimpleName();
	}

	/** The section opens on a saved list: its asset, an asset it no longer ships and a stream. */
	@Before
	public void open() throws Exception {
		host = new Host();
		// Port 0 takes any free port, so the stream URL is built from the port actually bound.
		station = Host.noPageStation(0, asked);
		String live = "http://localhost:" + station.getAddress().getPort() + "/live";
		// The arrays are parallel (file, title, description, kind), so row n of the list is entry
		// n; substring(5) drops the first five letters, e.g. "Audio563134" gives "563134".
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(screenClass.getName(), section + "/playlist_1002395_794668_" + section.substring(5))
				.expand(new String[] { "tone.ogg", "gone.ogg", live }, new String[] { "Tone", "Lost tone", "Live" },
						new String[] { "A tone", "No longer shipped", "On air" }, new String[] { "asset", "asset", "stream" })
				.build()).save(host.app, section + "_playlist.json");
		// The title string is found by name, e.g. "Audio563134_activity_title", and the section
		// with that title is opened from the home screen.
		int title = host.app.getResources().getIdentifier(section + "_activity_title", "string", host.app.getPackageName());
		screen = host.open(Robolectric.buildActivity(HomeActivity.class).setup().get(), host.app.getString(title)).get();
	}

	@After
	public void close() {
		host.close();
		// Stops at once, with no grace delay for open exchanges.
		station.stop(0);
	}

	@Test
	public void anAssetShowsItsTagsAndAMissingOneItsOwnInfo() throws Exception {
		// Every file descriptor maps to the key "asset", so the tags registered below answer
		// whatever descriptor the helper opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		trackInfo(0);
		// The tags load off the main thread, so the test waits until the dialog has its artist
		// view.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null));
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals("Harbour band", text(info, R.id.artist_text));
		assertEquals("2001", text(info, R.id.year_text));
		// No album was registered, so its row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		info.findViewById(android.R.id.button1).performClick();
		// Lets the dismissal finish, so that getLatestDialog next returns the new dialog.
		host.settle();

		// "gone.ogg" cannot be opened, so the dialog is checked at once with no wait and carries
		// only playlist data.
		trackInfo(1);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Lost tone", text(info, R.id.title_text));
		assertEquals("No longer shipped", text(info, R.id.description_text));
		for(int tag : new int[] { R.id.artist_text, R.id.year_text, R.id.shoutcast_text }) {
			assertEquals(View.GONE, info.findViewById(tag).getVisibility());
		}
	}

	@Test
	public void aStreamWhoseStatusPageIsNoPageShowsItsOwnInfoAndIsNotAskedAgain() throws Exception {
		// The second pass must give the same dialog without asking the station again.
		for(int time = 0; time < 2; time++) {
			trackInfo(2);
			assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("Live", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertNull(ShadowToast.getLatestToast());
			info.findViewById(android.R.id.button1).performClick();
			host.settle();
		}
		assertEquals(1, asked.get());
	}

	/** Long-presses the row and picks Track info from its menu. */
	private void trackInfo(int row) {
		// Child index equals playlist position only while all three rows are laid out.
		host.trackMenu(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row), R.string.audio_context_menu_track_info);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
