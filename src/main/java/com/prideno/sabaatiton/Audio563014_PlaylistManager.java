/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. LOAD reads a file through a PlaylistLoader,
 * checks its age and stores the result in the static loadedPlaylist; EXPAND and SAVE then work on
 * that shared playlist, and EXPAND replaces it with a rebuilt one. Each step records its
 * PlaylistStatus both in a field and in SharedPreferences, so readStatus, isLoading, isExpanding
 * and isSaving can report progress to other components. CANCEL is handled in onStartCommand on the
 * main thread, where it flags and cancels the loader and expander that the worker thread is using.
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
 * IntentService for loading, expanding, and saving Playlist files.
 * Unless they are cancelled or there is some error, Playlists are considered fresh for a given number
 * of milliseconds after which they will be considered to be stale.
 * <p/>
 * Views that follow the status of PlaylistManager register broadcast receivers
 * for these actions:
 * <p/>
 * <code>com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_LOADED</code>
 * <p/>
 * <code>com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code>
 * <p/>
 * <code>com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code>
 * <p/>
 * <code>com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_SAVED</code>
 * <p/>
 * <code>com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.ERROR</code>
 */
public class Audio563014_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read whatever it holds when their intent is handled.
     */
    private static Playlist loadedPlaylist;

    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast below can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy set
     * its state from the main thread while the worker thread is calling load or save on it.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Set only by EXPAND and kept afterwards, so the cancellation test in the LOAD branch also
     * sees an expander left by an earlier EXPAND in the same instance.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status passed to setStatus; it supplies the STATUS extra of error
     * and not-loaded broadcasts and is checked in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand when CANCEL arrives; LOAD checks it after loading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;

    public Audio563014_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio563014_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent addressed to this service. Its action is getPrefix() plus
     * "action.LOAD", but the extra keys use a different prefix without Audio563014.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent("com.prideno.sabaatiton.Audio563014." +
                "PlaylistManager.action.LOAD", null, context, Audio563014_PlaylistManager.class);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
        // Because the extra is present, onHandleIntent's one-day default never applies: 0 fails
        // the expirationMillisecs > 0 test in loadPlaylist, so a file loaded this way is accepted
        // at any age.
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L /*
				 * By default, never expire
				 */);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed during load(). In that last case the status is left as it was.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long expirationMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load() starts, so a CANCEL arriving during the load can mark
        // this loader cancelled.
        storage = new Playlist.PlaylistLoader();

        try {
            if (storage != null) {
                // Taken before load(), so the time spent loading does not add to the file's age.
                long nowMillisecs = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled loader leaves the status at LOADING here; onHandleIntent then sees
                // isCancelled() and records CANCELLED_LOADING.
                if (storage.hasFailed() && !storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // For example, with now at 1,000,000 and a timestamp of 900,000 the age is
                    // 100,000 ms, which is fresh under the one-day limit of 86,400,000 and stale
                    // under a limit of 50,000.
                    long lastUpdateAgeMillisecs = nowMillisecs - storage.timestamp;

                    /*
                     * A non-positive expirationMillisecs turns the freshness check off.
                     * A last update later than now also counts as stale.
                     */
                    if (expirationMillisecs > 0
                            && (lastUpdateAgeMillisecs < 0 || lastUpdateAgeMillisecs > expirationMillisecs)) {
                        // then the file is too old to use
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // Only the FRESH path builds a Playlist; the caller, not this method,
                        // stores it in loadedPlaylist.
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException not_found) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException xml) {
            xml.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the value that setStatus writes, from the same preferences file and key, so callers
     * see progress without binding to the service.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                cw.getSharedPreferences("com.prideno.sabaatiton.Audio563014.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null)
                && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that names no constant;
            // setStatus stores only name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return the prefix shared by the action and broadcast names of this service
     */
    public static String getPrefix() {
        // The extra keys do not start with this prefix; they use
        // "com.prideno.sabaatiton.PlaylistManager.extra.".
        return "com.prideno.sabaatiton.Audio563014.PlaylistManager.";
    }

    /**
     * Sets the Playlist that the EXPAND and SAVE actions work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Audio563014_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves and broadcasts PLAYLIST_SAVED, then returns. A null playlist, a null or empty
     * filename, or an IOException from save() all fall through to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader running, so a save in
            // progress is not cancelled when the service stops.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load, so a CANCEL now reaches the saving
            // loader.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent returnIntent = new Intent();
                returnIntent
                        .setAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_SAVED");
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                returnIntent
                        .putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME",
                                filename);
                broadcaster.sendBroadcast(returnIntent);
                // Without this return the success path would fall into the ERROR_SAVING code
                // below.
                return;
            } catch (IOException io_err) {
                io_err.printStackTrace();
            }
        }

        // Here filename may be null, in which case the ERROR broadcast carries no FILENAME extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored preference are updated together. Because commit() writes
     * synchronously, readStatus in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences("com.prideno.sabaatiton.Audio563014.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which failure occurred, for example NOT_FOUND versus
     * CANCELLED_LOADING; FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String uuid) {
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.ERROR");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            returnIntent
                    .putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME",
                            filename);
        }

        if (uuid != null) {
            returnIntent
                    .putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID",
                            uuid);
        }

        broadcaster.sendBroadcast(returnIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(
            final ContextWrapper cw) {
        // Reads the stored status, so it reflects the last step that reached setStatus, not
        // whether a worker is actually running.
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(
            final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading, so isLoading is true during both LOAD and EXPAND.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(
            final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as saving too, since an EXPAND may end with a save.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay within this app's process; receivers must register with the same
        // LocalBroadcastManager instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Unless a save is running, an unfinished loader is marked CANCELLED directly; any pending
        // or running expander is cancelled. No status is written here.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time in arrival order, so
        // an EXPAND queued after a LOAD sees the playlist that LOAD stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.prideno.sabaatiton.Audio563014.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                /*
                 * A missing or empty filename is reported as a loading error.
                 */
                String filename = intent
                        .getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");

                /*
                 * Defaults to one day.
                 */
                long maxAgeMillisecs = intent
                        .getLongExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000);

                // A null filename also reaches broadcastError, which then omits the FILENAME
                // extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes precedence over the result, so even a successfully loaded
                    // playlist is dropped and not stored.
                    if (cancelled
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // By now the status is STALE, NOT_FOUND or ERROR_LOADING, and it is sent
                        // in the STATUS extra so receivers can tell why nothing loaded.
                        if (playlist == null) {
                            Intent returnIntent = new Intent();
                            returnIntent
                                    .setAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            returnIntent
                                    .putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS",
                                            status
                                                    .name());
                            returnIntent
                                    .putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME",
                                            filename);
                            broadcaster.sendBroadcast(returnIntent);
                        } else {
                            if (playlist != null) {
                                Intent returnIntent = new Intent();
                                returnIntent
                                        .setAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getLoadedPlaylist gets this playlist.
                                setLoadedPlaylist(playlist);
                                returnIntent
                                        .putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME",
                                                filename);
                                returnIntent
                                        .putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcaster.sendBroadcast(returnIntent);
                            }
                        }
                    }
                }
            } else if (("com.prideno.sabaatiton.Audio563014.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot, so this expansion keeps working on the same playlist even if the
                // static field is replaced meanwhile.
                Playlist oldPlaylist = loadedPlaylist;

                if (oldPlaylist != null) {
                    /*
                     * Kept for the error broadcasts below.
                     */
                    String uuid = oldPlaylist.id;

                    // Each of the four resource ids must name an existing string array; the
                    // default 0 is not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId = intent.getIntExtra(
                            "com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId = intent
                            .getIntExtra(
                                    "com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);

                    int trackTypesResId = intent
                            .getIntExtra(
                                    "com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    String filename = intent
                            .getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename with SAVE_AFTER_EXPANDING
                    // set still makes startSaving true, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean startSaving = ((!("".equals(filename))) && intent
                            .getBooleanExtra(
                                    "com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else
                        if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Assigned to the field before building so that a CANCEL during
                            // expand() can reach it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                // Only the id and name pass through the constructor, so the other
                                // metadata is copied over before building.
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist =
                                        expander.expand(resources.getStringArray(filesResId),
                                                        resources.getStringArray(titlesResId),
                                                        resources.getStringArray(descriptionsResId),
                                                        resources.getStringArray(trackTypesResId))
                                                        .build();
                            }
                        }
                    } else {
                        playlist = null;
                    }

                    // Checked after building, so a CANCEL that arrives during expand() discards
                    // the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uuid);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the snapshot taken before expansion, not the
                            // newly built playlist.
                            AudioService.onPlaylistExpanded(oldPlaylist);

                            if (playlist != null) {
                                Intent returnIntent = new Intent();
                                returnIntent
                                        .setAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist before the broadcast, so a later
                                // SAVE or getLoadedPlaylist works on the expanded version.
                                setLoadedPlaylist(playlist);
                                returnIntent
                                        .putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcaster.sendBroadcast(returnIntent);
                            }

                            if (startSaving) {
                                // Runs within the same intent, so the status moves from EXPANDED
                                // to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // playlist is null here when getResources() returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, uuid);
                        }
                    }
                } else {
                    playlist = null;
                    // An EXPAND before any successful LOAD ends here, with no filename or playlist
                    // id in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("com.prideno.sabaatiton.Audio563014.PlaylistManager.action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again. If loadedPlaylist is still null, the request
                // ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent
                        .getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME"));
            } else
                if (("com.prideno.sabaatiton.Audio563014.PlaylistManager.action.CANCEL").equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the request the worker is handling.
        if (intent != null
                && "com.prideno.sabaatiton.Audio563014.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                // The state is set directly rather than through a method, and the worker reads it
                // through isCancelled().
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which ends the worker.
            stopSelf();
        }

        // CANCEL is passed on like any other action, so it is queued too; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
