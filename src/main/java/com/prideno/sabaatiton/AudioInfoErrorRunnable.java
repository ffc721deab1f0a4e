/*
 * Shown when track info can't be fetched: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
  private final Audio563052     audio;

  AudioInfoErrorRunnable(Audio563052 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
