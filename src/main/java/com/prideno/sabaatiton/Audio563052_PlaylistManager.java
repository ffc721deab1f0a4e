/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. The playlist produced by
 * a load or an expansion is kept in the static currentPlaylist, which expand and save read, so an
 * expand or a save needs an earlier load or setCurrentPlaylist call. Every status change goes
 * through setStatus, which updates the volatile field and a shared-preferences copy that the
 * static getStatus helpers read. Cancel is handled in onStartCommand on the main thread, so it can
 * flag the loader or expander of a request that is still running.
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
 * An {@link IntentService} that loads, expands and saves playlists.
 * <p/>
 * Uses a {@link Playlist.PlaylistLoader} to read a playlist file from storage and a
 * {@link Playlist.PlaylistExpander} to build a complete {@link Playlist} from the
 * stubs in that file and from string array resources. Results are reported through
 * local broadcasts and the last status is kept in shared preferences.
 */
public class Audio563052_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance within the process; load and expand assign
     * it directly, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it and mark it cancelled; savePlaylist reuses this field for its writer.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * broadcastError reads this field for EXTRA_STATUS, so setStatus must run before each error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only the cancel path writes this flag, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /*
     * The public IDs of actions executed by this class
     */

    private static final String ACTION_PREFIX = "com.prideno.sabaatiton.Audio563052.PlaylistManager";
    private static final String ACTION_ENDS = ".action";
    /**
     * For example, ACTION_LOAD is
     * "com.prideno.sabaatiton.Audio563052.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ACTION_ENDS + ".LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ACTION_ENDS + ".SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_ENDS + ".EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_ENDS + ".CANCEL";
    
    /*
     * The public IDs of extra parameters used by this class
     */

    private static final String EXTRA_PREFIX = "com.prideno.sabaatiton.PlaylistManager";
    private static final String EXTRA_ENDS = ".extra";
    /**
     * Extras use a different prefix from actions, for example
     * "com.prideno.sabaatiton.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + EXTRA_ENDS + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + EXTRA_ENDS + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + EXTRA_ENDS + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + EXTRA_ENDS + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + EXTRA_ENDS + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + EXTRA_ENDS + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + EXTRA_ENDS + ".STATUS";
    /**
     * A value of 0 or less makes loadPlaylist accept a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + EXTRA_ENDS + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + EXTRA_ENDS + ".PLAYLIST_ID";

    /**
     * Broadcasts share the action prefix, for example
     * "com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX;
    private static final String BROADCAST_ENDS = ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + BROADCAST_ENDS + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + BROADCAST_ENDS + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + BROADCAST_ENDS + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + BROADCAST_ENDS + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + BROADCAST_ENDS + ".ERROR";

    /**
     * The preferences file is named after the action prefix, and it is the same file that
     * setStatus writes and getStatus reads.
     */
    private static final String PREF_PREFIX = ACTION_PREFIX;
    private static final String PREF_KEY_PREFIX = "";
    private static final String PREF_KEY_STATUS = PREF_KEY_PREFIX + "STATUS";
    
	public static String getActionPrefix()
	{
		// The trailing dot makes the result a prefix of every action and broadcast name built
		// above.
		return ACTION_PREFIX + ".";
	}
    
	public Audio563052_PlaylistManager()
	{
		// The name passed to IntentService labels its worker thread.
		super("Audio563052_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filename)
    {
        // The intent is explicit, so it reaches only this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio563052_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the stored file regardless of age; without this extra,
        // onHandleIntent would fall back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * Reads the persisted copy rather than the instance field, so callers get the last status even
     * when no service instance exists; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_PREFIX, Context.MODE_PRIVATE);
        
        if ((preferences != null) && preferences.contains(PREF_KEY_STATUS)) {
            String value = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum valueOf throws IllegalArgumentException for a string that is not a constant
            // name; setStatus only stores constant names.
            result = PlaylistStatus.valueOf(value);
        }
        
    	return result;
    }

    /**
     * Each of these helpers reads the preferences again through getStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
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
		// Obtained in onCreate, which runs before any intent is handled, so every broadcast below
		// has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		// LOADING is persisted first so isLoadingOrExpanding reports true while the file
        		// is read.
        		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 3,600,000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600000L);
                if ((filename != null) && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Any of the three cancellation markers turns the outcome into
                	// CANCELLED_LOADING, even if a playlist was read.
                	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                			|| (playlistExpander!= null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (playlist != null) {
                		if (playlist != null) {
                        	Intent newIntent = new Intent();
                        	newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The shared playlist is replaced before the broadcast, so receivers
                        	// calling getCurrentPlaylist see the new one; the status stays FRESH
                        	// as set in loadPlaylist.
                        	currentPlaylist = playlist;
                        	newIntent.putExtra(EXTRA_FILENAME, filename);
                        	newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	broadcastManager.sendBroadcast(newIntent);
                		}
                	}
                	else {
                    	Intent newIntent = new Intent();
                    	newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The status is STALE, NOT_FOUND or ERROR_LOADING.
                    	newIntent.putExtra(EXTRA_STATUS, status.name());
                    	newIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(newIntent);
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
        		// Expansion works on the shared playlist; when none is set it ends with
        		// ERROR_EXPANDING and an error broadcast without a filename or id.
        		setStatus(PlaylistStatus.EXPANDING);
        		final Playlist playlist = currentPlaylist;
        		if (playlist != null) {
	        		String playlistId = playlist.id;
	                // An absent resource id reads as 0.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving afterwards needs the flag set and a non-empty filename; a null
	                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
	                boolean saveAfter = (!"".equals(filename)
	                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                Playlist expandedPlaylist = null;
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            	}
	            	else if (playlist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
	                		// The expander is stored in the field before it runs, so
	                		// onStartCommand and onDestroy can cancel it mid-run.
	                		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                		if (playlistExpander != null) {
	                			String[] files = resources.getStringArray(filesResId);
	                			String[] titles = resources.getStringArray(titlesResId);
	                			String[] descriptions = resources.getStringArray(descriptionsResId);
	                			String[] trackTypes = resources.getStringArray(trackTypesResId);
	                			Playlist.PlaylistExpander expander = playlistExpander;
	                			// The expander constructor takes only id and name, so the other
	                			// metadata is copied over here.
	                			expander.description = playlist.description;
	                			expander.author = playlist.author;
	                			expander.category = playlist.category;
	                			expander.artwork = playlist.artwork;
	                    		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
	                }
	            	// A cancel that arrives during expand() is noticed here, and any built result
	            	// is then discarded.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService receives the playlist that was read before expansion, not
	            		// expandedPlaylist.
	            		AudioService.onPlaylistExpanded(playlist);
	            		if (expandedPlaylist != null) {
		                	Intent newIntent = new Intent();
		                	newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaced before the broadcast, so receivers read the expanded
		                	// playlist through getCurrentPlaylist.
		                	currentPlaylist = expandedPlaylist;
		                	newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                	broadcastManager.sendBroadcast(newIntent);
	            		}
	            		if (saveAfter) {
	                		// savePlaylist moves the status on to SAVING and then SAVED or
	                		// ERROR_SAVING, so EXPANDED does not remain the final status.
	                		savePlaylist(expandedPlaylist, filename);
	            		}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever is currently shared; a null playlist or filename ends in
        		// ERROR_SAVING.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null and sets the status. For example, with a max age of
	 * 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the limit and the
	 * result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		// Kept in the field so a cancel from the main thread can mark this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = null;
	        try {
	    		// now is taken before loading, so time spent reading the file is not counted in
	    		// the age.
	    		long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here; the caller reports CANCELLED_LOADING.
				if (playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, is treated as stale
					// unless the max age is 0 or less.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
	        } catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Every failure path reaches a single setStatus call here.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		
		return result;
	}

	/**
	 * finished becomes true only after save returns, so a missing input or an IOException ends in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean finished = false;
		
		if (playlist != null && filename != null) {
			if (!"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces any load loader in the shared field; onDestroy leaves it alone while
				// the status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						finished = true;
						// SAVED is persisted before the broadcast, so receivers that query
						// getStatus see it.
						setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!finished) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before this returns and the next
	 * getStatus call sees it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status  = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            editor.putString(PREF_KEY_STATUS, newStatus.name());
	            editor.commit();
	        }
        }
	}

	private void broadcastError(String filename, String playlistId)
	{
    	Intent newIntent = new Intent();
    	newIntent.setAction(BROADCAST_ERROR);
    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status last set; the filename and playlist id are added only when non-null.
    	newIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	newIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(newIntent);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (playlistLoader != null) {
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
	public void onDestroy()
	{
		// A running save is left alone; otherwise a running or pending loader is marked cancelled
		// so the worker stops using its result.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isRunning()
					|| playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
