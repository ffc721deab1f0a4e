/*
 * Removes dialog 3 from the activity and shows a toast with Toast.LENGTH_LONG (value 1) saying
 * that the track info could not be fetched.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio563134$19
    implements Runnable
{

    final Audio563134 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio563134$19(Audio563134 audio563134)
    {
        activity = audio563134;
    }
}
