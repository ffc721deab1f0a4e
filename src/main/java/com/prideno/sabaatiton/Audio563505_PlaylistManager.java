package com.prideno.sabaatiton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles tasks related to playlists. It is started via intents and executes the
 * intended task on a separate service thread. Sends local broadcasts back to the
 * UI thread updating on the status of the task.
 * These are the tasks it can execute:<br>
 * LOAD: Loads the playlist file from internal storage, deserializes it into a Playlist object 
 * and sets it as the "current" playlist.<br>
 * EXPAND: From the "current" playlist, expands all the tracks from the reference
 * resource arrays in Resources.<br>
 * SAVE: Serializes the "current" Playlist and saves it to internal storage.<br>
 * CANCEL: Cancels any task running on the service thread.
 *
 */
public class Audio563505_PlaylistManager extends IntentService {
	/* Status */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * This field mirrors the value setStatus writes to preferences. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send this field as the reason, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent in onStartCommand sets this, and nothing resets it. After that, every
	 * LOAD or EXPAND this instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;	// to send stuff back to the UI thread
	/**
	 * This is static so it outlives the service instance. It is shared by LOAD, EXPAND and SAVE,
	 * including across service restarts in the same process.
	 */
	private static Playlist currentPlaylist;	// get with getCurrentPlaylist()


	public Audio563505_PlaylistManager() {
		super("Audio563505_PlaylistManager");
	}
	
	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * the same string.
	 */
	public static String getActionPrefix() {
		return "com.prideno.sabaatiton.Audio563505.PlaylistManager."; 
	}
	
	/**
	 * Returns an intent that when started, will invoke PlaylistManager's action to load a playlist
	 * from disk and deserialize it into a Playlist object. The playlist will be set as the "current"
	 * playlist in the playlist manager (available via getCurrentPlaylist).
	 * @param context The context inside which the playlist manager will be started.
	 * @param filename The filename of the serialized playlist file to load from disk.
	 * @return An intent that when started, will call PlaylistManager.onStartCommand()
	 */
	static Intent buildLoadIntent(Context context, String filename){
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, 
                Audio563505_PlaylistManager.class);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
		// no age limit on the cached playlist
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Creates the Playlist.PlaylistLoader, asks it to load the serialized playlist from internal 
	 * storage and passes the loaded playlist to AudioService.
	 * @param filename The filename to load the serialized playlist from internal storage.
	 * @param maxAgeMilliSecs If > 0, will only consider the cached playlist if it's been 
	 * modified less than this number of milliseconds ago. Otherwise, status will be set 
	 * to STALE and the playlist will not be loaded.
	 * @return The deserialized Playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled from
		// another thread while load() runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return null;
		Playlist playlist =null;
		try {
			// The time is taken before loading, so age is measured from when loading began.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled or failed load returns null. A cancelled one leaves the status unchanged,
			// and a failed one sets ERROR_LOADING.
			if (playlistFile.isCancelled()){ 
				return null; 
			}
			if (playlistFile.hasFailed()){ 
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null; 
			}
			// Example: timestamp 1000 ms before now gives an age of 1000, which a limit of
			// 86400000 accepts. A negative age, meaning a file time in the future, also counts as
			// stale.
			long age = now - playlistFile.timestamp;
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);	// too old
				return null; 
			}
			playlist = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent checks for cancellation and
			// sets the current playlist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		
		return playlist;
	}
	
	/**
	 * Returns the last saved status of the Playlist Manager
	 * @param context The ContextWrapper to access preferences
	 * @return The status that was last saved to preferences, which defaults to 
	 * PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus retVal=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(
						"com.prideno.sabaatiton.Audio563505.PlaylistManager", 
						Context.MODE_PRIVATE); 
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored value must be a PlaylistStatus constant name, which is what setStatus
			// writes. Enum.valueOf throws on any other string.
			retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		return retVal;
	}
	
	/**
	 * Sets the "current" playlist in the playlist manager, which is made available
	 * via the getCurrentPlaylist() static method.
	 * @param playlist The Playlist object to set as "current"
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the "current" playlist set by the playlist manager
	 * @return The Playlist object set as "current"
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Saves the given playlist to internal storage with the specified filename.
	 * @param filename The name of the file to serialize the playlist object to.
	 * If null or empty, an error is broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING
		// and an error broadcast.
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field while saving. onDestroy leaves it alone while the
			// status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistFile == null) return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// send a broadcast to the UI thread
				Intent intent = new Intent();
				intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);		
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		// error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Returns true if the Playlist Manager is busy expanding a file and titles in the playlist
	 * @param context The context to access preferences
	 * @return True if busy expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the Playlist Manager is busy loading or expanding a playlist
	 * @param context The ContextWrapper to access preferences
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);// get status from Preferences
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the Playlist Manager is busy saving or expanding a playlist
	 * @param context The ContextWrapper to access preferences
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);// get status from Preferences
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Saves the current status of the Playlist Manager
	 * @param newStatus The new status to save
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first, then the preferences. commit() writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences(
						"com.prideno.sabaatiton.Audio563505.PlaylistManager", 
						Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Send a broadcast message back to the UI thread containing the reason for the error
	 * @param filename The name of the file that caused the error (optional)
	 * @param playlistId The ID of the playlist which caused the error (optional)
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must set status before calling, because it is sent as the error reason.
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);		

	}
	
    /**
     * Used to build up a new service. Here all state used by multiple requests is 
     * initialized. (from abstract class IntentService)
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// cleanup: cancel any running tasks
    	if (status != PlaylistStatus.SAVING){	// never cancel while saving
	    	if ( playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
	    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null &&	(expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/** 
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent is ignored, and the status is left untouched.
    	if (intent == null) return;
    	final String action = intent.getAction();
    	String filename, playlistId;
    	if ((getActionPrefix()+"action.LOAD").equals(action)) {
			// LOADING is stored first so that isLoadingOrExpanding is true for the whole request,
			// including the filename check.
			setStatus(PlaylistStatus.LOADING);
    		filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME"); // filename
    		// by default only consider the loaded playlist if it's less than 1 day old
    		long maxAgeMilliSecs = intent.getLongExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS",
    				86400000L);
    		if (filename == null || "".equals(filename)) {
    			// no playlist filename
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
    		// This is checked after loading. A cancel that arrives mid-load wins, and the loaded
    		// playlist never becomes current, even though AudioService may already have been told
    		// about it.
    		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
    				(expander != null && expander.isCancelled())) {
    			// cancelled
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
    		if (loadedPlaylist == null) {
    			// intent to signal that the playlist failed to load
    			Intent intentNotLoaded = new Intent();
    			intentNotLoaded.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
    			intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				intentNotLoaded.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS", 
						status.name());
				intentNotLoaded.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", 
						filename);

    			// send a broadcast to the UI thread
				broadcaster.sendBroadcast(intentNotLoaded);		
				return;
    		}
    		
			if (loadedPlaylist != null) {		
				// send a broadcast to the UI thread with PlaylistManager.broadcast.PLAYLIST_LOADED
				Intent intentLoaded = new Intent();
				intentLoaded.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
				intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only when a load succeeds.
				setCurrentPlaylist(loadedPlaylist);								
				intentLoaded.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", 
						filename);
				intentLoaded.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", 
						loadedPlaylist.id);

    			// send a broadcast to the UI thread
				broadcaster.sendBroadcast(intentLoaded);		
			}
    	} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				// no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = currentPlaylist.id;
    		// All four resource extras are required. With the default of 0, getStringArray throws
    		// Resources.NotFoundException.
    		int filesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", 0);
    		int titlesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", 0);
    		int descriptionsResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		int trackTypesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
    		// save after expanding only if requested
    		boolean saveAfter = (!"".equals(filename) && 
    				intent.getBooleanExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));	
    		Playlist expandedPlaylist = null;
    		if (cancelled) {
    			// already cancelled, nothing to do 
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    		} else if (currentPlaylist != null) {
	    		Resources res = getResources();
	    		if (res != null) {
					// Title, description, author and genre are copied from the current playlist so
					// the expanded playlist keeps them.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						// load the arrays from the resources 
						String[] files = res.getStringArray(filesResId); 
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.artwork = currentPlaylist.artwork;
						expander.description = currentPlaylist.description;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				} 
    		}
    		// Cancellation is checked before the null result, so a cancelled build reports
    		// CANCELLED_EXPANDING, not ERROR_EXPANDING.
    		if (expander != null && expander.isCancelled()) {
    			// cancelled
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}
    		if (expandedPlaylist == null) {
    			// error expanding
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}
    		
    		// successful expansion
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the playlist that was current before expansion, not
			// expandedPlaylist.
			AudioService.onPlaylistExpanded(currentPlaylist);
			if (expandedPlaylist != null) {
				// send a broadcast to the UI thread, expansion complete
				Intent intentExpanded = new Intent();
				intentExpanded.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
				intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist becomes current only after the status is EXPANDED.
				setCurrentPlaylist(expandedPlaylist);
				intentExpanded.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", 
						expandedPlaylist.id);

    			// send a broadcast to the UI thread
				broadcaster.sendBroadcast(intentExpanded);		
			}
			
    		// Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers see that first, then
    		// PLAYLIST_SAVED or an error.
    		if ( saveAfter) {
    			savePlaylist(expandedPlaylist, filename);
    		}
    	} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
    		filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
    		savePlaylist(getCurrentPlaylist(), filename);
    	} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
    		// nothing to do, cancelling is handled in onStartCommand
    	}
    }

	/**
	 * Sets the state of the loader and the expander to cancelled so they stop their activity,
	 * then stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread while onHandleIntent may be busy on the worker thread. That
    	// is why the cancel flags are volatile fields and are set here.
    	if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
    		cancelled = true;
        	if (playlistFile != null) {	
        		// cancel the loader's task
        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {	
        		// cancel the expander's task
        		expander.cancel();
        	}
        	
        	// stop the service
        	stopSelf();
        }
		// CANCEL is still passed on to super, which queues it for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
