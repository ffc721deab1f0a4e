/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast. Every step writes a PlaylistStatus to private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can check
 * progress from elsewhere without binding to the service. A load, on success, becomes the static
 * currentPlaylist. Expand and save both read it, so a load or setCurrentPlaylist must come first.
 * A cancel request is handled in onStartCommand on the main thread: it flags the loader and
 * expander that the worker is running.
 */
package com.prideno.sabaatiton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.prideno.sabaatiton.Playlist.PlaylistExpander;
import com.prideno.sabaatiton.Playlist.PlaylistLoader;
import com.prideno.sabaatiton.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio561133_PlaylistManager extends IntentService
{
	/**
	 * Public prefix shared by the action names and the broadcast names, so receivers can match the
	 * full broadcast strings below.
	 */
	public static final String	ACTION_PREFIX			= "com.prideno.sabaatiton.Audio561133.PlaylistManager."; //$NON-NLS-1$

	private static final String	PREFS_NAME				= "com.prideno.sabaatiton.Audio561133.PlaylistManager"; //$NON-NLS-1$

	/**
	 * Extra keys use their own prefix, so senders and readers must both build keys from these
	 * constants.
	 */
	private static final String	EXTRA_PREFIX			= "com.prideno.sabaatiton.PlaylistManager."; //$NON-NLS-1$

	private static final String	ACTION_LOAD				= ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String	ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String	ACTION_SAVE				= ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	private static final String	ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	public static final String	PLAYLIST_LOADED			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String	PLAYLIST_NOT_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String	PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String	PLAYLIST_SAVED			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	public static final String	ERROR					= ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

	private static final String	EXTRA_FILENAME			= EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
	private static final String	EXTRA_MAX_AGE			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String	EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String	EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String	EXTRA_DESCRTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String	EXTRA_SAVE_AFTER		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String	EXTRA_STATUS			= EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
	private static final String	EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$

	/**
	 * 86,400,000 ms. This is used only when a load intent carries no max-age extra.
	 */
	private static final long	DEFAULT_MAX_PLALIST_AGE	= 24 * 60 * 60 * 1000;								// 24
																											// h
	

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand on the main thread and read by the worker between steps.
	 */
	private volatile boolean       cancelled;

	/**
	 * Kept in fields so onStartCommand and onDestroy can mark running work as cancelled from the
	 * main thread.
	 */
	private volatile PlaylistLoader  fileLoader;
	private volatile PlaylistExpander  expander;

	/**
	 * Static, so it outlives a service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist     currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast stays
	 * inside the app process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio561133_PlaylistManager() {
		super("Audio561133_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio561133_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; the status written just
	 * before tells which. A cancel leaves the status untouched so the caller can record
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileLoader = new PlaylistLoader();
		if (fileLoader == null)
			return null;
		long now = 0;
		try {
			// The clock is read before loading, so the age is measured from the start of the load.
			now = System.currentTimeMillis();
			fileLoader.load(this, filename);
			if (fileLoader.hasFailed() && !fileLoader.isCancelled())
				updateStatus(PlaylistStatus.ERROR_LOADING);
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				return null;
			}
			// Example: now 10,000, timestamp 4,000 and maxAge 5,000 give an age of 6,000, which is
			// over 5,000, so the playlist is STALE. A timestamp in the future gives a negative age
			// and is also treated as stale.
			long age = (now - fileLoader.timestamp);
			/**
			 * A non-positive maxAge accepts a playlist of any age
			 */
			if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
				/**
				 * The playlist is not fresh
				 */
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
			playlist = fileLoader.toPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			/**
			 * Hand the loaded playlist to the service
			 */
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			// A missing file is reported separately from other IO errors.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		return s;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
	/**
	 * Lets callers supply the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it falls through to
	 * ERROR_SAVING. On success it sends PLAYLIST_SAVED and returns before the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) { //$NON-NLS-1$
			updateStatus(PlaylistStatus.SAVING);
	        fileLoader = new PlaylistLoader(playlist);
	        if (fileLoader == null)
	        	return;
			try {
				fileLoader.save(Audio561133_PlaylistManager.this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad arguments or an IOException; the error broadcast carries no playlist id.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after already sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current status name as the reason, so updateStatus must run
	 * before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the stored status, so they reflect the last request written even from
	 * outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.LOADING) ||
				(s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.SAVING) ||
				(s == PlaylistStatus.EXPANDING));
	}

	@Override
    public void onCreate()
    {
    	super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A loader busy with a save is not cancelled, so a write in progress can finish.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) &&
				(fileLoader.isPending() || fileLoader.isRunning()))
			fileLoader.state = LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to
	 * process.  Only one Intent is processed at a time.
	 * Results are sent as local broadcasts.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		// LOADING is stored before the filename is checked, so an empty name moves straight to
		// ERROR_LOADING.
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means 24 hours; createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_PLALIST_AGE);
			if ((filename == null) || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// This checks for a cancel after the load, because onStartCommand may have flagged the
			// loader while it ran.
			if (cancelled ||
					((fileLoader != null) && fileLoader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING); 
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
			} else {
				// The status extra gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
				Intent error = new Intent();
				error.setAction(PLAYLIST_NOT_LOADED);
				error.addCategory(Intent.CATEGORY_DEFAULT);
				error.putExtra(EXTRA_STATUS, status.name());
				error.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(error);
				return;
			}

			if (playlist != null) {
				Intent loaded = new Intent();
				loaded.setAction(PLAYLIST_LOADED);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast, so a receiver calling
				// getCurrentPlaylist gets the new playlist.
				currentPlaylist = playlist;
				loaded.putExtra(EXTRA_FILENAME, filename);
				loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loaded);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING); 
			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			Playlist playlist = null;
			
			// A snapshot of the static playlist; expanding with no loaded playlist is an error.
			final Playlist p = Audio561133_PlaylistManager.currentPlaylist;
			if (p == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING); 
				broadcastError(null, null);
				return;
			}
			playlistId = p.id;

			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME); 
			// The flag is dropped only for an empty filename. For a null filename it stays true,
			// and savePlaylist then rejects the null and reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER, false); 

			// A cancelled request leaves playlist null and falls through to the error reporting below
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, p.id);
			} else if (p != null) {
				Resources res = getResources();
				if (res != null) {
			        // The new expander gets the id and name of the current playlist, and the lines
			        // below copy over the rest of its metadata.
			        expander = new PlaylistExpander(p.id, p.name);
			        if (expander != null) {
						// The four id extras default to 0, so a request must carry ids of
						// string-array resources for each.
						String[] resFiles = res.getStringArray(filesResId);
						String[] resTitles = res.getStringArray(titlesResId);
						String[] resDescriptions = res.getStringArray(descriptionsResId);
						String[] resTrackTypes = res.getStringArray(trackTypesResId);
						// The expander takes the metadata of the current playlist.
						expander.description = p.description;
						expander.author = p.author;
						expander.category = p.category;
						expander.artwork = p.artwork;
						playlist = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
			        }
				}
			}
			
			// This catches a cancel sent through onStartCommand while expand was running.
			if ((expander != null) && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED); 
				AudioService.onPlaylistExpanded(p);
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING); 
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				Intent loaded = new Intent();
				loaded.setAction(PLAYLIST_EXPANDED);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist becomes current before the broadcast and before the
				// optional save, which then writes this expanded playlist.
				currentPlaylist = playlist;
				loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loaded);
			}

			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
        } else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored before savePlaylist checks its arguments, which also writes SAVING
			// before saving.
			updateStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can flag work the
			// worker is running now. The queued cancel intent itself does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
