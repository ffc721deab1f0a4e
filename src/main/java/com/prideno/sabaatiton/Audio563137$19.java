/*
 * When run, removes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio563137$19 implements Runnable {

    Audio563137$19(final Audio563137 aMainActivity) {
        outer = aMainActivity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    final Audio563137 outer;
}
