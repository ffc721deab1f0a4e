package com.prideno.sabaatiton;

/**
 * One track of an AudioCacheMap: its cache state, whether its downloaded file is used, and the
 * path of that file.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean cached;
	public String fileName = "";
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
