/*
 * Shows one fixed playlist of audio tracks, binds to AudioService for playback, and mirrors its
 * state in a control bar with a seek bar, time labels, title text and play/pause, previous/next,
 * shuffle and repeat buttons. The playlist is either built directly from resource arrays or loaded
 * and expanded by Audio563052_PlaylistManager; results come back as local broadcasts that replace
 * the playlist field and pass it on to the service. Playback state reaches the screen through
 * AudioServiceReceiver, and user actions go out as startService intents. onStart binds the service
 * and registers the receivers, and onStop undoes both, so the screen reacts to the service only
 * between those two calls. Shuffle and repeat modes live in shared preferences and are copied into
 * each playlist, and a row context menu adds track info dialogs, ringtone setting with a two-step
 * permission flow, sharing and cache actions.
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
 * Main audio activity, with an optional playlist.
 */
public class Audio563052 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request codes for storage permission requests, also used as the kind of sound to set; the
	 * switch in setRingtoneWithPermission and onRequestPermissionsResult maps 1, 2 and 3 to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int ALARM_PERMISSION_CODE = 3;
	private static final int NOTIFICATION_PERMISSION_CODE = 2;
	private static final int RINGTONE_PERMISSION_CODE = 1;
	/**
	 * Same file name that loadPlaylist, savePlaylist and expandPlaylist pass as a literal; the
	 * context menu download action uses this constant to build the manager's load intent.
	 */
	private static final String PLAYLIST_FILE = "Audio563052_playlist.json";
	/**
	 * Keys inside the SHARED_PREFS_KEY preferences file; their values are enum names and are read
	 * back with valueOf, so a name that is not an enum constant would throw.
	 */
	private static final String PREFS_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String SHARED_PREFS_KEY = "com.prideno.sabaatiton.AudioActivity";

	private static boolean enabled = true;
	/**
	 * Queried by isParentReachable for the "material" feature.
	 */
	private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();

	/**
	 * Toolbar background colour received in onToolbarSwatchReady and applied to the music controls
	 * layout.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a later update may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Set when the binding connects and cleared in onDestroy; it stays null until then, which is
	 * why nearly every method checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set only by cacheConnection; while it is null the cache actions fall back to sending intents
	 * to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, saved and restored so the dialog can be rebuilt after
	 * recreation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; saved as a parcelable, and when present on restart
	 * onCreate loads the playlist with a max age of 0 instead of one day.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for the track info; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewHtml with a live stream's URI to decide whether its metadata is fetched;
	 * volatile because task callbacks may run off the main thread.
	 */
	volatile String lastHtml;
	/**
	 * Whether the resource playlist needs the manager service to expand it; decides between
	 * loading and building in onCreate, and gates reloads in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; consumed by
	 * onServiceConnected or refreshPlaylistAdapter, whichever sees both first.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; saved across recreation.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog is showing; its OK button and cancel reset it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet set; onCreate replaces it with AppLabels.getDefaultLabel, and the share
	 * actions pass it to AppLabels.getLabel.
	 */
	int accentColor = -1;
	/**
	 * The pair stores the pending ringtone request: pendingRequestCode holds the kind (1 to 3) and
	 * pendingRequestType holds the track index, despite the names. -1 in either means nothing
	 * pending, and onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast is reused so each new message replaces the previous one instead of queueing.
	 */
	private Toast toast = null;
	/**
	 * Starting colours, overwritten by applyThemeColor in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int iconColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBinding marks a bindService call still waiting for its connection; it stops onStart
	 * and playTrack from binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility applied on the next blink tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; task callbacks post through it so dialog and
	 * view changes run there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; cleared once it
	 * has been acted on.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference whose get() may return null,
			// hence the null checks that follow.
			Audio563052.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio563052.this.serviceBound = true;
			// Runs before the playlists are reconciled, so until then it shows the no-track state
			// whenever the service holds another playlist.
			Audio563052.this.updatePlaybackUi();
			if (Audio563052.this.audioService != null && Audio563052.this.isPlayingCurrentPlaylist() && Audio563052.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio563052.this.startStatusBlink();
			}
			// If the service already holds a non-empty playlist matching ours, its instance is
			// adopted so both sides share the same current index and state. If it holds a
			// different non-empty playlist, it is left untouched so other playback continues. Only
			// an empty or missing service playlist is replaced by ours.
			if (Audio563052.this.playlist != null && Audio563052.this.audioService != null) {
				Playlist currentPlaylist = Audio563052.this.audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (Audio563052.this.playlist.isSamePlaylist(currentPlaylist)) {
						Audio563052.this.playlist = currentPlaylist;
						Audio563052.this.audioService.startIndex = 0;
						Audio563052.this.audioService.setAutoPlay(false);
						PlaylistAdapter paradapter = (PlaylistAdapter) Audio563052.this.recyclerView.getAdapter();
						if (paradapter != null) {
							paradapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					Audio563052.this.audioService.setPlaylist(Audio563052.this.playlist);
					Audio563052.this.audioService.startIndex = 0;
					Audio563052.this.audioService.setAutoPlay(false);
				}
				// An explicit track from the intent takes precedence over autoPlayPending; both
				// are cleared afterwards so a later reconnect does not start playback again.
				if (Audio563052.this.autoPlayTrack >= 0) {
					Audio563052.this.playTrack(Audio563052.this.autoPlayTrack);
					Audio563052.this.autoPlayTrack = -1;
					Audio563052.this.autoPlayPending = false;
				}
				else if (Audio563052.this.autoPlayPending) {
					Audio563052.this.playTrack(0);
					Audio563052.this.autoPlayPending = false;
				}
			}
			Audio563052.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio563052.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at its shared file, then merges this activity's own cache
			// file into it.
			Audio563052.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio563052.this.cacheBound = true;
			Audio563052.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio563052.this.cacheService.loadAndMerge("Audio563052_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio563052.this.cacheBound = false;
			Audio563052.this.cacheListener = null;
		}
	};

	// Toggles the current time view while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView is looked up lazily by setCurrentTimeText, so ticks before that do
			// nothing. The view takes the flag's value before the flip, so successive ticks
			// alternate visible and invisible.
			if (Audio563052.this.currentTimeView != null) {
				Audio563052.this.currentTimeView.setVisibility(Audio563052.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio563052.this.blinkVisible = !Audio563052.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position while playing and reschedules itself on the seek bar every 1000
	 * ms; the chain stops on the first tick after playback stops, or at once when the seek bar or
	 * service is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio563052.this.audioService != null) {
				if (Audio563052.this.seekBar != null) {
					int currentPosition = Audio563052.this.audioService.getCurrentPosition();
					// A position of -1 means the service has none; the label then reads "0:00".
					if (currentPosition != -1) {
						Audio563052.this.seekBar.setProgress(currentPosition);
						String positionText = TimeFormatter.format(currentPosition);
						Audio563052.this.setCurrentTimeText(positionText);
					}
					else {
						Audio563052.this.seekBar.setProgress(currentPosition);
						Audio563052.this.setCurrentTimeText("0:00");
					}
					if (Audio563052.this.audioService.isPlaying()) {
						Audio563052.this.seekBar.postDelayed(Audio563052.this.progressRunnable, 1000L);
					}
					return;
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns playback service broadcasts into control bar updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist's playback are dropped so they never overwrite
			// this screen's controls; this also drops everything while the service is not bound.
			if (!Audio563052.this.isPlayingCurrentPlaylist()) {
				return;
			}

	        if ("com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals(action)) {
				String s2 = intent.getStringExtra("com.prideno.sabaatiton.extra.STATE");
				intent.getIntExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state name that is not an enum constant, including a
				// missing extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s2);
				switch (playbackState) {
					// A new track is loading: its title is shown and the position reset so the
					// previous track's progress does not linger.
					case Preparing: {
						if (Audio563052.this.audioService != null) {
					        Audio563052.this.setTrackTitleText(Audio563052.this.audioService.getNowPlayingText());
				        }
						Audio563052.this.updatePlayPauseButtons(true);
						Audio563052.this.stopStatusBlink();
						if (Audio563052.this.seekBar != null) {
							Audio563052.this.seekBar.setProgress(0);
						}
						Audio563052.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						Audio563052.this.resetSeekBar();
						Audio563052.this.updatePlayPauseButtons(false);
						Audio563052.this.stopStatusBlink();
				        // The title is cleared only when it shows something other than no_track,
				        // so an existing "no track" text stays.
				        if (Audio563052.this.statusText != null && !Audio563052.this.statusText.equals(Audio563052.this.getString(R.string.no_track))) {
				        	Audio563052.this.setTrackTitleText("");
						}
						break;
					}
					case Playing: {
						Audio563052.this.updatePlaybackUi();
						Audio563052.this.updatePlayPauseButtons(true);
						Audio563052.this.stopStatusBlink();
						break;
					}
					case Paused: {
						Audio563052.this.updatePlayPauseButtons(false);
						Audio563052.this.startStatusBlink();
						break;
					}
					default: {
						break;
					}
				}
		        // Rows are rebound after every state change so the list reflects the new playback
		        // state.
		        RecyclerView.Adapter adapter = Audio563052.this.recyclerView.getAdapter();
		        if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio563052.this.seekBar != null) {
					int newPosition = intent.getIntExtra("com.prideno.sabaatiton.extra.SEEK_POSITION", 0);
					Audio563052.this.seekBar.setProgress(newPosition);
					String newPositionText = TimeFormatter.format(newPosition);
					Audio563052.this.setCurrentTimeText(newPositionText);
				}
			}
			else if ("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A non-empty text is
				// blanked when the service is stopped and the title is not already no_track.
				// Example: stopped service, title "Song", broadcast "Next" gives an empty title.
				if (text != null && text.length() != 0) {
			        if (Audio563052.this.audioService != null && Audio563052.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio563052.this.statusText != null && !Audio563052.this.statusText.equals(Audio563052.this.getString(R.string.no_track))) {
			        	text = "";
					}
				}
				else {
					text = Audio563052.this.getString(R.string.no_track);
				}
				Audio563052.this.setTrackTitleText(text);
			}
			else if ("com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.prideno.sabaatiton.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; a missing message leaves the
				// title as it is.
				String errorMessage = intent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
		        if (errorMessage != null) {
					Audio563052.this.setTrackTitleText(errorMessage);
		        }
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this screen and to the playback service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// playlist with the old one: the service follows only when it had no playlist or
				// was using ours.
				boolean replacingServicePlaylist = Audio563052.this.audioService != null && (Audio563052.this.audioService.getPlaylist() == null || Audio563052.this.audioService.getPlaylist().isSamePlaylist(Audio563052.this.playlist));
				// Modes come from preferences and override those stored with the loaded playlist,
				// so the user's latest choice wins.
				Playlist.RepeatMode repeatMode = Audio563052.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio563052.this.getShuffleMode();
				// The manager returns its result through a static holder, not in the broadcast
				// intent.
				Playlist loadedPlaylist = Audio563052_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio563052.this.playlist = loadedPlaylist;
					Audio563052.this.playlist.repeatMode = repeatMode;
					Audio563052.this.playlist.shuffleMode = shuffleMode;
					Audio563052.this.updateServicePlaylist(Audio563052.this.playlist);
					Audio563052.this.refreshPlaylistAdapter();
					Audio563052.this.updateModeIcons();
					// Only the loaded branch saves again; the expand request asks the manager to
					// save after expanding.
					Audio563052.this.savePlaylist();
					// Makes sure the service holds the new instance and restarts at index 0
					// whenever it had no playlist or the same one before the replacement.
					if (replacingServicePlaylist) {
						Audio563052.this.audioService.setPlaylist(Audio563052.this.playlist);
						Audio563052.this.audioService.startIndex = 0;
					}
					Audio563052.this.updatePlaybackUi();
					if (Audio563052.this.audioService != null && Audio563052.this.isPlayingCurrentPlaylist() && Audio563052.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio563052.this.startStatusBlink();
					}
				}
			}
			else if ("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist was loaded, the playlist is rebuilt
				// from resources instead.
				Audio563052.this.expandPlaylist();
			}
			else if ("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacingServicePlaylist = Audio563052.this.audioService != null && (Audio563052.this.audioService.getPlaylist() == null || Audio563052.this.audioService.getPlaylist().isSamePlaylist(Audio563052.this.playlist));
				Playlist.RepeatMode repeatMode = Audio563052.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio563052.this.getShuffleMode();
				Playlist loadedPlaylist = Audio563052_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio563052.this.playlist = loadedPlaylist;
					Audio563052.this.playlist.repeatMode = repeatMode;
					Audio563052.this.playlist.shuffleMode = shuffleMode;
					Audio563052.this.updateServicePlaylist(Audio563052.this.playlist);
					Audio563052.this.refreshPlaylistAdapter();
					Audio563052.this.updateModeIcons();
					if (replacingServicePlaylist) {
						Audio563052.this.audioService.setPlaylist(Audio563052.this.playlist);
						Audio563052.this.audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops whether or not an expanded playlist was returned.
				Audio563052.this.stopRefreshAnimation();
			}
			else if ("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				// valueOf throws for an unknown status; of the error statuses only ERROR_EXPANDING
				// has an effect, stopping the spinner.
				switch (PlaylistStatus.valueOf(status)) {
				case ERROR_SAVING:
				case ERROR_LOADING: {
					break;
				}
				case ERROR_EXPANDING: {
					Audio563052.this.stopRefreshAnimation();
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (!"com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals(s)) {
				"com.prideno.sabaatiton.SetRingtoneService.ERROR".equals(s);
			}
		}
	}

	/**
	 * Maps RingtoneManager types to display names: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
	 * TYPE_ALARM 4. Any other value throws, so callers must pass one of these three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case 1: {
			resId = R.string.ringtone;
			break;
		}
		case 2: {
			resId = R.string.notification_sound;
			break;
		}
		case 4: {
			resId = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		}
		return getString(resId);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		String dataString = "Audio".toLowerCase();
		return dataString + "_event";
	}

	/**
	 * Wraps the text in the listening_to string. For example, title
	 * "Song" with artist "Band" and a URL gives "Song (Band) <url>". Without a title only the URL
	 * is used, and with neither the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String s4 = item.title;
			if (s4 != null && s4.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean includeAlbum = album != null && album.length() > 0;
				boolean includeArtist = artist != null && artist.length() > 0;
				boolean includeYear = year != null && year.length() > 0;
				// Details go in brackets in the order album, artist, year, separated by commas.
				// Example: title "Song", album "Best", year "1999", no artist gives "Song (Best,
				// 1999)".
				if (includeAlbum || includeArtist || includeYear) {
					s4 += " (";
					if (includeAlbum) {
						s4 += album;
						if (includeArtist) {
							s4 += ", " + artist;
						}
						if (includeYear) {
							s4 += ", " + year;
						}
					}
					else {
						if (includeArtist) {
							s4 += artist;
							if (includeYear) {
								s4 += ", " + year;
							}
						}
						else if (includeYear) {
							s4 += year;
						}
					}
					s4 += ")";
				}
				// The URI is appended only when the item reports a shareable URI; in the no-title
				// branch below it is used unconditionally.
				if (item.hasShareableUri()) {
					if (s4.length() > 0) {
						s4 += " ";
					}
					s4 += item.uri;
				}
				text = s4;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result stays empty so callers can substitute their own fallback text.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Asks the manager service to load the saved playlist; j is the maximum age passed as
	 * MAX_AGE_MILLISECS. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long j) {
		Intent intent = new Intent("com.prideno.sabaatiton.Audio563052.PlaylistManager.action.LOAD", null, this, Audio563052_PlaylistManager.class);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563052_playlist.json");
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself goes through the manager's
	 * static holder, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Context context = Audio563052.this;
		Intent intent = new Intent("com.prideno.sabaatiton.Audio563052.PlaylistManager.action.SAVE", null, context, Audio563052_PlaylistManager.class);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563052_playlist.json");
		Audio563052_PlaylistManager.setCurrentPlaylist(Audio563052.this.playlist);
		startService(intent);
	}

	/**
	 * Stores an empty, named playlist with the current modes and this class name as id in the
	 * manager's holder; the manager then fills it from the four resource arrays, saves it and
	 * broadcasts PLAYLIST_EXPANDED. The refresh spinner starts straight away.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.prideno.sabaatiton.Audio563052.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio563052_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio563052.this);
		expander.name = "Audio563052/playlist_1002395_794668_563052";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		Audio563052_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563052_track_files);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563052_track_titles);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563052_track_descriptions);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563052_track_types);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563052_playlist.json");
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		Audio563052.this.updateRefreshItem();
	}

	/**
	 * Pause shows only when playing and the service holds our playlist; otherwise play shows.
	 * Example: another playlist playing gives playing true but a visible play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean audioFragmentVisible = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
		if (this.playButton != null) {
			this.playButton.setVisibility(audioFragmentVisible ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(audioFragmentVisible ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Re-reads the seek bar and syncs the whole control bar from the service. Without a service,
	 * or with another playlist in it, everything is reset to zero and no_track; otherwise
	 * duration, position and title come from the service, and polling starts if it is playing.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitleText(this.getString(R.string.no_track));
		        this.stopStatusBlink();
		        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		        if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
		        // The service title is written only when the title view has not been looked up
		        // yet, when no status is stored, or when it shows no_track, so an error text set
		        // earlier stays visible. playTrack clears titleView to force this write.
		        if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
			        this.setTrackTitleText(this.audioService.getNowPlayingText());
		    	}
				int currentPosition = this.audioService.getCurrentPosition();
				String positionText = "0:00";
				if (currentPosition != -1) {
					this.seekBar.setProgress(currentPosition);
					positionText = TimeFormatter.format(currentPosition);
				}
				else {
					this.seekBar.setProgress(0);
				}
				this.setCurrentTimeText(positionText);
				// A duration of -1 means unknown and leaves the total as "0:00".
				int trackDuration = this.audioService.getDuration();
				String durationText = "0:00";
				if (trackDuration != -1) {
					durationText = TimeFormatter.format(trackDuration);
				}
				this.setTotalTimeText(durationText);
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressRunnable, 1000L);
				}
			}
			else {
				this.seekBar.setProgress(0);
			}
			// Only user drags seek, and only while the service holds our playlist; the label
			// follows the thumb either way. The listener is replaced on every call.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio563052.this.audioService != null) {
						if (Audio563052.this.isPlayingCurrentPlaylist()) {
							Audio563052.this.audioService.seekTo(progress);
						}
						String progressText = TimeFormatter.format(progress);
						Audio563052.this.setCurrentTimeText(progressText);
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// audioService cannot be null here; the early return above covered that case.
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * True when the service holds a playlist matching ours, whatever the playback state, so a
	 * stopped or paused service still counts. False when either side is null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrent = false;
		if (this.audioService != null) {
			if (this.playlist != null) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				playingCurrent = this.playlist.isSamePlaylist(servicePlaylist);
			}
		}
		return playingCurrent;
	}

	/**
	 * The playlist index is set first, even when nothing else happens. A track plays only when the
	 * adapter returns an item and the service exists; the playlist is handed over and a play
	 * intent with TRACK_INDEX is sent.
	 */
	private void playTrack(int index) {
        if (this.playlist != null) {
        	this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
        	item = (AudioItem) adapter.getItem(index);
        }
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Cleared so the next updatePlaybackUi looks the view up again and rewrites the title
			// from the service.
			this.titleView = null;
			// When not yet bound, the same intent is used to bind, and the UI refresh waits for
			// onServiceConnected.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// Callers have already stored newPlaylist in this.playlist, so equality here means
				// the service already holds it and only the player state is copied. A service
				// playlist that is not the same playlist leaves the service untouched.
				if (!oldPlaylist.equals(this.playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Finds the service's current track in the new list: the old index is kept if
					// the item there matches, otherwise the item is searched for, then its URI.
					// Example: the current track moved from index 3 to 5 gives 5 via indexOf; if
					// nothing is found the index is left as it was.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(oldIndex), this.audioService.getCurrentItem())) {
						AudioItem serviceCurrentItem = this.audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							oldIndex = newPlaylist.indexOf(serviceCurrentItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Control bar clicks; play, pause and stop need the service, while previous and next fall back
	 * to moving the local playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int n = v.getId();

		if (n == R.id.play) {
			if (this.audioService != null) {
				// Play always hands our playlist to the service, so it also switches the service
				// away from another playlist; the track is the current index, or 0 when there is
				// no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", currentIndex);
				serviceIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
		        getEventName();
		    	this.getActivityTitleForAnalytics();
			}
		}
		else if (n == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (n == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		    }
		}
		else if (n == R.id.prev) {
			// With our playlist in the service, the service moves the track; otherwise only the
			// local index moves and the rows are refreshed, so a later play starts there.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else {
	        	if (this.playlist != null) {
	        		this.playlist.previous();
			        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			        if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (n == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else {
	        	if (this.playlist != null) {
	        		this.playlist.next(Playlist.AdvanceReason.MANUAL);
			        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			        if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        }
		}
		else if (n == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            	this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
            else {
            	this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (n == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (repeatMode) {
			case OFF: {
            	this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
			}
			case ONE_TRACK: {
            	this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;
			}
			case ALL_TRACKS: {
            	this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
			}
			default: {
			}
			}
		}
	}

	/**
	 * The stored preference wins, defaulting to OFF when absent; the playlist, the service and
	 * then OFF are used only when no preferences or value were obtained. An unknown stored name
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
    	SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeString = prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
        }
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and playlist, updates the icon, stores the name with a
	 * synchronous commit, and toasts only when a text is given; the menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
        this.updateRepeatIcon(repeatMode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	            editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
	            editor.commit();
		    }
    	}
    	if (toastText != null && toastText.length() > 0) {
    		this.showToast(toastText);
    	}
	}

	/**
	 * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
    	SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String shuffleModeStr = prefs.getString(PREFS_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reshuffles our playlist. The service's playlist is reshuffled only when
	 * hasSameTracks reports it differs from ours, or when we have none. Turning it off only
	 * changes the mode fields.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
        this.updateShuffleIcon(shuffleMode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	            editor.putString(PREFS_KEY_SHUFFLE_MODE, shuffleMode.name());
	            editor.commit();
		    }
    	}
    	if (toastText != null && toastText.length() > 0) {
    		this.showToast(toastText);
    	}
	}

	/**
	 * OFF uses the inactive tint colour; ONE_TRACK switches to the repeat-one drawable; ONE_TRACK
	 * and ALL_TRACKS end with the active icon colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int tintColor = 0;
			switch (repeatMode) {
			case OFF: {
	            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            tintColor = this.tintColor;
	            break;
			}
            case ONE_TRACK: {
	            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            tintColor = this.iconColor;
	            break;
            }
            case ALL_TRACKS: {
	            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
	            repeatView.setColorFilter(tintColor);
	            tintColor = this.iconColor;
	            break;
            }
            default: {
	            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            tintColor = this.tintColor;
	            break;
			}
			}
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffle on keeps the current drawable and uses the active icon colour; other modes reset the
	 * drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffIndicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffIndicatorButton != null) {
			switch (shuffleMode) {
			case SHUFFLE: {
	            shuffIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	            break;
			}
			case SEQUENTIAL: {
	            shuffIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            shuffIndicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	            break;
			}
			default: {
	            shuffIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            shuffIndicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	            break;
			}
			}
		}
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the "material" feature check passes.
		return Audio563052.featureChecker.isEnabled(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
        this.playTrack(position);
        getEventName();
    	this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id identifies the action and the item id carries the row position;
	 * onContextItemSelected decodes both. The ringtone entry also needs telephony, and the track
	 * info entry appears only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * From API 23 changing ringtones needs the special WRITE_SETTINGS access; earlier versions
	 * need no check.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Keeps the kind and track index, then asks for confirmation. OK opens the system settings
	 * screen for this package with request code 50, and onActivityResult continues from there;
	 * cancel or dismiss clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int menuTrackIndex) {
	    this.pendingRequestCode = ringtoneType;
		this.pendingRequestType = menuTrackIndex;
		String dialogText = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent appIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri appUri = Uri.parse("package:" + "com.prideno.sabaatiton");
					appIntent.setData(appUri);
			    	Audio563052.this.startActivityForResult(appIntent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					Audio563052.this.pendingRequestCode = -1;
					Audio563052.this.pendingRequestType = -1;
					break;
				}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio563052.this.pendingRequestCode = -1;
				Audio563052.this.pendingRequestType = -1;
			}
		};
		this.showConfirmDialog(dialogText, clickListener, cancelListener);
	}

	private boolean hasTelephony() {
        boolean telephonyAvailable = true;
        // "phone" is Context.TELEPHONY_SERVICE. Without a TelephonyManager the device is treated
        // as having telephony; otherwise PHONE_TYPE_NONE means none.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager == null) {
            return telephonyAvailable;
        }
        telephonyAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyAvailable;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and telephony for ringtones only. Each failure shows its own toast; on success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
	    boolean mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
		if (mExternalStorageWriteable) {
            AudioItem selectedTrack = null;
            if (this.playlist != null) {
            	boolean isItemSelectable = this.playlist.isValidIndex(itemIndex);
            	if (isItemSelectable) {
                    selectedTrack = this.playlist.getItem(itemIndex);
            	}
            }
            else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	return;
            }
    		if (selectedTrack != null) {
    			if (!selectedTrack.type.isLiveStream()) {
    				// Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds do
    				// not need telephony.
    				if (this.hasTelephony() || ringtoneType != 1) {
    					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    					setRingtoneIntent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", selectedTrack);
    					setRingtoneIntent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    					setRingtoneIntent.putExtra("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    					startService(setRingtoneIntent);
    				}
    				else {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				}
    			}
    			else {
    				String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
    				String unableToSetLiveStreamText = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
    				Toast.makeText(this, unableToSetLiveStreamText, Toast.LENGTH_LONG).show();
    			}
    		}
    		else {
            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
		}
		else {
			String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
			String unableToSetNoExternalStorageText = this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, unableToSetNoExternalStorageText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Item ids are track indexes, so -1 goes to the superclass. Handled groups return true even
	 * when their preconditions fail; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int trackIndex = itemId;
		int groupId = item.getGroupId();
		boolean logEvent = false;
		switch (groupId) {
		case 6: {
	        if (this.playlist != null) {
		        AudioItem menuTrackItem = this.playlist.getItem(trackIndex);
    			if (menuTrackItem != null) {
    				menuTrackItem.type.isLiveStream();
		        	// The dialog fetch is driven by pendingItem: onPrepareDialog for dialog 3
		        	// reads it and starts the matching task.
		        	this.pendingItem = menuTrackItem;
					this.showDialog(3);
    			}
    		}
			break;
		}
		case 1: {
			if (this.ringtoneEnabled) {
				// Two steps: without WRITE_SETTINGS access the settings screen is requested first;
				// with it, the storage permission check follows in setRingtoneWithPermission.
				if (this.canWriteSystemSettings()) {
					this.setRingtoneWithPermission(RINGTONE_PERMISSION_CODE, trackIndex);
				}
				else {
					this.requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, trackIndex);
				}
			}
			break;
		}
		case 2: {
			if (this.notificationEnabled) {
				if (this.canWriteSystemSettings()) {
					this.setRingtoneWithPermission(NOTIFICATION_PERMISSION_CODE, trackIndex);
				}
				else {
					this.requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, trackIndex);
				}
			}
			break;
		}
		case 3: {
			if (this.alarmEnabled) {
		        if (canWriteSystemSettings()) {
					this.setRingtoneWithPermission(ALARM_PERMISSION_CODE, trackIndex);
		        }
		        else {
					this.requestWriteSettingsPermission(ALARM_PERMISSION_CODE, trackIndex);
		        }
			}
			break;
		}
		case 4: {
			if (!this.shareEnabled) {
				break;
			}
			Intent menuIntent = null;
            if (this.playlist != null) {
	            AudioItem menuTrackItem = this.playlist.getItem(trackIndex);
	            if (menuTrackItem != null) {
		            String nowPlayingText = this.buildNowPlayingText(menuTrackItem);
		            // An item with no title or URI is shared as listening_to with the app label.
		            if (nowPlayingText.length() == 0) {
						String brandName = AppLabels.getLabel(this, this.accentColor);
	                    nowPlayingText = this.getString(R.string.listening_to, brandName);
		            }
		            menuIntent = new Intent("android.intent.action.SEND");
		            menuIntent.setType("text/plain");
		            menuIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
	            }
    			else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
            }
    		else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
            if (menuIntent != null) {
            	this.startActivity(menuIntent);
            }
			break;
		}
		case 11: {
	        if (this.playlist != null) {
	            AudioItem menuTrackItem = this.playlist.getItem(trackIndex);
	            if (menuTrackItem != null && menuTrackItem.isDownloadable() && !menuTrackItem.type.isLiveStream()) {
	                // Download then play: the service receives a pending play intent plus a
	                // pending playlist load intent to start once the file is cached. Each
	                // PendingIntent gets its own request code from IdGenerator so neither replaces
	                // the other.
	                int autoplayIntentId = IdGenerator.next();
	                Playlist currentPlaylist = this.playlist;
	                String title = menuTrackItem.title;
	                Intent playIntent = new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, this, AudioService.class);
	                playIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", trackIndex);
	                playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
	                if (currentPlaylist != null) {
	                	playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_ID", currentPlaylist.id);
	                }
	                playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX", Audio563052_PlaylistManager.getActionPrefix());
	                if (title != null && !title.isEmpty()) {
	                	playIntent.putExtra("com.prideno.sabaatiton.extra.TITLE", title);
	                }
	                Intent loadIntent = Audio563052_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	                playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	                PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayIntentId, playIntent, 0);
		    		if (autoplayPendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the autoplay extras starts it.
						if (this.cacheService != null) {
							this.cacheService.requestDownload(menuTrackItem.uri, false, true, autoplayPendingIntent);
						}
						else {
							Intent cacheIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", menuTrackItem.uri);
							cacheIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
							this.startService(cacheIntent);
						}
						logEvent = true;
						break;
					}
					// Reached only when PendingIntent.getService returned null.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
	            }
	        }
			break;
		}
		case 12: {
	        if (this.playlist != null) {
	            AudioItem menuTrackItem = this.playlist.getItem(trackIndex);
	            if (menuTrackItem != null && menuTrackItem.isDownloadable() && !menuTrackItem.type.isLiveStream()) {
		    		// Download only, with no autoplay; a direct call if bound, otherwise an
		    		// intent.
		    		if (this.cacheService != null) {
						this.cacheService.download(menuTrackItem.uri);
		            	return true;
					}
					Intent cacheIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", menuTrackItem.uri);
					cacheIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", false);
					this.startService(cacheIntent);
	            	return true;
	            }
	        }
			break;
		}
		case 13: {
	        if (this.playlist != null && this.cacheService != null) {
		        AudioItem menuTrackItem = this.playlist.getItem(trackIndex);
		        if (menuTrackItem != null) {
		            this.cacheService.cancelDownload(menuTrackItem.uri);
			        return true;
		        }
	        }
			break;
		}
		case 14:
		case 15: {
            this.playTrack(trackIndex);
            logEvent = true;
    		break;
		}
		case 16: {
            // Pause applies only to the row that is the current track while the service holds our
            // playlist; other rows fall through and still return true.
            if (this.audioService != null && this.playlist != null && this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(trackIndex)) {
            	this.audioService.startIndex = 0;
            	this.audioService.setAutoPlay(false);
				Intent menuIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	            this.startService(menuIntent);
	            return true;
            }
    		break;
		}
		case 17: {
            if (this.audioService != null && this.playlist != null && this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(trackIndex)) {
            	this.audioService.startIndex = 0;
            	this.audioService.setAutoPlay(false);
				Intent menuIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	            this.startService(menuIntent);
	            return true;
            }
    		break;
		}
		case 18: {
			if (this.audioService != null && this.playlist != null) {
				boolean progressReset = false;
	            // For the current track the service seeks to 0 and the cached progress is reset;
	            // for other rows only the cached progress is reset, which needs the cache service.
	            // Rows are refreshed only if something was reset.
	            if (this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(trackIndex)) {
	            	this.audioService.startIndex = 0;
	            	this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
					}
					progressReset = true;
		    	}
	            else if (this.cacheService != null) {
					this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
					progressReset = true;
				}
	            if (progressReset) {
	            	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            		return true;
	            	}
	            }
			}
			break;
		}
		case 19: {
	        if (this.playlist != null) {
		        AudioItem menuTrackItem = this.playlist.getItem(trackIndex);
		        if (menuTrackItem != null) {
		    		// Deletes the cached file for the row, directly or through a DELETE intent.
		    		if (this.cacheService != null) {
						this.cacheService.deleteCache(menuTrackItem.uri);
		            	return true;
		    		}
					Intent menuIntent2 = new Intent("com.prideno.sabaatiton.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					menuIntent2.putExtra("com.prideno.sabaatiton.extra.FROM_URI", menuTrackItem.uri);
					startService(menuIntent2);
		            return true;
		        }
	        }
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}
		if (logEvent) {
			getEventName();
	    	this.getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Stores kind and index first so the asynchronous paths can finish later. Without storage
	 * permission it either shows a rationale dialog or requests directly with the kind as request
	 * code, and onRequestPermissionsResult continues. With permission the kind is mapped to a
	 * RingtoneManager type, for example 3 to TYPE_ALARM (4), and the pending request is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int menuTrackIndex) {
	    this.pendingRequestCode = requestCode;
	    this.pendingRequestType = menuTrackIndex;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String dialogText = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
			        public final void onClick(DialogInterface dialog, int which) {
			        	switch (which) {
			        	case DialogInterface.BUTTON_POSITIVE: {
							// Reads the kind at click time, so it must still be stored when OK is
							// pressed.
							ActivityCompat.requestPermissions(Audio563052.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio563052.this.pendingRequestCode);
			        		break;
			        	}
			        	case DialogInterface.BUTTON_NEGATIVE:
			        	default: {
			    		    Audio563052.this.pendingRequestCode = -1;
			    		    Audio563052.this.pendingRequestType = -1;
			        		break;
			        	}
			        	}
			        }
			    };
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
					    Audio563052.this.pendingRequestCode = -1;
					    Audio563052.this.pendingRequestType = -1;
					}
				};
				this.showConfirmDialog(dialogText, clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
		case RINGTONE_PERMISSION_CODE: {
			this.setRingtoneFromItem(menuTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case NOTIFICATION_PERMISSION_CODE: {
			this.setRingtoneFromItem(menuTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case ALARM_PERMISSION_CODE: {
			this.setRingtoneFromItem(menuTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default: {
			break;
		}
		}
	    this.pendingRequestCode = -1;
	    this.pendingRequestType = -1;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its own icon, or removed when sharing
		// through the menu is off.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed; if a spinner was requested before the menu
		// existed, it starts now.
		if (this.needsRefresh) {
       		this.refreshItem = menu.findItem(R.id.refresh);
	    	if (this.progressWhenReady) {
				this.updateRefreshItem();
	    	}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int n = item.getItemId();
		if (n == R.id.share) {
			// Share text comes from the service's now-playing text plus a shareable URI; otherwise
			// from our current item via buildNowPlayingText; otherwise listening_to with the app
			// label.
			String trackText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String trackTitle = this.audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
					trackText = this.getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (trackText.length() > 0) {
						trackText += " ";
				    }
					trackText += currentItem.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = this.playlist.getCurrentItem();
				trackText = buildNowPlayingText(currentItem);
			}
			if (trackText.length() == 0) {
				String appName = AppLabels.getLabel(this, this.accentColor);
				trackText = this.getString(R.string.listening_to, appName);
			}
            Intent sharingIntent = new Intent("android.intent.action.SEND");
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra("android.intent.extra.TEXT", trackText);
            this.startActivity(sharingIntent);
			result = true;
		}
		else if (n == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}
		else if (n == R.id.stop) {
            if (this.audioService != null) {
            	Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            	this.startService(serviceIntent);
            }
			result = true;
		}
		else if (n == R.id.refresh) {
			// Saves the list position before the manager rebuilds the playlist, so
			// refreshPlaylistAdapter can scroll back to it.
			this.savePlaylistPosition();
			this.expandPlaylist();
			getEventName();
	    	this.getActivityTitleForAnalytics();
			result = true;
		}
		else if (n == R.id.shuffle_mode_off) {
			// The shuffle items leave result false, so the item is also passed to the superclass.
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (n == R.id.shuffle_mode_on) {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (n == R.id.repeat_mode_off) {
			// Repeat items need a playlist; without one they fall through to the superclass.
			if (this.playlist != null) {
            	this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            	result = true;
			}
		}
		else if (n == R.id.repeat_mode_single) {
			if (this.playlist != null) {
            	this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	result = true;
			}
		}
		else if (n == R.id.repeat_mode_all) {
			if (this.playlist != null) {
            	this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	result = true;
			}
		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio563052_activity_title);
	    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
        	musicControlsStub.setLayoutResource(R.layout.music_controls);
        	// View.NO_ID keeps the inflated root's own id from the layout rather than replacing
        	// it.
        	musicControlsStub.setInflatedId(-1);
        	View inflated = musicControlsStub.inflate();
        	if (inflated == null) {
            	musicControlsStub.setVisibility(View.GONE);
        	}
	    }
        if (this.playButton == null) {
        	this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
        	this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
	    // The layout must provide R.id.recycler; later code uses recyclerView without checking for
	    // null.
	    this.recyclerView.setHasFixedSize(true);
	    this.layoutManager = new LinearLayoutManager(this);
	    this.recyclerView.setLayoutManager(this.layoutManager);
	    if (this.accentColor == -1) {
	    	this.accentColor = AppLabels.getDefaultLabel(this);
	    }
	    boolean gettingTrackInfo = false;
	    if (savedInstanceState != null) {
	    	this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	this.lastHtml = savedInstanceState.getString("LastBad7Html");
	    	this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	gettingTrackInfo = this.pendingItem != null;
	    	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	this.statusText = savedInstanceState.getString("StatusText");
	    	// The restored status text is shown at once, before the service reconnects.
	    	if (this.statusText != null) {
	    		this.setTrackTitleText(this.statusText);
	    	}
	    	this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	    	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
		Intent intent = this.getIntent();
		// Autoplay is read only on a fresh start, so recreating the activity does not start
		// playback again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
	    }
		this.autoPlayPending = false;
	    // While the manager is already loading or expanding, its broadcast will deliver the
	    // playlist, so nothing is requested; only the refresh flags and spinner are restored.
	    if (Audio563052_PlaylistManager.isLoadingOrExpanding(this)) {
	    	if (savedInstanceState == null) {
	    		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio563052_track_types, R.array.Audio563052_track_files);
	    		this.needsRefresh = this.playlistExpandable;
	    	}
	    	if (Audio563052_PlaylistManager.isExpanding(this)) {
	    		this.updateRefreshItem();
	    	}
	    }
	    else {
	    	this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio563052_track_types, R.array.Audio563052_track_files);
	    	if (this.playlistExpandable) {
		    	this.needsRefresh = true;
		    	if (this.showingTrackInfo || gettingTrackInfo) {
			    	// A pending or open track info dialog loads with a max age of 0; otherwise
			    	// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
			    	this.loadPlaylist(0);
		    	}
		    	else {
			    	this.loadPlaylist(1000 * 60 * 60 * 24);
		    	}
	    	}
	    	else {
	        	// A non-expandable playlist is built synchronously from the resource arrays and
	        	// shown at once.
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	expander.name = "Audio563052/playlist_1002395_794668_563052";
	        	Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio563052_track_files, R.array.Audio563052_track_titles, R.array.Audio563052_track_descriptions, R.array.Audio563052_track_types);
	        	resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	        	resourceExpander.shuffleMode = this.getShuffleMode();
	        	resourceExpander.repeatMode = this.getRepeatMode();
	        	resourceExpander.id = this.getClass().getName();
	        	this.playlist = resourceExpander.build();
	        	this.refreshPlaylistAdapter();
	    	}
	    }
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    LinearLayout contentFooterAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
	    AdManager.loadContentAd(this, contentFooterAdLayout);
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
	        this.displayRotation = display.getRotation();
        }
		// -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies one.
		this.applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    LinearLayout contentFooterAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
	    AdManager.loadContentAd(this, contentFooterAdLayout);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match the reads in onCreate; the scroll position is stored only while the dialog is
		// open.
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
	    	outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
    			this.trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
    }

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved whenever the activity leaves the
		// foreground.
		this.savePlaylistPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist: an EXPANDED status expands again, a SAVED status
		// reloads with a one day max age, and other statuses do nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio563052_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the first fully visible row, using 0 for NO_POSITION, plus the player state and
	 * current track in the activity's own preferences, not the getPrefs file.
	 * refreshPlaylistAdapter reads listIndex back.
	 */
	private void savePlaylistPosition() {
		if (this.layoutManager != null) {
    		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shared file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the fetch progress dialog. Both are managed
		// dialogs, so onPrepareDialog runs each time they are shown.
		switch (id) {
		case 2: {
	        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	@Override
	        	public final void onClick(DialogInterface dialog, int which) {
	        		Audio563052.this.showingTrackInfo = false;
	        	}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	@Override
	        	public final void onCancel(DialogInterface dialog) {
	        		Audio563052.this.showingTrackInfo = false;
	        	}
			}).create();
		}
        case 3: {
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(this.getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
				public final void onCancel(DialogInterface dialog) {
        			// Cancelling the progress dialog cancels the fetch and removes the dialog so
        			// it is not restored later.
        			if (Audio563052.this.pendingTask != null) {
            			Audio563052.this.pendingTask.cancel(true);
            			Audio563052.this.pendingTask = null;
            			Audio563052.this.pendingItem = null;
            			Audio563052.this.removeDialog(3);
        			}
        		}
        	});
        	return progressDialog;
        }
        default: {
        	return super.onCreateDialog(id);
        }
        }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 3: {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams fetch stream metadata only when the URI differs from lastHtml;
				// otherwise the info dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
		            if (this.isNewHtml(item.uri)) {
		            	this.pendingItem = item;
		            	StreamInfoTask2.DownloadListener streamListener = new StreamInfoTask2.DownloadListener() {
		            		@Override
		            		public void onDownloaded(TrackMetadata metadata) {
		            			Audio563052.this.showTrackInfo(item, metadata);
		            		}

		            		@Override
		            		public void onError(String url, int code) {
		            			// No figures: onDownloaded follows with the empty metadata.
		            		}
		            	};
		            	StreamInfoTask2 task = new StreamInfoTask2(streamListener);
		            	this.pendingTask = task;
		                task.execute(new String[]{item.uri});
		                return;
		            }
	        		this.showTrackInfo(item, TrackMetadata.empty());
		            return;
				}
				this.pendingItem = item;
				TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						Audio563052.this.pendingTask = null;
						Audio563052.this.pendingItem = null;
						if (Audio563052.this.handler != null) {
							Audio563052.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio563052.this.removeDialog(3);
									// An empty fetched title falls back to the playlist item's
									// title; the stream metadata text is blank for tracks that are
									// not live streams.
									Audio563052.this.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
									Audio563052.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
									Audio563052.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
									Audio563052.this.trackInfoYear = trackInfo != null ? trackInfo.year : null;
									Audio563052.this.trackInfoShoutcast = "";
									Audio563052.this.trackInfoDescription = item.description;
									Audio563052.this.trackInfoScrollY = 0;
									Audio563052.this.showingTrackInfo = true;
									Audio563052.this.showDialog(2);
								}
							});
						}
					}
				};
				// Asset paths are relative to playlist.folder when it is not empty: "tracks"
				// + "/" + "a.mp3" gives "tracks/a.mp3". openFd fails for compressed assets, and
				// the dialog then shows empty metadata.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.pendingTask = assetTask;
					try {
						String audioFile = item.uri;
						String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder)) {
							audioFile = audioFolder + "/" + audioFile;
						}
						AssetFileDescriptor fd = this.getAssets().openFd(audioFile);
						assetTask.execute(new AssetFileDescriptor[]{fd});
					}
					catch (IOException e) {
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
					        this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio563052.this.showTrackInfo(item, TrackMetadata.empty());
					        	}
							});
						}
					}
					return;
				}
				// Other tracks are read remotely from their URI.
				StreamInfoTask streamTask = new StreamInfoTask(callback);
				this.pendingTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// on the next loop pass.
			if (this.handler != null) {
		        this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio563052.this.removeDialog(3);
		        	}
				});
			}
            break;
		}
		case 2: {
			// Each optional section (artist, album, year, stream metadata, description) is hidden
			// together with its heading and divider when its text is empty; a missing title shows
			// track_has_no_title.
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
		            TextView videoTitleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
		            if (videoTitleText != null) {
		            	if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
			            	videoTitleText.setText(this.trackInfoTitle);
		            	}
		            	else {
			            	videoTitleText.setText(R.string.track_has_no_title);
		            	}
		            }
		            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
		            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
		            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
		            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
		            	if (artistHeading != null) {
		            		artistHeading.setVisibility(View.VISIBLE);
			            }
		            	if (artistLine != null) {
		            		artistLine.setVisibility(View.VISIBLE);
			            }
		            	if (artistText != null) {
			            	artistText.setText(this.trackInfoArtist);
		            		artistText.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (artistHeading != null) {
		            		artistHeading.setVisibility(View.GONE);
			            }
		            	if (artistLine != null) {
		            		artistLine.setVisibility(View.GONE);
			            }
		            	if (artistText != null) {
		            		artistText.setVisibility(View.GONE);
		            	}
		            }
		            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
		            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
		            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
		            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
		            	if (albumHeading != null) {
		            		albumHeading.setVisibility(View.VISIBLE);
			            }
		            	if (albumLine != null) {
		            		albumLine.setVisibility(View.VISIBLE);
			            }
		            	if (albumText != null) {
			            	albumText.setText(this.trackInfoAlbum);
		            		albumText.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (albumHeading != null) {
		            		albumHeading.setVisibility(View.GONE);
			            }
		            	if (albumLine != null) {
		            		albumLine.setVisibility(View.GONE);
			            }
		            	if (albumText != null) {
		            		albumText.setVisibility(View.GONE);
		            	}
		            }
		            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
		            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
		            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
		            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
		            	if (yearHeading != null) {
		            		yearHeading.setVisibility(View.VISIBLE);
			            }
		            	if (yearLine != null) {
		            		yearLine.setVisibility(View.VISIBLE);
			            }
		            	if (yearText != null) {
			            	yearText.setText(this.trackInfoYear);
		            		yearText.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (yearHeading != null) {
		            		yearHeading.setVisibility(View.GONE);
			            }
		            	if (yearLine != null) {
		            		yearLine.setVisibility(View.GONE);
			            }
		            	if (yearText != null) {
		            		yearText.setVisibility(View.GONE);
		            	}
		            }
		            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
		            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
		            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
		            	if (shoutcastHeading != null) {
		            		shoutcastHeading.setVisibility(View.VISIBLE);
			            }
		            	if (shoutcastLine != null) {
		            		shoutcastLine.setVisibility(View.VISIBLE);
			            }
		            	if (shoutcastText != null) {
			            	shoutcastText.setText(this.trackInfoShoutcast);
		            		shoutcastText.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (shoutcastHeading != null) {
		            		shoutcastHeading.setVisibility(View.GONE);
			            }
		            	if (shoutcastLine != null) {
		            		shoutcastLine.setVisibility(View.GONE);
			            }
		            	if (shoutcastText != null) {
		            		shoutcastText.setVisibility(View.GONE);
		            	}
		            }
		            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
		            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
		            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
		            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
		            	if (descriptionHeading != null) {
		            		descriptionHeading.setVisibility(View.VISIBLE);
			            }
		            	if (descriptionLine != null) {
		            		descriptionLine.setVisibility(View.VISIBLE);
			            }
		            	if (descriptionText != null) {
			            	descriptionText.setText(this.trackInfoDescription);
		            		descriptionText.setVisibility(View.VISIBLE);
			                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
			                if (scrollView != null) {
			                	// Posted so the saved scroll position is applied after the dialog
			                	// has been laid out; only this branch restores it.
			                	scrollView.post(new Runnable() {
									@Override
									public final void run() {
					                    scrollView.scrollTo(0, Audio563052.this.trackInfoScrollY);
									}
								});
		            		}
		            	}
		            }
		            else {
		            	if (descriptionHeading != null) {
		            		descriptionHeading.setVisibility(View.GONE);
			            }
		            	if (descriptionLine != null) {
		            		descriptionLine.setVisibility(View.GONE);
			            }
		            	if (descriptionText != null) {
		            		descriptionText.setVisibility(View.GONE);
		            	}
		            }
				}
			}
            break;
		}
		}
	}

    /**
     * A null URI is never new; any other URI is new unless it equals lastHtml.
     */
    private boolean isNewHtml(String html) {
    	boolean isNew = html != null && !html.equals(this.lastHtml);
    	return isNew;
    }

    /**
     * Safe to call from a task thread: the pending fields are cleared at once and the dialog swap
     * runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem menuTrackItem, final TrackMetadata metadata) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
	        this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio563052.this.removeDialog(3);
					Audio563052.this.fillTrackInfo(menuTrackItem, metadata);
					Audio563052.this.trackInfoScrollY = 0;
					Audio563052.this.showingTrackInfo = true;
					Audio563052.this.showDialog(2);
					Audio563052.this.isNewHtml(menuTrackItem.uri);
	        	}
			});
		}
    }

    private void fillTrackInfo(AudioItem menuTrackItem, TrackMetadata metadata) {
    	String shoutcastInfo;
		// Empty metadata is recognised by identity with TrackMetadata.empty(). Otherwise a song
		// title is added after a blank line, for example "Radio" then "Now Song", and five lines
		// of status, listener counts and bitrate are built. A status of 0 reads offline.
		if (metadata != null && metadata != TrackMetadata.empty()) {
	        String br = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = menuTrackItem.title + br + br + metadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = menuTrackItem.title;
			}
			int labelResId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcastInfo = this.getString(labelResId)
					+ br + this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ br + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ br + this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ br + this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else {
			this.trackInfoTitle = menuTrackItem.title;
			shoutcastInfo = "";
		}
		this.trackInfoShoutcast = shoutcastInfo;
		// Cleared so the artist, album and year sections are hidden for stream info.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = menuTrackItem.description;
    }

    private boolean cachedFileExists(String fileName) {
    	// False when the cache service is missing or the name is empty; otherwise it checks the
    	// file at the service's path for that name.
    	return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	    	if (this.toast != null) {
				this.toast.setText(text);
	    		this.toast.show();
	    	}
		}
    }

	private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside tap goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_CODE: {
			// The track index comes from the stored pending request, since the permission result
			// carries only the kind.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_PERMISSION_CODE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_PERMISSION_CODE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
	    // The pending request is cleared after every result, granted or not.
	    this.pendingRequestCode = -1;
	    this.pendingRequestType = -1;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // 50 is the write settings screen started by requestWriteSettingsPermission. Access is
	    // checked again instead of trusting resultCode; if granted, the stored request continues
	    // with the storage permission step.
	    if (requestCode == 50) {
	        if (this.canWriteSystemSettings()) {
		        if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
		        	this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestType);
		        }
	        }
	        else {
		        this.pendingRequestCode = -1;
			    this.pendingRequestType = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

    private void startStatusBlink() {
    	if (this.blinker != null) {
    		this.blinker.start();
    	}
    }

    private void stopStatusBlink() {
        // Stops only once the time view exists, and leaves it visible so a stop never leaves the
        // time hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    private void resetSeekBar() {
        if (this.seekBar == null) {
        	this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
        }
		this.setCurrentTimeText("0:00");
    }

    /**
     * Also clears progressWhenReady so a rebuilt menu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressWhenReady = false;
    }

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setTrackTitleText(String text) {
        // The text is recorded even when the view is missing, so it can be saved and restored.
        this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	// Starts the refresh animation, or remembers to start it once the menu item exists.
	private void updateRefreshItem() {
		boolean noRefreshItem = false;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
		else {
			noRefreshItem = true;
		}
		// True only when there was no item yet; onCreateOptionsMenu starts the spinner once the
		// item exists.
		this.progressWhenReady = noRefreshItem;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio563052_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Creates the adapter the first time, otherwise swaps its playlist, then scrolls to the saved
	 * list position. Autoplay runs only when the service is stopped, or paused on another
	 * playlist, so it never interrupts playback of ours; the request is cleared either way when
	 * the service is present.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
	    	return;
		}
        if (this.recyclerView.getAdapter() == null) {
	        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio563052));
        }
		else {
	        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setPlaylist(this.playlist);
	        }
		}

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
        	int listIndex = prefs.getInt("listIndex", 0);
        	if (this.layoutManager != null) {
        		this.layoutManager.scrollToPosition(listIndex);
        	}
        }
        if (this.playlist != null && this.audioService != null) {
        	if (this.autoPlayTrack >= 0) {
        		boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               	if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
    				this.playTrack(this.autoPlayTrack);
    			}
               	this.autoPlayTrack = -1;
        	}
        	else {
        		if (!this.autoPlayPending) {
        			// Nothing was requested, so the method ends here.
        			return;
        		}
        		boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               	if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
    				this.playTrack(0);
    			}
            }
        	this.autoPlayPending = false;
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action; the UI stays in the no-track state until
		// onServiceConnected runs.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent serviceIntent = new Intent("com.prideno.sabaatiton.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
		}
		// Receivers go through LocalBroadcastManager and exist only between onStart and onStop;
		// the null checks keep a second onStart from registering twice.
		if (this.audioReceiver == null) {
	        IntentFilter audioFilter = new IntentFilter("com.prideno.sabaatiton.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.prideno.sabaatiton.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.prideno.sabaatiton.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.prideno.sabaatiton.broadcast.ERROR");
	        audioFilter.addCategory("android.intent.category.DEFAULT");
	        this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcaster.registerReceiver(this.audioReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
	        IntentFilter setRingtoneFilter = new IntentFilter("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET");
	        setRingtoneFilter.addAction("com.prideno.sabaatiton.SetRingtoneService.ERROR");
	        setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
	        this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcaster.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.prideno.sabaatiton.Audio563052.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory("android.intent.category.DEFAULT");
	        this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcaster.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (this.playlistExpandable && !Audio563052_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinding also runs while a bind is still pending, and both flags are reset so the next
		// onStart binds again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.stopStatusBlink();
		// Cleared so they are looked up again after the next start.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its callback does not touch a destroyed activity.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int shuffleModeItemId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeItemId = R.id.shuffle_mode_off;
				}
				MenuItem menuItem = shuffleModeMenu.findItem(shuffleModeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatModeItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK: {
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				}
				default: {
					break;
				}
				}
				MenuItem menuItem = repeatModeMenu.findItem(repeatModeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void applyThemeColor(int color) {
		// -1 derives the icon colour from the toolbar theme's text colour and keeps the previous
		// one if the theme attribute is missing. The inactive tint for shuffle and repeat is then
		// derived from the icon colour.
		if (color == -1) {
			int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.iconColor = color;
			}
		}
		else {
			this.iconColor = color;
		}
        this.tintColor = this.iconColor;
        int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.iconColor);
		}
		ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
	        playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
	        pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
        	trackTitleText.setTextColor(this.iconColor);
        }
		TextView playbackPositionText = (TextView) this.findViewById(R.id.time_current);
        if (playbackPositionText != null) {
        	playbackPositionText.setTextColor(this.iconColor);
        }
		ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
	        prevIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
		if (nextIcon != null) {
	        nextIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView playbackLengthText = (TextView) this.findViewById(R.id.time_total);
        if (playbackLengthText != null) {
        	playbackLengthText.setTextColor(this.iconColor);
        }
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// A background of -1 leaves the control bar colour unchanged, but the accent colour is
		// still applied.
		if (backgroundColor != -1) {
	    	this.toolbarColor = backgroundColor;
		    LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
		    if (musicControlsLayout != null) {
			    musicControlsLayout.setBackgroundColor(this.toolbarColor);
		    }
		}
		this.applyThemeColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from a background thread.
		 */
		Audio563052 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Needs both a playlist and a bound cache service. With a playback service it also
			// marks queued downloads, stale playing states and the current track; without one it
			// only reconciles cached flags with files on disk. Example: cached is true but the
			// file is gone, so the flag is cleared and changed becomes true.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheReadable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is the comparison
					// target and the current-track branch below is skipped.
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.cacheService.isCached(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCacheFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCacheFlag(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.download(trackItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingCurrent && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A stopped service leaves the current row's state unchanged.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							if (activity.cacheService.isCached(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCacheFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCacheFlag(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Tells onPostExecute whether any cache state changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// Rows are refreshed only when something changed and the task was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
