package com.prideno.sabaatiton;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Audio563141 activity;

	TrackInfoFailedRunnable(Audio563141 activity) { this.activity = activity; }

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
