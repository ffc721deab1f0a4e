/*
 * Shows one section's audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with download and cache actions sent to AudioCacheService. On create, the playlist
 * is either built at once from resource arrays or requested from the section's playlist manager
 * service. The manager's results come back as local broadcasts, which PlaylistManagerReceiver
 * turns into a new playlist that is synced into the player service and redrawn. Player broadcasts
 * reach AudioServiceReceiver, which updates the seek bar, time texts, title, play and pause
 * buttons, and a time that blinks while paused. Shuffle and repeat modes live in a shared
 * preference file and are reapplied to each loaded playlist. Binding and receivers are set up in
 * onStart and released in onStop, and set-as actions pass through write-settings and storage
 * permission steps before SetRingtoneService gets the track.
 */
package com.prideno.sabaatiton;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio563133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The section's own values; a section screen that extends this one returns its own. The
     * playlist and cache file names and the playlist key derive from the section id, the
     * manager's actions and broadcasts from its prefix.
     */
    protected String getSectionId( ) {
        // Example: "563133" gives the playlist file "Audio563133_playlist.json", the cache file
        // "Audio563133_cache.dat" and the expander name prefix "Audio563133/".
        return "563133";
    }

    /**
     * The title is resolved by getString both for the toolbar in onCreate and for the analytics
     * title, so one override changes both.
     */
    protected int getActivityTitleId( ) {
        return R.string.Audio563133_activity_title;
    }

    /**
     * The four track arrays (files, titles, descriptions, types) are read together. onCreate
     * passes them to the expander's fromResources when the playlist isn't expandable, and
     * expandPlaylist sends their ids to the manager. Playlist.isExpandable looks only at the types
     * and files.
     */
    protected int getTrackFilesId( ) {
        return R.array.Audio563133_track_files;
    }

    protected int getTrackTitlesId( ) {
        return R.array.Audio563133_track_titles;
    }

    protected int getTrackDescriptionsId( ) {
        return R.array.Audio563133_track_descriptions;
    }

    protected int getTrackTypesId( ) {
        return R.array.Audio563133_track_types;
    }

    /**
     * This row layout is handed to PlaylistAdapter when refreshPlaylistView first creates the
     * adapter; later refreshes keep the adapter and its layout.
     */
    protected int getListRowLayoutId( ) {
        return R.layout.audio_list_row_audio563133;
    }

    /**
     * The section's playlist manager: its class, and its static calls.
     */
    protected Class<?> getPlaylistManagerClass( ) {
        // This class is the component of each LOAD, SAVE and EXPAND intent built here, so those
        // requests reach this section's manager.
        return Audio563133_PlaylistManager.class;
    }

    /**
     * Action and broadcast names are this prefix plus a suffix, such as prefix + "action.LOAD" for
     * a load request and prefix + "broadcast.PLAYLIST_LOADED" for its reply. onStart's filter and
     * PlaylistManagerReceiver build the same strings, so they must stay in step with the manager.
     */
    protected String getPlaylistManagerPrefix( ) {
        return Audio563133_PlaylistManager.getActionPrefix( );
    }

    /**
     * onRestart reads this: EXPANDED starts a new expand, SAVED a reload, and other states do
     * nothing.
     */
    protected PlaylistStatus readPlaylistManagerStatus( ) {
        return Audio563133_PlaylistManager.readStatus( this );
    }

    /**
     * While this is true, onCreate starts no load of its own and waits for the manager's broadcast
     * to deliver the playlist.
     */
    protected boolean isPlaylistManagerLoadingOrExpanding( ) {
        return Audio563133_PlaylistManager.isLoadingOrExpanding( this );
    }

    /**
     * onCreate shows the refresh spinner when it finds an expand already running, as after a
     * rotation in the middle of a refresh.
     */
    protected boolean isPlaylistManagerExpanding( ) {
        return Audio563133_PlaylistManager.isExpanding( this );
    }

    /**
     * onStop skips its own save while this is true, so a save doesn't overlap a running save or
     * expand.
     */
    protected boolean isPlaylistManagerSavingOrExpanding( ) {
        return Audio563133_PlaylistManager.isSavingOrExpanding( this );
    }

    /**
     * Only the download-and-play action uses this. It wraps the intent in a PendingIntent that
     * travels inside the play intent as its PLAYLIST_LOAD_INTENT extra.
     */
    protected Intent createPlaylistLoadIntent( String fileName ) {
        return Audio563133_PlaylistManager.createLoadIntent( this, fileName );
    }

    /**
     * The manager holds one static playlist slot that both sides use. expandPlaylist and
     * savePlaylist write it before starting the service, and PlaylistManagerReceiver reads it once
     * LOADED or EXPANDED arrives.
     */
    protected Playlist getPlaylistManagerPlaylist( ) {
        return Audio563133_PlaylistManager.getCurrentPlaylist( );
    }

    protected void setPlaylistManagerPlaylist( Playlist newPlaylist ) {
        Audio563133_PlaylistManager.setCurrentPlaylist( newPlaylist );
    }

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart. Broadcasts through it stay inside the
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * playerBound is set by the connection callback, and playerBindPending from the moment
     * bindService is called. Together they keep onStart and playTrackAt from binding twice, and
     * onStop unbinds whenever either is set.
     */
    private boolean playerBound = false;
    private boolean playerBindPending = false;
    private ServiceConnection playerConnection = new ServiceConnection( ) {
        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder binder ) {
            // The binder is a ServiceBinder whose serviceRef yields the service object; the checks
            // below allow for it being null.
            audioService = ( AudioService ) (( ServiceBinder ) binder ).serviceRef.get( );
            playerBound = true;

            // Draws the seek bar, times and buttons as soon as the service is reachable; when the
            // service is playing another playlist, this shows the idle state.
            updatePlayerUi( );

            if ( audioService != null ) {
                // A service already paused on this playlist restarts the blinking time, which
                // onStop had stopped.
                if ( isPlayingCurrentPlaylist( ) && ( audioService.getPlaybackState( ) == AudioService.PlaybackState.Paused ) ) {
                    if ( blinkTimer != null ) {
                        blinkTimer.start( );
                    }
                }
            }

            // With no playlist in the service, ours is handed over without starting playback:
            // autoPlay is off and the start index is 0.
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist( );
                if ( servicePlaylist == null || servicePlaylist.size( ) == 0 ) {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }
                else if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                    // When the service already holds this playlist, its instance replaces ours.
                    // Both then share one current index and state, and the adapter is pointed at
                    // that instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter( );
                    if ( adapter != null ) {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }

                // autoPlayTrack comes from the launch intent's AutoPlayTrack extra and is -1 when
                // absent. It is used once here and reset, and pendingRefresh is cleared so
                // refreshPlaylistView doesn't start track 0 as well.
                if ( autoPlayTrack >= 0 ) {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if ( pendingRefresh ) {
                    playTrackAt( 0 );
                    pendingRefresh = false;
                }
            }

            // The indicators come from the saved preferences rather than the service, so they
            // match what the options menu checks.
            updateShuffleIndicator( getShuffleMode( ) );
            updateRepeatIndicator( getRepeatMode( ) );
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentName ) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection( ) {
        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder binder ) {
            // Same ServiceBinder pattern as the player connection. The cache service then takes
            // "audio_cache.dat" as its current file and loads this section's file by name through
            // loadAndMerge, for example "Audio563133_cache.dat".
            audioCacheService = ( AudioCacheService ) (( ServiceBinder ) binder ).serviceRef.get( );
            cacheServiceBound = true;

            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.loadAndMerge( "Audio" + getSectionId( ) + "_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentName ) {
            cacheServiceBound = false;
            playbackController = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink. The timer is started when the player is paused on this playlist and stopped by
     * showTitleBlink, which also leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable( ) {
        @Override
        public final void run( ) {
            if ( timeCurrentView != null ) {
                timeCurrentView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
                titleBlinkVisible =! titleBlinkVisible;
            }
        }
    });

    /**
     * Next visibility the blink runnable applies; it toggles after each tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Polls the service for the position and reposts itself every 1000 ms only while the service
     * reports playing, so polling ends by itself after a pause or stop. A position of -1 shows
     * "0:00" as the time.
     */
    private Runnable progressRunnable = new Runnable( ) {
        @Override
        public final void run( ) {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getCurrentPosition( );
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying( ) ) {
                        seekBar.postDelayed( progressRunnable, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Created on the thread that builds the activity, the main thread. Runnables posted from
     * lookup callbacks therefore run where views may be touched.
     */
    private final Handler handler = new Handler( );
    /**
     * normalColor tints the active controls and text, and accentColor tints the indicators in
     * their inactive state. Both start as the same translucent white (alpha 0xDF) until
     * applyThemeColors1 replaces them.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog displays them,
     * and onSaveInstanceState and onCreate carry them across a recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle. updatePlayerUi and the receivers compare it with the
     * no_track string to decide whether to replace it, and it is saved as "StatusText".
     */
    private String statusText;

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the URI for remote
     * tracks and wraps the result in the listening_to string. Example: title "Song", no artist,
     * album "Best", year "2001" gives "Song (Best, 2001)". A track with no title is described by
     * its URI alone, remote or not. A null track, or one with neither title nor URI, gives an
     * empty string.
     */
    private String describeTrack( AudioItem track ) {
        String description = "";
        String temp;

        if ( track != null ) {
            temp = track.title;
            if ( temp != null && temp.length( ) > 0 ) {
                description = track.title;
                String artistName = track.artist;
                String albumName = track.album;
                String albumYear = track.year;

                boolean hasArtist = artistName != null && artistName.length( ) > 0;
                boolean hasAlbum = albumName != null && albumName.length( ) > 0;
                boolean hasYear = albumYear != null && albumYear.length( ) > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String info = " (";
                    // Parts are joined by ", " only between the ones present. Artist "A" with year
                    // "1999" and no album gives " (A, 1999)", and an album alone gives " (Best)".
                    if ( hasArtist ) {
                        info += artistName;
                        if ( hasAlbum ) {
                            info += ", " + albumName;
                            if ( hasYear ) {
                                info += ", " + albumYear;
                            }
                        }
                        else if ( hasYear ) {
                            info += ", " + albumYear;
                        }
                    }
                    else {
                        if ( hasAlbum ) {
                            info += albumName;
                            if ( hasYear ) {
                                info += ", " + albumYear;
                            }
                        }
                        else if ( hasYear ) {
                            info += albumYear;
                        }
                    }
                    info += ")";
                    description += info;
                }

                // The URI is appended, after a space, only for items that report a shareable URI.
                if ( track.hasShareableUri( ) ) {
                    if ( description.length( ) > 0 ) {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
            else {
                // Without a title, the URI stands alone; remote and local tracks are treated alike
                // in this branch.
                temp = track.uri;
                if ( temp != null && temp.length( ) > 0 ) {
                    description = track.uri;
                }
            }
        }

        // The description fills the argument of the listening_to format string. An empty
        // description gives "" so callers can apply their own fallback text.
        return ( description.length( ) > 0 ) ? getString( R.string.listening_to, description ) : "";
    }

    /**
     * Second step of the set-as flow, after write-settings access. Request codes 1, 2 and 3 mean
     * ringtone, notification sound and alarm, and extra is the track index. The pair is stored
     * first so the rationale dialog and onRequestPermissionsResult can finish the request; -1 in
     * both means none is pending.
     */
    private void requestStoragePermissionAndSet( int requestCode, int extra ) {
        boolean hasWriteStoragePermission;

        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;

        int grantResult = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        hasWriteStoragePermission = ( grantResult == PackageManager.PERMISSION_GRANTED );
        // Permission is already granted, so the action runs at once and the pending pair is
        // cleared, since no callback will follow. Codes other than 1-3 do nothing.
        if ( hasWriteStoragePermission ) {
            switch ( requestCode ) {
                case 1:
                    setRingtone( extra, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setRingtone( extra, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setRingtone( extra, RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
        else {
            // When the system says an explanation is due, the request waits for the user's OK.
            // Cancel, any other button and a dismissal all drop the pending pair.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener( ) {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is passed as the request code, so
                                // the answer reaches the matching case of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions( Audio563133.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                };

                String message = getString( R.string.file_save_permission_request );
                showConfirmDialog( message, listener, cancelListener );
            }
            else {
                // When no rationale is needed, the permission is requested directly; the answer
                // arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
    }

    /**
     * Asks the manager to load this section's playlist file, passing maxAgeInMilliseconds as
     * given: onCreate uses one day, or 0 when the track-info dialog is being restored, and
     * onRestart uses one day. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * the receiver start an expand.
     */
    private void loadPlaylist( long maxAgeInMilliseconds ) {
        Intent intent = new Intent( getPlaylistManagerPrefix( ) + "action.LOAD", null, this, getPlaylistManagerClass( ) );
        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio" + getSectionId( ) + "_playlist.json" );
        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds );
        startService( intent );
    }

    /**
     * metadataTask is the running lookup and is cancelled from the progress dialog and in
     * onDestroy. pendingTrackItem is the track being looked up; it is saved as "GettingTrackInfo"
     * so the lookup can run again after a rotation.
     */
    TrackInfoTask metadataTask;
    AudioItem pendingTrackItem;

    /**
     * Called from lookup callbacks, which may run off the main thread, so all dialog work is
     * posted to handler. Clearing the task and the pending track first marks the lookup as
     * finished, so a later rotation saves no pending track.
     */
    void showTrackInfo( final AudioItem track, final TrackMetadata data ) {
        metadataTask = null;
        pendingTrackItem = null;

        if ( handler != null ) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // Stream details are used only for a non-null result other than the shared
                    // empty() value, which is compared by reference.
                    if (data != null && data != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = track.title;
                        String temp = data.getSongTitle();
                        if (temp.length() > 0) {
                            // The song title goes below the track title after a blank line. For
                            // example, title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle += separator + separator + data.getSongTitle();
                        }
                        int streamStatus = data.status;
                        // A non-zero status counts as online. The lines below follow in a fixed
                        // order, each on its own line: status, current and unique listeners, peak,
                        // maximum, then bitrate.
                        shoutcast = ( streamStatus != 0 ) ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline );
                        shoutcast += separator + getString( R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners );
                        shoutcast += separator + getString( R.string.metadata_peak_listeners, data.peakListeners );
                        shoutcast += separator + getString( R.string.metadata_max_listeners, data.maxListeners );
                        shoutcast += separator + getString( R.string.metadata_bitrate, data.bitrate );
                    }
                    else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied for every result, so onPrepareDialog
                    // hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the fields and
                    // onSaveInstanceState keeps the dialog across a rotation.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewBadHtml( track.uri);
                }
            };

            handler.post( runnable );
        }
    }

    /**
     * The callbacks of the track-info lookup that dialog 3 starts: the stream figures, the tags,
     * an asset that can't be opened and no pending track. A section screen that extends this one
     * returns its own helpers.
     */
    protected StreamInfoTask2.DownloadListener createStreamInfoListener( final AudioItem track ) {
        return new StreamInfoTask2.DownloadListener() {
            @Override
            public void onDownloaded(final TrackMetadata data) {
                metadataTask = null;
                // The empty() value marks a failed lookup. The failed URI goes into lastBadHtml,
                // so the next request for the same stream skips the network and opens the dialog
                // at once.
                if ( data != TrackMetadata.empty( ) ) {
                    showTrackInfo(track, data);
                }
                else {
                    pendingTrackItem = null;
                    lastBadHtml = track.uri;
                    if (handler != null) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog( GETTING_TRACK_INFO_DIALOG );
                                Toast.makeText( Audio563133.this, R.string.audio_could_not_get_track_info, Toast.LENGTH_LONG ).show( );
                            }
                        };
                        handler.post( runnable );
                    }
                }
            }

            // A failure also arrives as TrackMetadata.empty() in onDownloaded.
            @Override
            public void onError(String url, int code) {
            }
        };
    }

    /**
     * Used for tracks that aren't live streams, both assets and remote files; the tag data passed
     * in is not read.
     */
    protected TrackInfoListener createTrackInfoListener( final AudioItem track ) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo( TrackInfo data ) {
                metadataTask = null;
                // With tags or without (null), the dialog shows the track's own
                // title and description; showTrackInfo clears the tag rows.
                showTrackInfo( track, TrackMetadata.empty( ) );
            }
        };
    }

    /**
     * Posted to handler when the asset file can't be opened; it closes the progress dialog and
     * shows the could-not-get-info toast.
     */
    protected Runnable createAssetErrorRunnable( final AudioItem track ) {
        return new Runnable() {
            @Override
            public final void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                Toast.makeText(Audio563133.this, R.string.audio_could_not_get_track_info, Toast.LENGTH_LONG).show( );
            }
        };
    }

    /**
     * Posted when dialog 3 is prepared with no pending track; it closes the dialog with a toast.
     */
    protected Runnable createNoTrackRunnable( ) {
        return new Runnable() {
            @Override
            public final void run() {
                removeDialog( GETTING_TRACK_INFO_DIALOG );
                Toast.makeText(Audio563133.this, "No Track Selected", Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. Dialog 2
     * shows the info, and dialog 3 shows a spinner and starts the lookup when it is prepared.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * -1 until onCreate fills it from AppLabels.getDefaultLabel. The share actions pass it to
     * AppLabels.getLabel to build their fallback text.
     */
    int defaultColor = -1;
    /**
     * SEQUENTIAL and any other mode set the shuffle icon in the inactive accent color. SHUFFLE
     * only changes the tint to normalColor and keeps whatever drawable is already shown.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton shuffleIndicator = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null ) {
            switch ( mode ) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    shuffleIndicator.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, then updates the icon, stores the
     * mode's name under PLAYLIST_MODE_PREF, and shows status as a toast when it is non-empty. Menu
     * choices pass null, so they show no toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String status ) {
        Playlist servicePlaylist;

        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle( );
            }
        }

        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist( );
        }
        else {
            servicePlaylist = null;
        }

        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when ours is null or holds different tracks.
            // With the same tracks it keeps its order, since our list was already shuffled above.
            if ( ( mode == Playlist.ShuffleMode.SHUFFLE ) && ( ( playlist != null ) ? ! servicePlaylist.hasSameTracks( playlist ) : true ) ) {
                servicePlaylist.shuffle( );
            }
        }

        updateShuffleIndicator( mode );

        SharedPreferences prefs = getPreferences3( );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit( );
            if ( editor != null ) {
                editor.putString( PLAYLIST_MODE_PREF, mode.name( ) );
                editor.commit( );
            }
        }

        if ( status != null && status.length( ) > 0 ) {
            showToast( status );
        }
    }

    /**
     * OFF draws the plain repeat icon in the inactive accent color. ONE_TRACK draws the repeat-one
     * icon and ALL_TRACKS the plain icon, both in normalColor. Any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView repeatIndicator = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null ) {
            switch ( mode ) {
                case OFF:
                    repeatIndicator.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    repeatIndicator.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    repeatIndicator.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, for repeat: the service first, then our playlist, the icon,
     * the REPEAT_MODE_PREF entry and an optional toast. No track order changes here.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String status ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPreferences3( );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit( );
            if ( editor != null ) {
                editor.putString( REPEAT_MODE_PREF, mode.name( ) );
                editor.commit( );
            }
        }

        if ( status != null && status.length( ) > 0 ) {
            showToast( status );
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the back key
     * and outside taps reach cancelListener instead.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create( ).show( );
    }

    /**
     * Exactly one of play and pause stays visible. Pause shows only when the service is playing
     * and is playing this playlist, so another screen's playlist playing still shows play here.
     * The views are looked up lazily on first use.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist( );
        if ( playButton == null ) {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
        }

        if ( pauseButton == null ) {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * URI of the last live stream whose lookup failed. It is volatile because the lookup callback
     * may write it off the main thread while onPrepareDialog reads it; it is saved as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True for a non-null URI other than the last failed one. A null URI gives false, so such a
     * stream opens the dialog without a lookup.
     */
    private boolean hasNewBadHtml( String url ) {
        return ( url != null ) && !url.equals( lastBadHtml );
    }

    /**
     * True when a cache service is connected, the name is non-empty, and a file exists at the path
     * the service gives for that name. CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFileAvailable( String fileName ) {
        return ( audioCacheService != null ) && ( fileName != null ) && ( fileName.length( ) > 0 )
                && new File( audioCacheService.getFilePath( fileName ) ).exists( );
    }

    /**
     * First step of the set-as flow, used on API 23 and up when the app can't write system
     * settings. The pending pair is stored first because the settings page is a separate activity
     * and the flow resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission( int requestCode, int extra ) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener( ) {
            @Override
            public final void onClick( DialogInterface dialog, int which ) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page for this package's write-settings access;
                        // onActivityResult with REQUEST_SHOW_WRITE_SETTINGS resumes the flow from
                        // there.
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.prideno.sabaatiton" ) );
                        startActivityForResult( intent, REQUEST_SHOW_WRITE_SETTINGS );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        };

        showConfirmDialog( getString( R.string.write_settings_permission_request ), listener, cancelListener );
    }

    /**
     * Static entry point that forwards to the instance method of the given activity.
     */
    static void syncWithServicePlaylist( Audio563133 activity, Playlist newPlaylist ) {
        activity.syncWithServicePlaylist( newPlaylist );
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. If the service holds a playlist
     * that isn't ours but is the same playlist as newPlaylist, the service's current track is
     * located in newPlaylist and made current, and the playback state is copied over. A service
     * playlist for some other playlist makes the method return without touching the service.
     */
    private void syncWithServicePlaylist( Playlist newPlaylist ) {
        if ( ( audioService != null ) && ( newPlaylist != null ) ) {
            Playlist servicePlaylist = audioService.getPlaylist( );
            if ( servicePlaylist != null ) {
                Playlist.prepare( );
                // When the service already holds our current playlist, the index search is skipped
                // but the state is still copied.
                if ( ! servicePlaylist.equals( ( Object ) playlist ) ) {
                    if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex( );
                    // The old index is kept only if it still points at the same item; otherwise
                    // the search goes by item, then by URI. Example: the service plays X at index
                    // 3 and X now sits at 5 in newPlaylist, so getItem(3) differs, indexOf finds
                    // 5, and 5 becomes current.
                    if ( trackIndex == -1 || !AudioItem.areSame( newPlaylist.getItem( trackIndex ), audioService.getCurrentItem( ) ) ) {
                        AudioItem track = audioService.getCurrentItem( );
                        if ( track != null ) {
                            trackIndex = newPlaylist.indexOf( track );
                            if ( trackIndex == -1 ) {
                                trackIndex = newPlaylist.indexOfUri( track.uri );
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index still -1 after both searches fails isValidIndex, leaving
                    // newPlaylist's own current index.
                    if ( newPlaylist.isValidIndex( trackIndex ) ) {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState( );
            }
            // Also reached when the service had no playlist, in which case newPlaylist is handed
            // over as it is.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is kept and reused, so each status replaces the text of the same toast instead of
     * creating another.
     */
    private Toast toast = null;
    private void showToast( String status  ) {
        if ( status != null && status.length( ) > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( status );
                toast.show( );
            }
        }
    }

    /**
     * A swatchRgb of -1 means no swatch, so normalColor comes from the toolbar theme's text color
     * when that theme attribute resolves. accentColor is derived from normalColor through
     * getInactiveColor under the same theme, or equals normalColor without one. The rest tints the
     * player controls and times with normalColor and both indicators with accentColor. onCreate
     * calls this with -1, and onToolbarSwatchReady calls it with the swatch's title text color.
     */
    private void applyThemeColors1( int swatchRgb ) {
        if ( swatchRgb == -1 ) {
            int resId = ThemeUtils.getResourceAttr( this, R.attr.toolbar_theme );
            if ( resId != 0 ) {
                normalColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, resId ) );
            }
        }
        else {
            normalColor = swatchRgb;
        }
        accentColor = normalColor;
        int resId = ThemeUtils.getResourceAttr( this, R.attr.toolbar_theme );
        if ( resId != 0 ) {
            // Apply accent tint
            accentColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, resId ), normalColor );
        }

        // Apply colors to the player controls
        ImageView imageView = ( ImageView ) findViewById( R.id.play );
        if ( imageView != null ) {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = ( ImageView ) findViewById( R.id.pause );
        if ( imageView != null ) {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
        }
        TextView textView = ( TextView ) findViewById( R.id.track_title );
        if ( textView != null ) {
            textView.setTextColor( normalColor );
        }
        textView = ( TextView ) findViewById( R.id.time_current );
        if ( textView != null ) {
            textView.setTextColor( normalColor );
        }
        imageView = ( ImageView ) findViewById( R.id.prev );
        if ( imageView != null ) {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = ( ImageView ) findViewById( R.id.next );
        if ( imageView != null ) {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
        }

        // Update the indicator icon colors
        imageView = ( ImageView ) findViewById( R.id.indicator_shuffle );
        if ( imageView != null ) {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( imageView != null ) {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        // Update the total time color
        textView = ( TextView ) findViewById( R.id.time_total );
        if ( textView != null ) {
            textView.setTextColor( normalColor );
        }
    }

    /**
     * Feature switches for the context menu and the share action, all on here. Each menu item is
     * added and handled only while its switch is true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track isn't a live stream and, for the ringtone type, the device has a phone radio; each
     * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
     * folder and the type. Only the three RingtoneManager types reach this method, and
     * getRingtoneTypeName throws on any other.
     */
    private void setRingtone( int track, int type ) {
        String state = Environment.getExternalStorageState( );
        if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
            Playlist list = playlist;
            if ( list != null ) {
                AudioItem item;
                if ( list.isValidIndex( track ) ) {
                    item = list.getItem( track );
                }
                else {
                    item = null;
                }
                if ( item != null ) {
                    if ( item.type.isLiveStream( ) ) {
                        // A live stream can't be set as a ringtone.
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show( );
                        return;
                    }

                    // Devices without telephony (PHONE_TYPE_NONE) can't take a ringtone, but
                    // notification and alarm sounds still go ahead.
                    if ( ! hasTelephony( ) && ( type == RingtoneManager.TYPE_RINGTONE ) ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show( );
                        return;
                    }

                    // Pass the request to the SetRingtoneService
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", list.folder );
                    intent.putExtra( "com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", type );
                    startService( intent );
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show( );
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
            }
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show( );
        }
    }

    /**
     * Looked up lazily and kept; onStop clears trackTitleView and seekBar but not this view.
     */
    private void setTotalTimeText( String time ) {
        if ( timeTotalView == null ) {
            timeTotalView = ( TextView ) findViewById( R.id.time_total );
        }
        if ( timeTotalView != null ) {
            timeTotalView.setText( time );
        }
    }

    /**
     * Makes index current in our playlist and reads that row's item from the adapter; the method
     * continues only with both an item and a service. The service gets our playlist and a play
     * intent carrying TRACK_INDEX. If it isn't bound yet, the same intent binds it and
     * onServiceConnected redraws. recyclerView must already exist, which onCreate ensures.
     */
    private void playTrackAt( int index ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter adapter;
        adapter =  ( PlaylistAdapter ) recyclerView.getAdapter( );
        AudioItem item = ( adapter != null ) ? ( AudioItem ) adapter.getItem( index ) : null;

        if ( ( item != null ) && ( audioService != null ) ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            // Start the AudioService
            Intent intent = new Intent( audioService.getPlayAction( ), null, this, audioService.getClass( ) );
            intent.putExtra( "com.prideno.sabaatiton.extra.TRACK_INDEX", index );
            startService( intent );

            // Dropping the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text, since it does so whenever trackTitleView is null.
            trackTitleView = null;

            if ( !playerBound ) {
                playerBindPending = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else {
                updatePlayerUi( );
            }
        }
    }

    private void setCurrentTimeText( String time ) {
        if ( timeCurrentView == null ) {
            timeCurrentView = ( TextView ) findViewById( R.id.time_current );
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText( time );
        }
    }

    // Preference keys for the repeat and shuffle modes.
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Request code for the write-settings page, matched in onActivityResult.
     */
    private static final int REQUEST_SHOW_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" feature is on.
     */
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker( );

    /**
     * Lower-cases the prefix and adds a suffix: "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName( ) {
        String eventPrefix = "Audio";
        eventPrefix = eventPrefix.toLowerCase( );
        return eventPrefix + "_event";
    }

    /**
     * Maps the three RingtoneManager types to localized names for the toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType ) {
        String typeName = "Unknown";
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics( ) {
        return getString( getActivityTitleId( ) );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A swatchRgb of -1 means no swatch color, so the music controls keep their background. In
     * either case the title text color drives applyThemeColors1, where -1 again falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchRgb, int swatchTitleTextColor ) {
        if ( swatchRgb != -1 ) {
            // Change the music controls color to the swatch color
            toolbarColor = swatchRgb;
            LinearLayout layout = ( LinearLayout ) findViewById( R.id.music_controls );
            if ( layout != null ) {
                layout.setBackgroundColor( toolbarColor );
            }
        }
        applyThemeColors1( swatchTitleTextColor );
    }

    private TextView trackTitleView;
    /**
     * statusText is updated even when the view isn't found, so the text survives to
     * onSaveInstanceState and to the next lookup.
     */
    private void setTrackTitle( String status ) {
        statusText = status;

        if ( trackTitleView == null ) {
            trackTitleView = ( TextView ) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( status );
        }
    }

    /**
     * Set from Playlist.isExpandable for this section's types and files, or restored as
     * "PlaylistIsExpandable". When true, onCreate loads through the manager, onStop saves, and
     * onRestart reloads or expands again.
     */
    private boolean playlistExpandable;
    /**
     * Publishes a playlist built from only this screen's name, modes and id in the manager slot.
     * It then asks the manager to expand the resource arrays and save the result to the playlist
     * file. The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both hide the
     * spinner started here.
     */
    private void expandPlaylist( ) {
        Context appContext = getApplicationContext( );
        Intent intent = new Intent( getPlaylistManagerPrefix( ) + "action.EXPAND", null, appContext, getPlaylistManagerClass( ) );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Audio" + getSectionId( ) + "/playlist_1002395_794668_" + getSectionId( );
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode( );
        expander.repeatMode = getRepeatMode( );
        // The id is the runtime class name, for example "com.prideno.sabaatiton.Audio563133", so a
        // subclass gets its own id.
        expander.id = getClass( ).getName( );
        Playlist platform = expander.build( );
        setPlaylistManagerPlaylist( platform );

        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", getTrackFilesId( ) );
        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesId( ) );
        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsId( ) );
        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesId( ) );
        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio" + getSectionId( ) + "_playlist.json" );
        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        showRefreshProgress( );
    }

    private boolean pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Creates the adapter on the first call, with this activity as click, item and context-menu
     * listener, and afterwards only swaps in the playlist. It then scrolls to the row saved as
     * "listIndex" by savePlaybackState. Without a recyclerView it does nothing.
     */
    private void refreshPlaylistView( ) {
        if ( recyclerView == null ) {
           return;
        }

        if ( recyclerView.getAdapter( ) == null ) {
            // Initialize the audio list adapter
            int layoutId = getListRowLayoutId( );
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, layoutId ) );
        }
        else {
            PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter( );
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            // Defaults to 0 when nothing was saved, so the first visit starts at the top.
            int index = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }

        // Start the requested track if the player is idle.
        if ( playlist != null && audioService != null ) {
            // A requested track starts only if the service is stopped, or is paused on a different
            // playlist, because && binds tighter than ||. For example, when the service is paused
            // on this same playlist, nothing restarts and the paused track is kept. The request is
            // cleared either way.
            if ( autoPlayTrack >= 0 ) {
                boolean alreadyPlaying = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                if ( audioService.isStopped( ) || audioService.isPaused( ) && !alreadyPlaying ) {
                    playTrackAt( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing requested, the method returns early and leaves pendingRefresh as it
                // is.
                if ( !pendingRefresh ) {
                    return;
                }
                boolean alreadyPlaying = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                if ( audioService.isStopped( ) || audioService.isPaused( ) && !alreadyPlaying ) {
                    playTrackAt( 0 );
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * A set-as request waiting on a permission step: the code (1-3, as in the menu groups) and the
     * track index; -1 in both means none.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * The file name is fixed rather than derived from the section id, so the shuffle and repeat
     * settings are shared by every screen that uses this name. The list position goes to
     * getPreferences instead, which is per activity class.
     */
    private SharedPreferences getPreferences3( ) {
        return getSharedPreferences( "com.prideno.sabaatiton.AudioActivity", Context.MODE_PRIVATE );
    }

    private PlayerType playerMode = PlayerType.STREAM;

    private AudioService audioService;

    private Playlist playlist;
    private AudioCacheApi playbackController;

    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none. It is
     * consumed by onServiceConnected or refreshPlaylistView, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Receivers exist only between onStart and onStop; null means unregistered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The preference default is "OFF", and valueOf throws IllegalArgumentException on a name that
     * isn't a constant rather than returning null. With a preference file the stored mode
     * therefore wins, and the playlist, service and OFF fallbacks apply only when getPreferences3
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode( ) {
        Playlist.RepeatMode mode = null;

        // Try to read the repeat mode from preferences
        SharedPreferences prefs = getPreferences3( );
        if ( prefs != null ) {
            String name = prefs.getString( REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name( ) );
            mode = Playlist.RepeatMode.valueOf( name );
        }

        // If that failed, read it from the active playlist
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            }
            else {
                if ( audioService != null ) {
                    mode = audioService.getRepeatMode( );
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup for the shuffle mode, with "SEQUENTIAL" as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Try to read the shuffle mode from preferences
        SharedPreferences prefs = getPreferences3( );
        if ( prefs != null ) {
            String name = prefs.getString( PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name( ) );
            mode = Playlist.ShuffleMode.valueOf( name );
        }

        // If that failed, read it from the active playlist
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else {
                if ( audioService != null ) {
                    mode = audioService.getShuffleMode( );
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex" (-1, meaning none visible, becomes 0),
     * plus the playlist's player state and current index, in this activity's own preferences.
     * Nothing is saved without a layout manager. Runs in onPause and before a refresh so the list
     * can scroll back.
     */
    private void savePlaybackState( ) {
        if ( layoutManager != null ) {
            // Save the audio list scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition( );
            if ( index == -1 ) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit( );
                if ( editor != null ) {
                    editor.putInt( "listIndex", index );

                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playerState.name( ) );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex( ) );
                    }

                    editor.commit( );
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same playlist as ours; most of the player UI
     * and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) the special write-settings access doesn't exist, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE says otherwise.
     */
    private boolean hasTelephony() {
        boolean enabled = true;
        TelephonyManager manager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        if ( manager != null ) {
            if ( manager.getPhoneType( ) == TelephonyManager.PHONE_TYPE_NONE ) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * The refresh item exists only once the menu is built, so a spinner asked for earlier is
     * remembered in refreshSpinning and shown by onCreateOptionsMenu. needRefreshAction decides
     * whether that item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private void showRefreshProgress( ) {
        if ( refreshMenuItem != null ) {
            // Swaps the item's icon for the refresh_progress layout, and refreshSpinning goes
            // false because there is nothing left to show later.
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshProgress( ) {
        if ( refreshMenuItem != null ) {
            // Passing null removes the spinner view so the item shows its icon again.
            MenuItemCompat.setActionView( refreshMenuItem, ( View ) null );
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the player from the service. seekBar is looked up again on each call because onStop
     * clears it, and a layout without one skips everything. With this playlist playing, the seek
     * bar takes the duration as its maximum and the current position as progress, the times are
     * set, and the progress poll starts while playing. Otherwise everything is reset, the title
     * shows no_track, and the rows are redrawn.
     */
    private void updatePlayerUi( ) {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar == null ) {
            return;
        }

        if ( audioService != null && isPlayingCurrentPlaylist( ) ) {
            // Initialize the seek bar
            seekBar.setEnabled( true );
            if ( audioService.hasTrack( ) ) {
                int max = audioService.getDuration( );
                // The maximum comes from getDuration and progress from getCurrentPosition, and the
                // listener below passes progress values to seekTo unchanged.
                seekBar.setMax( max );

                // Update the track title
                if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                    // The title is replaced only after playTrackAt or onStop cleared
                    // trackTitleView, when there is no text yet, or when it still says no_track;
                    // otherwise text from a broadcast stays.
                    setTrackTitle( audioService.getNowPlayingText( ) );
                }

                // Update the seek bar position
                String time;
                int position = audioService.getCurrentPosition( );
                if ( position != -1 ) {
                    seekBar.setProgress( position );
                    time = TimeFormatter.format( position );
                }
                else {
                    seekBar.setProgress( 0 );
                    time = "0:00";
                }

                // Update the current time
                setCurrentTimeText( time );

                // Set the total time string
                int total = audioService.getDuration( );
                String totalString;
                if ( total != -1 ) {
                    totalString = TimeFormatter.format( total );
                }
                else {
                    totalString = "0:00";
                }
                setTotalTimeText( totalString );

                // See if we need to update the progress
                if ( audioService.isPlaying( ) ) {
                    seekBar.postDelayed( progressRunnable, 1000L );
                }
            }
            else {
                seekBar.setProgress( 0 );
            }

            // Set up change listener
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. The service seeks only while it is playing this
                    // playlist, but the time text follows the thumb either way.
                    if ( fromUser ) {
                        if ( audioService != null ) {
                            if ( isPlayingCurrentPlaylist( ) ) {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            };

            seekBar.setOnSeekBarChangeListener( listener );

            // Set up the play and pause buttons
            updatePlayPauseButtons( audioService.isPlaying( ) );
        }
        else {
            // Turn off the buttons
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );

            // Reset the time views
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );

            // Reset the track title
            setTrackTitle( getString( R.string.no_track ) );
            showTitleBlink( );

            // Notify the RecyclerView adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter( );
            if ( adapter != null ) {
                adapter.notifyDataSetChanged( );
            }
        }
    }

    /**
     * Puts our playlist in the manager slot before sending the SAVE intent, so the manager saves
     * this list to the section's file. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist( ) {
        Intent intent = new Intent( getPlaylistManagerPrefix( ) + "action.SAVE", null, this, getPlaylistManagerClass( ) );
        intent.putExtra( "com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio" + getSectionId( ) + "_playlist.json" );
        setPlaylistManagerPlaylist( playlist );
        startService( intent );
    }

    /**
     * Stops the blink and leaves the current time visible; it acts only once the time view has
     * been looked up.
     */
    private void showTitleBlink( ) {
        if ( ( blinkTimer != null ) && ( timeCurrentView != null ) ) {
            blinkTimer.stop( );
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * A negative index, such as -1 for no position, is ignored.
     */
    @Override
    public final void onItemClick( int index ) {
        if ( index < 0 ) {
            return;
        }

        playTrackAt( index );

        getAnalyticsEventName( );
        getActivityTitleForAnalytics( );
    }

    /**
     * The menu group id names the action and the item id carries the track index, which
     * onContextItemSelected reads back: 6 is info, 1 ringtone, 2 notification sound, 3 alarm and 4
     * share. An invalid index builds no menu.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int index ) {
        if ( ( playlist == null ) || !playlist.isValidIndex( index ) ) {
            return;
        }

        // Each action uses its own menu group.
        AudioItem item = playlist.getItem( index );
        if ( item != null ) {
            menu.setHeaderTitle( item.title );

            // Get Track Info...
            menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
        }
        else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // Set as ringtone is offered only on devices with telephony, matching the check in
        // setRingtone.
        if ( allowRingtone && hasTelephony( ) ) {
            // Set as Ringtone
            menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
        }

        if ( allowNotificationSound ) {
            // Set as Notification Sound
            menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( allowAlarmSound ) {
            // Set as Alarm Sound
            menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
        }

        if ( allowShare ) {
            menu.add( 4, index, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor( ) {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray( ) {
        // Class names of possible parent screens, read from a resource array.
        return getResources( ).getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity( ) {
        return false;
    }

    @Override
    protected boolean isParentReachable( ) {
        return featureChecker.isEnabled( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled( ) {
        return true;
    }

    /**
     * Back from the write-settings page, the decision rests on canWriteSettings rather than
     * resultCode. When access is now granted and a request is pending, the storage step runs with
     * the same code and index; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case REQUEST_SHOW_WRITE_SETTINGS:
                if ( canWriteSettings( ) ) {
                    if ( ( pendingRequestCode != -1 ) && ( pendingRequestExtra != -1 ) ) {
                        requestStoragePermissionAndSet( pendingRequestCode, pendingRequestExtra );
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed( ) {
        super.onBackPressed( );
    }

    /**
     * Handles the player buttons and indicators. Play, pause and stop go to the service as
     * intents, while prev and next do so only while this playlist is playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands our playlist to the service and starts at its current index (0 without a
        // playlist), so a track chosen with prev or next while idle is the one that plays.
        if (id == R.id.play) {
            // Get the current position and start playing
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause if playing, and play if paused
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop the current track
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // When this playlist isn't playing, only our playlist's cursor moves and the rows
                // are redrawn, with no playback.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged( );
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged( );
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                }
            }
        } else if (id == R.id.indicator_shuffle)  {
            Playlist.ShuffleMode indicatorMode;
            Playlist.ShuffleMode indeterminateMode;
            String indeterminateText;

            // Toggles the mode: SEQUENTIAL goes to SHUFFLE and any other mode to SEQUENTIAL, with
            // a toast naming the new state.
            indicatorMode = getShuffleMode( );
            if ( indicatorMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                indeterminateMode = Playlist.ShuffleMode.SHUFFLE;
                indeterminateText = getString( R.string.audio_shuffle_is_on );
            }
            else {
                indeterminateMode = Playlist.ShuffleMode.SEQUENTIAL;
                indeterminateText = getString( R.string.audio_shuffle_is_off );
            }

            setShuffleMode( indeterminateMode, indeterminateText);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode indicatorMode;
            Playlist.RepeatMode indeterminateMode;
            String indeterminateText;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unknown mode changes nothing.
            indicatorMode = getRepeatMode( );
            switch ( indicatorMode ) {
                case OFF:
                    indeterminateMode = Playlist.RepeatMode.ONE_TRACK;
                    indeterminateText = getString( R.string.repeating_current_song );
                    break;
                case ONE_TRACK:
                    indeterminateMode = Playlist.RepeatMode.ALL_TRACKS;
                    indeterminateText = getString( R.string.repeating_all_songs );
                    break;
                case ALL_TRACKS:
                    indeterminateMode = Playlist.RepeatMode.OFF;
                    indeterminateText = getString( R.string.repeat_is_off );
                    break;
                default:
                    return;
            }
            setRepeatMode( indeterminateMode, indeterminateText);
        }
    }

    /**
     * The item id is the track index, or -1 for items not tied to a track, and the group id picks
     * the action.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int index = item.getItemId( );
        if ( index == -1 ) {
            // Not a track item
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId( );

        switch ( groupId ) {
            case 6: /* Track Info */
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null ) {
                        track.type.isLiveStream( );
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // for dialog 3 reads it to start the lookup.
                        pendingTrackItem = track;
                        showDialog( GETTING_TRACK_INFO_DIALOG );
                    }
                }
                break;

            case 1: /* Set as Ringtone */
                if ( allowRingtone ) {
                    // Set-as actions pass through two steps, write-settings access and then
                    // storage permission, each with a code equal to the group id and the index as
                    // its extra.
                    if ( canWriteSettings( ) ) {
                        requestStoragePermissionAndSet( 1, index );
                    }
                    else {
                        requestWriteSettingsPermission( 1, index );
                    }
                }
                break;

            case 2: /* Set as Notification Sound */
                if ( allowNotificationSound ) {
                    if ( canWriteSettings( ) ) {
                        requestStoragePermissionAndSet( 2, index );
                    }
                    else {
                        requestWriteSettingsPermission( 2, index );
                    }
                }
                break;

            case 3: /* Set as Alarm Sound */
                if ( allowAlarmSound ) {
                    if ( canWriteSettings( ) ) {
                        requestStoragePermissionAndSet( 3, index );
                    }
                    else {
                        requestWriteSettingsPermission( 3, index );
                    }
                }
                break;

            case 4: /* Share */
                if ( allowShare ) {
                    Intent intent = null;
                    String message;
                    AudioItem track;
                    if ( playlist != null ) {
                        track = playlist.getItem( index );
                        if ( track != null ) {
                            // Falls back to the app label when describeTrack gives an empty text.
                            message = describeTrack( track );
                            if ( message.length( ) == 0 ) {
                                message = getString( R.string.listening_to, AppLabels.getLabel( this, defaultColor ) );
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, message );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show( );
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                    }
                    if ( intent != null ) {
                        startActivity( intent );
                    }
                }
                break;

            // Builds a PendingIntent that plays this track through AudioService, carrying the
            // playlist id, the manager prefix, the title and a nested PendingIntent that reloads
            // the playlist file. The cache then downloads the file with that intent attached.
            // Without a connected cache service, the request goes out as a DOWNLOAD intent with
            // AUTOPLAY set to true.
            case 11: /* Download and play */
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null && track.isDownloadable( ) && !track.type.isLiveStream( ) ) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since the
                        // system hands back an existing PendingIntent for the same code and an
                        // equal intent, keeping that one's extras.
                        int requestCode = IdGenerator.next( );
                        Playlist currentPlaylist = playlist;
                        String name = track.title;
                        Intent svc = new Intent( "com.prideno.sabaatiton.audio.action.PLAY", null, this, AudioService.class );
                        svc.putExtra( "com.prideno.sabaatiton.extra.TRACK_INDEX", index );
                        svc.putExtra( "com.prideno.sabaatiton.extra.PLAYER_TYPE", 0 );
                        if ( currentPlaylist != null ) {
                            svc.putExtra( "com.prideno.sabaatiton.extra.PLAYLIST_ID", currentPlaylist.id );
                        }
                        svc.putExtra( "com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix( ) );
                        if ( name != null && ! name.isEmpty( ) ) {
                            svc.putExtra( "com.prideno.sabaatiton.extra.TITLE", name );
                        }
                        Intent load = createPlaylistLoadIntent( "Audio" + getSectionId( ) + "_playlist.json" );
                        svc.putExtra( "com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next( ), load, 0 ) );
                        PendingIntent pendingResult = PendingIntent.getService( this, requestCode, svc, 0 );
                        // A null PendingIntent ends the action with a toast; returning true still
                        // marks the item as handled.
                        if ( pendingResult == null ) {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show( );
                            return true;
                        }

                        if ( audioCacheService != null ) {
                            // pendingResult goes along with the request, as the AUTOPLAY_INTENT
                            // extra does in the intent fallback below.
                            audioCacheService.requestDownload( track.uri, false, true, pendingResult );
                        }
                        else {
                            Intent serviceIntent = new Intent( "com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
                            serviceIntent.putExtra( "com.prideno.sabaatiton.extra.FROM_URI", track.uri );
                            serviceIntent.putExtra( "com.prideno.sabaatiton.extra.AUTOPLAY", true );
                            serviceIntent.putExtra( "com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", pendingResult );
                            startService( serviceIntent );
                        }

                        getAnalyticsEventName( );
                        getActivityTitleForAnalytics( );
                    }
                }
                break;

            // Downloads without playing; live streams and tracks that can't be downloaded are
            // skipped.
            case 12: /* Download to cache */
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null && track.isDownloadable( ) && !track.type.isLiveStream( ) ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download( track.uri );
                        }
                        else {
                            Intent intent = new Intent( "com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
                            intent.putExtra( "com.prideno.sabaatiton.extra.FROM_URI", track.uri );
                            intent.putExtra( "com.prideno.sabaatiton.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                break;

            // Cancelling works only through a connected cache service; there is no intent fallback
            // here.
            case 13: /* Cancel download */
                if ( ( playlist != null ) && ( audioCacheService != null ) ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null ) {
                        audioCacheService.cancelDownload( track.uri );
                    }
                }
                break;

            case 14: /* Play */
            case 15:
                playTrackAt( index );
                getAnalyticsEventName( );
                getActivityTitleForAnalytics( );
                break;

            // Pause and stop act only when this playlist is playing and the row is its current
            // track, so the menu on any other row does nothing.
            case 16: /* Pause */
                if ( ( audioService != null ) && ( playlist != null )
                        && playlist.isSamePlaylist( audioService.getPlaylist( ) ) && playlist.isCurrentIndex( index ) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    Intent svc = new Intent( audioService.getPauseAction( ), null, this, audioService.getClass( ) );
                    startService( svc );
                }
                break;

            case 17: /* Stop */
                if ( ( audioService != null ) && ( playlist != null )
                        && playlist.isSamePlaylist( audioService.getPlaylist( ) ) && playlist.isCurrentIndex( index ) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    Intent svc = new Intent( audioService.getStopAction( ), null, this, audioService.getClass( ) );
                    startService( svc );
                }
                break;

            // Seeks to 0 when the row is the current track of this playlist. The stored progress
            // for the track's URI is reset whenever a cache service is connected, and the rows are
            // redrawn when either step happened.
            case 18: /* Reset position */
                if ( ( audioService != null ) && ( playlist != null ) ) {
                    boolean refreshList = false;
                    if ( playlist.isSamePlaylist( audioService.getPlaylist( ) ) && playlist.isCurrentIndex( index ) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );

                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getUri( index ), 0 );
                        }

                        refreshList = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.setProgress( playlist.getUri( index ), 0 );
                        refreshList = true;
                    }

                    if ( refreshList ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                }
                break;

            // Deletes the cached file through the connected service, or with a DELETE intent when
            // none is connected.
            case 19: /* Delete Cache */
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCache( track.uri );
                        }
                        else {
                            Intent intent = new Intent( "com.prideno.sabaatiton.AudioCache.action.DELETE", null, getApplicationContext( ), AudioCacheService.class );
                            intent.putExtra( "com.prideno.sabaatiton.extra.FROM_URI", track.uri );
                            startService( intent );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( item );
        }

        return true;
    }

    /**
     * Sets up the screen in order: toolbar title, inflated music controls, button listeners, list
     * and layout manager, restored state, the launch extra, then the playlist. The autoplay extra
     * is read only on a fresh start, so a rotation doesn't start the track again.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( getActivityTitleId( ) );

        // Inflate the music controls, hiding the stub if inflation fails.
        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId( -1 );

            View musicControlsView = stub.inflate( );
            if ( musicControlsView == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // Wire up the player buttons
        if ( playButton == null ) {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button;
        button = ( ImageButton ) findViewById( R.id.prev );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        button = ( ImageButton ) findViewById( R.id.next );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        button = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        button = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        // Initialize the RecyclerView
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        // Declares that item changes don't alter the RecyclerView's own size, so it can skip
        // resizing itself.
        recyclerView.setHasFixedSize( true );

        // Initialize the layout manager
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( defaultColor == -1 ) {
            defaultColor = AppLabels.getDefaultLabel( this );
        }

        boolean showingTrack = false;
        if ( savedInstanceState != null ) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A shown or pending track-info dialog makes the playlist load below use a maximum age
            // of 0.
            showingTrack = showingTrackInfo || ( pendingTrackItem != null );
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }
            // The spinner, refresh item and expandability are restored so the menu built next
            // matches the state before the rotation.
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent( );
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        pendingRefresh = false;
        // When the manager is idle, an expandable section loads through it, and any other section
        // is built here at once from the resource arrays and shown. When the manager is busy, only
        // the flags are set, and the awaited broadcast brings the playlist.
        if ( ! isPlaylistManagerLoadingOrExpanding( ) ) {
            playlistExpandable = Playlist.isExpandable( this, getTrackTypesId( ), getTrackFilesId( ) );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                long expirationInterval = AlarmManager.INTERVAL_DAY;
                if ( showingTrackInfo || showingTrack ) {
                    expirationInterval = 0;
                }
                loadPlaylist( expirationInterval );
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Audio" + getSectionId( ) + "/playlist_1002395_794668_" + getSectionId( );
                expander = expander.fromResources( this, getTrackFilesId( ),
                        getTrackTitlesId( ), getTrackDescriptionsId( ),
                        getTrackTypesId( ) );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode( );
                expander.repeatMode = getRepeatMode( );
                expander.id = getClass( ).getName( );
                playlist = expander.build( );
                refreshPlaylistView( );
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags come from the resources; after
            // a rotation they were restored above.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this, getTrackTypesId( ), getTrackFilesId( ) );
                needRefreshAction = playlistExpandable;
            }
            if ( isPlaylistManagerExpanding( ) ) {
                showRefreshProgress( );
            }
        }

        // Set the STREAM_MUSIC volume control as default for this activity
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Load the banner ad.
        LinearLayout contentAdLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, contentAdLayout );

        // Get the display rotation so we can tell if it changes.
        WindowManager windowManager = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );

        Display display = windowManager.getDefaultDisplay( );
        if ( display != null ) {
            displayRotation = display.getRotation( );
        }

        // Theme colors apply now; onToolbarSwatchReady may replace them later.
        applyThemeColors1( -1 );
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it, and both
     * OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate spinner whose cancel
     * stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;

        switch ( id ) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( ) {
                    @Override
                    public final void onClick( DialogInterface dialog, int id ) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener( new DialogInterface.OnCancelListener( ) {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                }).create( );

                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog( this );
                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        // removeDialog drops the managed instance, so the next showDialog(3)
                        // builds a fresh dialog and prepares it again. With no task running,
                        // cancelling only closes the dialog.
                        if ( metadataTask != null ) {
                            metadataTask.cancel( true );
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog( GETTING_TRACK_INFO_DIALOG );
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the bar with its icon, or removed when showShareAction is off.
     * The refresh item stays only when needRefreshAction is set, and a spinner asked for before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater( );
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( showShareAction ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshSpinning ) {
                showRefreshProgress( );
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad( ) {
        super.onDelayedAdLoad( );

        LinearLayout contentAdLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, contentAdLayout );
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy( ) {
        if ( metadataTask != null ) {
            metadataTask.cancel( true );
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy( );
    }

    /**
     * Share prefers the service's now-playing text when the service has a track, appending the URI
     * when it is shareable. For example, text "Song" and a shareable URI give listening_to("Song")
     * followed by a space and the URI. Without a service track it describes our current item, and
     * an empty result falls back to the app label.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean gotItem   = false;

        int id = item.getItemId( );
        if ( id == R.id.stop ) {
            // Stop the current track
            if ( audioService != null ) {
                Intent intent = new Intent( audioService.getStopAction( ), null, this, audioService.getClass( ) );
                startService( intent );
            }

            gotItem = true;
        }
        else if ( id == R.id.refresh ) {
            // The list position is saved first so refreshPlaylistView can scroll back to it once
            // the expanded playlist arrives.
            savePlaybackState( );
            expandPlaylist( );

            getAnalyticsEventName( );
            getActivityTitleForAnalytics( );
            gotItem = true;
        }
        else if ( id == R.id.goto_current_track ) {
            // Only shows the no_current_track toast; the list doesn't scroll.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show( );

            gotItem = true;
        }
        else if ( id == R.id.shuffle_mode_off ) {
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
        }
        else if ( id == R.id.shuffle_mode_on ) {
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
        }
        else if ( id == R.id.repeat_mode_off ) {
            // Repeat choices need a playlist; without one they fall through to the base class.
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null );
                gotItem = true;
            }
        }
        else if ( id == R.id.repeat_mode_single ) {
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                gotItem = true;
            }
        }
        else if ( id == R.id.repeat_mode_all ) {
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                gotItem = true;
            }
        }
        else if ( id == R.id.share ) {
            String shareMessage = "";
            Intent intent = null;

            if ( ( audioService != null ) && audioService.hasTrack( ) ) {
                String description = audioService.getNowPlayingText( );
                if ( ( description != null ) && ( description.length( ) > 0 ) && !description.equals( getString( R.string.no_track ) ) ) {
                    description = getString( R.string.listening_to, description );
                    shareMessage = description;
                }
                AudioItem track = audioService.getCurrentItem( );
                if ( track != null && track.hasShareableUri( ) ) {
                    description = shareMessage;
                    if ( description.length( ) > 0 ) {
                        description += " ";
                    }
                    description += track.uri;
                    shareMessage = description;
                }
            }
            else {
                if ( playlist != null ) {
                    int index = playlist.getCurrentIndex( );
                    if ( index != -1 ) {
                        AudioItem track = playlist.getCurrentItem( );
                        shareMessage = describeTrack( track );
                    }
                }
            }
            if ( shareMessage.length( ) == 0 ) {
                shareMessage = getString( R.string.listening_to, AppLabels.getLabel( this, defaultColor ) );
            }

            intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, shareMessage );
            startActivity( intent );

            gotItem = true;
        }

        if ( !gotItem) {
            if ( super.onOptionsItemSelected(item) ) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Saves the list position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause( ) {
        super.onPause( );

        savePlaybackState( );
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title, artist, album, year, stream details and description, hiding
     * the heading, line and text of each empty part; an empty title shows track_has_no_title. For
     * dialog 3, starts the lookup for pendingTrackItem each time the dialog is prepared, including
     * after a rotation restored the pending track.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        // Fill in the dialog contents after the dialog box is created.
        switch ( id ) {
            case TRACK_INFO_DIALOG:
                if ( showingTrackInfo && ( trackInfoView != null ) ) {
                    // Only fill out the fields that have data.
                    TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                    if ( textView != null ) {
                        String title = trackInfoTitle;
                        if ( ( title == null ) || ( title.length( ) == 0 ) ) {
                            title = getString( R.string.track_has_no_title );
                        }
                        textView.setText( title );
                    }

                    // Update the views and if they have no data, hide them.
                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistText = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                    if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length( ) > 0 ) ) {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if ( artistText != null ) {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }
                        if ( artistText != null ) {
                            artistText.setVisibility( View.GONE );
                        }
                    }

                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumText = ( TextView ) trackInfoView.findViewById( R.id.album_text );
                    if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length( ) > 0 ) ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if ( albumText != null ) {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }
                        if ( albumText != null ) {
                            albumText.setVisibility( View.GONE );
                        }
                    }

                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearText = ( TextView ) trackInfoView.findViewById( R.id.year_text );
                    if ( ( trackInfoYear != null ) && ( trackInfoYear.length( ) > 0 ) ) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if ( yearText != null ) {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }
                        if ( yearText != null ) {
                            yearText.setVisibility( View.GONE );
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastText = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length( ) > 0 ) ) {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastText != null ) {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if ( shoutcastText != null ) {
                            shoutcastText.setVisibility( View.GONE );
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
                    if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length( ) > 0 ) ) {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );
                            final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null ) {
                                Runnable r = new Runnable( ) {
                                    @Override
                                    public final void run( ) {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                };
                                // Posted so the scroll runs after layout, restoring the
                                // trackInfoScrollY saved before a rotation.
                                scrollView.post( r );
                            }
                        }
                    }
                    else {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem track = pendingTrackItem;
                if ( track != null ) {
                    // Live streams use StreamInfoTask2 unless the same URI already failed once. In
                    // that case the dialog opens at once with TrackMetadata.empty(), which
                    // showTrackInfo treats as having no stream details.
                    if ( track.type.isLiveStream( ) ) {
                        // If the HTML is the same as one we already couldn't parse, don't bother trying to parse it again.
                        if ( hasNewBadHtml( track.uri ) ) {
                            pendingTrackItem = track;
                            StreamInfoTask2.DownloadListener listener = createStreamInfoListener( track );

                            StreamInfoTask2 streamTask = new StreamInfoTask2( listener );
                            metadataTask = streamTask;
                            streamTask.execute( new String[] { track.uri } );
                        }
                        else {
                            showTrackInfo( track, TrackMetadata.empty( ) );
                        }
                    }
                    else {
                        pendingTrackItem = track;
                        TrackInfoListener listener = createTrackInfoListener( track );

                        // Assets are opened through the AssetManager as a file descriptor for
                        // AssetInfoTask; other non-live tracks go to StreamInfoTask by URI.
                        boolean gotLocal = track.isAsset( );
                        if ( gotLocal ) {
                            AssetInfoTask assetTask = new AssetInfoTask( listener );
                            metadataTask = assetTask;

                            try {
                                String filename = track.uri;
                                String path;
                                // Asset paths are relative to the playlist's folder; a null
                                // or empty folder means the URI is the path itself. Example:
                                // folder "audio" and URI "intro.mp3" give "audio/intro.mp3".
                                if ( ( playlist == null ) || ( playlist.folder == null ) || playlist.folder.equals( "" ) ) {
                                    path = filename;
                                }
                                else {
                                    path = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets( ).openFd( path );
                                assetTask.execute( new AssetFileDescriptor[] { afd } );
                            }
                            catch ( IOException e ) {
                                // On failure the lookup is cleared and the error runnable is
                                // posted, which closes the dialog.
                                e.printStackTrace( );

                                metadataTask = null;
                                pendingTrackItem = null;
                                if ( handler != null ) {
                                    handler.post( createAssetErrorRunnable( track ) );
                                }
                            }
                        }
                        else {
                            StreamInfoTask remoteTask = new StreamInfoTask( listener );
                            metadataTask = remoteTask;
                            remoteTask.execute( new String[] { track.uri } );
                        }
                    }
                }
                else {
                    if ( handler != null ) {
                        handler.post( createNoTrackRunnable( ) );
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored modes. ONE_TRACK
     * and ALL_TRACKS map to their own items, and anything else maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            SubMenu shuffleSubMenu = item.getSubMenu( );
            if ( shuffleSubMenu != null ) {
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem( getShuffleMode( ) == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( shuffleModeMenuItem != null ) {
                    shuffleModeMenuItem.setChecked( true );
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
        if ( repeatMenuItem != null ) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu( );
            if ( repeatSubMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode( );
                int repeatModeId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem( repeatModeId );
                if ( repeatModeMenuItem != null ) {
                    repeatModeMenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Codes 1-3 come from requestStoragePermissionAndSet, and the track index from
     * pendingRequestExtra. A denial or an empty result does nothing more. The pending pair is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case 1:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    // Permission was granted, continue on
                    setRingtone( pendingRequestExtra, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    setRingtone( pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    setRingtone( pendingRequestExtra, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Only expandable sections react: ads refresh, then an EXPANDED manager status starts a new
     * expand and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart( ) {
        super.onRestart( );

        if ( playlistExpandable ) {
            AdManager.refresh( );

            PlaylistStatus status = readPlaylistManagerStatus( );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume( ) {
        super.onResume( );
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance( ) {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance( );
    }

    /**
     * True while the info dialog is open; saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * The scroll offset is read from the live dialog only while it is shown; otherwise no
     * TrackInfoScrollY is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Keep track of certain dialogs so we can reopen them in case of a rotation change.
        if ( pendingTrackItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && ( trackInfoView != null ) ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY( );
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle);
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        String temp = statusText;

        outState.putString( "StatusText", temp);
    }

    /**
     * Reads the player type from preferences, binds the service with a START intent unless it is
     * bound or a bind is pending, and registers each receiver. Registration happens once per
     * start, as onStop unregisters the receivers and nulls them.
     */
    @Override
    protected void onStart( ) {
        super.onStart( );

        playerMode = PodcastPreferences.getPlayerType( this );

        if ( ! playerBound ) {
            if ( ! playerBindPending ) {
                playerBindPending = true;
                Intent intent = new Intent( "com.prideno.sabaatiton.audio.action.START", null, this, AudioService.class );
                intent.putExtra( "com.prideno.sabaatiton.extra.PLAYER_TYPE", 0 );
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
        }

        // Player action names are fixed rather than prefixed by section, so AudioServiceReceiver
        // filters out broadcasts that belong to other playlists.
        if ( audioServiceReceiver == null ) {
            // Set up a receiver to listen for broadcasts
            IntentFilter intentFilter = new IntentFilter( "com.prideno.sabaatiton.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.prideno.sabaatiton.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.prideno.sabaatiton.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.prideno.sabaatiton.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver( );
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            // Set up a receiver to listen for broadcasts from SetRingtoneService
            IntentFilter intentFilter = new IntentFilter( "com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.prideno.sabaatiton.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver( );
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
            }
        }

        // Manager broadcasts carry the section prefix, so only this section's manager reaches this
        // receiver.
        if ( playlistManagerReceiver == null ) {
            // Set up a receiver to listen for broadcasts from PlaylistManager
            IntentFilter intentFilter = new IntentFilter( getPlaylistManagerPrefix( ) + "broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( getPlaylistManagerPrefix( ) + "broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( getPlaylistManagerPrefix( ) + "broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( getPlaylistManagerPrefix( ) + "broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( getPlaylistManagerPrefix( ) + "broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver( );
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
            }
        }

        // Draws from whatever service reference is held now; onServiceConnected draws again once
        // connected.
        updatePlayerUi( );
    }

    private CacheSyncTask cacheTask;
    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds the
     * player, unregisters all three receivers and stops the blink. Cached views are dropped so the
     * next start looks them up again, and the spinner is hidden.
     */
    @Override
    protected void onStop( ) {
        super.onStop( );

        if ( playlistExpandable ) {
            if ( ! isPlaylistManagerSavingOrExpanding( ) ) {
                savePlaylist( );
            }
        }

        if ( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if ( playerBound || playerBindPending ) {
            unbindService( playerConnection );
            playerBound = false;
            playerBindPending = false;
        }

        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver =  null;
        }

        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        showTitleBlink( );
        if ( blinkTimer != null ) {
            blinkTimer.stop( );
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress( );
    }

    @Override
    protected void onUserLeaveHint( ) {
    }

    @Override
    protected void setContentView( ) {
        // Create the view
        setContentView( R.layout.audio_main );
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Background pass over the playlist that lines up each track's cache record with the files on
     * disk and, when the player service is known, with the playing track. It returns whether any
     * record changed, and onPostExecute then redraws the rows. The activity field must be set
     * before execute. The loop checks isCancelled on each track, so cancel(true) from onStop ends
     * it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio563133 activity;

        @Override
        protected final Object doInBackground( Object[] objArr ) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ( currentPlaylist != null && activity.audioCacheService != null ) {
                boolean cacheReadable = NetworkUtils.isCacheReadable( );
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed( );
                if ( activity.audioService != null ) {
                    boolean isCurrent = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist( ) );
                    AudioItem playingItem = isCurrent ? activity.audioService.getCurrentItem( ) : AudioItem.empty( );
                    int count = activity.playlist.size( );
                    for ( int i = 0; i < count && !isCancelled( ); i++ ) {
                        AudioItem track = activity.playlist.getItem( i );
                        if ( track != null ) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameAs( playingItem );
                            // A cached flag whose file is unreadable or gone is cleared. A
                            // DOWNLOADED record without the flag gets flagged if its file exists,
                            // and is otherwise reset to NONE.
                            if ( activity.audioCacheService.isCached( uri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if ( cacheItem.cached ) {
                                    if ( !( cacheReadable && activity.isCachedFileAvailable( cacheItem.fileName ) ) ) {
                                        activity.audioCacheService.setCacheFlag( uri, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( cacheReadable && activity.isCachedFileAvailable( cacheItem.fileName ) ) {
                                        activity.audioCacheService.setCacheFlag( uri, true );
                                    }
                                    else {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading when downloads are allowed. A
                                // record still marked playing or streaming for a track that isn't
                                // the current one is set to STOPPED.
                                if ( downloadAllowed && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( track.isDownloadable( ) && !track.type.isLiveStream( ) ) {
                                        activity.audioCacheService.download( track.uri );
                                    }
                                }
                                else if ( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                                        && ( !isCurrent || !isPlayingTrack ) ) {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if ( isCurrent && isPlayingTrack ) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if ( activity.audioService.isPlaying( ) ) {
                                    if ( activity.audioService.isStreaming( ) ) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if ( !activity.audioService.isPaused( ) ) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus( uri, state );
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the file checks run, and play states aren't
                    // touched.
                    int count = activity.playlist.size( );
                    for ( int i = 0; i < count && !isCancelled( ); i++ ) {
                        AudioItem track = activity.playlist.getItem( i );
                        if ( track != null ) {
                            String uri = track.uri;
                            if ( activity.audioCacheService.isCached( uri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if ( cacheItem.cached ) {
                                    if ( cacheReadable && activity.isCachedFileAvailable( cacheItem.fileName ) ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag( uri, false );
                                }
                                else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( cacheReadable && activity.isCachedFileAvailable( cacheItem.fileName ) ) {
                                        activity.audioCacheService.setCacheFlag( uri, true );
                                    }
                                    else {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // Rows are redrawn only after a pass that wasn't cancelled and changed something.
            if (!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );
            if ( "com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                return;
            }
            if ( "com.prideno.sabaatiton.SetRingtoneService.ERROR".equals( action ) ) {
                return;
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED take the manager's playlist, keep the
     * stored modes, sync it into the service and redraw. NOT_LOADED starts an expand, SAVED is
     * ignored, and ERROR hides the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );
            if ( ( getPlaylistManagerPrefix( ) + "broadcast.PLAYLIST_LOADED" ).equals( action ) ) {
                // Worked out before playlist is replaced, since isSamePlaylist compares against
                // the old playlist.
                boolean audioPlaylistActive = false;
                if ( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist( );
                    // If the AudioService has no playlist yet, treat the current playlist as active.
                    if ( servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist ) ) {
                        audioPlaylistActive = true;
                    }
                }

                // Keep this activity's repeat and shuffle modes on the loaded playlist
                Playlist.RepeatMode prevRepeat = getRepeatMode( );
                Playlist.ShuffleMode prevShuffle = getShuffleMode( );
                Playlist newPlaylist = getPlaylistManagerPlaylist( );
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;

                    syncWithServicePlaylist( playlist );

                    refreshPlaylistView( );

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator( getShuffleMode( ) );
                    updateRepeatIndicator( getRepeatMode( ) );

                    // Writes the loaded list back through the manager, with its modes.
                    savePlaylist( );

                    // audioPlaylistActive can only be true when there is a service, so
                    // audioService is non-null here.
                    if (audioPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi( );

                    if ( audioService != null ) {
                        if ( isPlayingCurrentPlaylist( ) ) {
                            if ( audioService.getPlaybackState( ) == AudioService.PlaybackState.Paused ) {
                                if ( blinkTimer != null ) {
                                    blinkTimer.start( );
                                }
                            }
                        }
                    }
                }
            }
            else if ( ( getPlaylistManagerPrefix( ) + "broadcast.PLAYLIST_NOT_LOADED" ).equals( action ) ) {
                expandPlaylist();
                return;
            }
            else if ( ( getPlaylistManagerPrefix( ) + "broadcast.PLAYLIST_EXPANDED" ).equals( action ) ) {
                // No save happens here, since expandPlaylist asked the manager to save after
                // expanding; the spinner hides even when no playlist arrived.
                boolean audioPlaylistActive = false;
                if ( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist( );
                    // If the AudioService has no playlist yet, treat the current playlist as active.
                    if ( servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist ) ) {
                        audioPlaylistActive = true;
                    }
                }

                // Keep this activity's repeat and shuffle modes on the expanded playlist
                Playlist.RepeatMode prevRepeat = getRepeatMode( );
                Playlist.ShuffleMode prevShuffle = getShuffleMode( );
                Playlist newPlaylist = getPlaylistManagerPlaylist( );
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;

                    syncWithServicePlaylist( playlist );

                    refreshPlaylistView( );

                    updateShuffleIndicator( getShuffleMode( ) );
                    updateRepeatIndicator( getRepeatMode( ) );

                    if (audioPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress( );
            }
            else {
                if ( ( getPlaylistManagerPrefix( ) + "broadcast.PLAYLIST_SAVED" ).equals( action ) ) {
                    return;
                }
                else {
                    if (( getPlaylistManagerPrefix( ) + "broadcast.ERROR" ).equals(action)) {
                        // Get the PlaylistStatus
                        String strStatus = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");
                        if (strStatus == null) {
                            return;
                        }

                        // valueOf throws on a name that isn't in PlaylistStatus.
                        PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while this playlist is the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );

            if ( ! isPlayingCurrentPlaylist( ) ) {
                return;
            }

            // The STATE extra names a PlaybackState constant, and valueOf throws on null or an
            // unknown name. Stopped resets the position and time and blanks the title unless it
            // already says no_track. Playing redraws the player, Paused starts the blink, and
            // Preparing shows the now-playing text with the pause button and a zeroed time. The
            // rows are redrawn after every state.
            if ( "com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals( action ) ) {
                String state = intent.getStringExtra( "com.prideno.sabaatiton.extra.STATE" );
                intent.getIntExtra( "com.prideno.sabaatiton.extra.PLAYER_TYPE", 0 );

                AudioService.PlaybackState eventState = AudioService.PlaybackState.valueOf( state );
                switch (eventState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        showTitleBlink( );
                        if ( statusText != null && ( ! statusText.equals( getString( R.string.no_track ) ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        updatePlayerUi( );
                        updatePlayPauseButtons(true);
                        showTitleBlink( );
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinkTimer != null ) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText( ) );
                        }
                        updatePlayPauseButtons( true );
                        showTitleBlink( );
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged( );
                }

                return;
            }

            // Moves the seek bar and time to the broadcast position, which defaults to 0; nothing
            // happens without a seek bar.
            if ( "com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {
                    int position = intent.getIntExtra( "com.prideno.sabaatiton.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }

                return;
            }

            // An empty text becomes no_track. With the player stopped and some title showing, the
            // title is blanked instead of taking the new text.
            if ( "com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlayingText = intent.getStringExtra( "com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT" );
                if ( nowPlayingText == null || nowPlayingText.length( ) == 0 ) {
                    nowPlayingText = getString( R.string.no_track );
                }
                else if ( audioService != null ) {
                    if ( audioService.getPlaybackState( ) == AudioService.PlaybackState.Stopped ) {
                        if ( ( statusText != null ) && ( ! statusText.equals( getString( R.string.no_track ) ) ) ) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle( nowPlayingText );
                return;
            }

            if ( "com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals( action ) ) {
                return;
            }

            // The error message replaces the title; a missing message leaves the title as it is.
            if ( "com.prideno.sabaatiton.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "com.prideno.sabaatiton.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    setTrackTitle( errorMessage );
                }

                return;
            }
        }
    }
}
