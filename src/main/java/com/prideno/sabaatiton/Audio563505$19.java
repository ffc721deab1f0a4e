/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio563505$19
implements Runnable
{
	final Audio563505 outer;

	Audio563505$19(Audio563505 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
