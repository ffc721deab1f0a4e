package com.prideno.sabaatiton;

import android.widget.Toast;

/**
 * Removes the waiting dialog and tells the user that the track info
 * could not be fetched.
 *
 * @see Audio563041
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio563041 audio;

    TrackInfoErrorRunnable(Audio563041 audio) {
        this.audio = audio;
    }

    /**
     * Unlike the success paths, this neither clears the request nor resets the dialog.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
