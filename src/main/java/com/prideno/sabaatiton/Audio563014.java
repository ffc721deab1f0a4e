/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, sends play, pause, stop,
 * next and previous commands to AudioService as intents, and mirrors the service's state in the
 * seek bar, time views, title and play/pause buttons. It binds AudioService in onStart and unbinds
 * in onStop, and in the same pair of callbacks it registers and releases the local broadcast
 * receivers for service, ringtone and playlist-manager events. The Playlist object is shared with
 * the service: when the bound service already holds the same playlist the activity adopts the
 * service's object, and when it holds none it receives the activity's. Playlists that need
 * expansion are loaded, expanded and saved asynchronously by Audio563014_PlaylistManager, with a
 * refresh spinner while expanding. Context-menu actions cover track info dialogs, setting a track
 * as a ringtone, notification or alarm sound through a two-step permission flow, sharing, and
 * download or cache operations through AudioCacheService.
 */
package com.prideno.sabaatiton;

import android.Manifest;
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

/**
 * The activity is the click listener for the transport and mode buttons wired in onCreate. It also
 * implements the adapter's item-click and context-menu listener interfaces, and
 * refreshPlaylistView passes it to the PlaylistAdapter constructor, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio563014 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Whether the playlist has items that must be expanded
    private boolean playlistExpandable;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the feature named "material" is enabled for this context.
     */
    private static AndromoActivity.FeatureChecker activityHelper = new AndromoActivity.FeatureChecker();
    private static boolean enabled = true;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * This flag and ringtoneEnabled, alarmSoundEnabled and shareEnabled are each read twice:
     * onCreateItemContextMenu adds the matching menu entry only when the flag is set, and
     * onContextItemSelected ignores a selection of that group when it is cleared.
     */
    private boolean notificationSoundEnabled = true;
    /**
     * Gates context-menu group 3, whose request code 3 becomes sound type 4 in
     * handleSetSoundRequest and onRequestPermissionsResult.
     */
    private boolean alarmSoundEnabled = true;
    /**
     * Gates context-menu group 4, which builds a plain-text ACTION_SEND intent describing one
     * playlist row.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share item, pinned with
     * SHOW_AS_ACTION_ALWAYS, or removes it from the inflated menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * -1 means not yet chosen; onCreate replaces it with AppLabels.getDefaultLabel, and both share
     * paths pass it to AppLabels.getLabel to build the fallback "listening to" text when a track
     * yields no description.
     */
    int appColor = -1;

    // Cached request code and item of the requested ringtone, notification or alarm sound
    private int pendingRequestCode = -1, pendingSoundType = -1;

    // Set while the activity is retaining its state across a configuration change
    private boolean retainingConfig;

    // This is the recycler view that we use to display the playlist
    protected RecyclerView recyclerView;
    // For the recycler
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType = PlayerType.STREAM;

    // This is used for showing short messages
    private Toast toast = null;

    // Text colors for primary and secondary controls
    private int primaryColor = -536870913;
    /**
     * primaryColor and secondaryColor start from the same constant and are replaced by
     * applyToolbarTheme, first from onCreate and again from onToolbarSwatchReady. secondaryColor
     * is always derived there from primaryColor, so primaryColor must be settled first.
     */
    private int secondaryColor = -536870913;

    // This is needed to manage the progress indicator that we display while expanding the playlist
    private MenuItem refreshMenuItem;

    // This is shared between the audio service and this activity
    private Playlist playlist;

    // Pending auto-play from the start of the playlist or from a given track
    private boolean autoPlayPending;
    /**
     * -1 means no track was requested. A fresh launch reads it from the "AutoPlayTrack" extra;
     * whichever of onServiceConnected or refreshPlaylistView first runs with both a service and a
     * playlist consumes it and resets it to -1. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;

    // Whether the options menu must contain the refresh item
    private boolean refreshNeeded;

    // Tells whether the refresh menu item is supposed to show progress
    private boolean refreshSpinnerActive;

    // Services
    private AudioCacheService audioCacheService;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; neither
     * onServiceDisconnected nor the unbind in onStop clears it, so code checks it for null rather
     * than relying on serviceBound.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected until the next onServiceDisconnected or onStop; playTrack
     * checks it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Tracks cacheConnection's connection state only; the cache calls in this class test
     * audioCacheService for null instead.
     */
    private boolean cacheBound;
    /**
     * Set before each bindService call so onStart does not issue a second bind while one is in
     * flight. onServiceConnected does not clear it; it stays set until onStop resets both flags
     * after unbinding.
     */
    private boolean serviceBinding = false;

    private AudioCacheApi cacheClient;

    // These are the UI widgets that we manage dynamically
    private TextView trackTitleView, currentTimeView, totalTimeView;

    // This is the UI seek bar widget that we must keep updated
    private SeekBar seekBar;

    // If this is true then we are showing the Track Info dialog
    boolean trackInfoShowing;

    // Fields used to fill in the track info dialog
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * fillTrackInfo sets artist, album and year to empty strings and takes the description from
     * the item, so dialogs it fills show the title, the stream status block and the description at
     * most.
     */
    String trackInfoDescription;

    // Scroll position of the track info dialog
    int trackInfoScrollY;

    // If this non-null then we are doing a background download of track info for the item
    AudioItem pendingTrackInfoItem;

    // This is the background task for loading track info
    TrackInfoTask trackInfoTask;

    // This is the view for the track info
    private View trackInfoView;

    /**
     * Holds the URI for which live-stream info is not fetched: isNewBadHtml compares against it,
     * and onPrepareDialog opens the dialog with empty metadata instead of starting a task when the
     * URIs match. It survives recreation under the key "LastBad7Html", and volatile makes a write
     * on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // The text shown in the track title view
    private String statusText;

    /**
     * Obtained in onCreate, before onStart registers the three receivers with it; these are
     * process-local broadcasts, so only senders inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Receivers for broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start/stop cycle holds exactly one registration of
     * each.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // This task scans the playlist and synchronizes cache flags and states with cache data for each item
    private CacheSyncTask cacheSyncTask;

    private int displayRotation = -1;

    // These fields are used to manage the player buttons
    private ImageButton playButton, pauseButton;

    // This is the color of the toolbar and media controls bar
    int toolbarColor;

    // Whether the current time view is hidden by the blinking animation
    private boolean timeHidden = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the failure paths of onPrepareDialog post through it.
     */
    private final Handler handler = new Handler();

    /**
     * On bind it captures the service, refreshes the controls, restarts the paused blink,
     * reconciles the playlists and then performs any pending auto-play, in that order, so
     * playTrack sees the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes out of the binder's serviceRef; the null checks that follow allow
            // for get() returning null, in which case only the control refresh and the indicator
            // update take effect.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service holds a non-empty playlist that isSamePlaylist
                // matches, and the activity adopts the service's object; it holds a non-empty
                // different playlist, which is left untouched; or it holds none or an empty one,
                // and it is given the activity's playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here both sides share one Playlist instance, so index and mode
                        // changes made by either are seen by the other; the adapter is pointed at
                        // the same object so it displays the service's current track.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play happens only once the service and the playlist are both available. An
                // explicit track index wins over the plain pending flag, and both are cleared so a
                // later reconnect does not replay: with autoPlayTrackIndex 4, track 4 plays and
                // the index returns to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes when no preferences object is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };

    /**
     * On connection it keeps the cache service for the direct-call paths in the context menu and
     * in CacheSyncTask; while audioCacheService is null those paths send intents to
     * AudioCacheService instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file name is set before loadAndMerge reads this activity's own cache
            // file, so the merge happens with "audio_cache.dat" already chosen.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio563014_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    // This object manages the blinking of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible and records the
            // new state in timeHidden; while the view has not been looked up the tick does
            // nothing.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Self-rescheduling poll: each run copies the service position to the seek bar and
            // time view, then posts itself again 1000 ms later while isPlaying is true. The loop
            // ends on the first tick after playback stops, or once onStop nulls seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means no position is known and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio563014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Hands the parent class the names from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reported reachable only when the static checker says the "material"
        // feature is enabled.
        return activityHelper.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. The permission is re-checked with canWriteSettings instead
     * of reading resultCode, and a parked request is retried through handleSetSoundRequest, which
     * may still ask for the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check to see if permission has been granted... if so, we need to retry the operation
            if (canWriteSettings()) {
                // -1 in either cached value means no request is waiting to be retried.
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    handleSetSoundRequest(pendingRequestCode, pendingSoundType);
                }
            } else {
                // Discard call information
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        // Let parent handle whatever it handles
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Transport commands reach the service as intents through
     * startService, and while the service is not bound the play, pause and stop buttons do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        // No need to do anything for null arguments
        if (view == null) {
            return;
        }

        // Get the action
        int id = view.getId();

        if (id == R.id.play) {
            // If service is started then create play intent and dispatch
            if (audioService != null) {
                // Set active playlist just in case
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Start service intent
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback resumes at the playlist's current index, which playTrack or the local
                // prev/next path last set, or at 0 without a playlist; every PLAYER_TYPE extra
                // sent from this class is 0.
                intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
                // startService delivers the command to the running service as an intent rather
                // than as a direct method call on the bound object.
                startService(intent);

                // Build analytics message
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            // If service is started then create pause intent and dispatch
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            // If service is started then create stop intent and dispatch
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // If audio player is current then send previous intent
            if (!isPlayingCurrentPlaylist()) {
                // Reached when the service is unbound or on another playlist: prev only moves this
                // playlist's cursor and redraws the rows; the service is told only when it is
                // playing this playlist.
                if (playlist != null) {
                    playlist.previous();
                    // Refresh playlist view (manually since it is not linked to audio player)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.next) {
            // If audio player is current then send next intent
            if (!isPlayingCurrentPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Refresh playlist view (manually since it is not linked to audio player)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button alternates
            // between the two modes and shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; two taps
            // from OFF leave ALL_TRACKS set, persisted and announced by toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Row entries are added with the playlist index as item id and the action as group id, so the
     * id here is a track index and the group picks the action. Groups 1 to 4 and 6 are the entries
     * onCreateItemContextMenu adds; groups 11 to 19 cover download, playback and cache actions;
     * anything else goes to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Get the item
        int itemNumber = menuItem.getItemId();

        // If function not implemented, let parent handle it
        if (itemNumber == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Get group ID
        int groupId = menuItem.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemNumber);
                if (item != null) {
                    item.type.isLiveStream();
                    // The item is stored before showDialog(3) because onPrepareDialog for the
                    // progress dialog reads pendingTrackInfoItem to start the fetch.
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        // Handle item selection
        switch (groupId) {
            // Group 1, the ringtone, needs the write-settings permission first; without it the
            // request is parked, the user is sent to the system settings screen, and
            // onActivityResult retries it.
            case 1:
                if (ringtoneEnabled) {
                    // This might produce a permission request dialog
                    if (canWriteSettings()) {
                        handleSetSoundRequest(1, itemNumber);
                    } else {
                        requestWriteSettingsPermission(1, itemNumber);
                    }
                }
                return true;

            // Group 2 follows the same path for a notification sound.
            case 2:
                if (notificationSoundEnabled) {
                    // This might produce a permission request dialog
                    if (canWriteSettings()) {
                        handleSetSoundRequest(2, itemNumber);
                    } else {
                        requestWriteSettingsPermission(2, itemNumber);
                    }
                }
                return true;

            // Group 3 follows the same path; its request code 3 becomes sound type 4, the alarm
            // label in getSoundTypeLabel.
            case 3:
                if (alarmSoundEnabled) {
                    // This might produce a permission request dialog
                    if (canWriteSettings()) {
                        handleSetSoundRequest(3, itemNumber);
                    } else {
                        requestWriteSettingsPermission(3, itemNumber);
                    }
                }
                return true;

            // Group 4 shares one row as plain text; an error toast appears instead when there is
            // no playlist or the index has no item.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    // Get the selected item
                    int errorMessageId = -1;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemNumber);
                        if (item != null) {
                            // Create the track description
                            String trackDesc = buildTrackDescription(item);
                            // An empty description falls back to "listening to" with the app label
                            // chosen by appColor.
                            if (trackDesc.length() == 0) {
                                trackDesc = getString(R.string.listening_to, AppLabels.getLabel(this, appColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    // If we got an error then display an error message
                    if (errorMessageId != -1) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }

            // Group 11 asks for the track to be downloaded and played once the file is ready; rows
            // that are live streams or not downloadable are ignored.
            case 11: {
                // Play after downloading
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemNumber);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier ones
                        // built from an equal intent, which PendingIntent.getService would
                        // otherwise return and reuse.
                        final int requestCode = IdGenerator.next();
                        final Playlist activePlaylist = playlist;
                        final String itemTitle = item.title;

                        // Create an intent that will start playback when the file is ready
                        Intent playIntent = new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", itemNumber);
                        playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);

                        if (activePlaylist != null) {
                            playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_ID", activePlaylist.id);
                        }

                        // Besides the track index, the intent carries the manager prefix, a
                        // non-empty title if there is one, and a pending intent that loads
                        // "Audio563014_playlist.json" through the playlist manager.
                        playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX", Audio563014_PlaylistManager.getPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.prideno.sabaatiton.extra.TITLE", itemTitle);
                        }

                        Intent playlistLoadIntent = Audio563014_PlaylistManager.createLoadIntent(this, "Audio563014_playlist.json");
                        // A second fresh request code keeps the load intent's PendingIntent
                        // separate from the play one.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        // Create a pending intent that will be sent by the download service
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means nothing can be handed to the download, so an
                        // error toast is shown instead.
                        if (intent != null) {
                            // Start the download
                            if (audioCacheService != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // the autoplay flag and the play PendingIntent as extras.
                                audioCacheService.requestDownload(item.uri, false, true, intent);
                            } else {
                                Intent downloadIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }

                            // Send analytics information
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }

                return true;
            }

            // Group 12 downloads without autoplay, directly through the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // Download item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemNumber);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }

                return true;
            }

            case 13: {
                // Cancel the download
                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback for this action.
                    AudioItem item = playlist.getItem(itemNumber);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }

                return true;
            }

            // Groups 14 and 15 both play the chosen row at once.
            case 14:
            case 15: {
                // Play track right away
                playTrack(itemNumber);

                // Send analytics information
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();

                return true;
            }

            // Group 16 pauses only when the service is on this playlist and the chosen row is its
            // current track; otherwise the selection is consumed with no effect.
            case 16: {
                // If we are playing the same playlist and this track
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
                    // Pause audio via intent
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }

                return true;
            }

            // Group 17 stops under the same condition as the pause action.
            case 17: {
                // If we are playing the same playlist and this track
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
                    // Stop audio via intent
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }

                return true;
            }

            // Group 18 rewinds: for the current track of the service's playlist it seeks to 0 and
            // clears stored progress; for any other row it clears stored progress only when the
            // cache service is bound. flag records whether anything changed, so the rows are
            // redrawn only then.
            case 18: {
                boolean flag = false;
                if ((audioService != null) && (playlist != null)) {
                    // If we are playing the same playlist and this track
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemNumber), 0);
                        }

                        flag = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemNumber), 0);
                        flag = true;
                    }

                    if (flag) {
                        // Refresh recycler to update cache icon
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;
            }

            // Group 19 deletes the cached copy directly when the cache service is bound, otherwise
            // through a DELETE intent to AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemNumber);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent deleteFileIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteFileIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item.uri);
                            startService(deleteFileIntent);
                        }

                        return true;
                    }
                }

                return true;
            }

            default:
                // Let parent handle it
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters below: the broadcast manager is needed by onStart, the controls must be
        // inflated before their buttons are looked up, and the recycler and layout manager must
        // exist before any playlist can be shown.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio563014_activity_title);

        // Initialize UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; with an inflated id of NO_ID the inflated
        // root keeps the id from its own layout file.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get the buttons and add listeners to them
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the -1 sentinel once.
        if (appColor == -1) {
            appColor = AppLabels.getDefaultLabel(this);
        }

        // Restore the track info state
        boolean metadataReceived;
        // metadataReceived ends up true when the info dialog was showing or a track-info fetch was
        // in progress at save time; it makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            metadataReceived = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = metadataReceived;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the AudioItem that we may have been starting to show track info for
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                metadataReceived = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // This is the status text displayed in the track title view
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once and written back into statusText through
            // setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags decide whether onCreateOptionsMenu keeps the refresh item and
            // whether the spinner is attached as soon as the item exists.
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            metadataReceived = false;
        }

        // Read auto-play request
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreating the activity after a
        // rotation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get the playlist from the playlist manager, expanding if necessary
        if (!Audio563014_PlaylistManager.isLoading(this)) {
            // With the playlist manager idle, an expandable playlist is loaded asynchronously and
            // shown when PLAYLIST_LOADED arrives; otherwise the playlist is built synchronously
            // from the resource arrays and shown now.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio563014_track_types, R.array.Audio563014_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge;
                // A normal start accepts a saved playlist up to 24 * 3600 * 1000 = 86,400,000 ms
                // old; restoring track-info state passes 0 instead.
                if (!trackInfoShowing && !metadataReceived) {
                    maxAge = 24L * 3600L * 1000L;
                } else {
                    maxAge = 0;
                }

                startPlaylistLoad(maxAge);

            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name, source, modes and id set here are set the same way in expandPlaylist;
                // id is the activity's class name.
                expander.name = "Audio563014/playlist_1002395_794668_563014";
                expander = expander.fromResources(this, R.array.Audio563014_track_files, R.array.Audio563014_track_titles,
                        R.array.Audio563014_track_descriptions, R.array.Audio563014_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so the rebuilt playlist keeps the user's shuffle
                // and repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();

                // Initialize all of the recycler UI components with the new adapter
                refreshPlaylistView();
            }

        } else {
            // While the manager is still busy, a fresh start computes the expandable flags itself;
            // after recreation they were restored from the bundle above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio563014_track_types, R.array.Audio563014_track_files);
            }

            // The spinner is started if an expansion is already running; startRefreshSpinner
            // defers it when the menu does not exist yet.
            if (Audio563014_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize the control colors from the toolbar theme
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress dialog
     * shown while info loads. The system calls this once per id until removeDialog, and
     * onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Inflate a new view for the dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // trackInfoView, inflated just above, is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing by OK or by cancel clears trackInfoShowing, which is saved
                        // with the instance state.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();

                break;
            }

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch, forgets the
                        // pending item and removes dialog 3 so the next request builds a fresh
                        // one; with no task running nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item stays only when shareMenuVisible is set and the refresh item only when
     * refreshNeeded is; the refresh item is kept in refreshMenuItem so the spinner can attach to
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is attached now.
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Initialize banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Must kill the current track info task if active
        if (trackInfoTask != null) {
            // A running track-info task is cancelled and the references cleared so no fetch result
            // is applied to this instance after it is destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options not matched here, or matched but leaving handled false, go to the parent and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemNumber = menuItem.getItemId();

        // Handle item selection
        boolean handled = false;
        switch (itemNumber) {
            case R.id.share: {
                String trackDesc = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the current item's URI when it is shareable: with title
                // T and URI U the text is listening_to(T), a space and U. Without a loaded service
                // track it describes this playlist's current item.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasShareableUri()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }

                        trackDesc += item.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackDesc = buildTrackDescription(playlist.getCurrentItem());
                }

                // If neither source produced text, the app label is used.
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, AppLabels.getLabel(this, appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);
                handled = true;

                break;
            }

            // Playback state is saved first so the list position and current track are stored
            // before the re-expansion.
            case R.id.refresh: {
                // Save playback state
                savePlaybackState();

                // Re-expand playlist (this also saves it)
                expandPlaylist();

                // Build analytics message
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            // Shuffle choices leave handled false, so the parent also receives the item and its
            // result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices are acted on only when a playlist exists; otherwise they also go to
            // the parent.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;
            }

            // This option shows the no_current_track message whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            default:
                break;
        }

        // Let parent handle it
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * savePlaybackState runs on every pause so the scroll position is stored before the activity
     * can be stopped or destroyed; retainingConfig is cleared here and set again by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save first visible item and playback state
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Id 2 copies the trackInfo fields into the dialog view each time it is shown; id 3 starts the
     * background fetch whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the info is meant to be showing and onCreateDialog has
                // inflated the view.
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView textView;

                    // Set the title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show/hide the artist
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, divider and text only when its value is non-empty, and
                    // hides all three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the shoutcast info
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the saved content position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; before layout the scroll view has no content height to
                                // move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3: {
                AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    // Live streams fetch stream info only when their URI differs from lastBadHtml;
                    // for a matching URI the dialog opens with empty metadata, and fillTrackInfo
                    // then shows just the title and description.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            ItemLoadCallback callback = new ItemLoadCallback(this, pendingItem);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            // trackInfoTask is set before execute so the progress dialog's cancel
                            // handler and onDestroy can cancel it.
                            task.execute(new String[]{pendingItem.uri});

                        } else {
                            // Display dialog with default that will let user know that server cannot be contacted
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }

                    } else {
                        // Start track info request
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, pendingItem);
                        // Bundled assets are read through a file descriptor opened here; every
                        // other item goes to StreamInfoTask with its URI.
                        if (pendingItem.isAsset()) {
                            AssetInfoTask trackInfoAssetTask = new AssetInfoTask(callback);
                            trackInfoTask = trackInfoAssetTask;
                            try {
                                String path = pendingItem.uri;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3", while a null or
                                // empty folder opens "a.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                trackInfoAssetTask.execute(new AssetFileDescriptor[]{assetFd});

                            } catch (IOException exc) {
                                // File not found or some other error
                                exc.printStackTrace();
                                // When the asset cannot be opened, the pending state is cleared
                                // and TrackInfoReset for the item is posted to the handler.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoReset(this, pendingItem));
                                }
                            }

                        } else {
                            StreamInfoTask trackInfoStreamTask = new StreamInfoTask(callback);
                            trackInfoTask = trackInfoStreamTask;
                            trackInfoStreamTask.execute(new String[]{pendingItem.uri});
                        }
                    }

                } else {
                    // With no pending item there is nothing to fetch, and TrackInfoError is posted
                    // to the handler.
                    if (handler != null) {
                        handler.post(new TrackInfoError(this));
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Before the menu opens, the radio item matching the stored shuffle mode and the one matching
     * the stored repeat mode are checked; repeat modes other than ONE_TRACK and ALL_TRACKS select
     * the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the options menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed to requestPermissions by
     * handleSetSoundRequest, and pendingSoundType holds the row index parked there. As in
     * handleSetSoundRequest, code 3 maps to sound type 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A denial, or an empty result array, which the platform delivers when the request
                // is interrupted, does nothing apart from the reset below.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, 4);
                }
                break;

            default:
                // Let parent handle the event
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Discard call information regardless of whether we performed the operation
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Only expandable playlists are rechecked on return: a manager status of EXPANDED expands the
     * playlist again, SAVED reloads it with a 24-hour limit, and any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check status of playlist manager
            PlaylistStatus status = Audio563014_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 3600L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system retains state across a configuration change, and cleared again by
        // the next onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back under the same name in onCreate, including the spelling
     * "LastBad7Html"; renaming one side loses that value without any error.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Track info
        if (pendingTrackInfoItem != null) {
            // onCreate restores the pending item and treats it like an open info dialog when
            // choosing the playlist's maximum age.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the audio player type setting
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound and no bind is pending
        if (!serviceBound && !serviceBinding) {
            // The START intent with BIND_AUTO_CREATE creates the service if it is not running;
            // serviceBinding then blocks a second bind from later starts until onStop clears it.
            serviceBinding = true;
            Intent intent = new Intent("com.prideno.sabaatiton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service events
        if (audioServiceReceiver == null) {
            // These five service actions are the ones AudioServiceReceiver distinguishes.
            IntentFilter intentFilter = new IntentFilter("com.prideno.sabaatiton.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prideno.sabaatiton.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prideno.sabaatiton.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prideno.sabaatiton.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for ringtone service events
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prideno.sabaatiton.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for playlist manager events
        if (playlistManagerReceiver == null) {
            // These five playlist-manager actions match the branches in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio563014.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are refreshed with whatever service reference is held; onServiceConnected
        // refreshes them again once the new binding is live.
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved here unless the manager is already saving one; then the sync
     * task, the binding and the three receivers acquired in onStart are released.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if needed
        if (playlistExpandable && !Audio563014_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Kill the cache sync task if we have one pending
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight, and both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Release receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink is stopped with the time view forced visible before the view references are
        // dropped.
        stopBlinkingTrackTitle();

        // Null the UI references so that they are looked up again
        trackTitleView = null;
        // With trackTitleView and seekBar nulled, setTrackTitle looks the title view up again and
        // refreshPlaybackUi rewrites the title from the service on the next start.
        seekBar = null;

        // The spinner is detached and any pending start is dropped.
        stopRefreshSpinner();
    }

    /**
     * bgColor -1 means no background color was found, so the controls bar keeps its color; the
     * text color, possibly -1, is passed on for applyToolbarTheme to resolve.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; others go to playTrack, which starts playback only when the
     * adapter returns an item for the position.
     */
    @Override
    public final void onItemClick(int itemNumber) {
        // Check for bad item number
        if (itemNumber < 0) {
            return;
        }

        playTrack(itemNumber);

        // Build analytics message
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row index as item id and a group number that onContextItemSelected turns
     * into an action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemNumber) {
        // Exit if no playlist
        if (playlist == null) {
            return;
        }

        // Check for bad item number
        if (!playlist.isValidIndex(itemNumber)) {
            return;
        }

        // Create the header title of the menu based on the selected item
        AudioItem item = playlist.getItem(itemNumber);
        // Track info is offered only for a row that has an item; without one the generic menu
        // title is used.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, itemNumber, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Hide ringtone option if we do not have a phone service
        if (ringtoneEnabled && hasPhoneService()) {
            // The ringtone entry also needs hasPhoneService, which treats a missing telephony
            // manager as having phone service.
            contextMenu.add(1, itemNumber, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            contextMenu.add(2, itemNumber, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            contextMenu.add(3, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(4, itemNumber, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Apply the toolbar theme
     * @param textColor The proposed text color, or -1 to look it up from the toolbar theme
     */
    private void applyToolbarTheme(int textColor) {
        // With -1 the color comes from the toolbar_theme attribute; a theme id of 0 means the
        // attribute is absent, and primaryColor then keeps its previous value.
        if (textColor == -1) {
            // Lookup the default color for the current theme
            int themeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            // Apply explicitly-chosen color
            primaryColor = textColor;
        }

        // Get a secondary color for this toolbar theme as well
        secondaryColor = primaryColor;
        // The secondary color is the theme's inactive variant of the primary color, or the primary
        // color itself when no toolbar theme is set.
        int themeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Assign colors to player buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        // Transport buttons, title and times use the primary color; the shuffle and repeat
        // indicators start in the secondary color until updateShuffleIndicator and
        // updateRepeatIndicator tint an active mode with the primary color.
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Current track title, time and next/previous buttons
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time indicator
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Asks Audio563014_PlaylistManager to expand the playlist in the background. The manager first
     * receives a playlist built from the same name, modes and id as in onCreate, then an EXPAND
     * intent with the resource array ids and the JSON file name, with saving requested after
     * expansion. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prideno.sabaatiton.Audio563014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio563014_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio563014/playlist_1002395_794668_563014";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio563014_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563014_track_files);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563014_track_titles);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563014_track_descriptions);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563014_track_types);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563014_playlist.json");
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh spinner
        startRefreshSpinner();
    }

    /**
     * Shuffle and repeat modes live in this named private file, whereas savePlaybackState uses
     * getPreferences, a separate file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prideno.sabaatiton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is turned back into the enum with valueOf, which throws
     * IllegalArgumentException for an unknown name. The fallback chain of playlist, then service,
     * then OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, then on the service's
     * playlist, which is shuffled separately only when there is no local playlist or hasSameTracks
     * reports different tracks. The mode is then drawn, persisted with a synchronous commit and
     * announced; menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply to the playlist of the audio service too
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, redraws the
     * indicator, persists the name under "REPEAT_MODE" with commit, and shows the message if one
     * is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the secondary color; SHUFFLE keeps the
     * current icon and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both finally tinted with the primary color by the call after
     * the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the stored modes; onServiceConnected calls it after binding.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast instance is created lazily and reused, so a new message replaces the text of the
     * previous one instead of creating another toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener receives both buttons, so callers switch on the which argument; the
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service is on this playlist;
     * otherwise the play button is shown. Both are looked up lazily if onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, false for a null URI; with
     * lastBadHtml null, any non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty file name, then asks the file system whether the
     * cache service's path for that name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only metadata other than the shared TrackMetadata.empty() instance, compared by reference,
     * is used. The title then becomes the item title, two line separators and the song title when
     * one exists: item "Station" with song "Tune" gives Station, a blank line, then Tune. The
     * stream block has five lines: online when status is non-zero else offline, current and unique
     * listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared each time, so onPrepareDialog hides those sections;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives fetched metadata, or TrackMetadata.empty() when onPrepareDialog skips the fetch. It
     * clears the task and pending item at once, then on the handler's thread replaces the progress
     * dialog with dialog 2, filled from the metadata and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) discards the progress dialog so the next request gets a new
                    // one; the fields are filled before showDialog(2) because onPrepareDialog
                    // reads them.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the new playlist to the audio service, keeping the current track if it is the same playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. Callers assign playlist before
        // calling, so the equals test compares the service's playlist with the incoming one. When
        // they differ but isSamePlaylist matches, the service's current track is located in the
        // new list: its index is kept if that slot holds the same item, otherwise indexOf and then
        // indexOfUri search for it. A different playlist makes the method return without handing
        // anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3, but the reloaded list holds that item at
                    // index 5; the slot check fails, indexOf returns 5, and the new list's current
                    // index becomes 5.
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state before it is handed over and
                // startIndex is reset.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", 0 when no row is fully visible, plus
     * the playlist's player state name and current index, in this activity's own preferences;
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and reports a playlist that isSamePlaylist matches;
     * AudioServiceReceiver drops every event while this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a runtime check; earlier versions grant it through
     * the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Phone service is assumed unless the phone type is PHONE_TYPE_NONE; a missing telephony
     * manager also counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With the refresh item present, its action view is replaced by the progress layout at once;
     * otherwise refreshSpinnerActive records the request so onCreateOptionsMenu starts it and
     * onSaveInstanceState carries it over. The flag is false whenever the spinner is actually
     * attached.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Start it once the menu item exists
            pending = true;
        }

        refreshSpinnerActive = pending;
    }

    /**
     * Restores the normal refresh item by removing the action view and drops any pending start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshSpinnerActive = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and forces the time visible, but only once the time view has been looked up.
     */
    private void stopBlinkingTrackTitle() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "audio_event": the lower-cased type "audio" followed by "_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. With a title, album, artist and year follow in
     * parentheses in that order, skipping empty ones: title T, album A, no artist, year Y gives T
     * (A, Y). A shareable URI is appended after a space; with no title the URI alone is used. The
     * result is always wrapped in the listening_to string, even when empty.
     */
    private String buildTrackDescription(AudioItem item) {
        // Create track description from metadata
        String trackDesc = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Build the new title
                String fullTitle = title;

                if (hasAlbum || hasArtist || hasYear) {
                    fullTitle += " (";
                    if (hasAlbum) {
                        // Album goes first
                        fullTitle += album;
                        if (hasArtist) {
                            fullTitle += ", " + artist;
                        }

                        if (hasYear) {
                            fullTitle += ", " + year;
                        }

                    } else {
                        // No album
                        if (hasArtist) {
                            fullTitle += artist;
                            if (hasYear) {
                                fullTitle += ", " + year;
                            }

                        } else if (hasYear) {
                            fullTitle += year;
                        }
                    }

                    fullTitle += ")";
                }

                // Append the URI for web items
                trackDesc = fullTitle;
                boolean isUri = item.hasShareableUri();
                if (isUri) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }

                    trackDesc += item.uri;
                }

            } else {
                // Use the path when there is no title
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    trackDesc = item.uri;
                }
            }
        }

        trackDesc = getString(R.string.listening_to, trackDesc);

        return trackDesc;
    }

    /**
     * Parks the request code and row index, then checks that external storage may be written.
     * Without that permission it either shows the rationale dialog, whose OK button requests it
     * with the parked code, or requests it directly, and onRequestPermissionsResult finishes the
     * job. With the permission it maps groups 1, 2 and 3 to sound types 1, 2 and 4, calls
     * setAsSound and clears the parked values.
     */
    private void handleSetSoundRequest(int requestCode, int itemNumber)
    {
        boolean needPermission = true;

        pendingRequestCode = requestCode;
        pendingSoundType = itemNumber;

        needPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (needPermission) {
            // Show explanation about why we need to ask for this permission if rationale is required
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Get rid of pending operation upon cancel
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The callback method gets the result of the request.
                                ActivityCompat.requestPermissions(Audio563014.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                // Get rid of pending operation if user clicks anything else
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Get rid of pending request
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Map the request to the sound type
            switch (requestCode) {
                case 1:
                    setAsSound(pendingSoundType, 1);
                    break;
                case 2:
                    setAsSound(pendingSoundType, 2);
                    break;
                case 3:
                    setAsSound(pendingSoundType, 4);
                    break;
                default:
                    break;
            }

            // Discard call information now that we've acted on it
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Starts an asynchronous LOAD of the saved JSON file, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the resulting broadcasts.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent playlistLoadIntent = new Intent("com.prideno.sabaatiton.Audio563014.PlaylistManager.action.LOAD", null, this, Audio563014_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563014_playlist.json");
        playlistLoadIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistLoadIntent);
    }

    /**
     * Points the recycler at the current playlist, creating the adapter the first time, and
     * scrolls to the saved listIndex. Pending auto-play runs only with a bound service: a track
     * starts if the service is stopped or paused on another playlist, so a paused track of this
     * playlist is not restarted. A request is cleared once examined, even if nothing played;
     * without a service both kinds are kept for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio563014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTrack);
            }
        }

        // Start the requested track
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || ((audioService.isPaused()) && !playingSamePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }

                    // Reset auto-play index
                    autoPlayTrackIndex = -1;

                } else if (autoPlayPending) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || ((audioService.isPaused()) && !playingSamePlaylist)) {
                        playTrack(0);
                    }

                } else {
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes the row current locally even without a service, so the play button later resumes
     * there. Playback starts only when the adapter has an item at that position and the service is
     * bound: the playlist is handed over and a play intent with the index is sent. Clearing
     * trackTitleView forces the title rewrite in refreshPlaybackUi; if serviceBound is false the
     * same intent is used to bind again and onServiceConnected refreshes the controls.
     */
    private void playTrack(int itemNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? (AudioItem) adapter.getItem(itemNumber) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", itemNumber);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Rebuilds the controls from the service; nothing happens without the seek bar view. When the
     * service is on this playlist and has a track, the seek range becomes the duration, position
     * and times are filled, and the one-second loop starts while playing; the title is rewritten
     * only when its view was reset, it has no text, or it shows no_track. Otherwise the controls
     * are disabled and zeroed, no_track is shown and the rows redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                // Activate seek bar and display current play position
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the times
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);
                    int totalTime = audioService.getDuration();
                    setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh; a user drag seeks the
                // service only while it is on this playlist, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update time display
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTrackTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Parks the request code and row index and asks for confirmation; OK opens the system
     * write-settings screen with request code 50, handled in onActivityResult, while the cancel
     * button, any other button or a dismissal drops the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemNumber) {
        // Cache information for later and request permission from user
        pendingRequestCode = requestCode;
        pendingSoundType = itemNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Get rid of pending operation upon cancel
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings and let the user toggle the setting there
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" data URI points the settings screen at this application's
                        // own entry.
                        intent.setData(Uri.parse("package:com.prideno.sabaatiton"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Get rid of pending operation if user clicks anything else
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        },

        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Get rid of pending request
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row with an item, not a
     * live stream, and phone service when soundType is 1. Each failure shows a toast naming the
     * problem; success starts SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int itemNumber, int soundType) {
        // Cancel operation if external storage is unmounted
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Exit if no playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for bad item
        AudioItem item = null;
        if (playlist.isValidIndex(itemNumber)) {
            item = playlist.getItem(itemNumber);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be used
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs phone service
        if (!hasPhoneService() && (soundType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps sound types 4, 2 and 1 to their labels; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeLabel(int soundType) {
        String soundTypeText;
        switch (soundType) {
            case 4:
                soundTypeText = getString(R.string.alarm_sound);
                break;
            case 2:
                soundTypeText = getString(R.string.notification_sound);
                break;
            case 1:
                soundTypeText = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeText;
    }

    /**
     * The time views are looked up lazily and cached; onStop clears only trackTitleView and
     * seekBar, not these two.
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, because it is saved with the
     * instance state and compared with no_track by the receivers and by refreshPlaybackUi.
     */
    private void setTrackTitle(String trackTitleText) {
        statusText = trackTitleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitleText);
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself reaches the manager through
     * the static setLoadedPlaylist call made just before starting it.
     */
    private void savePlaylist() {
        // Save playlist (asynchronously)
        Intent saveIntent = new Intent("com.prideno.sabaatiton.Audio563014.PlaylistManager.action.SAVE", null, this, Audio563014_PlaylistManager.class);
        saveIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563014_playlist.json");
        Audio563014_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prideno.sabaatiton.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist-manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, resync it with the service, redraw rows and indicators, and hand it to the
     * service again when the service had no playlist or the same one. LOADED also saves the
     * playlist, refreshes the controls and restarts the paused blink; NOT_LOADED falls back to
     * expansion; EXPANDED and an ERROR_EXPANDING status stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the audio service is on this playlist so that we can update it as well
                boolean autoPlay = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The comparison above used the playlist held before this reload; the modes are
                // read from preferences so the loaded file does not override the user's stored
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio563014_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // Refresh indicators that have changed with the reloaded playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, with the stored modes applied, is sent back to the
                    // manager for saving.
                    savePlaylist();

                    // Update the audio service with this new playlist
                    if (autoPlay) {
                        AudioService service = (AudioService) audioService;
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        AudioService.PlaybackState audioPlayerState = audioService.getPlaybackState();

                        // Blink the time while paused
                        if (audioPlayerState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt by expansion, which is asked
                // to save when done.
                expandPlaylist();

            } else if ("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the audio service is on this playlist so that we can update it as well
                boolean autoPlay = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio563014_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // Refresh indicators that have changed with the reloaded playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the audio service with this new playlist
                    if (autoPlay) {
                        AudioService service = (AudioService) audioService;
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                // The spinner stops even if the manager returned no playlist.
                stopRefreshSpinner();

            } else if ("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.prideno.sabaatiton.Audio563014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status string is parsed with valueOf, so it must be one of the
                    // PlaylistStatus names; only an expansion error needs a change here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every event while the service is not on this playlist. State changes update buttons,
     * blink and times and then redraw all rows; position, now-playing and error events touch only
     * the seek bar, the time or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            int seekPosition;
            String trackTitle;

            // Only events of the current playlist concern this activity
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.prideno.sabaatiton.extra.STATE");
                intent.getIntExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf rejects other
                // strings.
                state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Playing refreshes the controls fully, which also restarts the progress loop,
                    // then shows pause and stops the blink.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinkingTrackTitle();

                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinkingTrackTitle();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Stopped resets position and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped: {
                        // Reset the position
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinkingTrackTitle();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar reference is held, that is from
                // refreshPlaybackUi until onStop.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.prideno.sabaatiton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                trackTitle = intent.getStringExtra("com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a real title becomes an empty
                // string unless no_track is already shown.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // Blank the title while stopped
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.prideno.sabaatiton.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
                // The service's error message replaces the title text.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player state in the background.
     * activity must be assigned before execute, because doInBackground dereferences it and reads
     * the playlist and services from the worker thread. onStop cancels it, and isCancelled is
     * checked before each item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio563014 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Scan the playlist and bring the cache data in line with the cached files
            Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;
            // Work needs both a playlist and a bound cache service; the Boolean result reports
            // whether any record changed.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean networkAvailable = NetworkUtils.isCacheReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared against
                    // AudioItem.empty().
                    AudioItem streamingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean streamingThisItem = item.isSameAs(streamingItem);

                        // For a cached record, a set cache flag is cleared when the cache is not
                        // readable or the file is gone; an unset flag on a DOWNLOADED record is
                        // set when the file is present, otherwise the record drops to NONE.
                        // Example: DOWNLOADED with a missing file becomes NONE and marks the list
                        // as changed.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!(networkAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // Reset the cache flag
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                    itemsChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                itemsChanged = true;
                            }

                            // Queued downloads resume when downloads are allowed; PLAYING or
                            // STREAMING records of rows other than the service's current track on
                            // this playlist are set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;

                            // Resume queued downloads
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }

                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!samePlaylist || !streamingThisItem)) {
                                // Clear the playing state of items that are not playing
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }

                        // Mark the item the audio player is on
                        if (samePlaylist && streamingThisItem) {
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left as is in any other state.
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }

                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;

                            } else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(uri, state);
                            itemsChanged = true;
                        }
                    }

                } else {
                    // Without a service, only the cache flags and DOWNLOADED records are
                    // reconciled, by the same rules.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setCacheFlag(uri, false);

                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            itemsChanged = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean updateRecycler = (Boolean) arg;
            // Rows are redrawn only when the task finished uncancelled and something changed.
            if (!isCancelled() && updateRecycler && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
