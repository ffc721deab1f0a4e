/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records each step's
 * status in private shared preferences, and reports outcomes through local broadcasts. Callers
 * start it with LOAD, EXPAND, SAVE or CANCEL intents. The static sharedPlaylist carries one step's
 * result to the next, so EXPAND and SAVE act on whatever a LOAD, an earlier EXPAND or
 * setSharedPlaylist left there. CANCEL is acted on in onStartCommand on the main thread, which
 * sets flags that the worker checks after a load or an expansion finishes. Static readers let
 * other components query the persisted status without binding to the service.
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

public class Audio563516_PlaylistManager extends IntentService
{
    /**
     * Name of the preference file that holds the status; readStatus and setStatus both open it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.prideno" +
            ".sabaatiton.Audio563516.PlaylistManager";
    /**
     * Prefix shared by the action and broadcast names, and returned by getKeyPrefix.
     */
    private static final String KEY_PREFIX = "com.prideno" +
            ".sabaatiton.Audio563516.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.prideno" +
            ".sabaatiton.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = KEY_PREFIX + "broadcast.";
    private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Resource ids of the four string arrays that EXPAND reads and passes to the expander in this
     * order.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Milliseconds; when absent, onHandleIntent uses one day, and zero or less accepts a file of
     * any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Key inside the preference file; its value is a PlaylistStatus constant name.
     */
    private static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call and supplies EXTRA_STATUS in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never reset here, so once set, later LOAD and EXPAND intents handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * getter and setter.
     */
    private static Playlist sharedPlaylist;

    public Audio563516_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Audio563516_PlaylistManager");
    }

    public static String getKeyPrefix()
    {
        return KEY_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of zero makes loadPlaylist skip the age check, unlike the one-day default used
        // when the extra is missing.
        final long MAX_AGE = 0;
        Intent i = new Intent(ACTION_LOAD, null, context, Audio563516_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
        return i;
    }

    /**
     * Returns UNKNOWN when preferences are unavailable or hold no status; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(
                        prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    /**
     * Updates the field before the preferences, so broadcasts carry the new status even when
     * preferences are unavailable; commit writes synchronously, so readStatus sees the value once
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(KEY_STATUS, newStatus.name());
        prefsEditor.commit();
    }

    /**
     * Sends the current status, so callers set the status first; a null filename or id is left out
     * of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, because every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is marked cancelled, but not while saving, since savePlaylist
        // reuses the loader field for the save; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL flags take effect while
        // earlier work is still running; the intent still goes to super and is queued, and
        // onHandleIntent ignores it.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that arrives during the load
                    // wins over its result; a cancelled expander from earlier work also counts.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers can fetch it at once with
                            // getSharedPlaylist.
                            sharedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Metadata and id come from the shared playlist; the tracks come from the
                // string-array resources named by the extras.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getSharedPlaylist();
                if (playlist != null) {
                    String playlistKey = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Do not save if a filename is not specified
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata onto the expander before
                                // expanding the tracks.
                                PlaylistExpander pe = expander;
                                pe.category = playlist.category;
                                pe.author = playlist.author;
                                pe.description = playlist.description;
                                pe.artwork = playlist.artwork;
                                PlaylistExpander expanderBuilder = pe.expand(
                                        files, titles, descriptions, trackTypes);
                                expandedPlaylist = expanderBuilder.build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result, whether the expander was
                    // cancelled from onStartCommand or onDestroy.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistKey);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, before sharedPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // Saving follows the broadcast, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else  {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistKey);
                    }
                } else {
                    // Without a shared playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current shared playlist; savePlaylist sends both the success and the
                // error broadcasts.
                setStatus(PlaylistStatus.SAVING);
                playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    // A maxAge of zero or less accepts a playlist file of any age
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // Taken before loading, so time spent reading the file does not count toward the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null; a failed load is marked ERROR_LOADING and the caller reports it as not
            // loaded, while a cancelled one is left for the caller to report as cancelled.
            if (loader.hasFailed() && !loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;
            // For example, with maxAge 86400000 and a timestamp 90000000 ms before now, age
            // exceeds maxAge and the result is STALE with a null playlist; a timestamp after now
            // gives a negative age and is also STALE.
            long age = now - loader.timestamp;
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // Only a fresh file is converted, marked FRESH and passed to AudioService.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; the
            // null result makes the caller broadcast PLAYLIST_NOT_LOADED with NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {

        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING; success returns early, so the tail runs only on rejection or an
        // IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which onDestroy leaves alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Seeds the playlist that later EXPAND and SAVE intents act on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

}
