/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent picks
 * a branch by intent action: loadPlaylist, the expand steps, or savePlaylist. Each step records
 * progress with setStatus, which also writes the status to shared preferences so the static
 * readers (readStatus, isLoading, isExpanding) can query it from other components. The loaded or
 * expanded playlist is kept in a static field read through getCurrentPlaylist. A CANCEL intent is
 * acted on early in onStartCommand on the main thread, which flags the worker and cancels the
 * active loader or expander through volatile fields.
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

public class Audio561135_PlaylistManager extends IntentService
{
	// ---------------------------------------------------------------------------------------------------------------------------
	// -------------------------------------------- Private enums, types, etc --------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------------
	
	// volatile because onStartCommand() and onDestroy() run on the main thread while
	// onHandleIntent() runs on the worker thread of the service
	private volatile	PlaylistStatus						status;
	
	// ---------------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------- Private statics and globals ------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------------
	
	private static	Playlist											currentPlaylist = null;
	
	// Used to send broadcast intents - the local broadcast manager only broadcasts within the same process
	private			LocalBroadcastManager	broadcaster;
	
	/**
	 * Set by a CANCEL request on the main thread and checked by onHandleIntent; nothing clears it,
	 * so it stays set for the remaining life of this service instance.
	 */
	private volatile	boolean										cancelled;
	/**
	 * Shared by loading and saving: loadPlaylist and savePlaylist each replace it, and
	 * onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile	Playlist.PlaylistLoader						loader;
	/**
	 * Kept after an expansion finishes, so a later LOAD handled by the same instance also checks
	 * its cancelled state.
	 */
	private volatile	Playlist.PlaylistExpander					expander;
	
	// ---------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------- Properties ----------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------------
	
	public	static	String	getPackagePrefix()
				{return("com.prideno.sabaatiton.Audio561135.PlaylistManager.");}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	
	static			Playlist	getCurrentPlaylist()			{return(currentPlaylist);}
	static			void		setCurrentPlaylist(Playlist p)	{currentPlaylist = p;}

	// -------------------------------------------------------------------------------------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
				{
				PlaylistStatus status;
				SharedPreferences playlistManagerPrefs;
					
				status = PlaylistStatus.UNKNOWN;

				// The preferences file name is the package prefix without its trailing dot,
				// com.prideno.sabaatiton.Audio561135.PlaylistManager, the same name setStatus
				// writes to.
				playlistManagerPrefs = contextWrapper.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length() - 1),
																		   Context.MODE_PRIVATE);

				// With no stored STATUS the result stays UNKNOWN; a stored string that is not a
				// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
				if ((playlistManagerPrefs != null) && (playlistManagerPrefs.contains("STATUS") == true))
					{status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));}

				return(status);
				}
	
	// ---------------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------- Hooks, overrides and event handlers ----------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate()
				{
				super.onCreate();
		
				// create a local broadcast manager for broadcasting messages to the app's components only
				broadcaster = LocalBroadcastManager.getInstance(this);
				}

	/**
	 * Cancels pending or running work when the service is torn down. The loader is skipped while
	 * the status is SAVING because savePlaylist reuses the same field, so the loader there may be
	 * writing a file rather than reading one.
	 */
	@Override
	public void onDestroy()
				{
				// stop a load still in progress, unless a save is under way
			    if ((status != PlaylistStatus.SAVING) && (loader != null))
			        {
			        if ((loader.isPending() == true) || (loader.isRunning() == true))
			           {loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
			        }
		
			    if (expander != null)
			       {
			       if ((expander.isPending() == true) || (expander.isRunning() == true))
				   	  {expander.cancel();}
			       }
		
				super.onDestroy();
				}
	
     /**
      * Runs on the worker thread, one intent at a time; each branch sets its status before doing
      * any work so readers of the preferences see progress, and a null intent or an unmatched
      * action does nothing.
      */
     @Override
     protected void onHandleIntent(Intent intent)
     			{
         		String	action;

         		if (intent != null)
         		   {
         		   action = intent.getAction();

         		   if ("com.prideno.sabaatiton.Audio561135.PlaylistManager.action.LOAD".equals(action) == true)
         		      {
         		      setStatus(PlaylistStatus.LOADING);

         		      Playlist playlist;

         		      String filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
         		      // When the extra is absent the maximum age defaults to 86400000 ms, 24
         		      // hours; createLoadIntent passes 0, which turns the age check off.
         		      long maxAgeMillisecs = intent.getLongExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

         		      // -------------------------------------------------------------------------------------------------------------------------
         		      // loadPlaylist() returns null on errors - the reason is saved into the status
         		      // -------------------------------------------------------------------------------------------------------------------------

         		      if ((filename != null) && ("".equals(filename) == false))
         		         {
         		         playlist = loadPlaylist(filename, maxAgeMillisecs);

         		         // A cancelled load makes loadPlaylist return null with the status still
         		         // LOADING, so this check must come before the null test to report
         		         // CANCELLED_LOADING instead of a PLAYLIST_NOT_LOADED broadcast.
         		         if ((cancelled == true) || ((loader != null) && (loader.isCancelled() == true)) || (expander != null) && (expander.isCancelled() == true))
         		            {
         		            setStatus(PlaylistStatus.CANCELLED_LOADING);
         		            
         		            broadcastError(filename, null);
         		            return;
         		            }

         		         if (playlist != null)
         		            {
         		            // broadcast the fact that we have loaded a playlist
         		            if (playlist != null)
         		            	{
         		            	Intent broadcastIntent = new Intent();

         		            	broadcastIntent.setAction("com.prideno.sabaatiton.Audio561135.PlaylistManager.broadcast.PLAYLIST_LOADED");
         		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

         		            	// Stored before the broadcast so a receiver calling
         		            	// getCurrentPlaylist() already gets the new playlist.
         		            	currentPlaylist = playlist;
         		            	broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);                                    // filename is sent also
         		            	broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

         		            	broadcaster.sendBroadcast(broadcastIntent);	            	
         		            	}

         		            return;
         		            }
         		         else
         		            {
         		            Intent broadcastIntent = new Intent();

         		            broadcastIntent.setAction("com.prideno.sabaatiton.Audio561135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

         		            // Receivers learn why loading failed from this status, set inside
         		            // loadPlaylist, for example STALE or NOT_FOUND.
         		            broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS", status.name());
         		            broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);                                   // filename is sent

         		            broadcaster.sendBroadcast(broadcastIntent);
         		            
         		            return;
         		            }
         		         }
         		      else
         		         {
         		         // A null or empty filename is reported as ERROR_LOADING without creating
         		         // a loader.
         		         setStatus(PlaylistStatus.ERROR_LOADING);

         		         broadcastError(filename, null);
         		         return;
         		         }
         		      }
                    else if ("com.prideno.sabaatiton.Audio561135.PlaylistManager.action.EXPAND".equals(action) == true)
                    	{
                    	setStatus(PlaylistStatus.EXPANDING);
                    	                                  
                    	Playlist playlist = null;
                    	// Read once so the expansion, onPlaylistExpanded and the error broadcasts
                    	// all use the same playlist even if the static field is replaced
                    	// meanwhile.
                    	Playlist sourcePlaylist = currentPlaylist;
                    	String filename;
                    	boolean saveAfterExpanding;

                    	int filesResID;
                    	int titlesResID;
                    	int descriptionsResID;
                    	int trackTypesResID;

                    	String	playlistID = null;

                    	// check current playlist exists
                    	if (sourcePlaylist != null)
                    		{
                    		playlistID = sourcePlaylist.id;
                    		}
                    	else
                    		{
                    		// Expanding needs a playlist loaded earlier; without one the error is
                    		// broadcast with neither filename nor id.
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		broadcastError(null, null);
                    		return;
                    		}

                    	// Each id defaults to 0 when its extra is missing; the caller must pass
                    	// all four, since they are looked up below as string array resources.
                    	filesResID = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", 0);
                    	titlesResID = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", 0);
                    	descriptionsResID = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    	trackTypesResID = intent.getIntExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    	// if asked to, save the expanded playlist afterwards
                    	filename = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME");
                    	// A null filename also passes the empty-string test; savePlaylist then
                    	// finds it null and reports ERROR_SAVING.
                    	saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    	// A cancel that arrived before this point skips creating an expander and
                    	// expanding.
                    	if (cancelled == true)
                    		{
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    		broadcastError(null, sourcePlaylist.id);
                    		}
                    	else
                    		{
                    		if (sourcePlaylist != null)
                    			{
                    			Resources resources = getResources();

                    			if (resources != null)
                    				{
                    				// Stored in the field before expanding so onStartCommand or
                    				// onDestroy can cancel it from the main thread while expand()
                    				// runs.
                    				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                    				if(expander != null)
                    					{
                    					String[] filesArray = resources.getStringArray(filesResID);

                    					String[] titlesArray = resources.getStringArray(titlesResID);
                    					String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                    					String[] trackTypesArray = resources.getStringArray(trackTypesResID);

                    					// The id and name go to the constructor; author, category,
                    					// description and artwork are copied here so the built
                    					// playlist keeps the source's metadata.
                    					expander.author = sourcePlaylist.author;
                    					expander.category = sourcePlaylist.category;
                    					expander.description = sourcePlaylist.description;                    					
                    					expander.artwork = sourcePlaylist.artwork;
                    					
                    					playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    					}                    				
                    				}
                    			}
                    		}

                    	// Checked before the result is used, so a cancel that arrived during
                    	// expand() takes precedence over whatever build() returned.
                    	if ((expander != null) && (expander.isCancelled() == true))
                    		{
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    		broadcastError(null, playlistID);
                    		return;
                    		}

                    	if (playlist != null)
                    		{
                    		setStatus(PlaylistStatus.EXPANDED);

                    		// AudioService is told about the source playlist, not the expanded
                    		// one; currentPlaylist is replaced just below.
                    		AudioService.onPlaylistExpanded(sourcePlaylist);

                    		// broadcast the fact that we have expanded a playlist
                    		if (playlist != null)
                    			{
                    			Intent	broadcastIntent = new Intent();
                    			broadcastIntent.setAction("com.prideno.sabaatiton.Audio561135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    			currentPlaylist = playlist;
                    			broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    			broadcaster.sendBroadcast(broadcastIntent);                                   	
                    			}

                    		// Saving runs after the EXPANDED broadcast, so the status moves on to
                    		// SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                    		if (saveAfterExpanding == true)
                    			{savePlaylist(playlist, filename);}                    		
                    		}
                    	else
                    		{
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);

                    		broadcastError(null, playlistID);
                    		}
                    	return;
               		 	}
         		      else if (("com.prideno.sabaatiton.Audio561135.PlaylistManager.action.SAVE".equals(action) == true))
         		         {
         		         setStatus(PlaylistStatus.SAVING);
         		         // Saves whatever playlist is current; a null playlist, or a missing or
         		         // empty filename, ends in ERROR_SAVING.
         		         savePlaylist(currentPlaylist, intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME"));	         
         		         return;
         		         }
         		      else if ("com.prideno.sabaatiton.Audio561135.PlaylistManager.action.CANCEL".equals(action)  == true)
         		         {
         		         // cancelling is handled in onStartCommand()
         		         return;
         		         }
         		      }
     			}
     
     /**
      * Called on the main thread before the intent is queued, so a CANCEL takes effect at once
      * instead of waiting behind the intent being handled. The loader is marked cancelled by
      * setting its state directly, the expander through cancel(), and stopSelf() then ends the
      * service.
      */
     @Override
     public int onStartCommand (Intent intent, int flags, int startId)
     			{
                 // a cancel request stops the loader and the expander, then the service
             	 if ((intent != null) && ("com.prideno.sabaatiton.Audio561135.PlaylistManager.action.CANCEL".equals(intent.getAction()) == true))
         		    {
                    cancelled = true;

             		if (loader != null)
             		   {loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
             		
             		if (expander != null)
             		   {expander.cancel();}
             		
             		stopSelf();
         		    }

         		// The CANCEL intent is still passed on and queued; onHandleIntent returns on it
         		// without doing anything.
         		return(super.onStartCommand(intent, flags, startId));
     			}

    // ---------------------------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------- Private Methods ---------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------------

     public Audio561135_PlaylistManager()
     			{
     			// The name is handed to IntentService for its worker thread.
     			super ("Audio561135_PlaylistManager");
          		// Only the in-memory status starts as UNKNOWN; the preferences keep the last saved
          		// status until setStatus runs.
          		status = PlaylistStatus.UNKNOWN;
     			}

     /**
      * Builds an explicit LOAD intent for this service; the max age of 0 means the loaded playlist
      * is never rejected as stale.
      */
     static Intent createLoadIntent(Context c, String f)
         		{
         		Intent loadIntent = new Intent("com.prideno.sabaatiton.Audio561135.PlaylistManager.action.LOAD", null, c, Audio561135_PlaylistManager.class);

         		loadIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", f);
         		loadIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

         		return(loadIntent);
         		}
     
     // -------------------------------------------------------------------------------------------------------------------------------------------

     private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
     			{ 
         		// Returns the playlist and sets FRESH, or returns null with STALE, NOT_FOUND or
         		// ERROR_LOADING in status. If the loader was cancelled, null is returned and the
         		// status stays LOADING; if it failed, the status is ERROR_LOADING.
         		Playlist playlist = null;
         		PlaylistStatus st;

         		loader = new Playlist.PlaylistLoader();

         		if (loader == null)
         			{return(null);}

         		try
         			{
         			long	now;
         			long	age;         			
         			
         			// Taken before load() so the age compares the playlist timestamp with the
         			// moment loading began.
         			now = System.currentTimeMillis();
         			
         			loader.load(this, filename);

         			// Order matters: a cancelled loader that also reports failure leaves the
         			// status at LOADING, which lets onHandleIntent set CANCELLED_LOADING.
         			if ((loader.hasFailed() == true) && (loader.isCancelled() == false))
         				{setStatus(PlaylistStatus.ERROR_LOADING);}
         			if ((loader.isCancelled() == true) || (loader.hasFailed() == true))
         				{return(null);}

         			// a playlist older than maxAgeMillisecs is stale - a max age of 0 means no limit
         			age = (now - loader.timestamp);
         			
         			// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
         			// now, age is 90000000, above the limit, so STALE is set. A negative age,
         			// meaning a timestamp later than now, is also stale, and a limit of 0 skips
         			// the check.
         			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
         				{
         				setStatus(PlaylistStatus.STALE);
         				                                                 
         				return(null);
         				}

             		playlist = loader.toPlaylist(this);

         			setStatus(PlaylistStatus.FRESH);
		         		         
         			// AudioService is notified after FRESH is set and before onHandleIntent
         			// publishes the playlist.
         			AudioService.onPlaylistLoaded(playlist);

         			return(playlist);
             		}
         		catch (FileNotFoundException e)
             		{st = PlaylistStatus.NOT_FOUND;}
         		catch (IOException e)
             		{
             		e.printStackTrace();
                         
             		st = PlaylistStatus.ERROR_LOADING;
             		}

            	// Reached only from the catch blocks, since every path through the try returns;
            	// playlist is still null here.
            	setStatus(st);
         
         		return(playlist);
     			}

     // -------------------------------------------------------------------------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename)
				{         		
				boolean success = false;

				// A null playlist or a null or empty filename skips saving, leaving success false
				// so ERROR_SAVING is reported.
				if ( (playlist != null) && (filename != null) && (("".equals(filename) == false)) )
				   {
				   setStatus(PlaylistStatus.SAVING);

				   // Replaces the loader field with one wrapping the playlist; onDestroy
				   // recognises this case by the SAVING status.
				   loader = new Playlist.PlaylistLoader(playlist);

				   if (loader == null)
				   	  {return;}

				   try
			       	  {
			       	  loader.save(this, filename);

			       	  success = true;
				   	  }
				   catch (IOException ioe)
			       	  {
			       	  ioe.printStackTrace();

			       	  success = false;
				   	  }
				   }

				if (success == true)
				   {
				   setStatus(PlaylistStatus.SAVED);

            	   // broadcast that we have saved the playlist, with its filename
            	   Intent broadcastIntent = new Intent();

            	   broadcastIntent.setAction("com.prideno.sabaatiton.Audio561135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            	   // Receivers get the filename but not the playlist id.
            	   broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);

            	   broadcaster.sendBroadcast(broadcastIntent);                                                  
	       		   }
				else
				   {
				   setStatus(PlaylistStatus.ERROR_SAVING);

				   broadcastError(filename, null);
				   }
				}

	// -------------------------------------------------------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus st)
				{
				SharedPreferences playlistManagerPrefs;
				SharedPreferences.Editor playlistManagerPrefsEditor = null;
				
				// The field is updated first so broadcasts built right after this call carry the
				// new status.
				status = st;
				
				playlistManagerPrefs = getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length() - 1), Context.MODE_PRIVATE);
		
				if (playlistManagerPrefs != null)
					{
					playlistManagerPrefsEditor = playlistManagerPrefs.edit();
			
					if (playlistManagerPrefsEditor != null)
						{
						playlistManagerPrefsEditor.putString("STATUS", status.name());
			
						// commit() writes synchronously, so readStatus in another component sees
						// the new value as soon as setStatus returns.
						playlistManagerPrefsEditor.commit();                      	
						}
					}
				}

	// -------------------------------------------------------------------------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistID)
				{
				// Every caller sets the status first, since the ERROR broadcast carries the
				// current status name as its reason; filename and id are added only when non-null.
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.prideno.sabaatiton.Audio561135.PlaylistManager.broadcast.ERROR");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS", status.name());

				if (filename != null)
					{broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", filename);}

				if (playlistID != null)
					{broadcastIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.PLAYLIST_ID", playlistID);}

				broadcaster.sendBroadcast(broadcastIntent);
				}

	// -------------------------------------------------------------------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper contextWrapper)
				{return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);}

	/**
	 * Returns true for LOADING or EXPANDING, read from the persisted status, so it can be called
	 * from outside this service.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
				{
				PlaylistStatus playlistManagerStatus;
				
				playlistManagerStatus = readStatus(contextWrapper);				

				return((playlistManagerStatus == PlaylistStatus.LOADING) ||
					   (playlistManagerStatus == PlaylistStatus.EXPANDING));
				}
	
	static boolean isSaving(ContextWrapper contextWrapper)
				{
				PlaylistStatus status;
				
				status = readStatus(contextWrapper);				

				return((status == PlaylistStatus.SAVING) ||
					   (status == PlaylistStatus.EXPANDING));
				}
}
