/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the working playlist in a static field shared with the rest of the app. Each step
 * writes its status to an in-memory field and to a private SharedPreferences file, so static
 * helpers such as readStatus and isExpanding can report progress from any component. Outcomes are
 * announced through LocalBroadcastManager intents that carry the filename, status name or playlist
 * id. Cancel requests are caught in onStartCommand on the main thread, which flags the loader or
 * expander the worker is using. Expanding and saving act on the current playlist, so a load or
 * setCurrentPlaylist must come first.
 */
package com.prideno.sabaatiton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class Audio563141_PlaylistManager extends IntentService {
  /**
   * Preference key under which setStatus stores the status enum name and readStatus reads it back.
   */
  public static final String STATUS_READ_ONLY_KEY =
  "STATUS";
  public static final String ACTION_PREFIX =
  "com.prideno.sabaatiton.Audio563141.PlaylistManager.";
  /**
   * extra:
   * 
   * FILENAME       // referencing the file residing in the private storage  
   * MAX_AGE_MILLISECS  // max age in milliseconds*/
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
  /**
   * extras:
   * FILENAME     // to save after the playlist gets expanded
   * FILES_RES_ID         // string-array resource with the files
   * TITLES_RES_ID          // string-array resource with the titles
   * DESCRIPTIONS_RES_ID    // string-array resource with the descriptions
   * TRACK_TYPES_RES_ID     // string-array resource with the track types
   * SAVE_AFTER_EXPANDING // default to false */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
  /**
   * extras:
   * FILENAME       // referencing the file residing in the private storage  
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
  /**
   * no extras needed
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED = 
  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = 
  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = 
  ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = 
  ACTION_PREFIX + "broadcast.ERROR";

      
  public static final String EXTRA_FILENAME =
  "com.prideno.sabaatiton.PlaylistManager.extra.FILENAME";
  
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
  "com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  public static final String EXTRA_MAX_AGE_MILLISECS =
  "com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_FILES_RES_ID =
  "com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID";
  
  public static final String EXTRA_TITLES_RES_ID =
  "com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID";
  
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
  "com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  public static final String EXTRA_TRACK_TYPES_RES_ID =
  "com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  public static final String EXTRA_STATUS = 
  "com.prideno.sabaatiton.PlaylistManager.extra.STATUS";
  
  public static final String EXTRA_PLAYLIST_ID = 
  "com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID";
  
  /**
   * Static, so it outlives any one service instance and is visible to the static accessors; a
   * successful load or expand and setCurrentPlaylist replace it, and expand and save read it.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Volatile because the worker thread assigns these in load, save and expand while onStartCommand
   * and onDestroy read them on the main thread to request cancellation.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set in onCreate; every result and error broadcast goes through it, so the broadcasts stay
   * within the app process.
   */
  private LocalBroadcastManager broadcaster;

  public Audio563141_PlaylistManager() {
    super("Audio563141_PlaylistManager");
  }
  
  /**
   * A max age of 0 disables the staleness check in load, which only applies when the age limit is
   * above zero; without this extra, onHandleIntent falls back to 86400000 ms.
   */
  static Intent createLoadIntent(final Context context,
                                 final String filename) {
    final Intent intent = new Intent(Audio563141_PlaylistManager.ACTION_LOAD, null,
    context, Audio563141_PlaylistManager.class);
    intent.putExtra(Audio563141_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audio563141_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Returns the loaded playlist or null and leaves the reason in status: ERROR_LOADING, STALE,
   * NOT_FOUND or FRESH. On cancellation it returns null without changing status, and
   * onHandleIntent then records CANCELLED_LOADING. The new loader is stored in the field so a
   * cancel request can reach it.
   */
  private Playlist load(final String filename, long maxAgeMilis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          if (!loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // The age is measured from the time before reading the file. Example: with a max age of
        // 86400000 and a saved timestamp 90000000 ms before now, delta exceeds the limit and the
        // result is STALE; a timestamp later than now gives a negative delta and is also treated
        // as STALE.
        final long delta = now - loader.timestamp;
        if (maxAgeMilis > 0 && (delta < 0 || delta > maxAgeMilis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        
        playlist = loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist before onHandleIntent sends the LOADED
        // broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (java.io.FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (java.io.IOException exc) {
        exc.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted and works from any component, since it opens the
   * same preferences file by name; it returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)  {
    final android.content.SharedPreferences preferences =
    context.getSharedPreferences("com.prideno.sabaatiton.Audio563141.PlaylistManager",
    android.content.Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(Audio563141_PlaylistManager.STATUS_READ_ONLY_KEY)) {
      return PlaylistStatus.valueOf(preferences.getString(Audio563141_PlaylistManager.STATUS_READ_ONLY_KEY,
      PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  public static String getActionPrefix() {
    return Audio563141_PlaylistManager.ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio563141_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename; if either is missing, or the write throws
   * IOException, the status becomes ERROR_SAVING and an error broadcast carries the filename.
   */
  private void save(final Playlist playlist, final String filename) {
    boolean success = false;
    if (playlist != null && filename != null && false == "".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one that wraps the playlist; onDestroy leaves the loader
      // alone while status is SAVING, so a save in progress is not cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null ) {
        try {
          loader.save(this, filename);
          success = true;
          setStatus(PlaylistStatus.SAVED);
          final Intent successIntent = new Intent();
          successIntent.setAction(Audio563141_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          successIntent.addCategory(Intent.CATEGORY_DEFAULT);
          successIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(successIntent);
        }
        catch (java.io.IOException exc) {
          exc.printStackTrace();
        }
      }
    }
    if (false == success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Updates the field that broadcastError and the not-loaded broadcast read, and persists the same
   * value with a synchronous commit so readStatus sees it as soon as this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final android.content.SharedPreferences preferences =
    getSharedPreferences("com.prideno.sabaatiton.Audio563141.PlaylistManager",
    android.content.Context.MODE_PRIVATE);
    if (preferences != null) {
      final android.content.SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(Audio563141_PlaylistManager.STATUS_READ_ONLY_KEY,
        status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status name, so callers set the failure status before calling this; filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(Audio563141_PlaylistManager.BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(Audio563141_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return Audio563141_PlaylistManager.currentPlaylist;
  }

  /**
   * @param context the Context invoking the query
   * @return true if currently expanding the playlist
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context the Context invoking the query
   * @return true if currently loading or expanding the playlist
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context the Context invoking the query
   * @return true if currently saving or expanding the playlist
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Set only by a CANCEL request in onStartCommand and checked by the load and expand paths.
   */
  private volatile boolean cancelled;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;// requests cancellation of loader thread
      }
    }
    if (this.expander != null) {
      if (this.expander.isPending() || this.expander.isRunning()) {
        this.expander.cancel();// requests cancellation of expander thread
      }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService calls this on its worker thread for one queued intent at a time, in arrival
    // order.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(Audio563141_PlaylistManager.EXTRA_FILENAME);
        final long lifeSpanMilliseconds = intent.getLongExtra(Audio563141_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000l);
        if (filename != null && false == "".equals(filename)) {
          final Playlist playlist = load(filename, lifeSpanMilliseconds);
          // Cancellation is checked before the null result, so a cancelled load reports
          // CANCELLED_LOADING instead of a not-loaded broadcast.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist == null) {
            // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
            // ERROR_LOADING as set by load.
            final Intent failureIntent = new Intent();
            failureIntent.setAction(Audio563141_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
            failureIntent.putExtra(EXTRA_STATUS, status.name());
            failureIntent.putExtra(Audio563141_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(failureIntent);
          }
          else if (playlist != null) {
            final Intent successIntent = new Intent();
            successIntent.setAction(Audio563141_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist get the new one.
            Audio563141_PlaylistManager.currentPlaylist = playlist;
            successIntent.putExtra(Audio563141_PlaylistManager.EXTRA_FILENAME, filename);
            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(successIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))  {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the shared field, so a setCurrentPlaylist call during expansion does not
        // change the source used here.
        final Playlist altPlaylist = currentPlaylist;
        if (altPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String currentPlaylistId = altPlaylist == null ? null : altPlaylist.id;
        final int filesResId =
        intent.getIntExtra(Audio563141_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        final int titlesResId =
        intent.getIntExtra(Audio563141_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId =
        intent.getIntExtra(Audio563141_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId =
        intent.getIntExtra(Audio563141_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(Audio563141_PlaylistManager.EXTRA_FILENAME);
        // Saving is requested only by the flag and a non-empty filename; a missing filename still
        // passes this check and then ends in ERROR_SAVING inside save.
        final boolean save = !"".equals(filename) && intent.getBooleanExtra(Audio563141_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expanded = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, (altPlaylist == null ? null: altPlaylist.id));
        }
        else if (altPlaylist != null) {
          final android.content.res.Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(altPlaylist.id, altPlaylist.name);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expander copies source, shuffle mode, repeat mode and current index from the
              // current playlist, so the expanded playlist keeps its playback settings.
              final Playlist.PlaylistExpander playlistExpander = expander;
              playlistExpander.source = altPlaylist.source;
              playlistExpander.shuffleMode = altPlaylist.shuffleMode;
              playlistExpander.repeatMode = altPlaylist.repeatMode;
              playlistExpander.currentIndex = altPlaylist.currentIndex;
              expanded = playlistExpander.expand(files, titles, descriptions, trackTypes)
              .build();
            }
          }
        }
       
        // Cancellation during expand() wins over any result that was built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
        else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(altPlaylist);
          if (expanded != null) {
            final Intent successIntent = new Intent();
            successIntent.setAction(Audio563141_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio563141_PlaylistManager.currentPlaylist = expanded;
            successIntent.putExtra(Audio563141_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(successIntent);
          }
          // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING.
          if (save) {
            save(expanded, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // With no current playlist, save reports ERROR_SAVING and sends an error broadcast.
        setStatus(PlaylistStatus.SAVING);
        final Playlist altPlaylist = currentPlaylist;
        final String filename = intent.getStringExtra(Audio563141_PlaylistManager.EXTRA_FILENAME);
        save(altPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
    // waits behind queued work; that is why the cancel flags are set here. The intent is still
    // handed to super, so it is queued, and onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;// requests cancellation of loader thread
      }
      if (expander != null) {
        expander.cancel();// requests cancellation of expander thread
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
