/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. Each step's
 * status is recorded in shared preferences, so static helpers such as getStatus, isLoading and
 * isSaving can read it through any ContextWrapper. onHandleIntent sends LOAD, EXPAND and SAVE
 * intents to loadPlaylist, the expansion block and savePlaylist, and reports each result as a
 * local broadcast with filename, playlist id or status extras. The current playlist is kept in a
 * static field, so EXPAND and SAVE work on whatever LOAD, an earlier EXPAND or setCurrentPlaylist
 * left there. CANCEL is handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after loading and around expanding.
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

public class Audio563046_PlaylistManager extends IntentService {
	/**
	 * Name of the shared-preferences file that holds the status; setStatus and getStatus must both
	 * use it.
	 */
	private static final String PLAYLIST_MANAGER_PFX_STRIPPED = "com.prideno.sabaatiton.Audio563046.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PFX = "com.prideno.sabaatiton.Audio563046.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_ACTION_PFX = "com.prideno.sabaatiton.Audio563046.PlaylistManager.action.";
	private static final String PLAYLIST_MANAGER_BC_ACTION_PFX = "com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.";
	/**
	 * Extra keys are this prefix plus a name such as FILENAME or STATUS, so senders and receivers
	 * must build keys from the same prefix.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_PFX = "com.prideno.sabaatiton.PlaylistManager.extra.";
	private static final String PLAYLIST_MANAGER_STATUS_PREFS_NAME = "STATUS";
	/**
	 * Each ACTION constant equals PLAYLIST_MANAGER_ACTION_PFX plus the verb, so the action built
	 * in createLoadIntent matches ACTION_LOAD in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.prideno.sabaatiton.Audio563046.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.prideno.sabaatiton.Audio563046.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.prideno.sabaatiton.Audio563046.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.prideno.sabaatiton.Audio563046.PlaylistManager.action.CANCEL";
	/**
	 * 24 * 60 * 60 * 1000 ms. It is the default maximum age, used only when a LOAD intent carries
	 * no max-age extra.
	 */
	private static final long DAY_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a destroyed service instance within the process, and every instance
	 * shares it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by CANCEL and never cleared, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	public Audio563046_PlaylistManager() {
		super("Audio563046_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Max age 0 means no age limit in loadPlaylist, so intents built here never fall back to
	 * DAY_MILLISECS.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PFX + "LOAD", null, context,
															 Audio563046_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILENAME", filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh. Otherwise it returns null with status ERROR_LOADING, NOT_FOUND or STALE, or LOADING
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		// Stored in the field so that a CANCEL arriving during load() can flag this loader.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currTime = System.currentTimeMillis();

				this.loader.load(this, filename);
				// On cancel or failure this returns null. A cancel leaves the status LOADING, and a
				// failure sets ERROR_LOADING.
				if (this.loader.hasFailed() && !this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return pl;
				}

				// Check the age of the loaded file
				long ageMillis = currTime - this.loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a file written 90,000,000 ms earlier,
				// the age exceeds the limit, so the status is STALE and null is returned.
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					pl = this.loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notified here, before onHandleIntent checks for cancellation and sets
					// currentPlaylist.
					AudioService.onPlaylistLoaded(pl);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PFX_STRIPPED, 0);

		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREFS_NAME)) {
			String statusName = prefs.getString(PLAYLIST_MANAGER_STATUS_PREFS_NAME, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * The base prefix, ending in a dot, that the action and broadcast prefixes both start with.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PFX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio563046_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast, as does an IOException. Success sets SAVED, broadcasts PLAYLIST_SAVED and returns
	 * early so the error path is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction(PLAYLIST_MANAGER_BC_ACTION_PFX + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILENAME", filename);
				// broadcastManager is assigned in onCreate, which the framework runs before any
				// onHandleIntent call.
				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field read by onDestroy and broadcastError, and commits the preference
	 * synchronously so the static readers see the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PFX_STRIPPED, 0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_PREFS_NAME, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(PLAYLIST_MANAGER_BC_ACTION_PFX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so callers call setStatus before this.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during expansion both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Unless a save is running, a pending or running loader is marked CANCELLED. A pending or
	 * running expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// NOTE: We won't cancel a user's intention to save a fully-expanded playlist
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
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
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Load in progress
				setStatus(PlaylistStatus.LOADING);
				// Without the extra, maxAge is DAY_MILLISECS. An extra of 0, as createLoadIntent
				// sets, means no limit.
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILENAME");
				final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_PFX + "MAX_AGE_MILLISECS",
																								DAY_MILLISECS);

				// A null or empty filename fails right away, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// A cancel from any source wins over the load result: the playlist is not made
					// current, and the status becomes CANCELLED_LOADING.
					Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// Only report the result if the load was not cancelled
					if (!this.cancelled &&
							(this.loader == null || !this.loader.isCancelled()) &&
							(this.expander == null || !this.expander.isCancelled())) {
						if (newPlaylist != null) {
							Intent loadBCIntent = new Intent();

							loadBCIntent.setAction(PLAYLIST_MANAGER_BC_ACTION_PFX + "PLAYLIST_LOADED");
							loadBCIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							loadBCIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILENAME", filename);
							loadBCIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(loadBCIntent);
						} else {
							Intent loadBCIntent = new Intent();

							loadBCIntent.setAction(PLAYLIST_MANAGER_BC_ACTION_PFX + "PLAYLIST_NOT_LOADED");
							loadBCIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader was cancelled.
							loadBCIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "STATUS", status.name());
							loadBCIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILENAME", filename);
							broadcastManager.sendBroadcast(loadBCIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND acts only on the static current playlist. Without one it reports
				// ERROR_EXPANDING and stops.
				Playlist plToExpand = currentPlaylist;
				if (plToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPl = null;
				String playlistId = plToExpand.id;
				// A missing extra gives id 0, which names no resource, so getStringArray below
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_PFX + "TITLES_RES_ID", 0);
				final int descrResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_PFX + "DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_PFX + "TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILENAME");
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save = !"".equals(filename) &&
														 intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_PFX + "SAVE_AFTER_EXPANDING",
																													  false);

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plToExpand.id);
				} else if (plToExpand != null) {
					Resources res = getResources();

					if (res != null) {
						// The expander takes the id and name, then the artwork, description,
						// author and category, from the source playlist.
						this.expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);

						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(typesResId);

							this.expander.artwork = plToExpand.artwork;
							this.expander.description = plToExpand.description;
							this.expander.author = plToExpand.author;
							this.expander.category = plToExpand.category;

							// The four arrays come from the resource ids given in the intent.
							expandedPl = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result, so a cancelled expansion is reported as cancelled
				// even if build() returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the playlist before expansion; the expanded one replaces
					// currentPlaylist below.
					AudioService.onPlaylistExpanded(plToExpand);
					if (expandedPl != null) {
						Intent expBCIntent = new Intent();

						expBCIntent.setAction(PLAYLIST_MANAGER_BC_ACTION_PFX + "PLAYLIST_EXPANDED");
						expBCIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPl;
						expBCIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PFX + "PLAYLIST_ID", expandedPl.id);
						broadcastManager.sendBroadcast(expBCIntent);
					}

					// The save runs after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save in progress; don't interrupt
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist is; if it is null, the result is
				// ERROR_SAVING.
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PFX + "FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This case is handled by onStartCommand() instead
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread because the single worker thread is busy with the
			// current intent. stopSelf ends the service, and intents still queued are not handled.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				// Cancel the load or save in progress
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Terminate the expansion
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		// The super call still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
