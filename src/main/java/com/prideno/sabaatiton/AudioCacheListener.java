/*
 * AudioCacheMap calls this after every edit, passing the key's new state.
 */
package com.prideno.sabaatiton;

public interface AudioCacheListener {
	void onStatusChanged(String fileName, CacheItem.CacheState state);
}
