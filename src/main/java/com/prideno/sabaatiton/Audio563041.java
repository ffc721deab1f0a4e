/*
 * Drives an audio playlist screen made of a RecyclerView of tracks, a play, pause and seek strip,
 * and shuffle and repeat toggles. User actions go to AudioService as intents, while the service's
 * state is read through a bound reference. The playlist is either built from resource arrays or
 * obtained from Audio563041_PlaylistManager, which loads or expands it and answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist pushed to the service.
 * AudioServiceReceiver carries playback changes back into the title, times, seek bar and pause
 * blinking. onStart binds the service and registers the receivers; onStop saves, unbinds and
 * unregisters, so they are live only in between.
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
 * The activity is itself the click listener, the row-click listener and the row context menu
 * listener for the PlaylistAdapter it creates, so every control and row event comes back to the
 * methods of this class.
 */
public class Audio563041 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Receives the audio service's local broadcasts between onStart and onStop. A broadcast is
     * ignored unless the service is playing this activity's playlist, so playback started from
     * another screen never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignore if this is not the current playlist
            if (!isPlayingCurrentPlaylist())
                return;

            // A state change is mapped onto the controls through PlaybackState.valueOf, so the
            // STATE extra must hold the exact name of an enum constant; a missing or unknown name
            // makes valueOf throw.
            if ("com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.prideno.sabaatiton.extra.STATE");
                intent.getIntExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    case Stopped:
                    {
                        // onStop clears the seek bar reference, so it is looked up again before
                        // being reset to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked, unless it currently reads the no-track
                        // text, which is left showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing:
                    {
                        // Preparing shows the service's now-playing text at once, before the
                        // Playing state triggers the fuller refresh in updatePlaybackUi.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Playing re-reads the duration, position and title from the service and
                        // schedules the once-a-second progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Paused leaves the play button showing and starts the blink timer, which
                        // keeps toggling the elapsed time until stopBlinking runs on the next
                        // Stopped, Preparing or Playing state.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    default:
                        break;
                }

                // The list is redrawn after every state change so that each row is drawn again
                // with the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates that arrive after onStop, when seekBar has been cleared, are
                // dropped until updatePlaybackUi looks the bar up again.
                if (seekBar == null)
                    return;

                // Update the playback position
                int position = intent.getIntExtra("com.prideno.sabaatiton.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
                return;
            }

            if ("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String nowPlayingText = intent.getStringExtra("com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. If the service is stopped and the title
                // does not already read no-track, the title is blanked instead of showing the new
                // text, which matches what the Stopped state does.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    setTrackTitle(getString(R.string.no_track));
                }
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle("");
                }
                else
                {
                    setTrackTitle(nowPlayingText);
                }

                return;
            }

            if (!"com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals(action) &&
                "com.prideno.sabaatiton.broadcast.ERROR".equals(action))
            {
                // An error broadcast that carries a message puts that message in the track title;
                // one without a message changes nothing.
                final String errorMessage = intent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.prideno.sabaatiton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist, takes the shuffle and repeat modes stored in preferences and is handed
     * to the audio service. A failed load falls back to expanding from resources. Both an expand
     * result and an expand error hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be computed before the playlist field is replaced below, because it
                // compares the service's playlist with the old one. With no service it is false;
                // with a service that has no playlist it stays true.
                boolean playlistsEqualBeforeLoad;

                if (audioService == null)
                {
                    playlistsEqualBeforeLoad = false;
                }
                else
                {
                    playlistsEqualBeforeLoad = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                        playlistsEqualBeforeLoad = false;
                }

                // Save the user-selected repeat and shuffle modes in case they are different from what's
                // in the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the new playlist from the PlaylistManager service
                Playlist newPlaylist = Audio563041_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager's static slot leaves the current playlist and the
                // screen untouched.
                if (newPlaylist != null)
                {
                    // Set our playlist to the new one
                    playlist = newPlaylist;

                    // Set the user-selected repeat and shuffle modes correctly
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new playlist before the
                    // service is given it, so the row the service is playing stays selected.
                    syncServicePlaylist(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();

                    // Update the toolbar shuffle and repeat modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back through the manager, now carrying the
                    // preference modes and the selection taken from the service.
                    savePlaylistToService();

                    // Force the service to make the "current playlist" instance the one that was
                    // just loaded
                    if (playlistsEqualBeforeLoad)
                    {
                        // startIndex is reset to 0 every time the service is given a playlist in
                        // this class.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Force an update of the playback state
                    updatePlaybackUi();

                    // Blinking restarts if the service is paused on this playlist, since
                    // updatePlaybackUi alone sets only the buttons, title and times.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

                return;
            }

            else if ("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist was not loaded. We should expand the playlist from the PlaylistManager
                startPlaylistExpand();
            }

            else if ("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as in the loaded branch, again made before the playlist field
                // changes.
                boolean playlistsEqualBeforeLoad = true;

                if (audioService == null)
                {
                    playlistsEqualBeforeLoad = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                        playlistsEqualBeforeLoad = false;
                }

                // Save the user-selected repeat and shuffle modes in case they are different from what's
                // in the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the new playlist from the PlaylistManager service
                Playlist newPlaylist = Audio563041_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Set our playlist to the new one
                    playlist = newPlaylist;

                    // Set the user-selected repeat and shuffle modes correctly
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();

                    // Update the toolbar shuffle and repeat modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Force the service to make the "current playlist" instance the one that was
                    // just loaded
                    if (playlistsEqualBeforeLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion has finished, so the spinner started by startPlaylistExpand is hidden
                // whether or not a playlist came back. No save is started here, because the expand
                // request already set SAVE_AFTER_EXPANDING.
                hideRefreshSpinner();
                return;
            }

            else if ("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }

            else if ("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // See what the error was
                String statusStr = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expand error needs a reaction, which is clearing the spinner; load and save
                // errors leave the screen as it is.
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }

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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass over the playlist that reconciles AudioCacheService entries with the files
     * on disk and with what the audio service is doing, then redraws the list if any entry
     * changed. The activity field must be assigned before execute, since doInBackground reads it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio563041 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            // Without both a playlist and a bound cache service nothing is checked; the result is
            // then false and no redraw happens.
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both policy flags are read once per pass. forUse decides whether cached files
                // may be used, and forDownload whether queued items may start downloading.
                boolean forUse = NetworkUtils.isCacheReadable();
                boolean forDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // The service's current item is only compared against when the service plays
                    // this same playlist; otherwise AudioItem.empty() is compared against instead.
                    boolean forCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (forCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each step, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        // Get the playlist item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        // If item is in the cache list then attempt to figure out whether we
                        // need to update its status
                        if (activity.audioCacheService.isCached(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // A flagged cached entry loses its flag when policy forbids using the
                            // cache or its file is gone. For example, a deleted file still clears
                            // the flag even with forUse true.
                            if (cacheItem.cached)
                            {
                                // Unset the use cache flag if the policy doesn't allow it or
                                // the cached file is gone
                                if (!(forUse && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setCacheFlag(fromUri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unflagged entry is either flagged as cached
                                // when its file is usable, or reset to NONE; in both cases the row
                                // has changed.
                                if (forUse && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setCacheFlag(fromUri, true);
                                else
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                                updated = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads start only when policy allows downloading and the
                            // item is downloadable and not a live stream. A PLAYING or STREAMING
                            // mark on any row other than the service's current track is set to
                            // STOPPED.
                            if (forDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                     !(forCurrentPlaylist && isCurrentTrack))
                            {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Is this the track that is playing right now?
                        if (forCurrentPlaylist && isCurrentTrack)
                        {
                            // The current track's row is marked STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; a stopped service
                            // leaves the mark as it is.
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(fromUri,
                                                                     (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                                  : CacheItem.CacheState.PLAYING));
                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the cache flag reconciliation runs and
                    // play marks are not touched. Each continue skips an entry whose state is
                    // already consistent, so updated is set only for rows that changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        // Get the playlist item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;

                        // If item is in the cache list then attempt to figure out whether we
                        // need to update its status
                        if (activity.audioCacheService.isCached(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.cached)
                            {
                                if (forUse && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setCacheFlag(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (forUse && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setCacheFlag(fromUri, true);
                                else
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }

                            updated = true;
                        }
                    }
                }
            }

            // The Boolean goes to onPostExecute, which redraws only when it is true and the task
            // was not cancelled.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

            // If not cancelled and the updated list items, then update the list adapter
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Each receiver is non-null only between onStart and onStop; onStart registers one only when
     * its field is null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * recyclerView is created in onCreate and used without null checks by playTrackAt, the button
     * handlers and the receivers, so none of these may run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It can be replaced by a manager result or by the service's own
     * instance in onServiceConnected, so code holding an older reference may see a different
     * object from this field.
     */
    private Playlist playlist;

    /**
     * Mirror of the text last put in the track title view. It is saved and restored across
     * recreation, and comparing it with the no-track string decides whether a stop blanks the
     * title.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate fills it from AppLabels.getDefaultLabel, and it is passed to
     * AppLabels.getLabel when share text falls back to the app name.
     */
    int themeColor = -1;

    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop clears both after unbinding, so
     * at most one bind is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The bound cache service and its flag, both set by cacheServiceConnection. When
     * audioCacheService is null, several menu actions start AudioCacheService with an intent
     * instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // Service connection callback
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service
            ServiceBinder binder = (ServiceBinder)service;
            // The service is taken from the binder's reference; the code below checks audioService
            // for null before using it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so they reflect whatever the service was already
            // doing before this activity connected.
            updatePlaybackUi();
            // A service paused on this playlist restarts the blinking elapsed time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without starting playback. When both hold
                // the same playlist, the activity and its adapter adopt the service's instance, so
                // both sides share one object and one current index. Different playlists are left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Replace our playlist with the one from the service
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Also replace the playlist in the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track requested by the launching intent plays now and takes priority over
                // playFirstOnConnect. Both requests are cleared, so a later reconnect does not
                // play them again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            // The icons follow the modes stored in preferences, because getShuffleMode and
            // getRepeatMode read preferences before the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection callback
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service
            ServiceBinder binder = (ServiceBinder)service;
            // The service is told which shared cache file to use, and this activity's own cache
            // file is then merged into it.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            // Now load this activity's cache file merging it into the one currently
            // loaded by the audio cache service
            audioCacheService.loadAndMerge("Audio563041_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // The cache status listener is dropped with the connection, but audioCacheService
            // itself is kept.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * playlistExpandable records whether the track arrays need expansion by the playlist manager,
     * which also enables the Refresh action. When playFirstOnConnect is true, track 0 plays once
     * the service connects or the playlist view refreshes.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnConnect;
    private boolean retainingConfig;

    private ImageButton pauseButton;
    private ImageButton playButton;

    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView timeTotalView;

    private TextView trackTitleView;

    /**
     * refreshAvailable decides whether the Refresh menu item is kept. refreshSpinning records a
     * spinner requested before the menu existed, which onCreateOptionsMenu then starts. Both are
     * saved across recreation.
     */
    private boolean refreshAvailable;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    /**
     * Records the text in statusText even when the view cannot be found, so later comparisons and
     * the saved state still see it. The view is looked up lazily because playTrackAt and onStop
     * clear the cached reference.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Lazy lookup like setTrackTitle; when the layout has no such view nothing is shown.
     */
    private void setTimeCurrent(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTimeTotal(String text)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * A true argument counts only when the service is on this playlist. For example, if the
     * service is playing another screen's playlist, isPlaying true still gives playing false, so
     * the play button shows and the pause button hides.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Update visibility of button
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        // Update play button state
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update pause button state
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible, with blinkVisible
     * holding the next state. Ticks before the time view has been looked up do nothing.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Stops the timer and forces the time visible, so it never stays hidden after blinking. It
     * does nothing until timeCurrentView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supplies the label used in setRingtoneFromItem's error toasts; any type other than
     * notification, ringtone or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * type is this activity's own code: 1 for ringtone, 2 for notification and 3 for alarm, the
     * same numbers used as context menu groups and as permission request codes. The type and row
     * index are kept in pendingRequestCode and pendingRingtoneIndex so they survive the rationale
     * dialog and the permission round trip. Every exit path resets them to -1.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingRingtoneIndex = index;

        // Permission denied?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the user confirms first. The permission request follows
            // only OK; Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Just return if the user cancelled. If OK then request permissions
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions(Audio563041.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              pendingRequestCode);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneIndex = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending request code and ringtone index
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            }
            else
            {
                // The request code is the type, so onRequestPermissionsResult can choose the
                // matching RingtoneManager type from it.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else
        {
            // With permission already granted, the type code is turned into a RingtoneManager
            // type. An unknown code does nothing, and the pending values are cleared either way.
            switch (type)
            {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones only, telephony. The first failure shows a toast and stops. On success
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(Audio563041.this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Get the playlist we should be using
        Playlist playlist = (this.playlist != null ? this.playlist : null);

        if (playlist == null)
        {
            Toast.makeText(Audio563041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item at the index selected
        AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
        if (item == null)
        {
            Toast.makeText(Audio563041.this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be used as a ringtone
        if (item.type.isLiveStream())
        {
            Toast.makeText(Audio563041.this,
                           getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Telephony availability check
        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
        {
            // Devices that report no phone type cannot take a ringtone, but notification and alarm
            // sounds are still allowed on them.
            Toast.makeText(Audio563041.this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Create and initialize intent
        Intent intent = new Intent(Audio563041.this, SetRingtoneService.class);
        intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", type);

        // Start it up!
        startService(intent);
    }

    /**
     * When a flag is false, its entry is not added to a row's context menu, and
     * onContextItemSelected ignores that group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private static boolean enabled = true;

    /**
     * -1 means no ringtone request is pending; see setRingtoneWithPermission.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneIndex = -1;

    private int displayRotation = -1;
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    private Toast toast = null;

    /**
     * Active and inactive icon colors. applyThemeColors replaces them, except that activeColor
     * keeps this initial value when no color is passed and the toolbar theme attribute resolves to
     * 0.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareActionVisible = true;

    /**
     * Settings.System.canWrite exists only from API 23; on older versions this method returns true
     * without any check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * After the user agrees, opens the system write-settings screen for this package with request
     * code 50. onActivityResult then retries setRingtoneWithPermission with the pending values if
     * the permission was granted.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingRingtoneIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Just return if the user cancelled. If OK then open the settings screen
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + "com.prideno.sabaatiton"));
                    startActivityForResult(intent, 50);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    pendingRequestCode = -1;
                    pendingRingtoneIndex = -1;
                    break;
                }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear the pending request code and ringtone index
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    /**
     * Track index requested by the launching intent, or -1 for none. It is consumed once by
     * onServiceConnected or by refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Lowercases the prefix and appends the suffix, giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True while the track information dialog is open. It is saved across recreation and cleared
     * by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * OFF shows the plain repeat icon and ONE_TRACK the repeat-one icon; the switch picks the
     * inactive color for OFF and the active color for the other two, applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL, and any mode not listed, resets the plain shuffle icon and tints it inactive;
     * SHUFFLE changes only the tint, to active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            int color;
            switch (shuffleMode)
            {
            default:
            case SEQUENTIAL:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflated by onCreateDialog for dialog 2 and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the dialog's description. It is captured in onSaveInstanceState and applied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Dialog contents built by showTrackInfo and carried across recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the item whose information is being fetched while dialog 3 shows.
     * trackInfoTask is the background task doing the fetch; it is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose status page produced empty metadata. For this uri,
     * isNewMetadata returns false so no new download is made.
     */
    volatile String lastBadHtml;

    /**
     * Shows the current playlist in the list, creating the adapter on first use, scrolls to the
     * position saved by savePlaylistState, then consumes any pending auto-play request. A
     * requested track plays only when the service is stopped, or is paused on another playlist, so
     * a track already playing or paused on this one is not restarted.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // If there is no adapter instance then just create one and assign it, otherwise
        // replace the playlist in the adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio563041));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // listIndex is written by savePlaylistState. These are the activity-private
            // preferences, not the shared file behind getPrefs.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean forCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !forCurrentPlaylist))
                    playTrackAt(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }
            else if (playFirstOnConnect)
            {
                boolean forCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !forCurrentPlaylist))
                    playTrackAt(0);
            }
            else
            {
                // No request is pending, so the method returns before playFirstOnConnect is
                // touched.
                return;
            }

            playFirstOnConnect = false;
        }
    }

    private AudioService audioService;

    /**
     * Selects index in the playlist, hands the playlist to the service and sends the service's
     * play action with TRACK_INDEX. The item is fetched from the adapter, so an index the adapter
     * cannot resolve does nothing, and nothing is sent without a service reference.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (trackItem != null)
        {
            if (audioService != null)
            {
                // Replace the service playlist
                audioService.setPlaylist(this.playlist);

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Set up service intent
                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                playIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", index);

                // Start the service!
                startService(playIntent);

                // The cached title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;

                // Bind to service if not already bound
                if (!serviceBound)
                {
                    // When the service is not connected, a bind is made with the play intent, and
                    // the UI refresh waits for onServiceConnected.
                    serviceBindRequested = true;
                    bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Persists the list position, the playlist's player state and its current index with commit,
     * which writes before it returns.
     */
    private void savePlaylistState()
    {
        // Don't do anything if we don't have a layout manager instance
        if (layoutManager == null)
            return;

        // Get the 'top most' visible position which we use to restore the list when we come
        // back here
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // For example, with the second row as the first fully visible one, listIndex becomes 1;
        // when no row is fully visible, 0 is stored.
        if (firstVisibleItem == RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

        // Save the settings
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null)
                {
                    // playerState is stored by its enum name and currentTrack as the playlist's
                    // current index.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is connected and its playlist is the same as this activity's
     * according to isSamePlaylist. Most UI updates are skipped or reset when it is false.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The stored preference wins and defaults to OFF when nothing is stored. The playlist or
     * service fallback runs only when getPrefs returns null, because valueOf never returns null;
     * an unrecognised stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            repeatMode = (playlist != null ? playlist.repeatMode :
                          (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, reading the key PLAYLIST_MODE with SEQUENTIAL as the stored
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            shuffleMode = (playlist != null ? playlist.shuffleMode :
                           (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the shared preferences that
     * getRepeatMode reads back. A non-empty displayText is shown as a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String displayText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * Shuffling our playlist happens first. The service copy is reshuffled only when
     * hasSameTracks reports that it does not share an order with ours, or when we have no
     * playlist.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persisted under PLAYLIST_MODE so getShuffleMode and the menu check marks see the new
        // mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * A null TelephonyManager is treated as available; only an explicit PHONE_TYPE_NONE counts as
     * no telephony.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by its which argument.
     * Dismissing the dialog by back or an outside touch goes to onCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Reuses a single Toast, created on first use, and updates its text on each call. Null or
     * empty text is ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Named shared preferences file for the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.prideno.sabaatiton.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Updates the seek bar and elapsed time from the service, then reposts itself one second later
     * while the service is playing. It stops once playback stops or the service or seek bar is
     * gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Refreshes the whole control strip from the service. When the service plays this playlist,
     * the seek bar is enabled, positioned and wired to seeking, its maximum is the duration, and
     * the buttons follow isPlaying. Otherwise the times reset to zero, the title reads no-track
     * and the list is redrawn. The seek bar is looked up on every call because onStop clears it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // Update the maximum position
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it is unset or reads no-track, so an error
                // message or text set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                String positionString;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionString = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionString = "0:00";
                }
                setTimeCurrent(positionString);

                // A duration of -1 displays 0:00; getDuration also set the seek bar maximum above.
                int total = audioService.getDuration();
                String totalString;
                if (total != -1)
                    totalString = TimeFormatter.format(total);
                else
                    totalString = "0:00";
                setTimeTotal(totalString);

                // Post an update if still playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // Reset the seekbar now
                seekBar.setProgress(0);
            }

            // Then hook up...
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only when the service plays this playlist;
                    // the elapsed time follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the Refresh item with the progress layout if the menu exists. Otherwise it sets
     * refreshSpinning, so onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefreshSpinner()
    {
        // Start the refresh action view if the menu item is present, otherwise remember to do it later
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the plain Refresh item and clears any deferred spinner request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * built from an expander with the name, source, current modes and this class's name as id is
     * first placed in the manager's static slot, because the intent itself carries only resource
     * ids and the file name. The answer arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void startPlaylistExpand()
    {
        Intent expandIntent = new Intent("com.prideno.sabaatiton.Audio563041.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio563041_PlaylistManager.class);

        // Create a new playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Fill in default fields
        expander.name = "Audio563041/playlist_1002395_794668_563041";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Hand this playlist to the manager service
        Audio563041_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563041_track_files);
        expandIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563041_track_titles);
        expandIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563041_track_descriptions);
        expandIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563041_track_types);
        expandIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563041_playlist.json");
        expandIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the spinner
        showRefreshSpinner();
    }

    /**
     * The playlist goes through the manager's static slot, set just before the SAVE intent,
     * because that intent carries only the file name.
     */
    private void savePlaylistToService()
    {
        Intent saveIntent = new Intent("com.prideno.sabaatiton.Audio563041.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio563041_PlaylistManager.class);
        saveIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563041_playlist.json");
        Audio563041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is sent as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.prideno.sabaatiton.Audio563041.PlaylistManager.action.LOAD",
                                       null,
                                       Audio563041.this,
                                       Audio563041_PlaylistManager.class);
        loadIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563041_playlist.json");
        loadIntent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Returns false for null and for the uri recorded in lastBadHtml. For example, after a station
     * page gave empty metadata for uri U, opening U's info again returns false, and the item's own
     * text is shown without a new download.
     */
    private boolean isNewMetadata(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Called when a metadata fetch ends, with TrackMetadata.empty() when there is nothing to add.
     * It clears the task bookkeeping, then on the handler's thread closes progress dialog 3, fills
     * the trackInfo fields and opens dialog 2, whose views onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog
                    removeDialog(3);

                    String shoutcastText;
                    // TrackMetadata.empty() is compared by identity. Any other non-null result
                    // adds the song title and listener lines.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // When the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, then the song title.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A status of 0 counts as offline and any other value as online. The
                        // listener counts and the bitrate follow on separate lines.
                        shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked for every dialog opened through this
                    // method, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track information dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        // With no service playlist there is no current track to carry over, and the new playlist
        // is handed to the service as it is.
        if (servicePlaylist != null)
        {
            // prepare is called before equals.
            Playlist.prepare();

            if (!servicePlaylist.equals(playlist))
            {
                // When the service holds a different playlist, this method returns without
                // replacing it.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int currentTrackIndex = servicePlaylist.getCurrentIndex();
                // The service's index is reused only if the new playlist holds the item the service is
                // playing there. Otherwise that item is looked up in the new playlist by identity, then
                // by URI. -1 leaves the new playlist's index as it is.
                if (currentTrackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentServiceItem = audioService.getCurrentItem();
                    if (currentServiceItem != null)
                    {
                        // For example, the service plays index 3, but in the new playlist that
                        // item is at 5. areSame fails at 3, indexOf finds 5, and 5 is selected. If
                        // neither lookup finds the item, -1 fails isValidIndex and the loaded
                        // selection is kept.
                        currentTrackIndex = newPlaylist.indexOf(currentServiceItem);
                        if (currentTrackIndex == -1)
                            currentTrackIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                    }
                    else
                    {
                        currentTrackIndex = -1;
                    }
                }

                // Select the final item
                if (newPlaylist.isValidIndex(currentTrackIndex))
                    newPlaylist.setCurrentIndex(currentTrackIndex);
            }

            // Now just update the player status
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        // Replace playlist in audio service
        audioService.setPlaylist(newPlaylist);
        // startIndex is reset to 0 after every setPlaylist call in this class.
        audioService.startIndex = 0;
    }

    /**
     * Returns false for a missing service or an empty name. Otherwise it asks the cache service
     * for the file's path and checks that the file exists on disk.
     */
    boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private AudioCacheApi cacheStatusListener;
    private CacheSyncTask cacheSyncTask;

    /**
     * The group id encodes the action and the item id the track index, which onContextItemSelected
     * decodes: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share. A null item still
     * gets a generic header and the sound and share entries, but no track info entry. The ringtone
     * entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem == null)
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            else
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }

            if (ringtoneMenuEnabled && isTelephonyAvailable())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other row's track plays through playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Do nothing if position is invalid
        if (position < 0)
            return;

        // Have the service play this item
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio563041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    private static AndromoActivity.FeatureChecker sParentChecker = new AndromoActivity.FeatureChecker();

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission now holds and a request is pending, the ringtone flow restarts at
     * setRingtoneWithPermission, which may still ask for storage access. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                    pendingRingtoneIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * when it plays this playlist; otherwise they just move this playlist's selection and redraw
     * the list. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        Intent intent;

        switch (view.getId())
        {
        case R.id.play:
        {
            // Play resends the whole playlist and starts at its current index, or at 0 without a
            // playlist, so pressing play after moving the selection locally starts that row.
            if (audioService != null)
            {
                // Replace the service playlist
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;

                // Now set up the intent accordingly
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);

                // Start the service!
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        }

        case R.id.pause:
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        case R.id.stop:
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        case R.id.prev:
        {
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // With the service on another playlist, previous only moves the local selection,
                // and nothing plays until play is pressed.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }

        case R.id.next:
        {
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }

        case R.id.indicator_shuffle:
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        }

        case R.id.indicator_repeat:
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a
            // press in ONE_TRACK switches to ALL_TRACKS and shows the repeating-all message.
            switch (repeatMode)
            {
            case OFF:
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;
            }

            case ONE_TRACK:
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            }

            case ALL_TRACKS:
            {
                repeatMode = Playlist.RepeatMode.OFF;
                applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            }

            default:
                break;
            }
            break;
        }

        }
    }

    /**
     * Decodes the group id into an action on the track whose index is the item id. An id of -1 or
     * an unknown group goes to the superclass. Every handled group returns true, even when its
     * guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the index of the track in the playlist
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Find out the context menu type and react
        Intent intent;
        switch (item.getGroupId())
        {
        // Groups 1 to 3 set a ringtone, notification sound or alarm sound. The write-settings
        // permission is requested first when it is missing, then storage permission through
        // setRingtoneWithPermission.
        case 1:
        {
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(1, index);
                else
                    requestWriteSettingsPermission(1, index);
            }
            return true;
        }

        case 2:
        {
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(2, index);
                else
                    requestWriteSettingsPermission(2, index);
            }
            return true;
        }

        case 3:
        {
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(3, index);
                else
                    requestWriteSettingsPermission(3, index);
            }
            return true;
        }

        case 4:
        {
            if (shareMenuEnabled)
            {
                intent = null;

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        // Share uses describeTrack's text for the row.
                        String shareText = describeTrack(trackItem);
                        // An empty description falls back to the app name.
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));

                        // Create and initialize intent
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
            }
            return true;
        }

        case 6:
        {
            if (playlist != null)
            {
                // For track info, the item is remembered and progress dialog 3 is shown;
                // onPrepareDialog then starts the fetch for pendingTrackItem.
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null)
                {
                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;

                    // Show the progress dialog
                    showDialog(3);
                }
            }
            return true;
        }

        // For download and play, a downloadable non-live track gets a pending PLAY intent for
        // AudioService. It carries the track index, playlist id, manager prefix, title and a
        // pending playlist load intent, and is handed to the cache either directly or inside a
        // DOWNLOAD intent with AUTOPLAY set.
        case 11:
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                {
                    // Pending intent to launch on completion
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = trackItem.title;

                    // Create and initialize play intent
                    intent = new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", index);
                    intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        intent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_ID", playlist.id);
                    intent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio563041_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        intent.putExtra("com.prideno.sabaatiton.extra.TITLE", title);

                    Intent loadIntent = Audio563041_PlaylistManager.createLoadIntent(this, "Audio563041_playlist.json");
                    intent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    // Create pending intent
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    if (pendingIntent == null)
                    {
                        // Show error message if we were not able to create the pending intent
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // If the AudioCacheService instance is valid then use it to download
                    // instead of starting the service directly
                    if (audioCacheService != null)
                    {
                        audioCacheService.requestDownload(trackItem.uri,
                                                          false,
                                                          true,
                                                          pendingIntent);
                    }
                    else
                    {
                        intent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                        intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", true);
                        intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", pendingIntent);

                        // Start the service to download the audio item
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        }

        // Download only: the same checks as download and play, with AUTOPLAY false.
        case 12:
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(trackItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", false);

                        // Start the service to download the audio item
                        startService(intent);
                    }
                }
            }
            return true;
        }

        case 13:
        {
            // Cancelling needs a bound cache service; without one the selection does nothing.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null)
                    audioCacheService.cancelDownload(trackItem.uri);
            }
            return true;
        }

        // Both groups play the row through playTrackAt.
        case 14:
        case 15:
        {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        case 16:
        {
            // Pause acts only on the row the service is currently playing from this playlist; stop
            // below uses the same rule.
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Create and start the pause intent
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }

        case 17:
        {
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Create and start the stop intent
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }

        case 18:
        {
            // For the service's current row, the player seeks to 0 and the list is redrawn. For
            // any row, the cache's stored progress for its uri is zeroed when the cache is bound.
            // Without a service or a playlist nothing happens.
            boolean triggerUpdate = false;

            if (audioService != null && playlist != null)
            {
                // If this track is the current one then also reset the service position
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(index), 0);

                    triggerUpdate = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    triggerUpdate = true;
                }

                if (triggerUpdate)
                {
                    // Ask the adapter to update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        // Delete uses the bound cache service if present, and otherwise sends a DELETE intent to
        // AudioCacheService.
        case 19:
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCache(trackItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.prideno.sabaatiton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", trackItem.uri);

                        // Start the service to delete the cached item
                        startService(intent);
                    }
                }
            }
            return true;
        }

        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the control strip and the list and restores saved dialog and spinner state. It then
     * obtains a playlist, either built directly from resources when the tracks need no expansion,
     * or requested from the playlist manager otherwise, unless a manager load is already running.
     * The service bind and the receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity toolbar title
        setToolbarTitle(R.string.Audio563041_activity_title);

        // Prepare the music control views
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null)
        {
            // The stub is replaced by the music controls layout. setInflatedId(NO_ID) keeps the
            // inflated view's own id, so the controls are found by the ids looked up below.
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View child = musicControlStub.inflate();
            if (child == null)
                musicControlStub.setVisibility(View.GONE);
        }

        // Retrieve the play button and hook it up
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Repeat for pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Repeat for 'previous' button
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        // Repeat for 'next' button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Repeat for shuffle button
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Repeat for repeat button
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relaying itself out when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppLabels.getDefaultLabel(this);

        boolean gettingTrackInfo;

        // Saved state restores the track info dialog, the spinner and the title. gettingTrackInfo
        // becomes true when the dialog was showing or a fetch was pending, and it later sets the
        // playlist load's maximum age to 0.
        if (savedInstanceState != null)
        {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // If launched from the notification manager we will be asked to go
        // play a specific track right off the bat
        Intent intent = getIntent();
        // The auto-play extra is honoured only on a fresh launch, so recreating the activity after
        // rotation does not play the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is already loading, no second request is made here.
        if (!Audio563041_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio563041_track_types, R.array.Audio563041_track_files);
            // An expandable playlist is loaded from the saved file with a maximum age of 86400000
            // ms, one day, or 0 while track info is showing or being fetched. A failed load makes
            // the receiver expand instead.
            if (playlistExpandable)
            {
                // An expandable playlist enables the Refresh toolbar action
                refreshAvailable = true;

                // Try to load the existing playlist (if it is still valid)
                startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L));
            }
            else
            {
                // Create a new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Fill in default fields
                expander.name = "Audio563041/playlist_1002395_794668_563041";

                // Add tracks from the resource arrays
                expander = expander.fromResources(this,
                                              R.array.Audio563041_track_files,
                                              R.array.Audio563041_track_titles,
                                              R.array.Audio563041_track_descriptions,
                                              R.array.Audio563041_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.id = getClass().getName();

                // A non-expandable playlist is complete once built from the arrays, so it is shown
                // at once without the manager.
                playlist = expander.build();

                // Refresh the view
                refreshPlaylistView();
            }
        }
        else
        {
            // When the activity is recreated during a load, the saved flags are kept; a fresh
            // start recomputes expandability.
            if (savedInstanceState == null)
            {
                // An expandable playlist enables the Refresh toolbar action
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio563041_track_types, R.array.Audio563041_track_files);
                refreshAvailable = playlistExpandable;
            }

            // If the playlist manager was expanding then show the progress spinner
            if (Audio563041_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ads
        AdManager.loadContentAd(this,
                                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Obtain screen orientation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // If display is valid
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, filled later by onPrepareDialog; both of its closing
     * paths clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancellation stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
        {
            // Inflate the alert dialog layout
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Build the alert dialog
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }

        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);

            // Hook up the OnCancel listener
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // If trackInfoTask exists then cancel it
                    if (trackInfoTask != null)
                    {
                        // Cancelling acts only while a task exists. The task is interrupted, the
                        // pending item is forgotten, and the dialog is removed so the next request
                        // creates it again.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        removeDialog(3);
                    }
                }
            });

            return dialog;
        }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Keeps or removes the share and refresh items. refreshMenuItem is kept for the spinner
     * helpers, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share action
        if (shareActionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Initialize the ads
        AdManager.loadContentAd(this,
                                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        // Stop and discard any running track metadata task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * result true means the item is passed on to the superclass, while items handled here return
     * true directly. Repeat choices made with no playlist, and unknown items, both go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = false;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            applyShuffleMode(shuffleMode, null);
            result = true;
            break;
        }

        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            applyShuffleMode(shuffleMode, null);
            result = true;
            break;
        }

        case R.id.repeat_mode_off:
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                applyRepeatMode(repeatMode, null);
            }
            else
            {
                result = true;
            }
            break;
        }

        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                applyRepeatMode(repeatMode, null);
            }
            else
            {
                result = true;
            }
            break;
        }

        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                applyRepeatMode(repeatMode, null);
            }
            else
            {
                result = true;
            }
            break;
        }

        case R.id.share:
        {
            // Share text prefers the service's now-playing text plus the current item's shareable
            // uri, then describeTrack for this playlist's current item, and finally the app name.
            // For example, now playing T with uri U gives the listening-to text for T, a space,
            // and U.
            String shareText = "";

            // If the audio service has a prepared track use its now playing text
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();

                // If we have constructed a title, save it now
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, title);

                // Append the current URL
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentItem.uri;
                }
            }
            else
            {
                // Playlist item must be valid
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = describeTrack(playlist.getCurrentItem());
            }

            // As a last resort, complete the text with the name of the application
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));

            // Create and initialize intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            // Start intent
            startActivity(intent);
            break;
        }

        // This item answers with the no-current-track toast in every case.
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        // Saves the list position before forcing a fresh expansion from resources.
        case R.id.refresh:
        {
            // Save current state of the playlist and refresh
            savePlaylistState();

            // Force an expand
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        default:
            result = true;

            break;
        }

        return (result ? super.onOptionsItemSelected(item) : true);
    }

    /**
     * Saves the list position and the current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save playlist state
        savePlaylistState();

        // Not retaining configuration
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * metadata fetch for pendingTrackItem, whose completion calls showTrackInfo to swap dialog 3
     * for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                String value;

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        value = trackInfoTitle;
                    else
                        value = getString(R.string.track_has_no_title);
                    titleTextView.setText(value);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View line2View = trackInfoView.findViewById(R.id.artist_line);
                TextView valueTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (artist, album, year, stream status and description) is shown
                // with its heading and divider only when its text is non-empty, and is otherwise
                // hidden entirely.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (line2View != null)
                        line2View.setVisibility(View.GONE);
                    if (valueTextView != null)
                        valueTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (line2View != null)
                        line2View.setVisibility(View.VISIBLE);
                    if (valueTextView != null)
                    {
                        valueTextView.setText(trackInfoArtist);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                line2View = trackInfoView.findViewById(R.id.album_line);
                valueTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (line2View != null)
                        line2View.setVisibility(View.GONE);
                    if (valueTextView != null)
                        valueTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (line2View != null)
                        line2View.setVisibility(View.VISIBLE);
                    if (valueTextView != null)
                    {
                        valueTextView.setText(trackInfoAlbum);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                line2View = trackInfoView.findViewById(R.id.year_line);
                valueTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (line2View != null)
                        line2View.setVisibility(View.GONE);
                    if (valueTextView != null)
                        valueTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (line2View != null)
                        line2View.setVisibility(View.VISIBLE);
                    if (valueTextView != null)
                    {
                        valueTextView.setText(trackInfoYear);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line2View = trackInfoView.findViewById(R.id.shoutcast_line);
                valueTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (line2View != null)
                        line2View.setVisibility(View.GONE);
                    if (valueTextView != null)
                        valueTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (line2View != null)
                        line2View.setVisibility(View.VISIBLE);
                    if (valueTextView != null)
                    {
                        valueTextView.setText(trackInfoShoutcast);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                line2View = trackInfoView.findViewById(R.id.description_line);
                valueTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (line2View != null)
                        line2View.setVisibility(View.GONE);
                    if (valueTextView != null)
                        valueTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (line2View != null)
                        line2View.setVisibility(View.VISIBLE);
                    if (valueTextView != null)
                    {
                        valueTextView.setText(trackInfoDescription);
                        valueTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the text has been laid out
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        }

        case 3:
        {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // Live streams are described from their status page through StreamInfoTask2. The
                // exception is a uri already recorded as giving empty metadata; then the dialog
                // shows the item's own text at once.
                if (trackItem.type.isLiveStream())
                {
                    // Live streams get their information from the station's status page
                    if (isNewMetadata(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        StreamInfoTask2 htmlTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener()
                        {
                            @Override
                            public void onDownloaded(TrackMetadata metadata)
                            {
                                // An empty result records the uri in lastBadHtml, so the next
                                // request skips the download; any other result clears the record.
                                lastBadHtml = (metadata == TrackMetadata.empty()) ? trackItem.uri : null;
                                showTrackInfo(trackItem, metadata);
                            }

                            // A page without figures is followed by onDownloaded(empty()).
                            @Override
                            public void onError(String url, int code)
                            {
                            }
                        });
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {trackItem.uri});
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Other tracks read their tags from an asset file descriptor or from the
                    // stream uri; both paths end in showTrackInfo with empty metadata.
                    pendingTrackItem = trackItem;
                    TrackInfoListener onCompletion =
                        new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo tags)
                            {
                                // The tags carry no stream figures; the dialog shows the item's
                                // title and description.
                                showTrackInfo(trackItem, TrackMetadata.empty());
                            }
                        };
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(onCompletion);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Assets are opened relative to the playlist's folder. For example,
                            // folder audio and uri a.mp3 give audio/a.mp3; an empty or missing
                            // folder uses the uri alone.
                            String uri = trackItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                uri = audioFolder + "/" + uri;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the bookkeeping is cleared and the
                            // dialog still opens, posted to the handler, with the item's own text.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(onCompletion);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {trackItem.uri});
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is closed; the removal is posted so it
                // runs after this prepare call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu items matching the current shuffle and repeat modes
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                                  : R.id.shuffle_mode_on);
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                {
                    itemId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS:
                {
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                default:
                    break;
                }

                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone type codes passed by setRingtoneWithPermission, and a
     * grant continues with the pending row. The pending values are cleared after every result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Use the pending ringtone index to set the ringtone
                setRingtoneFromItem(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Use the pending ringtone index to set the notification sound
                setRingtoneFromItem(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Use the pending ringtone index to set the alarm sound
                setRingtoneFromItem(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // Clear the pending request code and ringtone index
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Acts only for expandable playlists. An EXPANDED manager status triggers a fresh expansion,
     * and a SAVED status reloads the saved file with the one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Do nothing if the playlist is not expandable
        if (!playlistExpandable)
            return;

        AdManager.refresh();

        PlaylistStatus status = Audio563041_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED)
        {
            startPlaylistExpand();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            startPlaylistLoad(24 * 3600000); // 1 day
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is captured and written only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText",statusText);
    }

    /**
     * Binds AudioService with its START action unless a bind is pending or done, registers the
     * three local receivers, then refreshes the controls from whatever service reference is
     * already held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio Service (creates suspended service)
        Intent intent;
        if (serviceBound == false && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // Create service intent and bind to service
            intent = new Intent("com.prideno.sabaatiton.audio.action.START",
                                null,
                                this,
                                AudioService.class);
            intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);

            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.prideno.sabaatiton.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prideno.sabaatiton.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prideno.sabaatiton.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prideno.sabaatiton.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prideno.sabaatiton.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prideno.sabaatiton.Audio563041.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves the playlist through the manager unless the manager is busy,
     * cancels the cache sync, unbinds, unregisters the receivers, stops blinking and drops cached
     * views, so later callbacks find null references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, and an expansion requested
        // here already saves its own result.
        if (playlistExpandable)
        {
            // Do not try to save the playlist while it is being saved or expanded
            if (!Audio563041_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToService();
        }

        // On stop abort any current cache sync
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a completed connection or a bind still pending, and clears both flags.
        if (serviceBound == true || serviceBindRequested == true)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister these broadcast receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        // Release the view references so that we don't get references after we stop
        trackTitleView = null;
        seekBar = null;

        // Abort progress spinner
        hideRefreshSpinner();
    }

    /**
     * A toolbar color other than -1 also paints the music controls background; the theme color
     * then recolors the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A color of -1 means the text color of the toolbar theme is used, if the attribute resolves.
     * The inactive color is derived from the active one through the same theme, or equals it when
     * there is none. Play, pause, previous, next and the time and title texts get the active
     * color; shuffle and repeat start inactive until their update methods retint them.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                if (activeColor != color)
                    activeColor = color;
            }
        }
        else
        {
            if (activeColor != color)
                activeColor = color;
        }

        // Get the light or dark inactive color
        inactiveColor = activeColor;
        int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);

        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageview = (ImageView)findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(activeColor);

        textview = (TextView)findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(activeColor);

        imageview = (ImageView)findViewById(R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageview = (ImageView)findViewById(R.id.next);
        if (imageview != null)
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null)
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textview = (TextView)findViewById(R.id.time_total);
        if (textview != null)
            textview.setTextColor(activeColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Builds the "listening to" text for a track, used when sharing

    private String describeTrack(AudioItem item)
    {
        String name = "";

        // Deal with the name
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The album, artist and year that are present are joined with commas, in that
                // order, inside parentheses. For example, title T with no album, artist R and year
                // Y gives T (R, Y); title T with only album A gives T (A).
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += "" + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += "" + year;

                    title += ")";
                }

                // A shareable uri is appended after a space.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                name = title;
            }
            else
            {
                // Without a title the URI alone is used. With neither, the name is empty and so is
                // the result.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    name = item.uri;
            }
        }

        // The final name is wrapped in the listening-to string. An empty name gives an empty
        // result, which both share callers replace with the app name.
        return (name.length() > 0) ? getString(R.string.listening_to, name) : "";
    }
}
