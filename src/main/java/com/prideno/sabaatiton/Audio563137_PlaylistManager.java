/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND fills
 * the current playlist's tracks from four string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in SharedPreferences, so the static
 * getStatus and is* helpers can report progress without a service instance. Results go out as
 * local broadcasts whose extras carry the filename, playlist id or status. The last loaded or
 * expanded playlist is kept in a static field, which setCurrentPlaylist and getCurrentPlaylist
 * also use. CANCEL is caught in onStartCommand on the main thread, so it can stop a job already
 * running on the worker.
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

public class Audio563137_PlaylistManager extends IntentService
{
    /**
     * Prefix of the intent actions; onHandleIntent and onStartCommand compare the action against
     * it plus LOAD, EXPAND, SAVE or CANCEL.
     */
    private static final String ACTION_BASE = "com.prideno.sabaatiton.Audio563137.PlaylistManager.action.";

    /**
     * Prefix of the local broadcast actions: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR.
     */
    private static final String BROADCAST_BASE = "com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.";

    /**
     * Prefix of every extra key read from incoming intents and written to broadcasts.
     */
    private static final String EXTRA_BASE = "com.prideno.sabaatiton.PlaylistManager.extra.";

    // ACTION_LOAD.
    private volatile Playlist.PlaylistLoader loader;
    
    // ACTION_EXPAND.
    private static Playlist currentPlaylist;

    /**
     * Set when an EXPAND starts; onStartCommand and onDestroy cancel it from the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    // ACTION_CANCEL.
    private volatile boolean cancelled;

    /**
     * Last status given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so a status must be set before either is sent, and onDestroy checks it to let a save
     * finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio563137_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audio563137_PlaylistManager");
    }


    // ACTION_LOAD:{{{
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service, so only it receives the LOAD action.
        Intent intent = new Intent(ACTION_BASE + "LOAD", null, context, Audio563137_PlaylistManager.class);
        intent.putExtra(EXTRA_BASE + "FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which only runs for
        // values above 0; the default in onHandleIntent applies only to intents lacking this
        // extra.
        intent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the parsed playlist, or null when the load was cancelled, failed, found a stale file
     * or hit an exception; in each null case except cancellation the status says which, and
     * cancellation is left to onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                long before = System.currentTimeMillis();                 
                loader.load(this, filename);

                if(loader.isCancelled() || loader.hasFailed())
                {
                    if(!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Worked case: before is 10000 and the file timestamp is 4000, giving an age of
                // 6000; with a maximum of 5000 the playlist is STALE. A timestamp later than
                // before gives a negative age and is also treated as stale.
                long playlistAge = before - loader.timestamp;

                if(maxAgeMillis > 0
                    && (playlistAge < 0 || playlistAge > maxAgeMillis) )
                {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the general one to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    //}}}


    // ACTION_SAVE:{{{
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so the value is shared by every instance of the service; EXPAND and SAVE read
        // it.
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader wrapping it; on success it sends PLAYLIST_SAVED with
     * the filename, and on a null playlist, a null or empty filename, or an IOException it sets
     * ERROR_SAVING and sends ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent intent;

        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field; onDestroy skips cancelling it while the status is SAVING, so
        // stopping the service does not cut a save short.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            intent = new Intent();
            intent.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_BASE + "FILENAME", filename);

            broadcastManager.sendBroadcast(intent);

            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    //}}}


    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Reads the status persisted by setStatus from the same preference file and key; returns
        // UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.prideno.sabaatiton.Audio563137.PlaylistManager", 0);

        if(prefs != null && prefs.contains("STATUS"))
        {
            // The stored string is the enum constant's name, so valueOf maps it straight back.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the in-memory status and persists its name so the static readers, which have no
     * service instance, see it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.prideno.sabaatiton.Audio563137.PlaylistManager", 0);

        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if(edit != null)
            {
                edit.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is current before the next
                // step, such as a broadcast.
                edit.commit();
            }
        }
    }


    /**
     * Sends ERROR carrying the current status; filename and playlist id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_BASE + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_BASE + "STATUS", this.status.name());
        if(filename != null) intent.putExtra(EXTRA_BASE + "FILENAME", filename);
        if(playlistId != null) intent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }


    static public String getPrefsKeyPrefix()
    {
        // The preference file name used by getStatus and setStatus, with a trailing dot.
        return "com.prideno.sabaatiton.Audio563137.PlaylistManager.";
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last recorded step even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained once per service instance; onHandleIntent and its helpers rely on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Nothing to do for a null intent.
        if(intent == null) return;

        final String action = intent.getAction();

        if((ACTION_BASE + "LOAD").equals(action))
        {
            // LOADING is stored before validation so isLoadingOrExpanding reports it at once.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
            long maxAgeMillis = intent.getLongExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty filename ends the load with ERROR_LOADING and an ERROR broadcast.
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A null result may come from cancellation, so this runs before the not-loaded branch;
            // the CANCEL flag, the loader and the expander are all consulted.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_BASE + "PLAYLIST_LOADED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored in the static field so later EXPAND and SAVE work on this playlist.
                    this.currentPlaylist = playlist;
                    playlistIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
                    playlistIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(playlistIntent);
                }
            }
            else
            {
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status set by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, tells
                // receivers why nothing was loaded.
                playlistIntent.putExtra(EXTRA_BASE + "STATUS", this.status.name());
                playlistIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
                
                broadcastManager.sendBroadcast(playlistIntent);
            }

            return;
        }
        else if ((ACTION_BASE + "EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Resources res;

            // Expansion works on whatever the static field holds, so a LOAD or setCurrentPlaylist
            // must come first; with nothing there it ends with ERROR_EXPANDING.
            Playlist unexpanded = this.currentPlaylist;

            if(unexpanded == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = unexpanded.id;

            // Each of these ids must name a string array resource; getStringArray throws
            // Resources.NotFoundException for one that does not, including the default 0.
            int filesResId = intent.getIntExtra(EXTRA_BASE + "FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(EXTRA_BASE + "TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_BASE + "TRACK_TYPES_RES_ID", 0);
            boolean saveAfterExpanding = false;
            String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
            // A null filename also passes this test, so saving can be requested without one;
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename))
            {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING", false);
            }

            // A CANCEL received before this point skips the expansion, and the status set here is
            // sent as ERROR.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded.id);
            }
            else if ((res = this.getResources()) != null)
            {
                expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);

                if(expander != null)
                {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // The expander is built from id and name only, so the remaining metadata is
                    // copied across by hand.
                    expander.author = unexpanded.author;
                    expander.description = unexpanded.description;
                    expander.category = unexpanded.category;
                    expander.artwork = unexpanded.artwork;

                    // Builds the expanded playlist from the four parallel arrays; a cancel during
                    // expand is detected afterwards through the expander.
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }

            // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
            // if a playlist was built.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if(playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(unexpanded);

                if(playlist != null)
                {
                    Intent pantuflaIntent = new Intent();
                    pantuflaIntent.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
                    pantuflaIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the unexpanded one in the static field.
                    this.currentPlaylist = playlist;
                    pantuflaIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(pantuflaIntent);
                }

                // Saving runs on this same worker thread after PLAYLIST_EXPANDED is sent, moving
                // the status from EXPANDED to SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }
        else if ((ACTION_BASE + "SAVE").equals(action))
        {
            // SAVE uses the static current playlist; savePlaylist sets SAVING again and handles
            // the null cases.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = this.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");

            savePlaylist(playlist, filename);

            return;
        }
        else if((ACTION_BASE + "CANCEL").equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left running so the write can complete; otherwise a pending
        // or running load is marked cancelled, which loadPlaylist then sees through isCancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService queues intents for its worker thread; handling CANCEL here, on the main
        // thread, lets it reach the job already running, which reads these volatile fields.
        if(intent != null)
        {
            final String action = intent.getAction();

            if((ACTION_BASE + "CANCEL").equals(action))
            {
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
