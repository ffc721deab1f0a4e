/*
 * Calls SetRingtoneService's intent handler directly for a playlist item naming an asset that does
 * not exist. The test expects the only broadcast taken to be ERROR, with no RINGTONE_SET.
 */
package com.prideno.sabaatiton;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Both the extras' keys and the two broadcast actions are built on this prefix.
	 */
	private static final String PREFIX = "com.prideno.sabaatiton.SetRingtoneService.";

	@Test
	public void aTrackThatCannotBeReadGivesError() {
		Application app = RuntimeEnvironment.getApplication();
		Broadcasts broadcasts = new Broadcasts(app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
		// A single asset item with a null description; "missing.ogg" is not in the folder.
		Playlist playlist = new Playlist.PlaylistExpander("com.prideno.sabaatiton.Audio563133", "Audio563133/playlist_1002395_794668_563133")
				.expand(new String[] {"missing.ogg"}, new String[] {"Missing"}, new String[1], new String[] {"asset"})
				.build();
		// Calling onHandleIntent on the created service runs the work on the test thread, so the
		// broadcasts are sent before take().
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(0)).putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		assertEquals(Arrays.asList("ERROR"), broadcasts.take());
	}
}
