/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers start it with action intents such as the one
 * built by createLoadIntent, and onHandleIntent dispatches on the action. Expand and save both
 * work on the static current playlist, which a successful load or expand replaces. Every step
 * records a PlaylistStatus through setStatus, which writes both a volatile field and shared
 * preferences, so the static is* queries can read it from other components. A cancel intent is
 * acted on in onStartCommand on the main thread, marking the volatile flag, loader and expander
 * that the worker checks after each step.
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

/**
 * Per-instance work objects are volatile because the main thread (onStartCommand, onDestroy) and
 * the worker thread (onHandleIntent) both read and write them.
 */
public class Audio563134_PlaylistManager extends IntentService {
    
    /**
     * Used for both loading and saving: savePlaylist replaces it with a loader built from the
     * playlist, so a cancel or onDestroy targets whichever of the two was created last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and cleared nowhere in this class, so once set, every later
     * load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirror of the stored status, read on the worker thread for broadcast extras and on the main
     * thread by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Static, so it outlives the service instance; a successful load or expand replaces it, and
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "com.prideno.sabaatiton.Audio563134.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    // The status is kept in shared preferences so that other components can query it.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences are unavailable or no status is stored yet; the
        // stored text is turned back into a constant by name, so it must be an exact constant name
        // as written by setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences aSharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (aSharedPreferences != null) {
            if (aSharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(aSharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // The combined checks read the stored status once, so both comparisons test the same
        // value.
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }
    
    /**
     * The returned string ends with a dot and matches the start of the action and broadcast names,
     * but not the extra keys, which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.prideno.sabaatiton.Audio563134.PlaylistManager.";
    }
    
    private static final String ACTION_LOAD = "com.prideno.sabaatiton.Audio563134.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.prideno.sabaatiton.Audio563134.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.prideno.sabaatiton.Audio563134.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.prideno.sabaatiton.Audio563134.PlaylistManager.action.CANCEL";

    /**
     * Extra keys are shared between request intents and the broadcasts sent back, so receivers
     * read the file name, playlist id and status with the same constants.
     */
    private static final String EXTRA_FILENAME = "com.prideno.sabaatiton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILES_RES_ID = "com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "com.prideno.sabaatiton.PlaylistManager.extra.STATUS";

    /**
     * Load, expand and save requests report through these; ERROR also carries cancellations, which
     * the status extra tells apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.prideno.sabaatiton.Audio563134.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prideno.sabaatiton.Audio563134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.prideno.sabaatiton.Audio563134.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prideno.sabaatiton.Audio563134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.prideno.sabaatiton.Audio563134.PlaylistManager.broadcast.ERROR";
        
    public Audio563134_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio563134_PlaylistManager");
    }
    
    /**
     * Sets a maximum age of zero, so loads started this way accept the file whatever its
     * timestamp, and the 24-hour default in onHandleIntent never applies to them.
     */
    static Intent createLoadIntent(Context aFragment, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, aFragment, Audio563134_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMilliSecs = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read.
     * Cancel leaves the status unchanged, and loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist aPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // The time is taken before the load starts, so the file's age is measured from the
                // start of the request, not from when reading finished.
                final long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long ageMilliSecs = timeNow - playlistLoader.timestamp;
                    // A maximum age of zero or less disables the staleness check.
                    if (maxAgeMillisecs > 0) {
                        // Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000
                        // ms older than timeNow, the age exceeds the limit and STALE is set; a
                        // timestamp later than timeNow gives a negative age and is also stale.
                        if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return aPlaylist;
                        }
                    }
                    // The status becomes FRESH and AudioService hears of the playlist only on this
                    // path; the caller then publishes it as the current playlist.
                    aPlaylist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(aPlaylist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return aPlaylist;
    }

    private void setStatus(PlaylistStatus aStatus) {
        // The field is updated before the preference, so the worker's own broadcasts use the new
        // value; commit() writes synchronously, so a getStatus call made after this returns sees
        // the new status.
        status = aStatus;
        SharedPreferences aSharedPreferences = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (aSharedPreferences != null) {
            SharedPreferences.Editor editor = aSharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the status the caller has already set, which is why each caller calls setStatus first;
     * the file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistName) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent reaches onHandleIntent, which
        // sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the load, expand and save requests on the worker thread and
     * reports the outcome through local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so an empty request still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 hours) applies only when the intent carries no
                // max-age extra.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                {
                    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
                }
                if (null != filename && !"".equals(filename)) {
                    final Playlist aPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, since a cancel arriving on the main
                    // thread may have marked the flag, the loader, or an expander left from an
                    // earlier expand in this instance.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (null != aPlaylist) {
                        if (null != aPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(aPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra lets receivers tell a STALE or NOT_FOUND file from a
                        // loading error.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (null != playlist) {
                    final String playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    final int files_Resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_Resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_Resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_Resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is read only when the file name is not empty; a null
                    // name passes this test, and savePlaylist then refuses it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and name and
                                // copies its author, category, description and artwork before the
                                // four resource arrays are expanded into a new playlist.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (null != playlistExpander) {
                                    final String[] files = resources.getStringArray(files_Resid);
                                    final String[] titles = resources.getStringArray(titles_Resid);
                                    final String[] descriptions = resources.getStringArray(descriptions_Resid);
                                    final String[] track_types = resources.getStringArray(track_types_Resid);
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    expanded = playlistExpander.expand(files, titles, descriptions, track_types).build();
                                }
                            }
                        }
                    }
                    // Checked after expansion, so a cancel that arrived while the arrays were
                    // being expanded discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, while the
                        // current playlist and the broadcast switch to the expanded copy.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != expanded) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // When chained, savePlaylist sends SAVED or ERROR after the EXPANDED
                        // broadcast, and the stored status ends as SAVED or ERROR_SAVING instead
                        // of EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither file name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }
    
    /**
     * Serves both the save action and the save-after-expand path: on success it stores SAVED and
     * broadcasts the file name; a missing playlist, an empty file name or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a cancel during the save acts on this loader, not on one
            // left from an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // asked through cancel().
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

    @Override
    public void onDestroy() {
        // A running save is left to finish; a running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is pending or running is marked cancelled, and only when no save
            // is in progress; the expander is cancelled whatever the status.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

}
