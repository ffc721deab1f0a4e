package com.prideno.sabaatiton;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache states of tracks, keyed by the track's URI. Every change is reported to the status
 * listener, so its owner knows the map has to be saved. Downloaded files go to one directory,
 * which AudioCacheService and AudioService set from their context.
 */
public class AudioCacheMap {

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	static String directory = "";

	public interface DeleteResultListener {
		void onDeleted(String fileName, String filePath, boolean result);
	}

	AudioCacheListener statusListener;
	DeleteResultListener deleteListener;
	private final Map<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

	public AudioCacheMap(DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static void setDirectory(Context context) {
		directory = new File(context.getFilesDir(), "audio_cache").getPath();
	}

	public static String getDirectory() {
		return directory;
	}

	/** The file for a key: the last part of the URI, made safe, after a hash of the whole URI. */
	public static String buildFilePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/** Entries of other replace those of this map under the same key. */
	void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}

	public boolean isCached(String key) {
		return items.containsKey(key);
	}

	/** The key has an entry whose downloaded file is in use. */
	public boolean isPresent(String key) {
		return getItem(key).cached;
	}

	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/** The recorded file of a key; a name that is no key is already a file's path. */
	public String getFilePath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : key;
	}

	public void setState(String key, CacheItem.CacheState state) {
		edit(key).state = state;
		changed(key);
	}

	public void setFlag(String key, boolean flag) {
		edit(key).cached = flag;
		changed(key);
	}

	public void setFilePath(String key, String path) {
		edit(key).fileName = path;
		changed(key);
	}

	public void setProgress(String key, int percent) {
		edit(key).progress = percent;
		changed(key);
	}

	private CacheItem edit(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key) {
		if(statusListener != null) statusListener.onStatusChanged(key, getState(key));
	}

	/** Writes the map to the app-private file name, through a temporary file; false if it failed. */
	boolean save(Context context, String name) {
		File file = context.getFileStreamPath(name);
		File temp = new File(file.getPath() + ".tmp");
		Map<String,CacheItem> snapshot = new HashMap<String,CacheItem>(items);
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
			out.writeInt(snapshot.size());
			for(Map.Entry<String,CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeBoolean(item.cached);
				out.writeUTF(item.state.name());
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		} catch(IOException e) {
			return false;
		}
		return temp.renameTo(file);
	}

	/** Reads a map written by save; a missing file gives FileNotFoundException. */
	static AudioCacheMap load(Context context, String name) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
			for(int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.cached = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}
}
