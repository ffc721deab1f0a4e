/*
 * Runs playlist work on the IntentService's single worker thread. ACTION_LOAD reads a stored
 * playlist and can reject it as stale, ACTION_EXPAND builds a fuller playlist from four
 * string-array resources applied to the current playlist, and ACTION_SAVE writes the current
 * playlist to a file. Results go out as local broadcasts, and the static currentPlaylist carries a
 * loaded playlist over to later expand and save requests. Each status change is kept both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. Cancel intents are acted on in onStartCommand on the main thread,
 * which sets flags that the worker checks after a load or expansion.
 */
package com.prideno.sabaatiton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling task actions in a background
 * service to load, save, and expand {@link Playlist}s.
 */
public class Audio563041_PlaylistManager extends IntentService {
	/**
	 * Besides prefixing actions and broadcasts, this string without its trailing dot names the
	 * SharedPreferences file that setStatus writes and getStatus reads.
	 */
	private static final String ACTION_PREFIX = "com.prideno.sabaatiton.Audio563041.PlaylistManager.";

	// Actions invoked via Intents:
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts sent after completion of asynchronous actions:
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Current status of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String EXTRA_PREFIX = "com.prideno.sabaatiton.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Carries status.name() in error and not-loaded broadcasts, so receivers can tell why the work
	 * did not succeed.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * The value is 86,400,000 ms and fits in an int. onHandleIntent applies it only when a load
	 * intent has no EXTRA_MAX_AGE_MILLISECS extra, and getLongExtra widens it to long.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hrs, default maximum age of a stored Playlist before it's considered stale

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Assigned in onCreate and used for every broadcast, so results reach only receivers
	 * registered in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio563041_PlaylistManager() {
		super(Audio563041_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, so a load started with this intent
	 * accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio563041_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	// Returns the resulting Playlist if successful or null otherwise
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    	// The loader is kept in the field so that onStartCommand and onDestroy, on the main
    	// thread, can mark it cancelled while load() runs here.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// The time is read before loading, so time spent in load() does not add to the
    			// playlist's measured age.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(Audio563041_PlaylistManager.this, filename);
    			// A stopped load leaves the status as the caller set it (LOADING); a failed one
    			// reads ERROR_LOADING.
    			if (playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    				// Playlist load failed
    				return null;
    			}
    			// Example: with the default 86,400,000 ms and a timestamp taken 25 hours earlier,
    			// lastModified is 90,000,000, so the playlist is STALE. A timestamp later than now
    			// gives a negative value and is also treated as stale.
    			long lastModified = now - playlistLoader.timestamp;
    			if (maxAgeMilliSecs > 0) {
        			if (lastModified < 0 || lastModified > maxAgeMilliSecs) {
        				// The stored copy of this Playlist is too old
        				setStatus(PlaylistStatus.STALE);
            			return null;
        			}
    			}
    			// AudioService is told before this returns. The caller, not this method, stores
    			// the playlist as currentPlaylist.
    			Playlist playlist = playlistLoader.toPlaylist(Audio563041_PlaylistManager.this);
    			setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(playlist);
    			return playlist;
    		} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		return null;
	}

	
	/**
	 * Static, so a playlist loaded by one intent is still there for later expand and save intents
	 * while the process lives, even if the service instance is destroyed in between.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request in onStartCommand, and checked by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Reads the persisted status so that callers without a reference to the service can query it.
	 * It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * An expansion counts as loading here, so this is true for both LOADING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a PlaylistLoader to be written, and success
	 * broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
	    	try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		    	Intent saved = new Intent();
		    	saved.setAction(BROADCAST_PLAYLIST_SAVED);
		    	saved.addCategory(Intent.CATEGORY_DEFAULT);
		    	saved.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(saved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so that it can be queried through getStatus()
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries whatever status is current, so callers set the matching error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
    	error.setAction(BROADCAST_ERROR);
    	error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
	    	error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
	    	error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcastManager.sendBroadcast(error);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running save is left to finish, while a running or pending load or expansion is marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel a running or pending load unless a save is in progress
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first, so a load that is stopped without failing leaves LOADING
				// as the status reported in the not-loaded broadcast.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING instead of a not-loaded broadcast.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Playlist loading or post-processing was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status sent with this broadcast tells why: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING for a stopped load.
				if (playlist == null) {
			    	// Broadcast status and playlist filename
			    	Intent notLoaded = new Intent();
			    	notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
			    	notLoaded.putExtra(EXTRA_FILENAME, filename);
			    	broadcastManager.sendBroadcast(notLoaded);
					return;
				}
				// Playlist was initialized/restored!  Signal the client to begin processing it...
				if (playlist != null) {
			    	Intent loaded = new Intent();
			    	loaded.setAction(BROADCAST_PLAYLIST_LOADED);
			    	loaded.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The playlist is stored before the broadcast goes out, so receivers can fetch
			    	// it through getCurrentPlaylist.
			    	setCurrentPlaylist(playlist);
			    	loaded.putExtra(EXTRA_FILENAME, filename);
			    	loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	broadcastManager.sendBroadcast(loaded);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on currentPlaylist, so it needs an earlier successful load.
				// Without one it ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = getCurrentPlaylist();
	    		if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
	    		}
	    		// Get playlist id in case broadcastError needs it
	    		String playlistId = playlist.id;
    			Playlist expandedPlaylist = null;
    			// If a resource-id extra is absent, its value is 0, and getStringArray rejects 0
    			// with Resources.NotFoundException.
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving requires the flag and a filename other than "". A null filename still
    			// passes this check, and savePlaylist then reports ERROR_SAVING.
    			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			if (cancelled) {
        			// Post-processing was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
    			} else if (playlist != null) {
    				// Get all resources:
    				Resources res = getResources();
    				if (res != null) {
    					// The expander takes the id and name, and the lines below copy artwork,
    					// description, author and category from the current playlist.
    					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    				if (playlistExpander != null) {
		    				String[] fileValues = res.getStringArray(filesResId);
		    				String[] titleValues = res.getStringArray(titlesResId);
		    				String[] descriptionValues = res.getStringArray(descriptionsResId);
		    				String[] trackTypeValues = res.getStringArray(trackTypesResId);
		    				playlistExpander.artwork = playlist.artwork;
		    				playlistExpander.description = playlist.description;
		    				playlistExpander.author = playlist.author;
		    				playlistExpander.category = playlist.category;
		    				expandedPlaylist = playlistExpander.expand(
								fileValues,
								titleValues,
			    				descriptionValues,
								trackTypeValues
								).build();
	    				}
					}
    			}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
	    			// Post-processing was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
    			if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
    				if (playlist != null) {
        		    	Intent expanded = new Intent();
        		    	expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        		    	expanded.addCategory(Intent.CATEGORY_DEFAULT);
        		    	// After this, currentPlaylist is the expanded playlist, so a later
        		    	// ACTION_SAVE writes the expanded version.
        		    	setCurrentPlaylist(expandedPlaylist);
        		    	expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        		    	broadcastManager.sendBroadcast(expanded);
    				}
    				if (saveAfterExpanding) {
    					savePlaylist(expandedPlaylist, filename);
    				}
    			} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
    			}
    			return;
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a missing current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}
	
	// Cancel requests are handled here instead of being queued for onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while onHandleIntent is still
		// busy on the worker. super.onStartCommand still queues the cancel intent, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction(); 
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
