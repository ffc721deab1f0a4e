/*
 * Shows one playlist of audio tracks in a list with music controls, and drives playback through
 * AudioService by sending it action intents while also binding to it for direct queries such as
 * position and state. The playlist is either built on the spot from resource arrays or loaded and
 * expanded by Audio563046_PlaylistManager, whose broadcasts replace the playlist field and hand
 * the new list to the service. Broadcasts from the service update the play and pause buttons, seek
 * bar, time texts and the blinking of the current time. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist. The binding and the three
 * receivers are set up in onStart and released in onStop, and the track info dialog state is kept
 * in the instance state bundle across recreation.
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
 * The activity passes itself three times to PlaylistAdapter, as the adapter's context, item click
 * listener and context menu listener, so list taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Audio563046 extends AndromoActivity
						implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means no label chosen yet; onCreate replaces it with AppLabels.getDefaultLabel, and the
	 * share paths use it to pick the app label for the fallback "listening to" text.
	 */
	int accentColor = -1;
	
	/**
	 * The three receivers are non-null only between onStart and onStop; onStart registers a
	 * receiver only when its field is null, which keeps one from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * These request codes go to requestPermissions and come back in onRequestPermissionsResult.
	 * They equal the context menu group ids 1, 2 and 3, because checkRingtonePermission passes the
	 * menu type through as the request code.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_READ_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_READ_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_READ_ALARM_SOUND = 3;
	
	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled in onPrepareDialog each time that
	 * dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays. They are written to the instance state
	 * bundle and read back in onCreate, so the dialog can be shown again with the same text and
	 * scroll offset after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Also saved as a Parcelable, so a recreated activity knows a track info request was under way
	 * and skips the one-day playlist reload.
	 */
	AudioItem gettingTrackInfo; // non-null while the Getting Track Info dialog is showing
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy; cleared to null when a
	 * result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose metadata came back as TrackMetadata.empty(), or
	 * null. hasNewBad7Html compares against it so the same stream is not fetched again. Volatile
	 * so a write from a task callback is seen by the main thread.
	 */
	volatile String lastBad7Html;
	
	/**
	 * True when the resource arrays say the playlist can be expanded. In that mode the playlist
	 * comes from the playlist manager, is saved in onStop and reloaded or expanded in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When true, the first track is played once both the playlist and the service are present;
	 * onServiceConnected and refreshPlaylistAdapter clear it after acting on it.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed because refreshVisible is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for but the menu item did not exist yet;
	 * onCreateOptionsMenu starts the animation then. Saved under the key
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved under the key
	 * NeedRefreshAction.
	 */
	private boolean refreshVisible;
	
	/**
	 * True while dialog 2 is visible; the dialog's OK button and cancel listener set it back to
	 * false.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The list the adapter shows. It can be replaced by the service's own copy of the same
	 * playlist in onServiceConnected, or by a loaded or expanded one in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private AudioCacheApi playlistHolder;
	
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so repeated indicator taps replace the message instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	
	// Colors used for the active and inactive controls
	private int activeColor = -536870913;
	/**
	 * applyToolbarColors overwrites both colors from the toolbar theme or the toolbar swatch, and
	 * the indicators read them when they change mode.
	 */
	private int inactiveColor = -536870913;
	
	/**
	 * audioServiceBinding is true between bindService and onServiceConnected. onStart binds only
	 * when neither flag is set, and onStop unbinds when either is set, so a binding still in
	 * progress is also released.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheServiceBound;

	// Fields used by devices running Android 6.0 and up
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; unbinding in onStop leaves the
	 * reference in place. Every use is guarded by a null check.
	 */
	private AudioService audioService;

	/**
	 * The button and text views are looked up lazily on first use; onStop drops trackTitleView and
	 * seekBar so they are found again after the activity restarts.
	 */
	private ImageButton playButton,
						pauseButton;
	private TextView trackTitleView,
					 timeCurrentView,
					 timeTotalView;

	// Reference to SeekBar widget
	private SeekBar seekBar;
	
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title needs to be fetched from the service again.
	 */
	private String statusText;
	
	/**
	 * These flags gate the matching context menu and options menu entries; with a flag false the
	 * entry is neither added nor acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Non-null only after cacheServiceConnection connects. While it is null the context menu
	 * actions fall back to starting AudioCacheService with intents that carry the same request.
	 */
	private AudioCacheService audioCacheService;

	// The current time view blinks while playback is paused.
	private boolean blinkVisible = false;
	/**
	 * Created while the activity object is built on the main thread, so the work posted to it from
	 * task callbacks runs on the main thread, where dialogs and views may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and dropped in onStop, so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private int toolbarColor;
	
	/**
	 * Captured from the default display in onCreate; -1 if no display was available.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch, or -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service plays
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio563046_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the shared FeatureChecker reports the material
		// feature as enabled.
		return helper.isEnabled(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	// Toggles the visibility of the current time view.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// This Runnable periodically gets the current play position from the
	// Audio Service and updates the position of the SeekBar and the text
	// view that shows the current time.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// The service and the seek bar can both disappear between runs, since onStop clears
			// seekBar and onDestroy clears audioService, so the loop ends quietly when either is
			// missing.
			if (audioService != null) {
				if (seekBar != null) {
					int milliseconds = audioService.getCurrentPosition();
					// A position of -1 means that no position is available.
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						setCurrentTime(TimeFormatter.format(milliseconds));
					}
					else {
						seekBar.setProgress(milliseconds);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	// Handles clicks on the music control buttons.
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index comes from the playlist's current position, or 0 when there
					// is no playlist; player type 0 is the same value the rest of this activity
					// sends.
					startIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service plays another playlist or none, only the highlighted row moves;
				// the service's track is left alone.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				{
					// The current mode is read from the saved preference, not from the playlist,
					// so the toggle always starts from what the indicator shows.
					Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					// The repeat button cycles through three modes: OFF becomes ONE_TRACK,
					// ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS returns to OFF, each with a
					// toast naming the new mode.
					switch (repeatMode) {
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
				break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The music controls stub must be inflated before the button lookups that follow,
		// otherwise findViewById would not find the play, pause and other buttons inside it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio563046_activity_title);
		// Init playButton, if possible
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Get the id of the layout resource we need
			int layoutId = R.layout.music_controls;
			// Set the viewStub object's layoutResource to the layout id we need
			viewStub.setLayoutResource(layoutId);
			// With NO_ID the inflated layout keeps the id given in its own layout file instead of
			// taking one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			// Inflate it
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppLabels.getDefaultLabel(this);
		}
		// True when either the info dialog was showing or a track info request was pending; either
		// case suppresses the one-day max age when loading the playlist below.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These keys differ from the field names and must match the keys written in
			// onSaveInstanceState.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Auto play is read only on a fresh launch, so rotating the screen does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the playlist manager is not already loading, an expandable playlist is requested from
		// it and arrives later by broadcast; a plain one is built right here from the resource
		// arrays and shown at once.
		if (!Audio563046_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio563046_track_types, R.array.Audio563046_track_files);
			if (playlistExpandable) {
				refreshVisible = true;
				// Use a one-day maximum age unless track information is being restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The name and id match those used in expandPlaylist, so a playlist built here and
				// one produced by the manager are built with the same identity.
				expander.name = "Audio563046/playlist_1002395_794668_563046";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio563046_track_files, R.array.Audio563046_track_titles, R.array.Audio563046_track_descriptions, R.array.Audio563046_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				// The saved shuffle and repeat modes override whatever the resources would give,
				// so the controls keep the user's last choice.
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// The manager is already loading, for example after recreation in the middle of a
			// load; no new request is sent and the result will arrive by broadcast. Expandability
			// is recomputed only on a fresh start, since a recreated activity restored it from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio563046_track_types, R.array.Audio563046_track_files);
				refreshVisible = playlistExpandable;
			}
			if (Audio563046_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // Get the current display rotation constant
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarColors to derive the control colors from the toolbar theme until a
		// swatch arrives in onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	private static boolean defaultEnabled = true;
	/**
	 * One FeatureChecker is shared by all instances of this activity.
	 */
	private static AndromoActivity.FeatureChecker helper = new AndromoActivity.FeatureChecker();
	
    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the largest age in
     * milliseconds that is accepted. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long timespanMilliseconds) {
    	Intent intent = new Intent("com.prideno.sabaatiton.Audio563046.PlaylistManager.action.LOAD", null, this, Audio563046_PlaylistManager.class);
    	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563046_playlist.json");
    	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", timespanMilliseconds);
    	startService(intent);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// If the user gives us permission to modify settings, proceed with processing
			// the user's request.
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1)) {
					checkRingtonePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// A context menu item has been clicked.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// If there's no selected item, get out
		int position = item.getItemId();
		// A position of -1 means no row is selected, so the item is left to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneMenuEnabled) {
				// Setting a system sound needs write settings permission first; without it the
				// user is sent to the settings screen and the request is kept pending until
				// onActivityResult.
				if (canWriteSettings()) {
					checkRingtonePermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String phrase = buildListeningText(audioItem);
						if (phrase.length() == 0) {
							phrase = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, phrase);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					item2.type.isLiveStream();
					// The item must be stored before showDialog(3), because onPrepareDialog for
					// dialog 3 reads gettingTrackInfo to decide what to fetch.
					gettingTrackInfo = item2;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							// An Intent to load the playlist is required in case we're interrupted in the middle of downloading the file.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX", Audio563046_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.prideno.sabaatiton.extra.TITLE", title);
							}
							// Add the Intent to load the playlist
							Intent loadIntent = Audio563046_PlaylistManager.createLoadIntent(this, "Audio563046_playlist.json");
							playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null) {
								// A bound cache service takes the request directly; otherwise the
								// same request, with autoplay on and the pending play intent, is
								// sent to AudioCacheService as a DOWNLOAD intent.
								if (audioCacheService != null) {
									audioCacheService.requestDownload(audioItem.uri, false, true, pendingPlayIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					if (item2.isDownloadable()) {
						if (!item2.type.isLiveStream()) {
							// Download without autoplay; live streams and items that are not
							// downloadable are skipped.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
			}
			break;
		case 13:
			if (playlist != null) {
				// Cancelling needs the bound cache service; with none bound the request is
				// dropped.
				if (audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds, so they never interrupt another playlist's playback.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			// Reset the current position of the audio item to zero.
			if ((audioService != null) && (playlist != null)) {
				boolean handled = false;
				// If this track is the current track, stop playing
				// the track and reset its position to zero.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isSamePlaylist) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					handled = true;
				}
				else {
					// Reset the stored position of the track to zero.
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						handled = true;
					}
				}
				if (handled) {
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				}
			}
			break;
		case 19:
			// Delete the cache file associated with an item
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item2.uri);
					}
					else {
						Intent deleteIntent = new Intent("com.prideno.sabaatiton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item2.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
			    })
			    .create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the wait stops the fetch and removes the dialog, so the next
					// request builds a fresh progress dialog and prepares it again. Nothing
					// happens when no task is running.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Modify or remove the Share menu item
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Conditionally remove the Refresh menu option
		if (refreshVisible) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The pending fetch is cancelled and the service reference dropped, so callbacks arriving
		// after destruction see no task and no service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			String message = getString(R.string.no_current_track);
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position and player state are saved before the playlist is rebuilt by
			// expanding it.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.share:
			String phrase = "";
			// When the service has a track, the phrase is built from its now-playing text, unless
			// that text is empty or the no_track placeholder, followed by the item's URI when it
			// is shareable. Otherwise it comes from the playlist's current item.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
					phrase = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (phrase.length() > 0) {
						phrase += " ";
					}
					phrase += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				phrase = buildListeningText(item2);
			}
			if (phrase.length() == 0) {
				phrase = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, phrase);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_off:
			// The shuffle menu items change the mode without a toast and leave handled false, so
			// the superclass also receives the item.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}
		if (!handled && super.onOptionsItemSelected(item)) {
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are written each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				ScrollView scrollView = null;
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored only with a description present, and it is posted
						// so it runs after the dialog has been laid out; scrolling before layout
						// would have no content height to move within.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollView2 = scrollView;
							scrollView2.post(new Runnable() {
								@Override
								public void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			{
				final AudioItem track = gettingTrackInfo;
				if (track != null) {
					// A live stream is fetched only if its URI is not the one that last returned
					// empty metadata; otherwise empty metadata is shown at once. onDownloaded
					// records the URI when the result is empty and clears it otherwise.
					if (track.type.isLiveStream()) { // If it's a live stream
						if (hasNewBad7Html(track.uri)) {
							gettingTrackInfo = track;
							StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
								@Override
								public void onDownloaded(TrackMetadata metadata) {
									lastBad7Html = (metadata == TrackMetadata.empty()) ? track.uri : null;
									showTrackInfo(track, metadata);
								}
								@Override
								public void onError(String url, int code) {
									// onDownloaded follows with the empty metadata.
								}
							});
							trackInfoTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(new String[] { track.uri });
						}
						else {
							showTrackInfo(track, TrackMetadata.empty());
						}
					}
					else { // If it's an ordinary track
						gettingTrackInfo = track;
						// The listener copies the fields, clears the request state and posts the
						// dialog switch to the handler, so the progress dialog is removed and
						// dialog 2 shown from the main thread's queue.
						TrackInfoListener completedListener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								final String title = (trackInfo != null) ? trackInfo.title : null;
								final String album = (trackInfo != null) ? trackInfo.album : null;
								final String artist = (trackInfo != null) ? trackInfo.artist : null;
								final String year = (trackInfo != null) ? trackInfo.year : null;
								trackInfoTask = null;
								gettingTrackInfo = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// An empty or missing title from the file's tags falls
										// back to the playlist item's own title.
										trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						};
			     	   	if (track.isAsset()) { // If an asset based track
			     	   		AssetInfoTask assetInfoTask = new AssetInfoTask(completedListener);
			     	   		trackInfoTask = assetInfoTask;
			     	   		try {
			     	   			String folder = (playlist != null) ? playlist.folder : null;
			     	   			// With folder "music" and URI "a.mp3" the asset opened is
			     	   			// "music/a.mp3"; a null or empty folder opens the URI as is.
			     	   			String assetName = (folder != null && !"".equals(folder)) ? folder + "/" + track.uri : track.uri;
			     	   			assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							}
			     	   		catch (IOException exception) {
								exception.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
				     	   			handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(track, TrackMetadata.empty());
										}
									});
								}
							}
			     	   	}
			     	   	else { // If a stream track
			     	   		StreamInfoTask streamInfoTask = new StreamInfoTask(completedListener);
			     	   		trackInfoTask = streamInfoTask;
			     	   		streamInfoTask.execute(new String[] { track.uri });
			     	   	}
					}
				}
				else {
					// No item was stored, for example after a cancel raced with the show, so the
					// progress dialog is removed and an error toast shown.
					if (handler != null) {
		     	   		handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio563046.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the correct shuffle menu item
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				MenuItem modeItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		// Check the correct repeat menu item
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											String[] permissions,
											int[] grantResults) {
		switch (requestCode) {
		case REQUEST_EXTERNAL_STORAGE_READ_RINGTONE:
			// If request is cancelled, the result arrays are empty
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingPermissionIndex, 1);
			}
			break;
		case REQUEST_EXTERNAL_STORAGE_READ_NOTIFICATION_SOUND:
			// If request is cancelled, the result arrays are empty
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingPermissionIndex, 2);
			}
			break;
		case REQUEST_EXTERNAL_STORAGE_READ_ALARM_SOUND:
			// If request is cancelled, the result arrays are empty
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingPermissionIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on return: an EXPANDED status from the manager
		// triggers another expand, and SAVED reloads the JSON with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio563046_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Get the current player type
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the AudioService
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent startIntent = new Intent("com.prideno.sabaatiton.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Register the audio service broadcast receiver.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.prideno.sabaatiton.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.prideno.sabaatiton.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.prideno.sabaatiton.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.prideno.sabaatiton.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// All three receivers go through LocalBroadcastManager, so they only receive
				// broadcasts sent inside this app's process through the same manager.
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.prideno.sabaatiton.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio563046_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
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
		stopBlinking();
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int hslColor, int rgbColor) {
		if (hslColor != -1) {
			toolbarColor = hslColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(rgbColor);
	}

    // Update the play/pause buttons based on the audio stream's
    // playback state.
    private void updatePlayPauseButtons(boolean playing) {
    	// Playback of another playlist counts as not playing here, so this screen shows its play
    	// button while something else plays.
    	playing = playing && isPlayingCurrentPlaylist();
		// If playing, hide the play button and show the pause button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		// Otherwise, show the play button and hide the pause button
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    /**
     * With the service holding this playlist, the seek bar is enabled with the track duration as
     * its maximum, the title is fetched when missing, position and total times are shown, and
     * progress updates restart while playing. Otherwise everything resets to 0:00 and the no_track
     * title, and the list is redrawn.
     */
    private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// If the track title hasn't been set, get it from the Audio Service
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int milliseconds = audioService.getCurrentPosition();
					String currentTimeMsg;
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						currentTimeMsg = TimeFormatter.format(milliseconds);
					}
					else {
						seekBar.setProgress(0);
						currentTimeMsg = "0:00";
					}
					setCurrentTime(currentTimeMsg);
					milliseconds = audioService.getDuration();
					// A duration of -1 from the service shows as 0:00.
					currentTimeMsg = (milliseconds != -1) ? TimeFormatter.format(milliseconds) : "0:00";
					setTotalTime(currentTimeMsg);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Make the SeekBar respond to user action
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			}
		}
    }

    /**
     * Looks the seek bar up again when onStop has dropped it, then shows position 0 and 0:00.
     */
    private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
    }

    private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
    }

    /**
     * Both indicators follow the saved preferences, not the playlist fields.
     */
    private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
    }

    private boolean cacheFileExists(String filename) {
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// the file at the path the cache service gives for that name.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Passes the given playlist to the Audio Service, keeping the
    // service's current track when the playlists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// At both call sites the playlist field has already been set to newPlaylist, so
				// this compares the service's list with the new one.
				if (!audioPlaylist.equals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept only if the new playlist holds the item the
					// service is playing there. Otherwise the playing item is looked up in the new
					// playlist, first by equality and then by URI. If nothing matches, the index
					// is -1 and the new playlist keeps its own current index.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
    }
    
    // This inner class defines a broadcast receiver that
	// receives state information from the Audio Service
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Invoked if the broadcast receiver has received a broadcast
		// from the Audio Service
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		if (!isPlayingCurrentPlaylist()) {
    			return;
    		}
			if ("com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.prideno.sabaatiton.extra.STATE");
				intent.getIntExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
		        // The state extra must be the name of a PlaybackState constant; valueOf throws for
		        // a null or unknown name.
		        switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
		   				seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A stopped track leaves an empty title, unless the title already shows
					// no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
		        // The rows are redrawn on each state change so their icons show the new playback
		        // state.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			}
			else if ("com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.prideno.sabaatiton.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					// While stopped, a new non-empty text is blanked if a title other than
					// no_track is showing, so a stopped screen keeps an empty title.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals(action)
					&& "com.prideno.sabaatiton.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Do nothing
		}
	}

    // Starts playing a track through the Audio Service
	private void playTrack(int playIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(playIndex);
		}
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(playIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", playIndex);
			startService(startIntent);
			// Dropping the cached view makes setTrackTitle look it up again on the next title
			// change.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(startIntent, audioServiceConnection, 1);
			}
			else {
				updatePlaybackUi();
			}
		}
    }

    // Receiver for broadcasts sent by SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.prideno.sabaatiton.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Handles broadcasts sent by the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no playlist or
				// holds the old one, in which case it is given the new list afterwards.
				boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio563046_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// The loaded list is saved back through the manager, now carrying the saved
					// modes.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Make sure the track title TextView shows the correct text
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio563046_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager gave no playlist.
				stopRefreshAnimation();
			}
			else if (!"com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.prideno.sabaatiton.Audio563046.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus constant name; valueOf throws for an
				// unknown name.
				String statusString = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}
	}
    
    // OnSeekBarChangeListener instance that processes SeekBar change events.
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
		new SeekBar.OnSeekBarChangeListener() {
		@Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }
 
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	// Do nothing
        }
 
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	// If the user has changed the progress of the SeekBar and
        	// the current playlist is playing, seek to that position
			if (fromUser) {
	            if (audioService != null) {
	    			if (isPlayingCurrentPlaylist()) {
	    				audioService.seekTo(progress);
	    			}
					setCurrentTime(TimeFormatter.format(progress));
	            }
	        }
        }
    };

    // Service connection that gets the audio service when the system
	// connects the activity to the service.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(
        				ComponentName className, IBinder binder) {
        	// Nothing here rules out a null reference from serviceRef, so the uses below check
        	// audioService first.
        	audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        	audioServiceBound = true;
        	updatePlaybackUi();
        	// If the service is paused, make the current time blink
        	if (audioService != null) {
        		if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
	        		startBlinking();
	        	}
			}
        	if ((playlist != null) && (audioService != null)) {
        		Playlist audioPlaylist = audioService.getPlaylist();
        		if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
        			// Adopt the service's copy of the same playlist
        			if (playlist.isSamePlaylist(audioPlaylist)) {
	        			playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
        			}
        		}
        		else {
        			audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
        		}
        		if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
        			autoPlayTrack = -1;
            		autoPlayPending = false;
        		}
        		else if (autoPlayPending) {
            		playTrack(0);
            		autoPlayPending = false;
        		}
        	}
        	updateModeIndicators();
        }
    	@Override
        public void onServiceDisconnected(ComponentName className) {
    		// Only the bound flag is cleared; the service reference stays until onDestroy.
    		audioServiceBound = false;
        }
    };

    // Service connection for the audio cache service.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    	// Once connected, the cache service is pointed at audio_cache.dat and merges in this
    	// screen's own cache file.
    	@Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
    		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
    		cacheServiceBound = true;
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.loadAndMerge("Audio563046_cache.dat");
        }
    	@Override
        public void onServiceDisconnected(ComponentName className) {
    		cacheServiceBound = false;
    		playlistHolder = null;
        }
    };

	/**
	 * The preference defaults to OFF, so the fallback to the playlist or service mode applies only
	 * when the preferences are unavailable. A stored string that is not a RepeatMode name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			String modeStr = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (repeatMode == null) {
			repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default shuffle mode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			String modeStr = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}
	
    /**
     * Preference key for the shuffle mode, in the named file from getPreferences2.
     */
    private final String PLAYLIST_MODE = "PLAYLIST_MODE";
    
    /**
     * A named preferences file, unlike the per-activity getPreferences file used for the list
     * position and player state.
     */
    private SharedPreferences getPreferences2() {
    	return getSharedPreferences("com.prideno.sabaatiton.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the player state and the
	 * current track index; commit writes synchronously before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Determine which item is highest on the list
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// Store the list position and the player state for this activity only.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Save the current player state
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
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Update the play position TextView.
    private void setCurrentTime(String timeStr) {
    	// Make sure the TextView widget hasn't been released already
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
    }

    // Update the total duration TextView.
    private void setTotalTime(String timeStr) {
    	// Make sure the TextView widget hasn't been released already
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
		if (timeTotalView != null) {
			timeTotalView.setText(timeStr);
		}
    }

    /**
     * Does nothing until the current time view has been found; otherwise stops the timer and
     * leaves the view visible, so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
		if (blinkHandler != null) {
			if (timeCurrentView != null) {
				blinkHandler.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write settings screen
     * for this package with request code 50, answered in onActivityResult; Cancel or dismissing
     * the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, int position) {
		pendingPermissionRequest = requestType;
		pendingPermissionIndex = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.prideno.sabaatiton"));
							startActivityForResult(settingsIntent, 50);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
				}
			}
		);
    }
    
    // Updates the shuffle indicator for the given mode.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Updates the repeat indicator for the given mode.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
			default:
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and shuffles it, then sets it on the service's playlist,
	 * which is shuffled only when there is no local playlist or hasSameTracks is false. The mode
	 * is saved, and a toast appears only when text is given, which the indicator click does and
	 * the menu items do not.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// If the user clicked the indicator rather than a menu item, show a toast message
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service receives the mode through its setter and the local playlist through its field;
	 * the mode is then saved and shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		// If the user clicked the indicator rather than a menu item, show a toast message
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// If the refresh item isn't available yet, remember to start the animation later.
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		else {
			pending = true;
		}
		refreshAnimating = pending;
	}
	
	/**
	 * Restores the plain refresh item and clears the pending flag, so a later onCreateOptionsMenu
	 * does not start the animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}
	
	/**
	 * Needs WRITE_EXTERNAL_STORAGE. Without it the permission is requested, after a confirmation
	 * when Android asks for a rationale, and onRequestPermissionsResult completes the request.
	 * With it the sound is set at once, menu type 3 mapping to ringtone type 4, and the pending
	 * request is cleared.
	 */
	private void checkRingtonePermission(int type, int position) {
		// Remember the calling parameters
		pendingPermissionRequest = type;
		pendingPermissionIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; request the permission
				// if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The confirmation path reads the request code from the field,
								// which was set from type at the top of this method.
								ActivityCompat.requestPermissions(Audio563046.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
						}
					}
				);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type);
			}
		}
		else {
			// Permission has already been granted, so proceed to set the sound.
			switch (type) {
			case 1:
				setRingtoneFromItem(position, 1);
				break;
			case 2:
				setRingtoneFromItem(position, 2);
				break;
			case 3:
				setRingtoneFromItem(position, 4);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}
	
	/**
	 * -1 takes the text color of the toolbar theme when one is set, otherwise keeps the current
	 * active color. The inactive color is derived from the active one through the theme. Transport
	 * buttons and times use the active color; both indicators start inactive until their update
	 * methods recolor them.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
    	String eventName = "Audio".toLowerCase() + "_event";
    	return eventName;
    }

    // Synchronizes the cache state of the playlist's tracks with the
    // cache files and the Audio Service's playback state.
    final class CacheSyncTask extends AsyncTask {
    	Audio563046 activity;
    	
    	@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean needsUpdate = false;
			if ((playlist != null) && this.activity.audioCacheService != null) {
				boolean cacheEnabled = NetworkUtils.isCacheReadable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service holds another playlist, the empty item is used as the
					// comparison item instead of the service's current item.
					AudioItem currentItem = (isSamePlaylist) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					needsUpdate = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
				        AudioItem audioItem = this.activity.playlist.getItem(i);
				    	if (audioItem == null) {
				    		continue;
				    	}
				    	String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if (this.activity.audioCacheService.isCached(uri)) {
							CacheItem item = this.activity.audioCacheService.getItem(uri);
							if (item.cached) {
								// A cached flag is cleared when the cache is not readable or the
								// file is gone; a DOWNLOADED item without the flag gets it back if
								// its file exists, otherwise it falls back to NONE.
								if (!(cacheEnabled && this.activity.cacheFileExists(item.fileName))) {
									this.activity.audioCacheService.setCacheFlag(uri, false);
									needsUpdate = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && this.activity.cacheFileExists(item.fileName)) {
									this.activity.audioCacheService.setCacheFlag(uri, true);
								}
								else {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
			    	    	CacheItem.CacheState status = item.state;
							// Queued items start downloading only when downloads are allowed and
							// the item is downloadable and not a live stream; a PLAYING or
							// STREAMING mark on anything but the service's current item becomes
							// STOPPED.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
			    	    		if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			    					this.activity.audioCacheService.download(audioItem.uri);
			    	    		}
							}
							else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
									&& (!isSamePlaylist || !isCurrentItem)) {
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								needsUpdate = true;
							}
						}
						// The current item gets STREAMING, PLAYING or PAUSED from the service, and
						// each such pass counts as a change.
						if (isSamePlaylist && isCurrentItem) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								needsUpdate = true;
							}
							else if (this.activity.audioService.isPaused()) {
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								needsUpdate = true;
							}
						}
				    }
				}
				else {
					// Without the service, only the cached flags are reconciled with the files,
					// following the same rules as the branch above.
					int count = this.activity.playlist.size();
					needsUpdate = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
				        AudioItem audioItem = this.activity.playlist.getItem(i);
				    	if (audioItem == null) {
				    		continue;
				    	}
				    	String uri = audioItem.uri;
						if (this.activity.audioCacheService.isCached(uri)) {
							CacheItem item = this.activity.audioCacheService.getItem(uri);
							if (item.cached) {
								if (cacheEnabled && this.activity.cacheFileExists(item.fileName)) {
									continue;
								}
								this.activity.audioCacheService.setCacheFlag(uri, false);
							}
							else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && this.activity.cacheFileExists(item.fileName)) {
									this.activity.audioCacheService.setCacheFlag(uri, true);
								}
								else {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							needsUpdate = true;
				    	}
			        }
				}
			}
			else {
				if (this.activity.playlist != null) {
					AudioCacheService audioCacheService = this.activity.audioCacheService;
				}
			}
			return new Boolean(needsUpdate);
		}

        @Override
        protected final void onCancelled() {
            // Do nothing
        }
        
        @Override
		protected final void onPostExecute(Object result) {
    		// The list is redrawn only when something changed, the task was not cancelled, and the
    		// list still exists.
    		Boolean needsUpdate = (Boolean) result;
			// Refresh the list's icons if any cache state changed
        	if (!this.isCancelled() && needsUpdate && this.activity.recyclerView != null) {
    	        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
    	        if (adapter != null) {
    	        	adapter.notifyDataSetChanged();
    	        }
        	}
    	}
	}
    
	/**
	 * Clears the request state at once, then on the main thread removes the progress dialog and
	 * shows dialog 2. Metadata other than TrackMetadata.empty(), compared by identity, adds the
	 * song title and listener and bitrate lines; artist, album and year are blanked so those
	 * sections stay hidden.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		// Reset fields that keep track of the pending request
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						// For item title "Station" and song "Song" the title reads "Station", a
						// blank line, then "Song"; an empty song title leaves "Station" alone.
						trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle() : audioItem.title;
						trackInfoShoutcast =
								getString((trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBad7Html(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * With title "Song", album "A", no artist and year "1999" the phrase is "Song (A, 1999)",
	 * followed by a space and the URI when it is shareable, then wrapped by the listening_to
	 * format. An item without a title uses its URI; a null item wraps an empty string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String phrase = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				phrase = audioItem.title;
				boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
				boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
				boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					phrase += " (";
					if (hasAlbum) {
						phrase += audioItem.album;
						if (hasArtist) {
							phrase += ", " + audioItem.artist;
							if (hasYear) { phrase += ", " + audioItem.year; }
						}
						else if (hasYear) {
							phrase += ", " + audioItem.year;
						}
					}
					else if (hasArtist) {
						phrase += audioItem.artist;
						if (hasYear) { phrase += ", " + audioItem.year; }
					}
					else if (hasYear) { phrase += audioItem.year; }
					phrase += ")";
				}
				if (audioItem.hasShareableUri()) {
					phrase = ((phrase.length() > 0) ? phrase + " " : phrase) + audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				phrase = audioItem.uri;
			}
		}
		phrase = getString(R.string.listening_to, phrase);
		return phrase;
	}
	
	/**
	 * Settings.System.canWrite only exists from API level 23, so older versions are treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean allow = true;
		if (Build.VERSION.SDK_INT >= 23) {
			allow = Settings.System.canWrite(this);
		}
		return allow;
	}

	/**
	 * Stages an empty playlist with the same name, id and saved modes as the one built in
	 * onCreate, then asks the manager to expand it from the resource arrays and save it to the
	 * JSON file. The result arrives as PLAYLIST_EXPANDED while the refresh animation runs.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.prideno.sabaatiton.Audio563046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio563046_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio563046/playlist_1002395_794668_563046";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio563046_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563046_track_files);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563046_track_titles);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563046_track_descriptions);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563046_track_types);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563046_playlist.json");
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * The playlist is passed to the manager through a static setter before the SAVE intent, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.prideno.sabaatiton.Audio563046.PlaylistManager.action.SAVE", null, this, Audio563046_PlaylistManager.class);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563046_playlist.json");
		Audio563046_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved row. A pending auto-play plays when the service is stopped, or paused on
	 * another playlist, because && binds tighter than ||; if the service is paused on this
	 * playlist nothing plays, but the pending request is still used up.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio563046));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll the list to the last remembered position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean isSamePlaylist;
			if (autoPlayTrack >= 0) {
				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			else {
				// With no auto-play pending nothing more is done.
				return;
			}
			// Don't auto-play this track again
			autoPlayPending = false;
		}
	}
	
	/**
	 * True for a non-null URI that differs from lastBad7Html; a null URI gives false.
	 */
	private boolean hasNewBad7Html(String thisBad7Html) {
		return (thisBad7Html != null && !thisBad7Html.equals(lastBad7Html));
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellularPhone()  {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * 1, 2 and 4 match RingtoneManager's ringtone, notification and alarm types; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resid;
    	switch (ringtoneType) {
    	case 1:
    		resid = R.string.ringtone;
    		break;
    	case 2:
    		resid = R.string.notification_sound;
    		break;
    	case 4:
    		resid = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return this.getString(resid);
    }
    
    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons see the latest title.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
       	// Make sure the TextView widget hasn't been released already
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
    }
    
    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * back or touching outside the dialog reaches the cancel listener.
     */
    private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
    							 .setPositiveButton(android.R.string.ok, onClickListener)
    	.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create().show();
	}

    /**
     * Requires mounted external storage and a valid position. Live streams cannot be used as a
     * sound, and a ringtone needs a phone; otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back with broadcasts that SetRingtoneReceiver
     * receives.
     */
    private void setRingtoneFromItem(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
	    		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	    		if (audioItem != null)
	    		{
	    			if (audioItem.type.isLiveStream()) {
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	    			}
	    			else {
	    				// A ringtone can only be set on a device with a phone.
	    				if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
		        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				}
	    				else {
		            		Intent intent = new Intent(this, SetRingtoneService.class);
		            		intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", audioItem);
		            		intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            		intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", type);
		            		startService(intent);
	    				}
	    			}
	    		}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Preference key for the repeat mode, in the named file from getPreferences2.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
}
