/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * Audio563133 instance as the context.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio563133$19 implements Runnable {
	final Audio563133 audio;

	Audio563133$19(Audio563133 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
