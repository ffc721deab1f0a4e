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
import java.lang.ref.WeakReference;

/**
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * this single object handles every control and row interaction; the adapter is created with this
 * activity passed as those listeners.
 */
public class Audio561133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio561133_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to the parent is offered only when the shared static feature checker
        // reports the "material" feature as enabled for this context.
        return featureChecker.isEnabled(this, "material");
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * live state, and returns true when any record was rewritten so onPostExecute redraws the list
     * once instead of once per change. All data comes through the activity field, which
     * doInBackground dereferences without a null check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Enclosing activity whose playlist, cacheService, audioService and recyclerView fields
         * the task reads and writes through.
         */
        Audio561133 activity;

        @Override
        protected final Object doInBackground(Object[] paramVarArgs)
        {
            Playlist playlist = activity.playlist;
            // i acts as a changed flag: every branch that rewrites a cache record sets it to 1,
            // and the final return converts it into the Boolean result read by onPostExecute.
            int i =  0;

            // Without a playlist or a cache service nothing is checked, and the task reports no
            // change, so the list is not redrawn.
            if (playlist != null && activity.cacheService != null) {
                // hasWifi gates every file-existence check below; when it is false no file is
                // looked for, so flagged records lose their cached flag and DOWNLOADED records
                // fall back to NONE. hasInternet only gates starting queued downloads.
                boolean hasWifi = NetworkUtils.isCacheReadable();
                boolean hasInternet = NetworkUtils.isDownloadAllowed();
                String trackId = null;
                // With a player service the scan can also tell which item is current and set
                // PLAYING, STREAMING, PAUSED or STOPPED; the else branch further down does only
                // the file checks.
                if (activity.audioService != null) {

                    // isPlaying here only means that the service holds a playlist matching this
                    // one; whether audio is actually running is asked separately through
                    // audioService.isPlaying() further down.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (isPlaying) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist the comparison target is
                        // AudioItem.empty(); every later state change that depends on isCurrent
                        // also requires isPlaying, so items of this playlist are not treated as
                        // current then.
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int j = 0; j < count; ++j) {
                        // Cancellation is polled once per item, so cancel(true) from onStop ends
                        // the scan at the next item boundary rather than partway through a record.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audio = activity.playlist.getItem(j);
                        if (audio != null) {
                            trackId = audio.uri;
                            boolean isCurrent = audio.isSameAs(current);

                            // Only uris the cache already knows are reconciled; an unknown uri
                            // skips straight to the play-state update for the current item.
                            if (activity.cacheService.isCached(trackId)) {
                                CacheItem ct = activity.cacheService.getItem(trackId);
                                // A record flagged as cached keeps the flag only if its file name
                                // is non-empty and the file exists under the cache service's path;
                                // otherwise the flag is cleared and the list is marked changed.
                                if (ct.cached) {
                                    String localPath = ct.fileName;
                                    boolean exists = false;
                                    if (hasWifi) {
                                        if (activity.cacheService != null && localPath != null && localPath.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(localPath));
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCacheFlag(trackId, false);
                                        i = 1;
                                    }
                                } else {
                                    // An unflagged record in DOWNLOADED state is always resolved:
                                    // it is flagged cached when its file is present, or reset to
                                    // NONE when not, and in both cases the list is marked changed.
                                    CacheItem.CacheState state = ct.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (hasWifi && activity.cacheService != null) {
                                            String localPath = ct.fileName;
                                            if (localPath != null && localPath.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(localPath));
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setCacheFlag(trackId, true);
                                        } else {
                                            activity.cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                        }
                                        i = 1;
                                    }
                                }
                                CacheItem.CacheState state = ct.state;
                                // A QUEUED record starts its download only when downloads are
                                // allowed, the item is downloadable and it is not a live stream;
                                // starting a download does not mark the list as changed.
                                if (hasInternet && state == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        activity.cacheService.download(audio.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrent) {
                                        activity.cacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                        i = 1;
                                    }
                                }
                            }
                            // The current item's record mirrors the live service: STREAMING or
                            // PLAYING while audio runs, PAUSED while paused, and untouched
                            // otherwise. This step runs even when the uri had no cache record yet.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackId, CacheItem.CacheState.STREAMING);
                                        i = 1;
                                    } else {
                                        activity.cacheService.setStatus(trackId, CacheItem.CacheState.PLAYING);
                                        i = 1;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
                                    i = 1;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; PLAYING, STREAMING and
                    // other play states are left as they are, since nothing tells which item is
                    // current.
                    int count = activity.playlist.size();
                    for (int j = 0; j < count; ++j) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audio = activity.playlist.getItem(j);
                        if (audio != null) {
                            trackId = audio.uri;
                            if (activity.cacheService.isCached(trackId)) {
                                CacheItem ct = activity.cacheService.getItem(trackId);
                                if (ct.cached) {
                                    String localPath = ct.fileName;
                                    boolean exists = false;
                                    if (hasWifi) {
                                        if (activity.cacheService != null && localPath != null && localPath.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(localPath));
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCacheFlag(trackId, false);
                                        i = 1;
                                    }
                                } else {
                                    CacheItem.CacheState state = ct.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (hasWifi && activity.cacheService != null) {
                                            String localPath = ct.fileName;
                                            if (localPath != null && localPath.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(localPath));
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setCacheFlag(trackId, true);
                                        } else {
                                            activity.cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                        }
                                        i = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            // The result is boxed because the task extends the raw AsyncTask type, whose result
            // parameter is Object; onPostExecute unboxes it.
            return new Boolean(i != 0);
        }

        /**
         * Nothing is rolled back on cancellation: records rewritten before the cancel stay
         * rewritten, and the list simply is not redrawn.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            // The list is redrawn only when the task was not cancelled, at least one record
            // changed and the recycler view is still set.
            boolean sync = ((Boolean) paramObject).booleanValue();
            if (!isCancelled() && sync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dispatches by view id. Play, pause and stop always talk to the service; prev and next move
     * the service's track when it holds this playlist, and otherwise move only the local cursor so
     * the selection changes without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service and starts it at the
                    // playlist's current index, or at 0 when there is no playlist; player type 0
                    // is sent, matching the bind intent in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as start intents carrying the service's own action
                    // strings and class, so they are delivered through the service's command
                    // handling rather than as direct method calls.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise the local cursor moves and the list is redrawn so the new selection
                // shows. A missing playlist gets a toast.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing its
                // own toast through setRepeatMode; for example two taps starting from OFF leave
                // ALL_TRACKS stored.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast is chosen from the
                // mode being left: leaving SEQUENTIAL announces shuffle on, leaving any other mode
                // announces shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();
                setShuffleMode(mode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, mode == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    /**
     * Lower-cased by getAnalyticsEventName, so "Audio" becomes the event name "audio_event".
     */
    private static final String AudioContentSlug = "Audio";

    /**
     * Named preferences file for the shuffle and repeat modes; any instance opening this name
     * reads the same modes, so they persist beyond this activity instance.
     */
    private static final String SHARED_PREF_NAME = "com.prideno.sabaatiton.AudioActivity";
    /**
     * Key under which setShuffleMode stores the shuffle mode's enum name and getShuffleMode reads
     * it back.
     */
    private static final String PLAYLIST_SHARED_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SHARED_PREF_KEY = "REPEAT_MODE";
    /**
     * Stored in the activity's own getPreferences file, not in SHARED_PREF_NAME; it holds the
     * first fully visible row written by savePlaybackState and read by refreshPlaylistView.
     */
    private static final String LAST_INDEX_KEY = "listIndex";

    /**
     * These three codes serve both as runtime-permission request codes and as the selector of
     * ringtone, notification or alarm in requestStorageThenSave and onRequestPermissionsResult.
     */
    private static final int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks the permission
     * again on return and resumes the pending save when it was granted.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog mechanism: preparing the progress dialog starts the metadata
     * fetch, and the info dialog displays its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Bundle keys for the track info dialog, written in onSaveInstanceState and read back in
     * onCreate, so a recreated activity keeps the dialog text and scroll position.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY      = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    // Dialog layout elements
    private View trackInfoView;
    /**
     * Text shown by the track info dialog; showTrackInfo fills these and onPrepareDialog hides
     * every section whose string is null or empty.
     */
    String       trackInfoTitle;
    String       trackInfoArtist;
    String       trackInfoAlbum;
    String       trackInfoYear;
    String       trackInfoShoutcast;
    String       trackInfoDescription;
    /**
     * Vertical scroll of the info dialog; captured from the live view on save and reapplied after
     * layout when the description is shown.
     */
    int          trackInfoScrollY;

    /**
     * True while the info dialog is open or being restored; its OK button and cancel both clear
     * it.
     */
    boolean      showingTrackInfo;
    /**
     * Item whose info is being fetched; stored in the Bundle so a recreated activity knows a fetch
     * was in progress, and cleared when results arrive or the fetch is cancelled.
     */
    AudioItem    pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it;
     * callbacks set it back to null when they fire.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose info request failed; hasChangedHtml compares against it to
     * skip requesting that stream's info again. It is volatile as task callbacks write it and
     * dialog preparation reads it.
     */
    volatile String lastBadHtml;

    /**
     * REFRESH_PROGRESS_KEY stores progressAnimating, so a spinner requested before recreation
     * starts again once the new menu exists.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // Used to automatically play track specified by the activity Intent on creation
    private static final String AUTO_PLAY_INTENT_KEY = "AutoPlayTrack";
    /**
     * When true, whichever of onServiceConnected or refreshPlaylistView first runs with both a
     * playlist and a service plays track 0 and clears it; refreshPlaylistView does so only if the
     * service is stopped, or paused on another playlist.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch Intent's AutoPlayTrack extra, -1 for none; read only on a fresh
     * start and consumed by the same two paths as autoPlayPending, which it takes priority over.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Obtained from the binder in playerConnection and nulled in onDestroy; the bind completes
     * after onStart returns, so nearly every caller checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null, delete and download requests are sent as start
     * intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver          ringtoneReceiver;
    private PlaylistManagerReceiver      playlistManagerReceiver;
    private AudioServiceReceiver         audioServiceReceiver;
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, remembers which save (ringtone, notification or alarm) and
     * which track wait on a permission across the settings screen or the permission dialog; -1
     * means nothing is pending, and each outcome path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager  layoutManager;
    /**
     * Refreshed from the podcast preferences at every onStart.
     */
    private PlayerType        streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon tint colors; both start as the same translucent white and are recomputed by
     * applyToolbarColors from the toolbar theme or swatch.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar     seekBar;
    private MenuItem    refreshMenuItem;
    /**
     * Set when the system asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean     configChanging;
    /**
     * True while the refresh spinner should show; if the refresh menu item does not exist yet,
     * showRefreshProgress leaves this true so onCreateOptionsMenu can start the spinner later.
     */
    private boolean     progressAnimating;
    private boolean     playlistExpandable;
    /**
     * Decides whether the share action is pinned to the toolbar or removed from the menu
     * altogether.
     */
    private boolean     shareActionVisible = true;
    /**
     * Whether the refresh menu item is kept; onCreate sets it from playlist expandability, and it
     * is saved and restored with the instance state.
     */
    private boolean     refreshNeeded;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop still unbinds a bind that has not completed.
     */
    private boolean     serviceBound = false;
    private boolean     serviceBinding = false;

    /**
     * These four flags gate both the context menu entries and the handling of the matching
     * selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 means unset; onCreate replaces it with AppLabels.getDefaultLabel, and the share fallbacks
     * pass it to AppLabels.getLabel to build their message.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * Phase of the blinker, flipped on every tick.
     */
    private boolean titleBlinkOn = false;

    // This handler is created in the main thread so we can post runnables to it from any thread
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int lastRotation = -1;
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the time if the previous tick hid it and the other way round, so
                // the current time flashes at the timer's period while paused.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created once in the static initializer and shared by every instance of this activity.
     */
    private static AndromoActivity.FeatureChecker featureChecker;
    private static boolean enabledByDefault;

    static {
        featureChecker = new AndromoActivity.FeatureChecker();
        enabledByDefault = true;
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi progressTracker;

    /**
     * Runs after bindService from onStart or playTrackAt and reconciles this activity's playlist
     * with the one the service already holds before any autoplay starts, then redraws the mode
     * icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // After we connect to the service determine if any blink timer should be running
            // depending on service state and playlist
            updatePlayerUi();

            // If the service was already paused on this playlist when the activity attached, the
            // blinking time display is resumed.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciliation needs both a local playlist and the service; when the playlist is
            // still loading, the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers sync it with the
            // service later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's playlist if it matches ours
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so cursor and mode changes made on either side are seen by the
                        // other.
                        playlist = servicePlaylist;
                        // startIndex is reset and autoplay switched off at every hand-over of a
                        // playlist to the service. The same pair recurs wherever a playlist is
                        // handed over.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist, so hand it the current one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // The Intent's track index wins over the pending flag, and both are cleared once
                // used so a later reconnect does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay on arrival instead of from Intent extra
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicator icons are redrawn from the stored modes once the service is attached.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // callers still null-check rather than rely on this flag.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio561133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            progressTracker = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With a menu item present, the spinner layout becomes the refresh item's action view;
     * otherwise the request is kept in progressAnimating so onCreateOptionsMenu applies it once
     * the item exists.
     */
    private void showRefreshProgress() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        }
        progressAnimating = startLater;
    }

    /**
     * Restores the plain refresh item and drops any pending spinner request, so a later menu
     * rebuild does not restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressAnimating = false;
    }

    /**
     * The time view is forced visible after stopping, so a blink that ended in its hidden phase
     * does not leave the current time blank.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, because it is saved in the Bundle
     * and compared against the no_track string by updatePlayerUi and the broadcast handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * View lookups are cached lazily; onStop clears trackTitleView and seekBar, and the next call
     * looks them up again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon when visible; otherwise it
        // is removed so it does not show in the overflow either.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when a refresh is needed, and a spinner requested before
        // the menu existed is started here; otherwise the item is removed and the reference
        // dropped.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is prepared, so
     * changes made with the toolbar buttons show in the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int shuffleMenuChoice = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItemChoice = shuffleSubMenu.findItem(shuffleMenuChoice);
                if (shuffleMenuItemChoice != null) {
                    shuffleMenuItemChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenuItem != null) {
            SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF is the default choice, so any mode not listed in the switch checks the off
                // entry.
                int repeatMenuChoice = R.id.repeat_mode_off;
                switch (repeat) {
                    case ALL_TRACKS:
                        repeatMenuChoice = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuChoice = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatMenuItemChoice = repeatSubMenu.findItem(repeatMenuChoice);
                if (repeatMenuItemChoice != null) {
                    repeatMenuItemChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * -1 means no swatch: the active color then comes from the toolbar theme's text color, or
     * keeps its previous value if the theme attribute is missing. The inactive color is derived
     * from the active one through the theme; shuffle and repeat are tinted inactive here and
     * updateShuffleIcon and updateRepeatIcon retint them by mode.
     */
    private void applyToolbarColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            // No swatch color given, so take the icon color from the toolbar theme
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeIconColor = ThemeUtils.getTextColor(toolbarThemeContext);
            }
        } else {
            activeIconColor = toolbarSwatchColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getInactiveColor(toolbarThemeContext, activeIconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    /**
     * handled=false passes the item on to the base class; the shuffle entries apply their mode and
     * still return through the base class, and the repeat entries do so only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        boolean handled = true;
        int itemId = paramMenuItem.getItemId();
        switch (itemId) {
            default:
                handled = false;
                break;
            // Refresh first saves the scroll row and current track, then asks the playlist manager
            // to rebuild the playlist; the spinner runs until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast noTrackToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                noTrackToast.show();
                break;
            case R.id.share: {
                // Share Now Playing or currently loaded audio title
                String nowPlayingText = "";
                // Share text prefers the service's now-playing title, skipping the no_track
                // placeholder, followed by the current item's uri when it is shareable; without a
                // service track the local playlist's current item is formatted. If everything is
                // still empty, a generic listening_to message with the app label is sent.
                if (audioService != null && audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the selection goes to
                // the base class and no mode is stored.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Stop from the menu sends the same stop intent as the stop button, and does nothing
            // before the service is attached.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(paramMenuItem);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)", skipping missing parts and the parentheses when all
     * three are missing. For example, title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)". A URL item gets " " plus its uri appended. With no title the uri alone is
     * used. The result is wrapped in R.string.listening_to; with neither title nor uri it is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean audioHasArtist = (artist != null && artist.length() > 0);
                boolean audioHasAlbum = (album != null && album.length() > 0);
                boolean audioHasYear = (year != null && year.length() > 0);

                nowPlayingText = audioTitle;
                // The nested branches only decide where commas go: each present part after the
                // first gets ", " before it. For example, no artist, album "Live" and year "1999"
                // give " (Live, 1999)" after the title.
                if (audioHasArtist || audioHasAlbum || audioHasYear) {
                    nowPlayingText += " (";
                    if (audioHasArtist) {
                        nowPlayingText += artist;
                        if (audioHasAlbum) {
                            nowPlayingText += ", " + album;
                            if (audioHasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (audioHasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (audioHasAlbum) {
                        nowPlayingText += album;
                        if (audioHasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (audioHasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Builds the views and the playlist, but not the service connection, which onStart makes; the
     * playlist comes from the manager, a saved file or the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio561133_activity_title);

        // Inflate the music controls into their stub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID tells ViewStub to keep the id set in the inflated layout instead of giving the
            // inflated view the stub's inflated id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause occupy one slot: updatePlayPauseButtons keeps exactly one of the two
        // visible.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The recycler view is required by the layout; it is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A colour already set is kept; only the -1 default is replaced.
        if (accentColor == -1) {
            accentColor = AppLabels.getDefaultLabel(this);
        }

        // The local showingTrackInfo shadows the field. It is also forced true when a fetch was in
        // progress, which suppresses the day-old cache age below, while the field keeps only the
        // saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restoring the title here means updatePlayerUi keeps it later, since it only replaces
            // the title when the view is missing, the text is null or the text equals no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean(REFRESH_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent startIntent = getIntent();
        // The autoplay extra is read only on a fresh launch; after recreation the saved state
        // drives the UI and the track is not started again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra(AUTO_PLAY_INTENT_KEY, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Three playlist sources: a manager job already running (its broadcast will deliver the
        // result, and the spinner shows if it is expanding), an expandable playlist (load the
        // saved JSON, falling back to expansion on PLAYLIST_NOT_LOADED), or a fixed playlist built
        // straight from the resource arrays.
        if (Audio561133_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start expandability is computed from the resource arrays; after
                // recreation the values restored from the Bundle are kept.
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio561133_track_types,
                                                R.array.Audio561133_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio561133_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio561133_track_types,
                                            R.array.Audio561133_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved playlist up to a day old unless track info is being restored
                long age = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                schedulePlaylistLoad(age);
            } else {
                // The fixed playlist is built with the same name, source, stored modes and
                // class-name id that expandPlaylist uses, and is shown immediately without any
                // manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio561133/playlist_1002395_794668_561133";
                builder = builder.fromResources(this,
                                    R.array.Audio561133_track_files,
                                    R.array.Audio561133_track_titles,
                                    R.array.Audio561133_track_descriptions,
                                    R.array.Audio561133_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial tint from the toolbar theme; onToolbarSwatchReady may retint with a swatch color
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Rebuilds the transport bar from the service. When it holds this playlist, the seek bar
     * range, position, times and title are taken from it, and a one-second progress poll starts if
     * audio is running. Otherwise the bar is reset to a disabled no-track state and the list
     * redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                String s = "";
                if (audioService.hasTrack()) {
                    int maxTime = audioService.getDuration();
                    seekBar.setMax(maxTime);
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is set, or the text is the no_track placeholder, so a
                    // restored or broadcast title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service means none yet and is shown as 0:00; the
                    // duration check below uses the same convention.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    maxTime = audioService.getDuration();
                    if (maxTime != -1) {
                        s = TimeFormatter.format(maxTime);
                    } else {
                        s = "0:00";
                    }
                    setTotalTimeText(s);

                    if (audioService.isPlaying()) {
                        // The poll is posted on the seek bar, and progressUpdater reposts itself
                        // for as long as the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every call. Only user drags seek, and only while this
                // playlist is playing, but the time label follows the drag whenever the service is
                // attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the position once a second; the chain stops when the service is not playing or onStop
     * has cleared the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Releases what onStart set up: saves an expandable playlist unless the manager is busy,
     * cancels the cache sync, unbinds the player, unregisters the three receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager reports a save or expansion in progress.
            if (Audio561133_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, which is why serviceBinding is checked as
        // well as serviceBound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopTitleBlink();

        // Cleared view references are looked up again on next use; a null seekBar also ends the
        // progress poll.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed, and onServiceConnected finishes
     * the UI. updatePlayerUi also runs now, so on a first start the bar shows the idle state until
     * the service attaches.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.prideno.sabaatiton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when onStop has released them, so repeated onStart calls
        // never register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.sabaatiton.broadcast.STATE_CHANGED");
            filter.addAction("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prideno.sabaatiton.broadcast.POSITION_CHANGED");
            filter.addAction("com.prideno.sabaatiton.broadcast.TRACK_CHANGED");
            filter.addAction("com.prideno.sabaatiton.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prideno.sabaatiton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back from the background, the manager's last status decides for an expandable playlist:
     * EXPANDED starts a new expansion and SAVED a reload accepting a file up to a day old; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio561133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Cancels any metadata fetch and drops the service reference; the callbacks hold this instance
     * only weakly, so a task still finishing does not keep it reachable.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll row and current track are written on every pause, so the list reopens at the same
     * row when the activity is created again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The dialog's scroll offset is read from its live view only while it is showing; otherwise no
     * offset is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_PROGRESS_KEY, progressAnimating);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A swatch of -1 leaves the controls background as it is; themeColor is passed on, where -1
     * again means take the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    /**
     * The menu item's id carries the track index and its group id the action, as assigned in
     * onCreateItemContextMenu. Cases that break out of the switch reach the analytics calls at the
     * end; the others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track index and is left to the base class.
        if (trackIndex != -1) {
            AudioItem audioItem = null;
            int messageCategory = item.getGroupId();
            switch (messageCategory) {
                case 6: // Info
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            // Showing the progress dialog is what starts the fetch:
                            // onPrepareDialog picks the task type from pendingTrackInfoItem.
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    return true;

                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Without write-settings permission the user is first sent to the system
                        // screen, and the save resumes in onActivityResult; with it, the storage
                        // permission is checked next.
                        if (canWriteSettings()) {
                            requestStorageThenSave(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsThenSave(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                        }
                    }
                    return true;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSave(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsThenSave(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    return true;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSave(WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsThenSave(WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                        }
                    }
                    return true;

                case 18: // Reset position

                    // playing here only records that some progress was reset, which decides
                    // whether the list is redrawn.
                    boolean playing = false;
                    // For the service's current track the player also seeks to 0; for any other
                    // track only the stored progress is cleared, which needs the cache service.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                        boolean cached = isCurrent && playlist.isCurrentIndex(trackIndex);
                        if (cached) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            playing = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            playing = true;
                        }

                        if (playing) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Stop and pause act only on the row that is the service's current track of this
                // playlist; any other row is ignored without a message.
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                        boolean cached = isCurrent && playlist.isCurrentIndex(trackIndex);
                        if (cached) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopCacheIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopCacheIntent);
                        }
                    }
                    return true;

                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                        boolean cached = isCurrent && playlist.isCurrentIndex(trackIndex);
                        if (cached) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseCacheIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseCacheIntent);
                        }
                    }
                    return true;

                // Both play groups go to playTrackAt and then break to the analytics calls after
                // the switch.
                case 14: // Play
                case 15: // Play
                    playTrackAt(trackIndex);
                    break;

                // With no cache service reference, the delete is sent as a start intent carrying
                // the uri instead.
                case 19: // Delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                // Non-downloadable items and live streams are skipped without a message.
                case 12: // Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (audioItem.type.isLiveStream() == false) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    return true;

                // Builds a PendingIntent for AudioService's play action on this track, with the
                // playlist id, the manager's action prefix, the title and a second PendingIntent
                // that reloads the saved playlist JSON. The cache service gets it together with
                // the download request and the autoplay flag.
                case 11: // Download and play
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (audioItem.type.isLiveStream() == false) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so it does not match and reuse an earlier one with different
                                // extras.
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;
                                Intent playTaskIntent = new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, this, AudioService.class);
                                playTaskIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", trackIndex);
                                playTaskIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playTaskIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_ID", playlist.id);
                                }
                                playTaskIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX", Audio561133_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playTaskIntent.putExtra("com.prideno.sabaatiton.extra.TITLE", title);
                                }
                                // Lets the service reload the playlist if it is not in memory
                                Intent loadIntent = Audio561133_PlaylistManager.createLoadIntent(this, "Audio561133_playlist.json");
                                playTaskIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // A null PendingIntent skips the download and shows the
                                // unable-to-start toast instead.
                                PendingIntent broadcastIntent = PendingIntent.getService(this, requestCode, playTaskIntent, 0);
                                if (broadcastIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.requestDownload(audioItem.uri, false, true, broadcastIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", broadcastIntent);
                                        startService(cacheIntent);
                                    }
                                    // The break leads to the analytics calls; an item that is not
                                    // downloadable, or is a live stream, returns without them.
                                    break;
                                }
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    return true;
                }

                // Group 13 cancels a running download; it needs the cache service reference and
                // has no start-intent fallback.
                case 13:
                {
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Dialogs are created once and cached by the activity; their contents are filled for each
     * showing in onPrepareDialog, which is why trackInfoView is kept in a field.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            // Cancelling the progress dialog cancels the task and removes the dialog, so the next
            // showDialog creates a new one and onPrepareDialog starts a new fetch.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Listener for the asset and remote info tasks; it holds the activity and item weakly, so a
     * finished task does nothing for a collected activity, and a collected item leads to the
     * could-not-get toast.
     */
    private class TrackInfoCallback implements TrackInfoListener {
        private WeakReference<Audio561133> reference;
        private WeakReference<AudioItem>   audioItemReference;

        public TrackInfoCallback(Audio561133 activity, AudioItem audioItem) {
            reference = new WeakReference<Audio561133>(activity);
            audioItemReference = new WeakReference<AudioItem>(audioItem);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            Audio561133 activity = reference.get();
            if (activity == null) {
                return;
            }
            activity.metadataTask = null;
            AudioItem audioItem = audioItemReference.get();
            if (audioItem != null) {
                // showTrackInfo posts its UI work to the main handler itself. It shows the item's
                // title and description; the tags are not shown.
                activity.showTrackInfo(audioItem, TrackMetadata.empty());
            } else if (activity.handler != null) {
                activity.handler.post(new NoTrackInfoRunnable(activity));
            }
        }
    }

    /**
     * Posted to the main handler to close the progress dialog and show the given message; does
     * nothing once the activity has been collected.
     */
    private static class ErrorRunnable implements Runnable {
        private WeakReference<Audio561133> reference;
        private String errorMessage;

        public ErrorRunnable(Audio561133 activity, String errorMessage) {
            this.reference = new WeakReference<Audio561133>(activity);
            this.errorMessage = errorMessage;
        }

        @Override
        public final void run() {
            Audio561133 activity = reference.get();
            if (activity == null) {
                return;
            }
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pattern as ErrorRunnable with the fixed could-not-get-selected-item message.
     */
    private static class NoTrackInfoRunnable implements Runnable {
        private WeakReference<Audio561133> reference;
        public NoTrackInfoRunnable(Audio561133 activity) {
            this.reference = new WeakReference<Audio561133>(activity);
        }
        @Override
        public final void run() {
            Audio561133 activity = reference.get();
            if (activity == null) {
                return;
            }
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(activity,
                           activity.getString(R.string.error_could_not_get_selected_item),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the fetch state at once, then posts the rest, so the dialog fields are filled and the
     * dialog shown on the main thread. Non-empty metadata adds the stream's song title to the
     * title and builds the status section; otherwise that section stays empty and is hidden.
     */
    private void showTrackInfo(final AudioItem paramAudioItem, final TrackMetadata paramStreamMetadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newLine = System.getProperty("line.separator");
                    String trackName = null;
                    // empty() is compared by identity, matching the instance the callbacks pass
                    // when there is no metadata.
                    if (paramStreamMetadata != null && paramStreamMetadata != TrackMetadata.empty()) {
                        if (paramStreamMetadata.getSongTitle().length() > 0) {
                            // For example, item title "Radio" and song title "Song" give "Radio",
                            // two line separators, then "Song".
                            trackName = paramAudioItem.title + newLine + newLine + paramStreamMetadata.getSongTitle();
                        } else {
                            trackName = paramAudioItem.title;
                        }
                        trackInfoShoutcast = (paramStreamMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                        + newLine + getString(R.string.metadata_current_listeners, paramStreamMetadata.currentListeners, paramStreamMetadata.uniqueListeners)
                        + newLine + getString(R.string.metadata_peak_listeners, paramStreamMetadata.peakListeners)
                        + newLine + getString(R.string.metadata_max_listeners, paramStreamMetadata.maxListeners)
                        + newLine + getString(R.string.metadata_bitrate, paramStreamMetadata.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                        trackName = paramAudioItem.title;
                    }

                    trackInfoTitle = trackName;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = paramAudioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(paramAudioItem.uri);
                }
            });
        }
    }

    /**
     * Returns true when the uri differs from the last failed uri, false for null or for that uri;
     * for example, with lastBadHtml "a", the uri "b" gives true and "a" gives false.
     */
    private boolean hasChangedHtml(String paramString) {
        boolean changed = false;

        if (paramString != null) {
            if (paramString.equals(lastBadHtml)) {
                changed = false;
            } else {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Runs each time a cached dialog is shown. For the info dialog, each section (artist, album,
     * year, status, description) shows its heading, divider and text only when its string is
     * non-empty, and the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String titleText = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(titleText);
                    }

                    View entityHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View entityLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView entityText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.VISIBLE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.VISIBLE);
                        }
                        if (entityText != null) {
                            entityText.setText(trackInfoArtist);
                            entityText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.GONE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.GONE);
                        }
                        if (entityText != null) {
                            entityText.setVisibility(View.GONE);
                        }
                    }

                    entityHeading = trackInfoView.findViewById(R.id.album_heading);
                    entityLine = trackInfoView.findViewById(R.id.album_line);
                    entityText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.VISIBLE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.VISIBLE);
                        }
                        if (entityText != null) {
                            entityText.setText(trackInfoAlbum);
                            entityText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.GONE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.GONE);
                        }
                        if (entityText != null) {
                            entityText.setVisibility(View.GONE);
                        }
                    }

                    entityHeading = trackInfoView.findViewById(R.id.year_heading);
                    entityLine = trackInfoView.findViewById(R.id.year_line);
                    entityText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.VISIBLE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.VISIBLE);
                        }
                        if (entityText != null) {
                            entityText.setText(trackInfoYear);
                            entityText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.GONE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.GONE);
                        }
                        if (entityText != null) {
                            entityText.setVisibility(View.GONE);
                        }
                    }

                    entityHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    entityLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    entityText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.VISIBLE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.VISIBLE);
                        }
                        if (entityText != null) {
                            entityText.setText(trackInfoShoutcast);
                            entityText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.GONE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.GONE);
                        }
                        if (entityText != null) {
                            entityText.setVisibility(View.GONE);
                        }
                    }

                    entityHeading = trackInfoView.findViewById(R.id.description_heading);
                    entityLine = trackInfoView.findViewById(R.id.description_line);
                    entityText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.VISIBLE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.VISIBLE);
                        }
                        if (entityText != null) {
                            entityText.setText(trackInfoDescription);
                            entityText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a post so it runs after the
                            // description text has been laid out and the scroll range exists.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (entityHeading != null) {
                            entityHeading.setVisibility(View.GONE);
                        }
                        if (entityLine != null) {
                            entityLine.setVisibility(View.GONE);
                        }
                        if (entityText != null) {
                            entityText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Live streams use StreamInfoTask2, unless their uri is the last failed one, in
                // which case empty metadata is shown. Assets are read through AssetInfoTask.
                // Anything else goes to StreamInfoTask with the uri.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip fetching stream info for a stream whose status page failed before
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // The task is remembered so cancelling the dialog can stop it;
                            // StreamInfoCallback answers through onDownloaded or onError.
                            StreamInfoTask2 task2 = new StreamInfoTask2(new StreamInfoCallback(this, item));
                            metadataTask = task2;
                            task2.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String assetFileName = item.uri;
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder in front when one is set; for
                            // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String assetPath = assetFolderName != null && !"".equals(assetFolderName)
                                    ? assetFolderName + "/" + assetFileName : assetFileName;
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        } catch (IOException e1) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // error toast naming the uri is posted, which also closes the progress
                            // dialog.
                            e1.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                        break;
                    }
                    StreamInfoTask remoteTask = new StreamInfoTask(callback);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{ item.uri });
                } else if (handler != null) {
                    // With no pending item there is nothing to fetch, so the could-not-get toast
                    // is posted and the progress dialog closed.
                    handler.post(new NoTrackInfoRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Closes the progress dialog and shows the error, with the item's uri appended when the item
     * is still reachable.
     */
    private static class AssetErrorRunnable implements Runnable {
        private WeakReference<Audio561133> reference;
        private WeakReference<AudioItem>   audioItemReference;

        public AssetErrorRunnable(Audio561133 activity, AudioItem item) {
            reference = new WeakReference<Audio561133>(activity);
            audioItemReference = new WeakReference<AudioItem>(item);
        }

        @Override
        public void run() {
            Audio561133 activity = reference.get();
            if (activity != null) {
                AudioItem item = audioItemReference.get();
                activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                String errorMessage = activity.getResources().getString(R.string.error_could_not_get_selected_item);
                if (item != null) {
                    errorMessage += ": " + item.uri;
                }
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Success clears lastBadHtml and shows the metadata; failure stores the uri in lastBadHtml, so
     * the next info request for that stream shows empty metadata without starting a task.
     */
    private class StreamInfoCallback implements StreamInfoTask2.DownloadListener
    {
        private WeakReference<Audio561133> reference;
        private WeakReference<AudioItem>   audioItemReference;

        public StreamInfoCallback(Audio561133 activity, AudioItem audioItem) {
            reference = new WeakReference<Audio561133>(activity);
            audioItemReference = new WeakReference<AudioItem>(audioItem);
        }

        /**
         * empty() comes after onError, which has handled the failure.
         */
        @Override
        public void onDownloaded(final TrackMetadata metadata) {
            Audio561133 activity = reference.get();
            if (activity == null || metadata == TrackMetadata.empty()) {
                return;
            }
            activity.metadataTask = null;
            AudioItem audioItem = audioItemReference.get();
            if (audioItem != null) {
                activity.lastBadHtml = null;
                activity.showTrackInfo(audioItem, metadata);
            } else if (activity.handler != null) {
                activity.handler.post(new NoTrackInfoRunnable(activity));
            }
        }

        @Override
        public void onError(String url, int code) {
            Audio561133 activity = reference.get();
            if (activity == null) {
                return;
            }
            activity.metadataTask = null;
            AudioItem audioItem = audioItemReference.get();
            if (audioItem != null) {
                // Remember the stream so its status page is not requested again
                activity.lastBadHtml = audioItem.uri;
                activity.showTrackInfo(audioItem, TrackMetadata.empty());
            } else {
                activity.pendingTrackInfoItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new ErrorRunnable(activity, activity.getString(R.string.unable_to_get_track_info)));
                }
            }
        }
    }

    /**
     * Adds entries with the action as group id and the track index as item id, the pair
     * onContextItemSelected decodes. Info needs a resolvable item, and ringtone also needs
     * telephony. An invalid index produces an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (this.hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Telephony is assumed when the manager is unavailable; only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasTelephony() {
        boolean telPresent = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telPresent = false;
        }
        return telPresent;
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending save, then shows an explanation and sends the user to the system
     * write-settings screen for this package; declining or cancelling clears the pending save.
     */
    private void requestWriteSettingsThenSave(int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int variant) {
                switch (variant) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.prideno.sabaatiton"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE. If granted, the sound is saved at once and the pending state
     * cleared; if not, it is requested, after a rationale dialog when the system says one should
     * be shown, and onRequestPermissionsResult finishes the save.
     */
    private void requestStorageThenSave(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int variant) {
                        switch (variant) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale path uses the stored pendingPermissionRequest as
                                // request code, which equals requestCode set at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio561133.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio561133.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }

        } else {
            // The request code selects the RingtoneManager type; for example
            // WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND (3) saves the track with TYPE_ALARM.
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener).create()
            .show();
    }

    /**
     * An empty grantResults counts as denied. The pending state is cleared for every request code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the settings screen the permission is read again rather than taken from
     * resultCode; if now writable and a save is pending, it continues to the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSave(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local cursor, hands the playlist to the service with autoplay off and sends a play
     * intent for the position. The row must resolve through the adapter, and nothing plays before
     * the service reference exists. The rebind branch runs only when a reference exists but the
     * connection was lost.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
                intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing trackTitleView makes updatePlayerUi adopt the service's now-playing
                // title.
                trackTitleView = null;
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Puts a playlist built with this activity's name, id, source and modes, but no resource
     * tracks, into the manager's static slot, then asks the manager to fill it from the four
     * resource arrays and save it as Audio561133_playlist.json. PLAYLIST_EXPANDED brings the
     * result back; the spinner starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prideno.sabaatiton.Audio561133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio561133_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio561133/playlist_1002395_794668_561133";
        boolean saveAfterLoading = true;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio561133_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio561133_track_files);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio561133_track_titles);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio561133_track_descriptions);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio561133_track_types);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio561133_playlist.json");
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterLoading);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * For example the slug "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return AudioContentSlug.toLowerCase() + "_event";
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other mode
     * reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorId;
            switch (paramShuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveIconColor;
                    break;
                case SHUFFLE:
                    colorId = activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable and tints it active; ALL_TRACKS uses the plain
     * repeat drawable tinted active; OFF and any other mode use the plain drawable tinted
     * inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorId;
            switch (paramRepeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = activeIconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index, to the activity preferences with a synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int  linearLayoutIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (linearLayoutIndex == -1) {
                linearLayoutIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor  editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LAST_INDEX_KEY, linearLayoutIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every instance opening SHARED_PREF_NAME reads and writes the same modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the mode
     * name; the toast shows only for a non-empty message, so menu selections pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_SHARED_PREF_KEY, mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shuffling reorders the local playlist, then the service's unless hasSameTracks reports it
     * matches the local one; the mode name is stored and a toast shown for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist()
            : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Do not reshuffle the service's playlist when it is identical to ours
                boolean alreadyShuffled = playlist != null && servicePlaylist.hasSameTracks(playlist);
                if (alreadyShuffled == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_SHARED_PREF_KEY, mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored name wins, with OFF when none has been saved; Enum.valueOf throws on a name that
     * matches no constant. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String result = prefs.getString(REPEAT_MODE_SHARED_PREF_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(result);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode =  Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String result = prefs.getString(PLAYLIST_SHARED_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(result);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode =  Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * One Toast is reused, so rapid mode changes replace the shown message instead of queueing a
     * new toast each time.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then scrolls to the
     * row saved by savePlaybackState. Autoplay from the Intent or the pending flag runs only if
     * the service is stopped, or paused on another playlist, so running playback is left alone;
     * the flags are cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Check if the adapter has not been assigned to the recycler view yet
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio561133);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        int lastIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            lastIndex = prefs.getInt(LAST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Prioritize the track requested by the Intent but fall back to the
            // pending play action
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && isCurrent == false)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && isCurrent == false)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows pause only when the caller reports playing and the service holds this playlist;
     * otherwise play shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one by isSamePlaylist, whatever its
     * playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds a playlist equal to this activity's current one,
                // the cursor is left alone; a service on an unrelated playlist is left untouched
                // and returns here.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while the new playlist holds the service's
                    // current item there. Otherwise the item is searched for in the new playlist, first
                    // as an item and then by uri. -1 leaves the new cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service is at index 4 but the new playlist has another
                    // item there, the current item is searched for and, if found at 7, the new
                    // cursor moves to 7.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Without a service playlist, or with a matching one, the service now holds
            // newPlaylist, and its start index is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared it; the total time label is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if (!"com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prideno.sabaatiton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: LOADED and EXPANDED adopt the manager's current playlist with the
     * stored modes, sync it with the service and redraw; NOT_LOADED falls back to expansion;
     * EXPANDED and ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action =  paramIntent.getAction();
            if ("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncWithService is decided before the playlist is replaced: the service takes
                // the new playlist only if it had none or held one matching the old playlist.
                boolean syncWithService = audioService != null &&
                                          (audioService.getPlaylist() == null ||
                                           audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio561133_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back at once, while an expanded one relies on
                    // the SAVE_AFTER_EXPANDING flag sent by expandPlaylist.
                    savePlaylist();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // As in onServiceConnected, a service already paused on this playlist restarts
                    // the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncWithService = audioService != null &&
                                          (audioService.getPlaylist() == null ||
                                           audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio561133_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prideno.sabaatiton.Audio561133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = paramIntent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws for an unknown status name. Of the known statuses only
                    // ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        default:
                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback
     * started elsewhere does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action =  paramIntent.getAction();
            if (isPlayingCurrentPlaylist() == false) return;

            // Preparing shows the title and pause button and zeroes the position, Playing does a
            // full refresh, Paused starts the blinking time, and Stopped resets the bar and blanks
            // the title; the list is redrawn after every state change.
            if ("com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = paramIntent.getStringExtra("com.prideno.sabaatiton.extra.STATE");
                paramIntent.getIntExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String audioTitle = audioService.getNowPlayingText();
                            setTrackTitle(audioTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped blanks a real title but keeps the no_track text in place.
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is treated as 0.
                if (seekBar != null) {
                    int audioPosition = paramIntent.getIntExtra("com.prideno.sabaatiton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    String timeIndicator = TimeFormatter.format(audioPosition);
                    setCurrentTimeText(timeIndicator);
                }
            } else if ("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = paramIntent.getStringExtra("com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, new text is replaced
                // by "" unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&  statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.prideno.sabaatiton.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = paramIntent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON, passing the maximum accepted age in milliseconds
     * (86400000 is 24 × 3600 × 1000, one day); the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void schedulePlaylistLoad(long staleInterval) {
        Intent intent = new Intent("com.prideno.sabaatiton.Audio561133.PlaylistManager.action.LOAD", null, this, Audio561133_PlaylistManager.class);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio561133_playlist.json");
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInterval);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the start intent, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prideno.sabaatiton.Audio561133.PlaylistManager.action.SAVE", null, this, Audio561133_PlaylistManager.class);
        intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio561133_playlist.json");
        Audio561133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, telephony exists; each failure shows its own
     * toast. The service gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem audioItem = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }
    /**
     * Cancelled and cleared in onStop so a scan from a stopped activity does not redraw its list.
     */
    private CacheSyncTask cacheSyncTask;
}
