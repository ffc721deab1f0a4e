/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Each step records
 * its PlaylistStatus in the volatile status field and in a private SharedPreferences file. The
 * static getStatus and is… helpers can therefore read progress from any component without a
 * reference to the service. A successful load or expand replaces the process-wide static
 * currentPlaylist, which the next SAVE or EXPAND reads. A CANCEL intent is handled in
 * onStartCommand on the main thread, so it can flag the loader and expander while a request is
 * still running.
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

public class Audio563515_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with other code through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader made by the current load or save; onStartCommand and onDestroy read it from
	 * the main thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio563515_PlaylistManager() {
		super("Audio563515_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above zero; without this extra, onHandleIntent would default to 86400000 ms (24
	 * hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.LOAD", null, context, Audio563515_PlaylistManager.class);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on every failure, after setting the matching status; on success it sets FRESH
	 * and hands the playlist to AudioService before onHandleIntent broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status as the caller left it (LOADING), and
				// onHandleIntent reports the outcome.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
				// age 90000000 exceeds the limit and the result is STALE; a timestamp later than
				// now gives a negative age and is also STALE.
				final long age = now - loader.timestamp;
				if (maxAgeMilliSecs > 0)
					if (age < 0 || age > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return null; // Event: The playlist loaded but it is stale.
					}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Yields UNKNOWN when the preferences hold no STATUS key; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status1 = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.prideno.sabaatiton.Audio563515.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null)
			if (sp.contains("STATUS")) {
				final String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status1 = PlaylistStatus.valueOf(statusStr);					
			}
		return status1;
	}

	/**
	 * Matches the preferences file name used by getStatus and setStatus, plus a trailing dot.
	 */
	public static String getPrefix() {
		return "com.prideno.sabaatiton.Audio563515.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/*
	 * Private methods.
	 */

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast, as does an IOException from the save.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing it in the shared loader field lets onDestroy see it; onDestroy skips
			// cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();				
			}
		}
		// Error condition!
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns, before
	 * any broadcast sent after it.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		final SharedPreferences sp = getSharedPreferences("com.prideno.sabaatiton.Audio563515.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", value.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status field, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String id)
	{
		final Intent intent = new Intent();
		intent.setAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/*
	 * Overridden methods of superclass.
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent, which sends every broadcast, only runs after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded even before the filename is checked, so isLoadingOrExpanding
				// reports true at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel overrides whatever status loadPlaylist set, including FRESH, and the
				// loaded playlist is dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) { // Event: The playlist loaded successfully.
					if (playlist != null) {
						final Intent intent1 = new Intent();
						intent1.setAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						intent1.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
						intent1.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent1);
					}		
				} else { // NULL Event: The playlist was not loaded.
					final Intent intent2 = new Intent();
					intent2.setAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					intent2.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);
				}
			} else if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read once, so a concurrent setCurrentPlaylist cannot change the playlist partway
				// through the expand.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
					boolean saveExpandedPlaylist = false;
					// A null filename also passes this check, so the flag is read; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveExpandedPlaylist = intent.getBooleanExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId), 
													titles = res.getStringArray(titlesResId), 
													descrs = res.getStringArray(descrsResId), 
													types = res.getStringArray(typesResId);
									// Copies the metadata that the expander constructor does not
									// take, so the built playlist keeps it.
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expandedPlaylist = expander.expand(files, titles, descrs, types).build();
								}
							}
						}
					}
					// A cancel during the expand is reported as CANCELLED_EXPANDING, and any
					// playlist the expander built is discarded.
					if (expander != null && expander.isCancelled()) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) { // Event: The playlist expanded successfully.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								final Intent intent1 = new Intent();
								intent1.setAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								intent1.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(intent1);
							} 
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else { // NULL event: the playlist was not expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME"));
			} else if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a CANCEL reaches work
			// already running; super still queues the CANCEL intent, and onHandleIntent ignores
			// it.
			if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
