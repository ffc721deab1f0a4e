package com.prideno.sabaatiton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder until the real AudioService lands: it holds only the playback states that
 * {@link Playlist#playerState} needs. The service's own file replaces this one whole.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
