/*
 * Keeps the download state of audio files in a per-cache-file AudioCacheMap and drives separate
 * worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through
 * start intents and local broadcasts. Requests arrive as start commands or as direct calls through
 * the binder; the service updates the current map and starts a worker, tagging it with the open
 * cache file name where the worker's results need routing. The results return to the four inner
 * receivers registered in onCreate, which update the map, rebroadcast an AudioCache event and
 * lower the active download count that keeps the service in the foreground. A static registry
 * holds maps by cache file name, and one save and one load at a time are tracked by name. Unsaved
 * work is detected by comparing the time of the last status change with the start time of the last
 * finished save.
 */
package com.prideno.sabaatiton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static registry of maps by cache file name, shared by every instance of the service; it is
	 * created on the first registration, so lookups before then return null.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Name of the open cache file; empty means none is open yet, which makes setCurrentFile carry
	 * the current map over to the first name it is given.
	 */
	private String currentFile = "";
	private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads this service started that have not yet reported a result; it is clamped
     * at zero in every result branch, and reaching zero ends the foreground state.
     */
    private int activeDownloads;
	/**
	 * Download keys awaiting a result; the set is null whenever it is empty, so every reader
	 * checks for null first.
	 */
	private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set on each status change and after each load; compared with lastSaveTime to decide whether
     * a save is needed.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save whose SAVED result arrived, not the time the result arrived.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Names of the save and the load in flight; an empty string means none, and results for any
     * other name are ignored.
     */
    private String saveFileName;
    private String loadFileName;
    /**
     * Load to start once the tracked save finishes, succeeds or fails; cleared when that load
     * starts.
     */
    private String queuedLoadFile = "";
    private AudioCacheListener statusListener;
    LocalBroadcastManager broadcastManager;
	
	/**
	 * Turns delete results reported by a map into DELETED or ERROR broadcasts; every map the
	 * service adopts is given this listener.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
		@Override
		public final void onDeleted(String fileName, String filePath, boolean result) {
			if(result) {
				broadcastDeleted(fileName,filePath);
			} else {
				broadcastErrorMessage(fileName,getString(R.string.unable_to_delete_file,filePath));
			}
		}
	};
	
	/**
	 * Map for the open cache file; it is replaced when the file changes and set to null in
	 * onDestroy, which is why the public methods check it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	
	/**
	 * Marks the cache as changed so hasUnsavedChanges turns true, then rebroadcasts the new state
	 * by its enum name together with the key.
	 */
	private AudioCacheListener cacheStatusListener = new AudioCacheListener() {
		@Override
		public void onStatusChanged(String fileName, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
		   	broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.prideno.sabaatiton.extra.STATUS",state.name())
                    .putExtra("com.prideno.sabaatiton.extra.FILE",fileName));
		    if(statusListener != null) statusListener.onStatusChanged(fileName,state);
		};
	};
	
	public AudioCacheService() {
		super();
	}
	
	/**
	 * A null or empty name is ignored and a null map removes the entry, so unregistering cannot
	 * create a blank entry.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap map) {
		if(fileName == null || fileName.length() <= 0) return;
		if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
		if(cacheMaps == null) return;
		if(map == null) cacheMaps.remove(fileName);
		else cacheMaps.put(fileName, map);
		return;
	}

	/**
	 * Returns null for an empty name or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if(fileName == null || fileName.length() <= 0) return null;
		if(cacheMaps == null) return null;
		return cacheMaps.get(fileName);
	}
	
	/**
	 * Makes fileName the open cache file. A map already registered under that name is reused;
	 * otherwise a fresh map (or, with transfer, the current one) is registered and filled by a loader.
	 */
	private void switchCurrentFile(String fileName, boolean transfer) {
		AudioCacheMap newCache = getCacheMap(fileName);
		if(newCache == null) {
			// With transfer the current map is kept and registered under the new name, so entries
			// recorded before any file was opened carry over; without transfer an empty map takes
			// its place.
			if(transfer == false || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName,cacheMap);
            startLoader(fileName);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;
            // The registered map survives the merge and takes in the current map's entries, then
            // becomes current.
            if(transfer && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
			cacheMap = newCache;	
		}
		currentFile = fileName;
	}
	
	
	
	/**
	 * Both times start at zero, so this is false until the first status change; a change during a
	 * running save stays newer than that save's start time.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			saveCache(currentFile);
		}
	}
	
	/**
	 * Built once and reused for the foreground notification and every progress update; the channel
	 * id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	            .setContentTitle(getString(R.string.status_downloading))
	            .setCategory(Notification.CATEGORY_SERVICE)
	            .setSmallIcon(android.R.drawable.stat_sys_download)
	            .setTicker("")
	            .setOnlyAlertOnce(true)
	            .setOngoing(true)
	            .setShowWhen(false)	;
			
		}
		return notificationBuilder;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this instance, through which clients call the
		// AudioCacheApi methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Must be set before anything can broadcast, since the status listener and every broadcast
        // helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.setDirectory(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, with no badge, lights or vibration.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache"
                    ,getString(R.string.audio_manager_notification_channel)
                    ,NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

		// The field initializer already made a map; it is replaced only if it is null or the
		// shared EMPTY instance, and the status listener is attached either way.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = cacheStatusListener;

        // The receivers are registered with the local broadcast manager, so only broadcasts from
        // inside the app reach them; each is unregistered and cleared in onDestroy.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.sabaatiton.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prideno.sabaatiton.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prideno.sabaatiton.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prideno.sabaatiton.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prideno.sabaatiton.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver,filter);
        }


        if(saverReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.prideno.sabaatiton.AudioCacheSaver.broadcast.SAVED");
            filter2.addAction("com.prideno.sabaatiton.AudioCacheSaver.broadcast.CANCELLED");
            filter2.addAction("com.prideno.sabaatiton.AudioCacheSaver.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter2);
                // No save is in flight for a freshly created service, so the first startSaver call
                // for any name goes ahead.
                saveFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.sabaatiton.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prideno.sabaatiton.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prideno.sabaatiton.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prideno.sabaatiton.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.sabaatiton.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prideno.sabaatiton.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prideno.sabaatiton.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver,filter);
        }
	}


	@Override
	public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the tracked save name here lets the final save below start even if a save
            // for the same name was still running.
            saveFileName = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set; since the saver receiver is already gone, the result
        // of this save is never seen by this instance.
        saveIfChanged();
        // Listeners are detached because the map may stay in the static registry after the service
        // is gone and would otherwise call back into it.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true asks the system to call onRebind rather than onBind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Dispatches on the intent's action; START and SET_ITEM only make sure the service is running.
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.prideno.sabaatiton.AudioCache.action.START")) {
		} else if(action.equals("com.prideno.sabaatiton.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
			// An empty name falls back to the open cache file; if both are empty, startSaver
			// returns without doing anything.
			if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) fileName = currentFile;
			// With ONLY_IF_CHANGED a save is started only when a status change is newer than the
			// start of the last finished save.
			if(intent.getBooleanExtra("com.prideno.sabaatiton.extra.ONLY_IF_CHANGED",false)) {
				if(hasUnsavedChanges()) saveCache(fileName);
			} else {
				saveCache(fileName);
			}
		} else if(action.equals("com.prideno.sabaatiton.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) fileName = currentFile;
			startLoader(fileName);
		} else if(action.equals("com.prideno.sabaatiton.AudioCache.action.SET_ITEM")) {
			
		} else if(action.equals("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD")) {
			// The source URI doubles as the key under which the item is stored in the cache map.
			String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.prideno.sabaatiton.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.prideno.sabaatiton.extra.AUTOPLAY",false);
			PendingIntent intentPlayer = intent.getParcelableExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT");
			requestDownload(fileName, overwrite, autoplay, intentPlayer);
		} else if(action.equals("com.prideno.sabaatiton.AudioCache.action.DELETE")) {
			String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FROM_URI");
			deleteCache(fileName);
		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Only a queued or downloading item can be cancelled; the map is not changed here, the state
	 * moves to CANCELLED when the downloader's CANCELLED broadcast arrives.
	 */
	@Override
	public void cancelDownload(String fileName) {
		if(cacheMap == null) return;
		if(fileName == null || fileName.length() <= 0) return;
        CacheItem.CacheState state = cacheMap.getState(fileName);
		if(state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING) return;
        Intent intent = new Intent("com.prideno.sabaatiton.FileDownloader.action.CANCEL"
                ,null
                ,getApplicationContext()
                , FileDownloader.class)
                .putExtra("com.prideno.sabaatiton.extra.FROM_URI",fileName);
        intent.putExtra("com.prideno.sabaatiton.extra.TIMESTAMP",System.currentTimeMillis());
        intent.putExtra("com.prideno.sabaatiton.extra.AUDIO_CACHE_FILENAME",currentFile);
		startService(intent);
	}

	@Override
	public boolean isCached(String fileName) {
		// Without a map nothing counts as cached; isPresent below behaves the same way.
		if(cacheMap != null) return cacheMap.isCached(fileName);
		return false;
	}

	@Override
	public boolean isPresent(String fileName) {
		if(cacheMap != null) return cacheMap.isPresent(fileName);
		return false;
	}

	/**
	 * Returns false with no map, an empty key, no network or a key not present; returns true when
	 * there is nothing on disk or when the asynchronous delete has been started, whose outcome
	 * arrives later as a DELETED or ERROR broadcast.
	 */
	@Override
	public boolean deleteCache(final String fileName) {
		if(cacheMap == null) return false;
		if(fileName == null || fileName.length() <= 0) return false;
		if(NetworkUtils.isOnline() == false) return false;
		if(cacheMap.isPresent(fileName) == false) return false;
		String fileURI = cacheMap.getFilePath(fileName);
		// No recorded path means there is nothing on disk to remove, so this counts as success and
		// the item's state is left as it is.
		if(fileURI == null || fileURI.length() <= 0) return true;
		
		File nativeFile = new File(fileURI);
		// The file is already gone, so only the flag and state are reset and no DELETED broadcast
		// is sent.
		if(nativeFile.exists() == false) {
            cacheMap.setFlag(fileName,false);
			cacheMap.setState(fileName,CacheItem.CacheState.READY);
			return true;
		}
		final String path = fileURI;
		// The callback runs after the task ends and acts on whatever map is current at that
		// moment.
		new FileDeleteTask(new FileDeleteTask.ResultListener() {
			@Override
			public void onResult(boolean result) {
				if(result) { 
		            cacheMap.setFlag(fileName,false);
					cacheMap.setState(fileName,CacheItem.CacheState.READY);
					broadcastDeleted(fileName,path);
				} else {
					broadcastErrorMessage(fileName,getString(R.string.unable_to_delete_file,path));
				}
			}
		}).execute(new String[]{fileURI});
		return true;
	}

	@Override
	public boolean download(String fileName) {
		// Plain download: no overwrite, no autoplay, no player intent.
		return requestDownload(fileName,false,false,null);
	}

	@Override
	public boolean requestDownload(String fileName, boolean overwrite, boolean autoplay
			, PendingIntent autoplayIntent) {
		// A key already waiting for a result returns true without starting a second downloader or
		// counting it again.
		if(isPendingDownload(fileName)) return true;
		Notification notification = getNotificationBuilder().setContentText("").build();
        // Only a request that starts the downloader raises activeDownloads and puts the
        // service in the foreground. The count only falls when a
        // downloader or updater result arrives for a pending key, and reaching zero saves changes
        // and leaves the foreground.
        if(cacheMap == null) return false;
		if(fileName == null || fileName.length() <= 0) return false;
		// Without overwrite, a present item whose file still exists is reported with
		// ALREADY_IN_CACHE instead of downloaded; if the file is missing the request falls through
		// to a new download.
		if(overwrite == false && cacheMap.isPresent(fileName)) {
			String filePath = cacheMap.getFilePath(fileName);
			if(new File(filePath).exists()) {
				cacheMap.setState(fileName,CacheItem.CacheState.READY);
				broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.prideno.sabaatiton.extra.FROM_URI",fileName)
                        .putExtra("com.prideno.sabaatiton.extra.TO_PATH",filePath));
				return true;
			}
		}
		// Offline requests return false and leave the item's state unchanged.
		if(NetworkUtils.isOnline()) {
            // The target path is built and stored in the map before the downloader starts, so
            // TO_PATH below reads back the stored value.
            cacheMap.setState(fileName,CacheItem.CacheState.QUEUED);
			File dirFile = new File(cacheMap.getDirectory());
			dirFile.mkdirs();
			String filePath = cacheMap.buildFilePath(fileName);
			cacheMap.setFilePath(fileName, filePath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI",fileName);
			intent.putExtra("com.prideno.sabaatiton.extra.TO_PATH",cacheMap.getFilePath(fileName));
			intent.putExtra("com.prideno.sabaatiton.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY",autoplay);
            // The open cache file name travels with the download so the receiver can tell whether
            // a result belongs to the map that is current when it arrives.
            intent.putExtra("com.prideno.sabaatiton.extra.AUDIO_CACHE_FILENAME",currentFile);
            intent.putExtra("com.prideno.sabaatiton.extra.TIMESTAMP",System.currentTimeMillis());
            if(autoplayIntent != null) intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT",autoplayIntent);
			intent.putExtra("com.prideno.sabaatiton.extra.OVERWRITE", overwrite);
			// Responses of type text/html are passed to the downloader as unacceptable.
			ArrayList<String> unmime = new ArrayList<>();
			unmime.add("text/html");
			intent.putStringArrayListExtra("com.prideno.sabaatiton.extra.UNACCEPTABLE_MIME_TYPES", unmime);
			// Example: two requests raise the count to 2; the first result lowers it to 1 and the
			// service stays in the foreground; the second lowers it to 0, which starts a save if
			// needed and removes the notification.
			activeDownloads++;
			startForeground(R.id.audio_download_notification,notification);
			startService(intent);
			addPendingDownload(fileName);
			return true;
		}
		return false;
	}
	
	public void setCacheFlag(String fileName, boolean flag) {
		if(cacheMap != null) cacheMap.setFlag(fileName,flag);
	}

	@Override
	public CacheItem getItem(String fileName) {
		// Without a map an empty item is returned instead of null.
		if(cacheMap != null) return cacheMap.getItem(fileName);
		return CacheItem.empty();
	}

	@Override
	public String getFilePath(String fileName) {
		if(cacheMap != null) return cacheMap.getFilePath(fileName);
		return "";
	}

	/**
	 * The name must not be null. Switching away from an open file registers the old map under its
	 * name and saves it, so switching back later reuses that map instead of loading from disk.
	 */
	public void setCurrentFile(String name) {
		if(name.length() <= 0) return;
		
		if(cacheMap != null) {
			if(name.equals(currentFile)) return;
			// No file open yet: the current map is adopted under the new name rather than being
			// saved under an empty name.
			if(currentFile == null || currentFile.length() <= 0) {
				switchCurrentFile(name,true);
				return;
			}
			registerCacheMap(currentFile,cacheMap);
			saveCache(currentFile);
		}
		// Also reached when cacheMap is null, in which case switchCurrentFile creates a new map
		// and starts a load for it.
		switchCurrentFile(name,false);
	}
	
	public void setStatus(String fileName, CacheItem.CacheState state) {
		if(cacheMap != null) cacheMap.setState(fileName, state);
	}

	@Override
	public void setProgress(String fileName, int percent) {
		if(cacheMap != null) cacheMap.setProgress(fileName, percent);
	}

	/**
	 * Starts a load in merge mode; names once marked not found and the open file are skipped. The
	 * loaded map is merged and its file removed by the loader receiver's merge branch.
	 */
	public void loadAndMerge(String fileName) {
        if(fileName.length() <= 0) return;
        if(isNotFound(fileName)) return;
        if(fileName.equals(currentFile)) return; 
        final Intent intent = new Intent(this,AudioCacheLoader.class)
                .putExtra("com.prideno.sabaatiton.extra.FILENAME", fileName)
                .putExtra("com.prideno.sabaatiton.extra.MERGE_AND_DELETE",true);
        startService(intent);
	}
	
	
	// remembers cache files the loader could not find, so they are not merged again
	private static void markNotFound(Context context, String fileName) {
		if(fileName == null || fileName.length() <= 0) return;
        SharedPreferences cache = context.getSharedPreferences("AudioCacheService",android.content.Context.MODE_PRIVATE);
        if(cache == null) return;
        SharedPreferences.Editor editor = cache.edit();
        if(editor == null) return;
        editor.putBoolean("notfound_" + fileName,true);
        editor.apply();
	}
	
	/**
	 * Reads the key written by markNotFound, defaulting to false, so names never marked are always
	 * eligible for merging.
	 */
	private boolean isNotFound(String fileName) {
		if(fileName == null || fileName.length() <= 0) return false;
        SharedPreferences cache = getSharedPreferences("AudioCacheService",android.content.Context.MODE_PRIVATE);
        if(cache == null) return false;
        return cache.getBoolean("notfound_" + fileName, false);
	}
	
	/**
	 * Handles downloader broadcasts. A result counts for the current map when it names the open
	 * cache file, or when the current map already has the key; others are dropped, except that
	 * DOWNLOADED for another file is passed on to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver{

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        String audioFileName = intent.getStringExtra("com.prideno.sabaatiton.extra.AUDIO_CACHE_FILENAME");
	        boolean isCurrentFile = (audioFileName != null && audioFileName.equals(currentFile));
	        if("com.prideno.sabaatiton.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	            final String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FROM_URI");
	            if(fileName == null || fileName.length() <= 0) return;
	            if(isCurrentFile == false && cacheMap.isCached(fileName) == false) return;
	            final String filePath = intent.getStringExtra("com.prideno.sabaatiton.extra.TO_PATH");
		        cacheMap.setState(fileName,CacheItem.CacheState.DOWNLOADING);
	            // The key becomes pending even if this service did not request it, so its result
	            // will lower the count; the clamp at zero keeps the count from going negative in
	            // that case.
	            addPendingDownload(fileName);
	            broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.prideno.sabaatiton.extra.FROM_URI", fileName)
                        .putExtra("com.prideno.sabaatiton.extra.TO_PATH", filePath));
	        }
	        if("com.prideno.sabaatiton.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	            final String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FROM_URI");
	            if(fileName == null || fileName.length() <= 0) return;
	            final String filePath = intent.getStringExtra("com.prideno.sabaatiton.extra.TO_PATH");
	            // The item is marked downloaded before autoplay fires, and a PendingIntent that
	            // was cancelled meanwhile is ignored.
	            if(isCurrentFile || cacheMap.isCached(fileName)) {
		            cacheMap.setFlag(fileName,true);
		            cacheMap.setState(fileName,CacheItem.CacheState.DOWNLOADED);
	           	    boolean autoplay = intent.getBooleanExtra("com.prideno.sabaatiton.extra.AUTOPLAY",false);
	        	    if(autoplay) {
	        		    PendingIntent intentPlayer = intent.getParcelableExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT");
	        		    if(intentPlayer != null) {
	        			    try { intentPlayer.send(); } catch(PendingIntent.CanceledException e) {}
	        		    }
	        	    }
                    // Read before queueRemoval clears the key; a result for the open cache file
                    // lowers the count even if the key was not tracked.
                    boolean isPendingDownload = (isCurrentFile || isPendingDownload(fileName));
                    queueRemoval(fileName);
                    broadcastDownloaded(fileName,filePath);
                    if(isPendingDownload) {
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
	            }
                // For another cache file, every extra of the downloader broadcast is copied,
                // including autoplay data, and the updater reports back to
                // AudioCacheUpdaterReceiver.
                if(isCurrentFile == false) {
	                // the download belongs to another cache file: let the updater record it there
	                if(audioFileName != null && audioFileName.length() > 0 && fileName != null && fileName.length() > 0 && filePath != null && filePath.length() > 0) {
	                    final Intent intent2 = new Intent("com.prideno.sabaatiton.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class); 
	                    if(intent != null) intent2.putExtras(intent.getExtras());
	                    intent2.putExtra("com.prideno.sabaatiton.extra.AUDIO_CACHE_FILENAME",audioFileName)
	            		.putExtra("com.prideno.sabaatiton.extra.KEY", fileName)
	            		.putExtra("com.prideno.sabaatiton.extra.PATH", filePath);
	                    ContextCompat.startForegroundService(AudioCacheService.this, intent2);
	                }
	            }
	        }
	        // Updates the foreground notification in place, since it reuses the same notification
	        // id. The text is the last path segment, for example "/cache/a/track.mp3" gives
	        // "track.mp3"; backslashes are tried when there is no slash, and a path with neither
	        // is shown whole.
	        if("com.prideno.sabaatiton.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            final String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FROM_URI");
	            if(fileName == null || fileName.length() <= 0) return;
	            if(isCurrentFile == false && cacheMap.isCached(fileName) == false) return;
	        	long current = intent.getLongExtra("com.prideno.sabaatiton.extra.PROGRESS_BYTES",0);
	        	long max = intent.getLongExtra("com.prideno.sabaatiton.extra.TOTAL_BYTES",0);
	        	String toPath = intent.getStringExtra("com.prideno.sabaatiton.extra.TO_PATH");
	        	String filename = "";
	    		if(toPath != null) {
	    			int index = toPath.lastIndexOf('/');
	    			if(index < 0) index = toPath.lastIndexOf('\\');
	    			if(index >= 0) filename = toPath.substring(index + 1);
	    			else filename = toPath;
	    		}
	            Notification notification = getNotificationBuilder()
	            		.setContentText(filename)
	            		.setProgress((int)max, (int)current, false)
	            		.build();
	            notificationManager.notify(R.id.audio_download_notification, notification);
	        }
	        // The item's state becomes CANCELLED, but the count is lowered only when the key was
	        // pending or the result names the open file.
	        if("com.prideno.sabaatiton.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            final String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FROM_URI");
	            if(fileName == null || fileName.length() <= 0) return;
	            if(isCurrentFile == false && cacheMap.isCached(fileName) == false) return;
		        cacheMap.setState(fileName,CacheItem.CacheState.CANCELLED);
	            boolean isPendingDownload = (isCurrentFile || isPendingDownload(fileName));
	            if(isPendingDownload) {
	                queueRemoval(fileName);
	                activeDownloads--;
	                if(activeDownloads <= 0) {
	                    activeDownloads = 0;
	                    saveIfChanged();
	                    stopForeground(true);
	                }
	            }
	        }
	        if("com.prideno.sabaatiton.FileDownloader.broadcast.ERROR".equals(action)) {
	            final String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FROM_URI");
	            if(fileName == null || fileName.length() <= 0) return;
	            if(isCurrentFile == false && cacheMap.isCached(fileName) == false) return;
		        cacheMap.setState(fileName,CacheItem.CacheState.ERROR);
	            String errorMsg = intent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
	            // A downloader message is forwarded with the key; without one a generic error is
	            // broadcast with an empty FILE extra.
	            if(errorMsg != null && errorMsg.length() > 0) broadcastErrorMessage(fileName,errorMsg);
	            else broadcastError();
	            boolean isPendingDownload = (isCurrentFile || isPendingDownload(fileName));
	            if(isPendingDownload) {
	                queueRemoval(fileName);
	                activeDownloads--;
	                if(activeDownloads <= 0) {
	                    activeDownloads = 0;
	                    saveIfChanged();
	                    stopForeground(true);
	                }
	            }
	        }
	    }
	}

	/**
	 * All broadcast helpers send to local receivers only, with the default category so filters
	 * that add that category match.
	 */
	void broadcastErrorMessage(String fileName, String errorMsg) {
		broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE",errorMsg)
                .putExtra("com.prideno.sabaatiton.extra.FILE",fileName));

	}
	void broadcastError() {
		broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prideno.sabaatiton.extra.FILE",""));
	}

	/**
	 * Unlike the error broadcasts, the name travels in the FILENAME extra rather than FILE.
	 */
	void broadcastCancelled(String fileName) {
		broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prideno.sabaatiton.extra.FILENAME", fileName));
	}
	
	void broadcastDownloaded(String fileName, String filePath) {
		broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prideno.sabaatiton.extra.FROM_URI", fileName)
                .putExtra("com.prideno.sabaatiton.extra.TO_PATH", filePath));
	}
	
	void broadcastDeleted(String fileName, String filePath) {
		broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prideno.sabaatiton.extra.FROM_URI", fileName)
                .putExtra("com.prideno.sabaatiton.extra.TO_PATH", filePath));
	}
	
    void broadcastLoaded(String fileName) {
    	broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prideno.sabaatiton.extra.FILENAME",fileName));
    }
    
    /**
     * Null-safe against both an empty set, which is stored as null, and a null key.
     */
    boolean isPendingDownload(String fileName) {
    	if(pendingDownloads == null) return false;
    	if(fileName == null) return false;
    	return pendingDownloads.contains(fileName);
    }
    
	/**
	 * The set is created on first use; adding a key twice keeps one entry, so a repeated
	 * DOWNLOADING broadcast does not add duplicates.
	 */
	private void addPendingDownload(String fileName) {
		if(pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fileName);
	}
	
	/**
	 * The set is dropped once empty, matching the null-means-empty rule of isPendingDownload.
	 */
	private void queueRemoval(String fileName) {
		if(pendingDownloads == null) return;
		pendingDownloads.remove(fileName);
		if(pendingDownloads.isEmpty()) pendingDownloads = null;
	}

	/**
	 * Handles results of updater runs, which the downloader receiver starts for downloads that
	 * belong to another cache file. SAVED fires autoplay and always broadcasts DOWNLOADED; all
	 * three results lower the count only for keys still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.prideno.sabaatiton.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prideno.sabaatiton.extra.KEY");
                if(key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.prideno.sabaatiton.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.prideno.sabaatiton.extra.AUTOPLAY",false);
	        	if(autoplay) {
	        		PendingIntent intentPlayer = intent.getParcelableExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT");
	        		if(intentPlayer != null) {
	        			try { intentPlayer.send(); } catch(PendingIntent.CanceledException e) {}
	        		}
	        	}
                if(isPendingDownload(key)) {
                    queueRemoval(key);
                    broadcastDownloaded(key,path);
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else broadcastDownloaded(key,path);
	        	return;
	        }
	        if("com.prideno.sabaatiton.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prideno.sabaatiton.extra.KEY");
                if(key == null || key.length() <= 0) return;
                if(isPendingDownload(key)) {
                    queueRemoval(key);
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
	        	return;
	        }
	        if("com.prideno.sabaatiton.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prideno.sabaatiton.extra.KEY");
                if(key == null || key.length() <= 0) return;
                if(isPendingDownload(key)) {
                    queueRemoval(key);
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
	        	return;
	        }
		}
	}

	
	/**
	 * Always saves the current map, under whatever name is given.
	 */
	private void saveCache(String currentFile2) {
		startSaver(currentFile2,cacheMap);
	}
    
	/**
	 * A second request for the name already being saved is skipped, while a request for another
	 * name replaces the tracked one, so the earlier save's result is then ignored. The map is
	 * registered under the name before the saver starts, and the saver intent carries only that
	 * name.
	 */
	private void startSaver(String name, AudioCacheMap map) {
		if(name == null || name.length() <= 0) return;
		if(map == null) return;
		if(name.equals(saveFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(name,map);
        intent.putExtra("com.prideno.sabaatiton.extra.FILENAME", name);
        saveFileName = name;
        saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}
	
    /**
     * For the save in flight, each of the three results clears the tracked name and starts the
     * queued load, if any; results for other names change nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.prideno.sabaatiton.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
                if(fileName == null) return;
                // Only the result for the save in flight counts. Setting lastSaveTime to the save's
                // start time keeps changes made during the save counted as unsaved.
                if(fileName.equals(saveFileName)) {
                    // Example: a change at 1000, a save started at 1500, another change at 1600;
                    // after SAVED lastSaveTime is 1500, which is less than 1600, so a later
                    // saveIfChanged still saves.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent("com.prideno.sabaatiton.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.prideno.sabaatiton.extra.FILENAME"
                                    ,fileName));
                    saveFileName = "";
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
                return;
            }
            if("com.prideno.sabaatiton.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
                if(fileName == null) return;
                if(fileName.equals(saveFileName)) {
                	// Reported as AudioCache CANCELLED; lastSaveTime is not moved, so the changes
                	// stay unsaved.
                	broadcastCancelled(fileName);
                    saveFileName = "";
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
                return;
            }
            if("com.prideno.sabaatiton.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
                if(fileName == null) return;
                if(fileName.equals(saveFileName)) {
                	broadcastError();
                    saveFileName = "";
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for both plain loads and merge loads, told apart by the
     * MERGE_AND_DELETE extra the loader echoes back.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.prideno.sabaatiton.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
                if(fileName == null || fileName.length() <= 0) return;
                if(intent.getBooleanExtra("com.prideno.sabaatiton.extra.MERGE_AND_DELETE", false)) {
                	if(fileName == null || fileName.length() <= 0) return;
                	if(fileName.equals(currentFile)) return; 
                    // Nothing happens unless a map is registered under the loaded name. That map
                    // takes in the current map's entries, becomes current and is registered under
                    // the open file name.
                    AudioCacheMap newMap = getCacheMap(fileName);
                    if(newMap != null) {
                        newMap.deleteListener = deleteListener;
                        newMap.statusListener = cacheStatusListener;
                        if(newMap != cacheMap && cacheMap != null) newMap.mergeFrom(cacheMap);
                        cacheMap = newMap;
                        registerCacheMap(currentFile,cacheMap);
                        
                        // The loaded file sits in the app's private files directory; it is deleted
                        // and the name marked not found so it is never merged twice. The delete
                        // result is ignored.
                        File file = getFileStreamPath(fileName);
                        final String path = file.getAbsolutePath();
                        
                        if(file.exists()) {
            				new FileDeleteTask(new FileDeleteTask.ResultListener() {
        						@Override
        						public void onResult(boolean result2) {
        							
        						}
            				}).execute(new String[]{path});
            				
                        }
                        
                        markNotFound(AudioCacheService.this,fileName);
                        // Removing the registry entry leaves the merged map reachable only under
                        // the open file name, and the new change time makes the next saveIfChanged
                        // write it.
                        registerCacheMap(fileName,null);
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                	return;
                }
                // Only a load of the open file is applied. switchCurrentFile reuses the map
                // registered under that name; loadFileName is cleared only after it, so if nothing
                // is registered, the startLoader call inside sees the same load in flight and does
                // not start another.
                if(fileName.equals(currentFile)) {
                	switchCurrentFile(fileName,true);
                    if(fileName.equals(queuedLoadFile)) queuedLoadFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadFileName = "";
                }
                return;
            }
            if("com.prideno.sabaatiton.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
                if(fileName == null) return;
                // Results for a name other than the tracked load are ignored, so a replaced load
                // cannot clear the newer one.
                if(fileName.equals(loadFileName)) {
                	broadcastCancelled(fileName);
                    loadFileName = "";
                }
                return;
            }
            if("com.prideno.sabaatiton.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
                // In merge mode a missing file is recorded so loadAndMerge skips that name from
                // then on; a null name is ignored by markNotFound.
                if(intent.getBooleanExtra("com.prideno.sabaatiton.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this,fileName);
                    return;
                }
                if(fileName == null) return;
                if(fileName.equals(loadFileName)) {
                	broadcastError();
                    loadFileName = "";
                }
                return;
            }
            if("com.prideno.sabaatiton.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.prideno.sabaatiton.extra.FILENAME");
                // Merge-mode errors are ignored and the name is not marked, so a later
                // loadAndMerge tries the same file again.
                if(intent.getBooleanExtra("com.prideno.sabaatiton.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if(fileName == null) return;
                if(fileName.equals(loadFileName)) {
                	broadcastError();
                    loadFileName = "";
                }
                return;
            }
        }
    }
	
    /**
     * A second request for the load already in flight is skipped; a request for another name
     * replaces the tracked one. The loader receives only the name, and a matching queued load is
     * dropped because it is now running.
     */
    void startLoader(String fileName) {
        if(fileName == null || fileName.length() <= 0) return;
        if(fileName.equals(loadFileName)) return;
			Intent intent = new Intent(this,AudioCacheLoader.class)
	                .putExtra("com.prideno.sabaatiton.extra.FILENAME", fileName);
			startService(intent);
            loadFileName = fileName;
            if(fileName.equals(queuedLoadFile)) queuedLoadFile = "";
    }

}
