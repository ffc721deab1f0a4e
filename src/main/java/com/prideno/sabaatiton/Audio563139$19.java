/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio563139$19 implements Runnable
{
    final Audio563139 owner;

    Audio563139$19(Audio563139 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
