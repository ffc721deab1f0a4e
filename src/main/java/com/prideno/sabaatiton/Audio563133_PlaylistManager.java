/*
 * Runs as an IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in the status field and in shared preferences, so the static readStatus
 * helpers can check progress from other components without binding to the service. LOAD fills the
 * static currentPlaylist, EXPAND builds a new playlist from it using string-array resources and
 * may then save it, and SAVE writes currentPlaylist to a file. CANCEL is handled in onStartCommand
 * on the main thread, so it can flag the loader and expander while an earlier request is still
 * running.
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

public class Audio563133_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with static callers and outlives each service instance; the service
     * replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never reset within this instance, so LOAD and EXPAND requests
     * handled after it see it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the request
     * in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Persists the enum name under "STATUS" with a synchronous commit, so readStatus in another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus ps)
    {
        status = ps;
        SharedPreferences preferences = getSharedPreferences("com.prideno.sabaatiton.Audio563133.PlaylistManager", 0);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", ps.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reports whatever status holds at this moment, so every caller sets the status
     * first; filename and playlist id are added only when non-null, so receivers must allow for
     * their absence.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.prideno.sabaatiton.Audio563133.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist, moving the status from SAVING to
     * SAVED and sending PLAYLIST_SAVED, or ending in ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, fails before any I/O.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the field lets onDestroy see it, and onDestroy skips cancelling it
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;
        try
        {
            if(false)
                throw (IOException)null;
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.prideno.sabaatiton.Audio563133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Reached only after save throws an IOException, because the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file; each of these cases except
     * cancel leaves its own status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return playlist;
        try
        {
            // The clock is read before loading, so time spent loading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.hasFailed())
            {
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // A positive maximum age rejects playlists that are too old or dated in the future.
            long age = now - loader.timestamp;
            // For example, with a maximum of 3600000 ms, a timestamp 4000000 ms before now gives
            // an age above the limit, and the result is STALE; a maximum of 0 or less skips the
            // check.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before currentPlaylist is replaced and before onHandleIntent
            // sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // This handler comes before the general IOException handler because
            // FileNotFoundException is a subclass of IOException, so a missing file gets its own
            // NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return "com.prideno.sabaatiton.Audio563133.PlaylistManager.";
    }

    /**
     * Reads the last persisted status, so it reflects the latest step even after the service has
     * stopped, and gives UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = context.getSharedPreferences("com.prideno.sabaatiton.Audio563133.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playliststatus = readStatus(context);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus playliststatus = readStatus(context);
        return playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playliststatus = readStatus(context);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
     * without this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.prideno.sabaatiton.Audio563133.PlaylistManager.action.LOAD", null, context, Audio563133_PlaylistManager.class);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio563133_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Audio563133_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast this service sends goes through this manager and stays within the app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked cancelled unless the status is SAVING, in which
        // case its state is left untouched.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.prideno.sabaatiton.Audio563133.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is persisted before validation, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            long maxAge = intent.getLongExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any cancellation wins over the load result, whether it is the service flag, the
            // loader's state or the state of an expander left over from an earlier EXPAND in this
            // instance.
            if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            {
                Intent notLoadedIntent;
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.prideno.sabaatiton.Audio563133.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast, so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // Reached when loading returned null; the STATUS extra tells receivers why, for
                // example STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.prideno.sabaatiton.Audio563133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        if("com.prideno.sabaatiton.Audio563133.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Works from a local reference, so a setCurrentPlaylist call made during the request
            // does not change the source.
            Playlist source = currentPlaylist;
            if(source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for an id that does not exist, including the default 0.
            int filesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            Playlist expanded;
            Resources resources;
            // A null filename also passes this test, and savePlaylist later rejects it with
            // ERROR_SAVING.
            if(!"".equals(filename) && intent.getBooleanExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            else
                saveAfterExpanding = false;
            if(cancelled)
            {
                expanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
            } else
            if(source != null && (resources = getResources()) != null)
            {
                // The source's id and name go into the constructor, and its artwork, author,
                // description and category are copied onto the expander before expand and build
                // run.
                expander = new Playlist.PlaylistExpander(source.id, source.name);
                if(expander != null)
                {
                    String files[] = resources.getStringArray(filesResId);
                    String titles[] = resources.getStringArray(titlesResId);
                    String descriptions[] = resources.getStringArray(descriptionsResId);
                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                    expander.artwork = source.artwork;
                    expander.author = source.author;
                    expander.description = source.description;
                    expander.category = source.category;
                    // Expand and build run on this worker thread, and a cancel from onStartCommand
                    // during them is caught by the check below.
                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // A cancel that arrives during expand or build is reported even if a playlist was
            // built; currentPlaylist stays unchanged.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, before currentPlaylist is replaced by
                // the expanded one.
                AudioService.onPlaylistExpanded(source);
                if(expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.prideno.sabaatiton.Audio563133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist becomes current before the broadcast is sent.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if(saveAfterExpanding)
                {
                    // Chains into a save, so the status moves on from EXPANDED to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else
        if("com.prideno.sabaatiton.Audio563133.PlaylistManager.action.SAVE".equals(action))
        {
            // The save uses whatever currentPlaylist holds, so a SAVE with nothing loaded or
            // expanded ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, so CANCEL takes effect while an earlier request is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.prideno.sabaatiton.Audio563133.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // The CANCEL intent is still passed to the superclass below, and onHandleIntent
                // has no branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
