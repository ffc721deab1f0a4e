package com.prideno.sabaatiton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is not the
 * open one: in its registered map, or else in the file itself. Answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.prideno.sabaatiton.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.prideno.sabaatiton.extra.KEY");
		boolean saved = false;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			if(map == null) map = loadOrNew(name);
			map.setFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.setFilePath(key, intent.getStringExtra("com.prideno.sabaatiton.extra.PATH"));
			saved = map.save(this, name);
		} catch(IOException | IllegalArgumentException e) {
			// An unreadable file is left as it is.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.prideno.sabaatiton.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"))
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(intent));
	}

	private AudioCacheMap loadOrNew(String name) throws IOException {
		try {
			return AudioCacheMap.load(this, name);
		} catch(FileNotFoundException e) {
			return new AudioCacheMap(null);
		}
	}
}
