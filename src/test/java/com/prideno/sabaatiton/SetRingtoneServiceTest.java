package com.prideno.sabaatiton;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.prideno.sabaatiton.SetRingtoneService.";

	@Test
	public void anAssetTrackBecomesTheRingtoneAndAnUnreadableOneGivesError() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		Broadcasts broadcasts = new Broadcasts(app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
		Playlist playlist = new Playlist.PlaylistExpander("com.prideno.sabaatiton.Audio563133", "Audio563133/playlist_1002395_794668_563133")
				.expand(new String[] {"tone.ogg", "missing.ogg"}, new String[] {"Lake tone", "Missing"}, new String[2],
						new String[] {"asset", "asset"})
				.build();
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

		for(int i = 0; i < 2; i++) {
			service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(i))
					.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder).putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		}
		assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), broadcasts.take());
		// The default ringtone is now the MediaStore copy of the asset.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try(InputStream copy = app.getContentResolver().openInputStream(ringtone);
				InputStream asset = app.getAssets().open("Audio563133/tone.ogg")) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}
}
