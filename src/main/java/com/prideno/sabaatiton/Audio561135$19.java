/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.prideno.sabaatiton;

import android.widget.Toast;

final class Audio561135$19 implements Runnable
{
	final Audio561135		owner;

	Audio561135$19(
		final Audio561135 owner
		)
	{
		this.owner= owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
