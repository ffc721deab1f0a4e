/*
 * Removes dialog 3 on the activity and shows a long toast with the unable-to-get-track-info
 * string.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class TrackInfoError implements Runnable
{
	final Audio563014	audio;

	TrackInfoError(Audio563014 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
