package com.prideno.sabaatiton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, one request after another, registers
 * it with AudioCacheService under that name, and then answers LOADED, FILE_NOT_FOUND or ERROR with
 * the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCacheMap(name, AudioCacheMap.load(this, name));
		} catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch(IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.prideno.sabaatiton.AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(intent));
	}
}
