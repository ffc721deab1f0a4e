/*
 * Closes dialog 3 and shows a long toast from the unable_to_get_track_info string, leaving the
 * track info fields untouched.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio563515$19 implements Runnable {
	final Audio563515 audio;
	Audio563515$19(Audio563515 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
