/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio563516$19 implements Runnable {
	final Audio563516 this$0;

	Audio563516$19(Audio563516 audio563516) {
		this$0 = audio563516;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
