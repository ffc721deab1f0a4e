/*
 * Opens the Audio563133 screen with the stub server, then replaces that server on the same port
 * with a station whose /7.html returns a non-page body. The test asks twice for the stream row's
 * track info. The first request must end in the could-not-get-info toast with no dialog. The
 * second must show the dialog at once, with the playlist title and a hidden shoutcast view, while
 * the station has still been asked only once.
 */
package com.prideno.sabaatiton;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Section 563133's own track-info rule for a stream whose status page can't be read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Audio563133Test {

	@Test
	public void anUnreadableStatusPageGivesAToastAndIsNotAskedForAgain() throws Exception {
		// try-with-resources closes the Host even when an assertion fails.
		try(Host host = new Host()) {
			host.server();
			Activity screen = host.open(Robolectric.buildActivity(HomeActivity.class).setup().get(),
					host.app.getString(R.string.Audio563133_activity_title)).get();
			// Frees the default port so noPageStation can bind it; onDefaultPort retries while the
			// port is held.
			host.stopServer();
			// Now the station answers every request, its status page too, with something that is no page.
			AtomicInteger asked = new AtomicInteger();
			// The counter goes up only on requests for /7.html.
			HttpServer station = Host.noPageStation(StubServer.DEFAULT_PORT, asked);
			try {
				// Finds the row whose type is "stream"; with none, indexOf gives -1 and the row
				// would be null.
				int stream = Arrays.asList(host.app.getResources().getStringArray(R.array.Audio563133_track_types)).indexOf("stream");
				View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(stream);

				host.trackMenu(row, R.string.audio_context_menu_track_info);
				assertTrue(host.waitFor(() -> host.app.getString(R.string.audio_could_not_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
				// The latest dialog here is the track menu, which is no longer showing after the
				// pick.
				assertFalse(ShadowDialog.getLatestDialog().isShowing());

				// Asked again, the screen shows the track's own info at once, without the figures.
				host.trackMenu(row, R.string.audio_context_menu_track_info);
				Dialog info = ShadowDialog.getLatestDialog();
				assertTrue(info.isShowing());
				String[] titles = host.app.getResources().getStringArray(R.array.Audio563133_track_titles);
				assertEquals(titles[stream], ((android.widget.TextView) info.findViewById(R.id.title_text)).getText().toString());
				assertFalse(info.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
				// Exactly one request: the second ask did not reach the station.
				assertEquals(1, asked.get());
			} finally {
				// stop(0) closes the station without waiting, and the finally block runs before
				// the Host closes.
				station.stop(0);
			}
		}
	}
}
