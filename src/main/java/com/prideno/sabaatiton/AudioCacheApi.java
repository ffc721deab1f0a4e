package com.prideno.sabaatiton;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients; the keys are the tracks' URIs.
 */
public interface AudioCacheApi {
	void cancelDownload(String fileName);
	boolean isCached(String fileName);
	boolean isPresent(String fileName);
	boolean deleteCache(String fileName);
	boolean download(String fileName);
	boolean requestDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	CacheItem getItem(String fileName);
	String getFilePath(String fileName);
	void setProgress(String fileName, int percent);
}
