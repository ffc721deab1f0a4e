package com.prideno.sabaatiton;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio563515 audio;
	TrackInfoErrorRunnable(Audio563515 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
