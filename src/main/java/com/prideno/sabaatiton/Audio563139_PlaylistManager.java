/*
 * Runs playlist loading, expansion and saving as an IntentService, handling one action per intent
 * on its worker thread and reporting each outcome through local broadcasts. The current playlist
 * lives in a static field: a successful load or expand replaces it, expand reads it as input, and
 * save writes it out. Every status change goes into private SharedPreferences as well as the
 * volatile field, so the static helpers can check progress from any context without the service
 * instance. Cancellation arrives through onStartCommand on the main thread, which flags the
 * service and cancels the live loader or expander; the worker checks these flags after each step
 * returns.
 */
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

public class Audio563139_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives each service instance; other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private final static String PREFIX = "com.prideno.sabaatiton.Audio563139.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.prideno.sabaatiton.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.prideno.sabaatiton.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * PREFIX without its trailing dot, used as the SharedPreferences file name.
	 */
	private static final String PREF_NAME = PREFIX.substring(0, PREFIX.length()-1);
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio563139_PlaylistManager() {
		super("Audio563139_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which makes loadPlaylist skip the age check so a saved playlist of any
	 * age is accepted; without this extra onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio563139_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Stores the loader in the field before loading so onStartCommand can cancel it mid-run;
	 * returns null for a missing file, stale data, failure or cancellation, each with its own
	 * status except cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A failed load that was not cancelled sets ERROR_LOADING first.
				// The caller then checks for cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
					return result;
				}
				// Age is measured from when this load started. With maxAgeMillis 86400000 and a
				// timestamp two days old, age is 172800000, which exceeds the limit and gives
				// STALE with a null result; a timestamp in the future gives a negative age and is
				// also stale.
				long age = time - loader.timestamp;

				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sets SAVING before writing, so isSavingOrExpanding reports it and onDestroy leaves the
	 * loader alone; the new loader wraps the playlist and replaces the field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit is synchronous, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_STATUS, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress runs on; an
		// expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns because a cancel can land at any point during
				// it; CANCELLED_LOADING then overrides whatever status the load set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result here means NOT_FOUND, STALE or ERROR_LOADING, which receivers read
				// from EXTRA_STATUS.
				if (loadedPlaylist == null) {
					Intent failIntent = new Intent();
					failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					failIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failIntent.putExtra(EXTRA_STATUS, status.name());
					failIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(failIntent);
					return;
				}
				if (loadedPlaylist != null) {
					Intent successIntent = new Intent();
					successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on a successful load.
					currentPlaylist = loadedPlaylist;
					successIntent.putExtra(EXTRA_FILENAME, filename);
					successIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(successIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist, so with nothing loaded there is nothing
				// to expand and it reports ERROR_EXPANDING.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
					return;
				}
				String playlistId = initialPlaylist.id;
				// Resource ids default to 0 when the extras are absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the flag is set and the filename is not empty; a null
				// filename passes this check and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
				// Catches a cancel that arrived before the expansion work began.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
				} else if (initialPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id and name, then description, artwork, author
						// and category from the initial playlist, so the expanded playlist keeps
						// its metadata; it is stored in the field so a cancel can reach it.
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId),
								 titles = resources.getStringArray(titlesResId),
								 descriptions = resources.getStringArray(descriptionsResId),
								 trackTypesStr = resources.getStringArray(trackTypesResId);
							expander.description = initialPlaylist.description;
							expander.artwork = initialPlaylist.artwork;
							expander.author = initialPlaylist.author;
							expander.category = initialPlaylist.category;
							expandedPlaylist = expander.expand(
								files,
								titles,
								descriptions,
								trackTypesStr
							).build();
						}
					}
				}
				// Checked after expand returns, because onStartCommand can cancel the expander
				// while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the playlist from before expansion; the shared field
					// switches to the expanded one only afterwards.
					AudioService.onPlaylistExpanded(initialPlaylist);
					if (expandedPlaylist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(successIntent);
					}
					if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is loaded or the
				// filename is missing.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind running work; stopSelf then leads to onDestroy. The cancelled flag
	 * stays true for the rest of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
