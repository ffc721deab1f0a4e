/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 * The owner's track-info fields are left as they were.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio563046$19 implements Runnable {
    final Audio563046 owner;
    
    Audio563046$19(Audio563046 audio563046Activity) {
        this.owner = audio563046Activity;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
    }
}
