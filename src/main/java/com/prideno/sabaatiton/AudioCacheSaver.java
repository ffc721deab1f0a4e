package com.prideno.sabaatiton;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app-private file, one
 * request after another, and answers SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The quiet notification of the cache services that are started in the foreground. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(name);
		boolean saved = (map != null && map.save(this, name));
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.prideno.sabaatiton.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"))
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.prideno.sabaatiton.extra.FILENAME", name));
	}
}
