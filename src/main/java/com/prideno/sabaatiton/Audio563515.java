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

public class Audio563515 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
private static boolean enabled = true;

private static AndromoActivity.FeatureChecker activityHelper = new AndromoActivity.FeatureChecker();
// Toolbar Color
private int toolbarColor;
/**
 * -1 means unset. onCreate replaces it with the app's default label, and it is later passed to
 * AppLabels.getLabel for the share fallback.
 */
int accentColor = -1;

private AudioService audioService;

private AudioServiceReceiver audioServiceReceiver;

private boolean cacheServiceBound;
private AudioCacheService audioCacheService;

private SetRingtoneReceiver ringtoneReceiver;

private PlaylistManagerReceiver playlistReceiver;

private LocalBroadcastManager broadcastManager;

private CacheSyncTask cacheSyncTask;

private View trackInfoView;

// The following variables are used by the track info dialog
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;

AudioItem pendingItem;
TrackInfoTask metadataTask;

/**
 * The last URL that failed to return track info. It is kept across recreation under
 * "LastBad7Html", and a stream with that URL skips the metadata fetch.
 */
volatile String lastBadHtml;
private boolean playlistExpandable;
private boolean autoPlayPending;
private boolean retainedInstance;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
private MenuItem refreshMenuItem;

private boolean progressWhenReady;
private boolean needRefresh;
boolean showingTrackInfo;

private Playlist playlist;
/**
 * These two hold the pending "set as sound" request while a permission dialog or the settings
 * screen is open. -1 in either means nothing is pending. Every path that finishes or abandons the
 * request resets both.
 */
private int requestCode = -1;
private int requestTrack = -1;

private PlayerType playerType = PlayerType.STREAM;
private Toast toast = null;
/**
 * Both start as the same translucent white until applyToolbarColors derives them from the theme or
 * the title color.
 */
private int activeColor = 0xdfffffff;
private int inactiveColor = 0xdfffffff;

private String statusText;
private TextView titleView;
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * serviceBinding is set as soon as bindService is called and keeps onStart from binding again
 * before onServiceConnected sets serviceBound. onStop clears both.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;

private boolean ringtoneAllowed = true;
private boolean notificationAllowed = true;
private boolean alarmAllowed = true;
private boolean shareAllowed = true;
private boolean shareMenuVisible = true;
private boolean blinkVisible = false; // used for pause blinking
private final Handler handler = new Handler();

private int lastRotation = -1;
private int autoPlayTrack = -1;

private	ServiceConnection audioServiceConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The binder wraps a reference to the service that may return null, so later code checks
		// audioService.
		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		serviceBound = true;
		updatePlaybackUi();
		
		// If the service is already paused on this playlist when the connection comes up, the time
		// text starts blinking.
		if (audioService != null && isPlayingCurrentPlaylist() &&
			(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
			if (blinkTimer != null) {
				blinkTimer.start();
			}
		}

		if (playlist != null && audioService != null) {
			// Get the service player's playlist
			Playlist p = audioService.getPlaylist();
	
			// If the service already has this playlist, its instance is adopted, so the activity
			// and the service share one current index and state. A non-empty service playlist that
			// is a different playlist is left alone.
			if (p != null && p.size() != 0) {
				// If the service playlist is this one, take over the service's copy
				if (playlist.isSamePlaylist(p)) {
					playlist = p;
					audioService.startIndex = 0;
					// Auto-advance is switched off whenever this activity hands over or adopts a
					// playlist.
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null){
						adapter.setPlaylist(p);
					}
				}
			} else {
				// The service playlist is empty, so set it to this one
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
			}
	
			// Auto-play happens once. An index from the "AutoPlayTrack" extra takes precedence
			// over the pending flag. Both are cleared after use, so a later reconnect does not
			// start playback again. This only runs once a playlist exists; otherwise
			// refreshAdapter consumes the index when the playlist arrives.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				playTrack(0);
				autoPlayPending = false;
			}
		}
		
		// The icons follow the stored preferences, not the service.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		serviceBound = false;
	}
};

private	ServiceConnection cacheServiceConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		cacheServiceBound = true;
		// The service's current file is "audio_cache.dat". This activity's "Audio563515_cache.dat"
		// is merged into it on every connect.
		audioCacheService.setCurrentFile("audio_cache.dat");
		audioCacheService.loadAndMerge("Audio563515_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		cacheServiceBound = false;
		// The pending load depends on the cache service and is dropped with it.
		pendingLoad = null;
	}
};

private AudioCacheApi pendingLoad;

/**
 * Each tick toggles the time text while paused. stopBlink sets it back to VISIBLE so it is never
 * left hidden.
 */
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	@Override
	public final void run() {
		// Toggle visibility of time indicator
		if (currentTimeView != null) {
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			blinkVisible = !blinkVisible;
		}
	}
});

/**
 * Refreshes the position once a second and reposts itself only while the service reports playing,
 * so it stops on its own after pause or stop. A position of -1 means none is known, and the text
 * shows 0:00.
 */
private Runnable progressRunnable = new Runnable() {
	@Override
	public final void run() {
		if (audioService == null) {
			return;
		}
		
		if (seekBar != null) {
			int pos = audioService.getCurrentPosition();
			
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	}
};

@Override
protected final boolean getHandleCustomWindowColor()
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
	return activityHelper.isEnabled(this, "material");
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

@Override
protected void onToolbarSwatchReady(final int background, final int title)
{
	// A background of -1 means there is no swatch, so the controls keep their current background.
	if (background != -1) {
		toolbarColor = background;
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
		
		if (layout != null) {
			layout.setBackgroundColor(toolbarColor);
		}
	}
	
	applyToolbarColors(title);
}

/**
 * Example: title "Song", album "A", artist "B", year "Y" gives "Song (A, B, Y)"; with only a year
 * it gives "Song (Y)". A shareable URI is appended after a space. A null item, or one with neither
 * title nor URI, gives an empty string.
 */
private String buildTrackLabel(AudioItem item)
{
	String trackLabel = "";
	
	if (item != null) {
		String title = item.title;
		
		// Use station name, if not blank
		if (title != null && title.length() > 0) {
			StringBuilder builder;
			String s = item.album;
			boolean haveAlbum = (s != null && s.length() > 0);
			String a = item.artist;
			boolean haveArtist = (a != null && a.length() > 0);
			String y = item.year;
			boolean haveYear = (y != null && y.length() > 0);
			
			if (haveAlbum || haveArtist || haveYear) {
				title += " (";
				
				if (haveAlbum) {
					title += s;
					
					if (haveArtist) {
						title += ", " + a;
					}
					
					if (haveYear) {
						builder = new StringBuilder();
						title = builder.append(title).append(", ").append(y).toString();
					}
				} else if (haveArtist) {
					title += a;

					if (haveYear) {
						builder = new StringBuilder();
						title = builder.append(title).append(", ").append(y).toString();
					}
				} else if (haveYear) {
					builder = new StringBuilder();
					title = builder.append(title).append(y).toString();
				}
				
				title += ")";
			}
			
			if (item.hasShareableUri()) {
				if (title.length() > 0) {
					title += " ";
				}
				
				// Add URL
				title += item.uri;
			}

			trackLabel = title;
		} else {
			// If no title, then use the URL instead
			String url = item.uri;
			
			if (url != null && url.length() > 0) {
				trackLabel = item.uri;
			}
		}
	}
	
	return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : "";
}

@Override
public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
{
	// Each item id is the track index. Group ids 6 (track info), 1 (ringtone), 2 (notification), 3
	// (alarm) and 4 (share) are read back in onContextItemSelected.
	if (playlist == null || !playlist.isValidIndex(trackIndex)) {
		return;
	}
	
	AudioItem item = playlist.getItem(trackIndex);
	
	if (item != null) {
		contextMenu.setHeaderTitle(item.title);
		contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
	} else {
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
	}
	
	if (ringtoneAllowed && hasPhone()) {
		contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
	}
	
	if (notificationAllowed) {
		contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
	}
	
	if (alarmAllowed) {
		contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
	}
	
	if (shareAllowed) {
		contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}
}

/**
 * Shows a permission rationale dialog.
 *
 * @param message
 * @param onPositiveAction
 * @param onCancelAction
 */
private void showPermissionDialog(final String message,
								  final DialogInterface.OnClickListener onPositiveAction,
								  final DialogInterface.OnCancelListener onCancelAction)
{	
	// Callers' click listeners switch on the button id. Their cancel listener must also clear the
	// pending request fields, because a cancelled dialog runs neither button.
	new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onPositiveAction)
		.setNegativeButton(android.R.string.cancel, onPositiveAction)
		.setOnCancelListener(onCancelAction).create().show();
}

/**
 * Sets a playlist item's audio as a ringtone, notification or alarm sound.
 *
 * @param index the playlist index of the item
 * @param type the sound type.
 */
private void setAsSound(final int index, final int type)
{
	// Get current external storage state
	String state = Environment.getExternalStorageState();

	// If media is mounted, let's do it!
	if (Environment.MEDIA_MOUNTED.equals(state)) {
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			
			return;
		}
		
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			// A ringtone (type 1) needs telephony. Notification and alarm sounds are still allowed
			// on devices without a phone.
			if (!hasPhone() && type == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				
				return;
			}

			// Start service to set ringtone
			Intent intent = new Intent(this, SetRingtoneService.class);
			// SetRingtoneService does the work. Its outcome comes back as the RINGTONE_SET or
			// ERROR broadcast that is registered in onStart.
			intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
			
			return;
		}
		
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	} else {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}
}

/**
 * Sets the shuffle mode of the playlist.
 *
 * @param mode the mode to set the shuffle to.
 * @param message an optional message string to display as a Toast.  If null
 * 					no Toast is shown.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, final String message)
{
	// Make sure this activity's playlist is set to the given shuffle mode.
	if (playlist != null) {
		playlist.shuffleMode = mode;

		// If the mode is being set to shuffle, then generate an ordered list
		if (mode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}

	// If the audio service is available, then make sure the playlist
	// for the service is in the given shuffle mode.
	Playlist p = (audioService != null) ? audioService.getPlaylist() : null;

	if (p != null) {
		p.shuffleMode = mode;

		// If the mode is being set to shuffle, and the service playlist
		// is different from this one, then generate an ordered list
		if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameTracks(playlist))) {
			p.shuffle();
		}
	}

	updateShuffleIcon(mode);

	SharedPreferences pref = getPrefs();

	if (pref != null) {
		SharedPreferences.Editor prefEditor = pref.edit();

		if (prefEditor != null) {
			// The mode is stored by its enum name, so renaming a ShuffleMode constant breaks
			// reading it back in getShuffleMode. commit writes synchronously on the calling
			// thread.
			prefEditor.putString("PLAYLIST_MODE", mode.name());
			prefEditor.commit();
		}
	}

	if (message != null && message.length() > 0) {
		showToast(message);
	}
}

/**
 * Updates the state of the shuffle button to the given mode.
 *
 * @param mode the ShuffleMode to set the shuffle icon state to.
 */
private void updateShuffleIcon(Playlist.ShuffleMode mode)
{
	ImageButton queueBtn = (ImageButton) findViewById(R.id.indicator_shuffle);

	if (queueBtn != null) {
		switch (mode) {
			case SEQUENTIAL:
				queueBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				queueBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			// SHUFFLE only changes the color. The other cases also reset the drawable.
			case SHUFFLE:
				queueBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				queueBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				queueBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
}

/**
 * Sets the repeat mode of the playlist for all tracks or current track only.
 *
 * @param mode the mode to set the repeat mode to.
 * @param message an optional message string to display as a Toast.  If null
 * 					no Toast is shown.
 */
private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
{
	// If the audio service is available, then make sure the playlist
	// for the service is in the given repeat mode.
	if (audioService != null) {
		audioService.setRepeatMode(mode);
	}

	// Make sure this activity's playlist is also set to the given repeat mode.
	if (playlist != null) {
		playlist.repeatMode = mode;
	}

	updateRepeatIcon(mode);

	SharedPreferences pref = getPrefs();

	if (pref != null) {
		SharedPreferences.Editor prefEditor = pref.edit();

		if (prefEditor != null) {
			prefEditor.putString("REPEAT_MODE", mode.name());
			prefEditor.commit();
		}
	}
	
	if (message != null && message.length() > 0) {
		showToast(message);
	}
}

/**
 * Updates the repeat button icon to the given mode.
 *
 * @param mode the mode to set the repeat button icon state to.
 */
private void updateRepeatIcon(Playlist.RepeatMode mode)
{
	ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
	
	if (repeatButton != null) {
		switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The second color filter replaces the first, so ALL_TRACKS ends up in activeColor
				// like ONE_TRACK and differs only in its drawable.
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
}

/**
 * Checks Android WRITE_EXTERNAL_STORAGE permission with rationale.
 */
private void checkPermissionAndSet(final int requestCode, final int index)
{
	// The request is stored first, because the rationale dialog, the permission result and the
	// settings result all arrive later and read these fields.
	this.requestCode = requestCode;
	requestTrack = index;

	String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	int granted = ContextCompat.checkSelfPermission(this, permission);

	if (granted != PackageManager.PERMISSION_GRANTED) {
		// The rationale dialog is shown only when the platform asks for it. Otherwise permission
		// is requested directly, and the result arrives in onRequestPermissionsResult under the
		// same code.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			showPermissionDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio563515.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio563515.this.requestCode);
								
								break;
	
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio563515.this.requestCode = -1;
								Audio563515.this.requestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio563515.this.requestCode = -1;
						Audio563515.this.requestTrack = -1;
					}
				}
			);
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
	} else {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4. For example, alarm request 3
		// calls setAsSound(index, 4).
		switch (requestCode) {
			// Set as ringtone
			case 1:
				setAsSound(index, 1);
				break;

			// Set as notification
			case 2:
				setAsSound(index, 2);
				break;

			// Set as alarm
			case 3:
				setAsSound(index, 4);
				break;

			default:
				break;
		}

		// Cleared after a grant that was already in place, so no later callback acts on the
		// request again.
		this.requestCode = -1;
		requestTrack = -1;
	}
}

/**
 * Request permission to write system settings.
 *
 * @param requestCode
 * @param index
 */
private void requestWriteSettingsPermission(final int requestCode, final int index)
{
	this.requestCode = requestCode;
	requestTrack = index;
	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system write-settings screen for this package. Its result returns
					// to onActivityResult under code 50.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.prideno.sabaatiton"));
					startActivityForResult(intent, 50);

					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio563515.this.requestCode = -1;
					Audio563515.this.requestTrack = -1;
					break;
			}
		}
	}, new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
			Audio563515.this.requestCode = -1;
			Audio563515.this.requestTrack = -1;
		}
	});
}

/**
 * Shows a Toast with a custom string.
 *
 * @param string
 */
private void showToast(final String string)
{
	if (string != null && string.length() > 0) {
		// Keep a single toast instance
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		// Set text and show toast
		if (toast != null) {
			toast.setText(string);
			toast.show();
		}
	}
}

private void applyToolbarColors(int titleColor)
{
	// A title color of -1 means the toolbar theme's primary text color. If there is no toolbar
	// theme (id 0), activeColor keeps its previous value.
	if (titleColor == -1) {
		int tb = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		
		if (tb != 0) {
			activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tb));
		}
	} else {
		activeColor = titleColor;
	}
	
	// inactiveColor defaults to activeColor and uses the theme's secondary text color only when a
	// toolbar theme exists. The shuffle and repeat icons get it here, and the update methods
	// recolor them by mode.
	inactiveColor = activeColor;

	int resourceId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		
	if (resourceId != 0) {
		inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId), activeColor);
	}
	
	ImageView view = (ImageView) findViewById(R.id.play);
	
	if (view != null) {
		view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	
	view = (ImageView) findViewById(R.id.pause);
	
	if (view != null) {
		view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	
	TextView titleView = (TextView) findViewById(R.id.track_title);
	
	if (titleView != null) {
		titleView.setTextColor(activeColor);
	}
	
	TextView timeView = (TextView) findViewById(R.id.time_current);
	
	if (timeView != null) {
		timeView.setTextColor(activeColor);
	}
	
	ImageView prevButton = (ImageView) findViewById(R.id.prev);
	
	if (prevButton != null) {
		prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	
	ImageView nextButton = (ImageView) findViewById(R.id.next);
	
	if (nextButton != null) {
		nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	
	ImageView queueBtn = (ImageView) findViewById(R.id.indicator_shuffle);
	
	if (queueBtn != null) {
		queueBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	
	ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
	
	if (repeatButton != null) {
		repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	
	timeView = (TextView) findViewById(R.id.time_total);
	
	if (timeView != null) {
		timeView.setTextColor(activeColor);
	}
}

/**
 * Fills the track info fields from the given item and metadata and shows
 * the track info dialog.
 *
 * @param item the item the info is for
 * @param metadata the stream metadata, or null
 */
void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
{
	// Clearing both marks the fetch as finished, so onSaveInstanceState no longer saves a pending
	// item.
	metadataTask = null;
	pendingItem = null;

	if (handler != null) {
		// The work is posted to the Handler created with the activity, so callbacks from any
		// thread update fields and dialogs on that thread.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				String newLine = System.getProperty("line.separator");

				// Null or the empty() metadata means there are no stream stats: the listener
				// section is blanked and the title is the item title alone.
				if (metadata == null || metadata == TrackMetadata.empty()) {
					trackInfoShoutcast = "";
					trackInfoTitle = item.title;
				} else {
					String description = metadata.getSongTitle();

					if (description.length() > 0) {
						trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					// Any non-zero status is shown as online.
					String shoutcast = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
					shoutcast += newLine;
					shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
					shoutcast += newLine;
					shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
					shoutcast += newLine;
					shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
					shoutcast += newLine;
					shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					
					trackInfoShoutcast = shoutcast;
				}

				// Artist, album and year are always blanked on this path, so onPrepareDialog hides
				// those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				if (metadata == TrackMetadata.empty() && isChangedFromLastBad(item.uri)) {
					lastBadHtml = item.uri;
				}
			}
		});
	}
}

/**
 * Returns true if the given URL differs from the last URL that failed to
 * return track info.
 */
private boolean isChangedFromLastBad(String url)
{
	// A null URL counts as unchanged, so a stream without a URI goes straight to empty metadata.
	return url != null && !url.equals(lastBadHtml);
}

/**
 * Called when the activity is starting.
 *
 * @param savedInstanceState If the activity is being re-initialized after
 * previously being shut down then this Bundle contains the data it most
 * recently supplied in onSaveInstanceState(Bundle).  <b><i>Note: Otherwise it is null.</i></b>
 */
@SuppressWarnings("deprecation")
@Override
public final void onCreate(Bundle savedInstanceState)
{
	// Call super's implementation.
	super.onCreate(savedInstanceState);
	
	broadcastManager = LocalBroadcastManager.getInstance(this);

	// Set title
	setToolbarTitle(R.string.Audio563515_activity_title);

	// Inflate previously hidden ViewStub: "music_controls"
	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

	if (stub != null) {
		stub.setLayoutResource(R.layout.music_controls);
		// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
		// onToolbarSwatchReady looks it up by R.id.music_controls.
		stub.setInflatedId(-1);
		View inflated = stub.inflate();

		// If inflate returns null, the view inflation failed.  Hide the view.
		if (inflated == null) {
			stub.setVisibility(View.GONE);
		}
	}
	
	// Set play button listener
	if (playButton == null) {
		playButton = (ImageButton) findViewById(R.id.play);
	}
	
	if (playButton != null) {
		playButton.setOnClickListener(this);
	}

	// Set pause button listener
	if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	
	if (pauseButton != null) {
		pauseButton.setOnClickListener(this);
	}
	
	// Set previous button listener
	ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
	
	if (prevButton != null) {
		prevButton.setOnClickListener(this);
	}
	
	// Set next button listener
	ImageButton nextButton = (ImageButton) findViewById(R.id.next);
	
	if (nextButton != null) {
		nextButton.setOnClickListener(this);
	}
	
	// Set shuffle indicator
	ImageButton queueBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
	
	if (queueBtn != null) {
		queueBtn.setOnClickListener(this);
	}

	// Set repeat indicator
	ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	
	if (repeatButton != null) {
		repeatButton.setOnClickListener(this);
	}

	// Set up recyclerview
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// The recycler view is used here and in many methods without null checks, so the layout must
	// contain R.id.recycler.
	recyclerView.setHasFixedSize(true);

	// use a linear layout manager
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	// If no accent color has been set
	if (accentColor == -1) {
		// Set to app label
		accentColor = AppLabels.getDefaultLabel(this);
	}
	
	boolean restoredTrackInfo;

	// Restore saved state
	if (savedInstanceState != null) {
		// A pending item means a track info fetch was interrupted by recreation. It counts as
		// restored track info, which changes the max age used below.
		restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		showingTrackInfo = restoredTrackInfo;
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		
		if (pendingItem != null) {
			restoredTrackInfo = true;
		}
		
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		
		// Restore status text
		statusText = savedInstanceState.getString("StatusText");

		// If there is title text, set it
		if (statusText != null) {
			setTrackTitle(statusText);
		}
		
		progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	} else {
		restoredTrackInfo = false;
	}
	
	Intent intent = getIntent();
	
	if (intent != null && savedInstanceState == null) {
		// If there is a track selected, play this track at start
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
	}
	
	autoPlayPending = false;
	
	// While the manager loads or expands, the playlist arrives only through the manager's broadcasts.
	// Here only the flags are set, and the refresh animation is shown if an expansion is already
	// running.
	boolean hasAutoUpdateSchedule = Audio563515_PlaylistManager.isLoadingOrExpanding(this);
	
	if (!hasAutoUpdateSchedule) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio563515_track_types, R.array.Audio563515_track_files);
		
		// An expandable playlist is loaded by the playlist manager service and delivered by
		// broadcast. Any other playlist is built synchronously from the resource arrays.
		if (playlistExpandable) {
			// Load playlist in the background
			needRefresh = true;
			// A normal start accepts a saved playlist up to 86400000 ms (24 hours) old. When track
			// info is showing or being restored, a max age of 0 is passed instead.
			long maxAge = (!showingTrackInfo && !restoredTrackInfo) ? 86400000 : 0;
			loadPlaylist(maxAge);
		} else {
			// Generate playlist immediately
			Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
			playlistExpander.name = "Audio563515/playlist_1002395_794668_563515";
			Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio563515_track_files, R.array.Audio563515_track_titles, R.array.Audio563515_track_descriptions, R.array.Audio563515_track_types);
			resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
			resourceExpander.shuffleMode = getShuffleMode();
			resourceExpander.repeatMode = getRepeatMode();
			// The id is this class's name. expandPlaylist sets the same name and id, so both paths
			// build matching playlists.
			resourceExpander.id = getClass().getName();
			playlist = resourceExpander.build();

			refreshAdapter();
		}
	} else {
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio563515_track_types, R.array.Audio563515_track_files);
			needRefresh = playlistExpandable;
		}
		
		boolean isExpanding = Audio563515_PlaylistManager.isExpanding(this);
		
		if (isExpanding) {
			startRefreshAnimation();
		}
	}
	
	// Hardware volume keys adjust music volume while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
	// Get content ad layout
	LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	
	AdManager.loadContentAd(this, contentAdLayout);

	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	
	if (display != null) {
		lastRotation = display.getRotation();
	}
	
	// Set the colors to default
	applyToolbarColors(-1);
}

@Override
protected Dialog onCreateDialog(int id)
{
	switch (id) {
		// Track info
		case 2:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both closing and cancelling clear showingTrackInfo, so the dialog is not
					// restored after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();

		// Getting track info
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running fetch and clears the
					// pending item, so it is neither saved nor restarted.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});

			return dialog;
		}

		default:
			return super.onCreateDialog(id);
	}
}

/**
 * Background check of the cache entry for every item in this playlist against the files on disk
 * and against the service's current track. It returns true when any entry changed, so
 * onPostExecute refreshes the list. activity must be assigned before execute, because
 * doInBackground dereferences it without a check, and it reads the activity's fields from a worker
 * thread.
 */
private class CacheSyncTask extends AsyncTask {
	Audio563515 activity;
	
	@Override
	protected final Object doInBackground(Object[] p) {
		boolean result = false;

		if (activity.playlist != null && activity.audioCacheService != null) {
			boolean cacheAllowed = NetworkUtils.isCacheReadable();
			boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

			// If the audio service is available
			if (activity.audioService != null) {
				boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service is on another playlist, the current item is AudioItem.empty(),
				// so no row matches it in the loop below.
				AudioItem item = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = activity.playlist.size();
			
				// Check cache files for streams, and also stop any streams that are still
				// in download queue, playing, or paused, but are no longer needed.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);

					if (audioItem != null) {
						String id = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(item);

						// Verify cache information
						if (activity.audioCacheService.isCached(id)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(id);

							// A set cached flag is cleared if caching is not allowed, the file
							// name is empty or the file is missing. A DOWNLOADED entry without the
							// flag gets the flag when its file exists and is reset to NONE when it
							// does not.
							if (cacheItem.cached) {
								String path = cacheItem.fileName;
								boolean isCached = (cacheAllowed && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists());

								if (!isCached) {
									activity.audioCacheService.setCacheFlag(id, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								String path = cacheItem.fileName;
								boolean isCached = (cacheAllowed && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists());

								if (isCached) {
									activity.audioCacheService.setCacheFlag(id, true);
								} else {
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
								}

								result = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// A queued entry starts downloading only when downloads are allowed,
							// its item is resolved and it is not a live stream.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable()) {
									if (!audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// If item is either NOT the current item or NOT on the
								// current playlist, then stop cache.
								if (!isCurrent || !isCurrentItem) {
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						
						// Update the playing item
						if (isCurrent && isCurrentItem) {
							CacheItem.CacheState status;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.CacheState.STREAMING;
								} else {
									status = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							activity.audioCacheService.setStatus(id, status);
							result = true;
						}
					}
				}
			} else {
				// Check cache files
				int size = activity.playlist.size();

				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);

					if (audioItem != null) {
						String id = audioItem.uri;

						// Verify cache information
						if (activity.audioCacheService.isCached(id)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(id);

							if (cacheItem.cached) {
								String path = cacheItem.fileName;
								boolean isCached = (cacheAllowed && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists());

								if (!isCached) {
									activity.audioCacheService.setCacheFlag(id, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								String path = cacheItem.fileName;
								boolean isCached = (cacheAllowed && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists());

								if (isCached) {
									activity.audioCacheService.setCacheFlag(id, true);
								} else {
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
								}

								result = true;
							}
						}
					}
				}
			}
		}

		return result;
	}
	
	@Override
	protected final void onCancelled() { }
	
	@Override
	protected final void onPostExecute(Object result) {
		// doInBackground always returns a Boolean. A cancelled run never refreshes the adapter.
		Boolean status = (Boolean) result;
		
		if (!isCancelled() && status) {
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

@Override
public final void onItemClick(final int position)
{
	// Called when a list item was clicked
	if (position < 0) {
		return;
	}
		
	playTrack(position);
	getAnalyticsEvent();
	getActivityTitleForAnalytics();
}

/**
 * Initializes the contents of the Activity's standard options menu.
 *
 * @param menu The options menu in which you place your items.
 *
 * @return You must return true for the menu to be displayed;
 *         if you return false it will not be shown.
 *
 * @see #onPrepareOptionsMenu
 * @see #onOptionsItemSelected
 */
@Override
public final boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater = getMenuInflater();
	
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	if (shareMenuVisible) {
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
	
	// If there is a refresh action, re-enable the refresh button upon
	// recreating the menu and progress activity
	if (needRefresh) {
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (progressWhenReady) {
			startRefreshAnimation();
		}
	} else {
		refreshMenuItem = null;

		menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Called after the ads are loaded in the content layout.
 */
@Override
public void onDelayedAdLoad()
{
	super.onDelayedAdLoad();

	// Get ad layout
	LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	
	AdManager.loadContentAd(this, contentLayout);
}


/**
 * Gets the title text for analytics clarity.
 *
 * @return the title text, or null.
 */
@Override
protected String getActivityTitleForAnalytics()
{
	String title = getString(R.string.Audio563515_activity_title);
	
	return title;
}

/**
 * Gets the type text for analytics clarity.
 *
 * @return the type text.
 */
@Override
protected String getActivityTypeForAnalytics()
{
	return "Audio";
}

/**
 * Gets the analytics event text based on the activity type.
 *
 * @return the analytics event string.
 */
private static String getAnalyticsEvent()
{
	return "Audio".toLowerCase() + "_event";
}

@Override
protected final boolean isDetailActivity()
{
	return false;
}

@Override
public void onBackPressed()
{
	super.onBackPressed();
}

/**
 * Called when the activity is about to be destroyed.
 *
 */
@Override
protected final void onDestroy()
{
	// Clearing audioService stops the progress runnable and the null-checked handlers from
	// touching the service after destroy.
	if (metadataTask != null) {
		metadataTask.cancel(true);
		metadataTask = null;
	}
	
	pendingItem = null;

	audioService = null;

	super.onDestroy();
}

/**
 * Called when an item in the options menu was selected.
 *
 * @param item The menu item that was selected.
 *
 * @return Return false to allow normal menu processing to proceed,
 *         true to consume it here.
 *
 */
@Override public final boolean onOptionsItemSelected(MenuItem item)
{
	boolean result = false;
	
	// Handle item choice
	switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			result = true;
			break;

		case R.id.share:
			String shareString = "";
			
			// The share text is built in order: the service's now-playing text plus its shareable
			// URI, then this playlist's current item label, then the app label.
			if (audioService != null && audioService.hasTrack()) { 
				String title = audioService.getNowPlayingText();
				
				// If there is title text, let's use it
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareString = getString(R.string.listening_to, title);
				}
	
				// Get current item
				AudioItem item2 = audioService.getCurrentItem();
				
				if (item2 != null && item2.hasShareableUri()) {
					if (shareString.length() > 0) {
						shareString += " ";
					}
					
					shareString += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareString = buildTrackLabel(playlist.getCurrentItem());
			}
			
			// If nothing is currently playing, share the app label
			if (shareString.length() == 0) {
				shareString = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
			}
			
			// Share audio
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(share);
			
			result = true;
			break;

		case R.id.refresh:
			// The list position and state are saved before expanding, so refreshAdapter can scroll
			// back once the rebuilt playlist arrives.
			savePlaybackState();
			expandPlaylist();
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			
			result = true;
			break;

		// The shuffle cases leave result false, so super.onOptionsItemSelected still runs for
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// The repeat modes are applied only once a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		default:
			break;
	}
	
	if (!result) {
		// Call super's implementation to handle item selection
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		
		return false;
	}
	
	return true;
}

/**
 * Called when user navigates away from this activity or the OS is trying
 * to reclaim the app's resources.
 *
 */
@Override
protected final void onPause()
{
	super.onPause();

	savePlaybackState();
	// Set true only in onRetainCustomNonConfigurationInstance, and cleared on every pause.
	retainedInstance = false;
}

/**
 * Called to prepare the dialog to be shown.
 *
 * @param id the dialog ID to be shown.
 * @param dialog an existing dialog that can be recycled.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);

	// Each section (artist, album, year, listener stats, description) is shown only when its text
	// is non-empty. Otherwise its heading, divider and text are all hidden.
	if (id == 2) {
		if (showingTrackInfo && trackInfoView != null) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (title != null) {
				boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;

				if (hasTitle) {
					title.setText(trackInfoTitle);
				} else {
					title.setText(getString(R.string.track_has_no_title));
				}
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// The scroll is posted so it runs after layout. Before that the content
						// has no height and ScrollView.scrollTo clamps to 0.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		}
	} else if (id == 3) {
		// Dialog 3 starts the metadata fetch for pendingItem. A live stream whose URL differs from
		// lastBadHtml uses StreamInfoTask2, and an unchanged URL gets empty metadata straight away.
		// Assets are read with AssetInfoTask through a file descriptor, and everything else uses
		// StreamInfoTask on the URI.
		final AudioItem item = pendingItem;

		if (item != null) {
			if (item.type.isLiveStream()) {
				String url = item.uri;

				if (isChangedFromLastBad(url)) {
					pendingItem = item;
					StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
						@Override
						public final void onDownloaded(TrackMetadata result) {
							showTrackInfo(item, result);
						}

						// A failure also arrives as TrackMetadata.empty() in onDownloaded.
						@Override
						public final void onError(String url, int code) {
						}
					};
					StreamInfoTask2 task = new StreamInfoTask2(callback);
					metadataTask = task;
					task.execute(new String[]{url});

					return;
				}

				showTrackInfo(item, TrackMetadata.empty());

				return;
			}

			pendingItem = item;
			TrackInfoListener callback = new TrackInfoListener() {
				@Override
				public final void onTrackInfo(TrackInfo result) {
					// The tags carry no stream stats; showTrackInfo shows the item's title and
					// description.
					showTrackInfo(item, null);
				}
			};

			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(callback);
				metadataTask = task;

				try {
					String path = item.uri;
					String dir = (playlist != null) ? playlist.folder : null;
					String filePath;

					// For folder "audio" and URI "a.mp3" the path is "audio/a.mp3". A null or
					// empty folder uses the URI as it is.
					if (dir == null || "".equals(dir)) {
						filePath = path;
					} else {
						filePath = dir + "/" + path;
					}

					task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});

					return;
				} catch (IOException e) {
					e.printStackTrace();
					metadataTask = null;
					pendingItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								showTrackInfo(item, null);
							}
						});
					}

					return;
				}
			}

			StreamInfoTask task = new StreamInfoTask(callback);
			metadataTask = task;
			task.execute(new String[]{item.uri});

			return;
		}

		// With no pending item there is nothing to fetch, so the progress dialog is removed on the
		// next loop turn.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
				}
			});
		}
	}
}

/**
 * Returns the selected ShuffleMode.
 *
 * @return the currently set ShuffleMode.
 */
private Playlist.ShuffleMode getShuffleMode()
{
	// Enum.valueOf never returns null, so whenever preferences exist the stored name, or
	// SEQUENTIAL if none is stored, always wins. The playlist and service fallbacks below run only
	// when getPrefs returns null. An unknown stored name throws IllegalArgumentException.
	Playlist.ShuffleMode mode = null;
	SharedPreferences pref = getPrefs();

	if (pref != null) {
		String modeName = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		mode = Playlist.ShuffleMode.valueOf(modeName);
	}

	if (mode == null) {
		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else if (audioService != null) {
			mode = audioService.getShuffleMode();
		} else {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
	}

	return mode;
}

/**
 * Returns the selected RepeatMode.
 *
 * @return the currently set RepeatMode.
 */
private Playlist.RepeatMode getRepeatMode()
{
	// Works the same way as getShuffleMode: the stored REPEAT_MODE name, or OFF, always wins when
	// preferences exist. Renaming a RepeatMode constant makes stored values throw.
	Playlist.RepeatMode mode = null;
	SharedPreferences pref = getPrefs();

	if (pref != null) {
		String modeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		mode = Playlist.RepeatMode.valueOf(modeName);
	}

	if (mode == null) {
		if (playlist != null) {
			mode = playlist.repeatMode;
		} else if (audioService != null) {
			mode = audioService.getRepeatMode();
		} else {
			mode = Playlist.RepeatMode.OFF;
		}
	}

	return mode;
}

/**
 * Gets the preferences file reference.
 *
 * @return a reference to the preferences.
 */
private SharedPreferences getPrefs()
{
	// A named file holds the shuffle and repeat modes. It is separate from the per-activity
	// getPreferences file used for list position and player state.
	return getSharedPreferences("com.prideno.sabaatiton.AudioActivity", AndromoActivity.MODE_PRIVATE);
}

/**
 * Saves the list position and the playlist's player state and current track.
 */
private void savePlaybackState()
{
	if (layoutManager == null) {
		return;
	}

	// First fully visible row. RecyclerView.NO_POSITION, for example with an empty list, is saved
	// as 0.
	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

	if (listIndex == RecyclerView.NO_POSITION) {
		listIndex = 0;
	}

	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();

		if (editor != null) {
			editor.putInt("listIndex", listIndex);

			if (playlist != null) {
				editor.putString("playerState", playlist.playerState.name());
				// The state is saved by enum name. The current track is -1 when none is selected.
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}
}

/**
 * Determines whether the audio service is playing this activity's playlist.
 *
 * @return true if the playlist being played is the playlist this activity represents.
 */
private boolean isPlayingCurrentPlaylist()
{
	if (audioService == null || playlist == null) {
		return false;
	}
	
	Playlist p = audioService.getPlaylist();
	return playlist.isSamePlaylist(p);
}

/**
 * Sets the text on the current time text view.
 *
 * @param text
 */
private void setCurrentTimeText(String text)
{
	if (currentTimeView == null) {
		currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	
	if (currentTimeView != null) {
		currentTimeView.setText(text);
	}
}

/**
 * Sets the text on the total time text view.
 *
 * @param text
 */
private void setTotalTimeText(String text)
{
	if (totalTimeView == null) {
		totalTimeView = (TextView) findViewById(R.id.time_total);
	}
	
	if (totalTimeView != null) {
		totalTimeView.setText(text);
	}
}

/**
 * Sets the title text view.
 *
 * @param text the title text
 */
private void setTrackTitle(String text)
{
	// statusText is updated even when the view is missing. It is saved with the instance state and
	// compared against the placeholder elsewhere.
	statusText = text;
	
	if (titleView == null) {
		titleView = (TextView) findViewById(R.id.track_title);
	}
	
	if (titleView != null) {
		titleView.setText(text);
	}
}

/**
 * Determines if the app can write to system settings.
 *
 * @return true if app can write to system settings.
 */
private boolean canWriteSettings()
{
	// Before API 23 (M) writing system settings needs no runtime grant, so the result is always
	// true there.
	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
}

/**
 * Determines whether or not this device supports telephones.
 *
 * @return true if device supports telephony.
 */
private boolean hasPhone()
{
	TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	// A missing telephony service counts as having a phone.
	return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

private void startRefreshAnimation()
{
	// progressWhenReady records that the animation is wanted once the refresh item exists.
	// onCreateOptionsMenu then starts it.
	boolean setWhenReady = true;
	
	if (refreshMenuItem != null) {
		MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		setWhenReady = false;
	}
	
	progressWhenReady = setWhenReady;
}

private void stopRefreshAnimation()
{
	if (refreshMenuItem != null) {
		MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	}
	
	progressWhenReady = false;
}

private void loadPlaylist(long maxAge)
{
	// Launch audio playlist manager service
	Intent intent = new Intent("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.LOAD", null, Audio563515.this, Audio563515_PlaylistManager.class);
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563515_playlist.json");
	// The max age is in milliseconds.
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(intent);
}

/**
 * Builds the playlist from resources and asks the playlist manager to
 * expand and save it.
 */
private void expandPlaylist()
{
	// The built playlist is handed to the manager through the static setPlaylist before the
	// service is started. The manager then expands it from the four resource arrays and saves it
	// under Audio563515_playlist.json. The PLAYLIST_EXPANDED and ERROR broadcasts stop the
	// animation started below.
	Intent intent = new Intent("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio563515_PlaylistManager.class);
	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
	playlistExpander.name = "Audio563515/playlist_1002395_794668_563515";
	playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	playlistExpander.shuffleMode = getShuffleMode();
	playlistExpander.repeatMode = getRepeatMode();
	playlistExpander.id = getClass().getName();
	Audio563515_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563515_track_files);
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563515_track_titles);
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563515_track_descriptions);
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563515_track_types);
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563515_playlist.json");
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshAnimation();
}

/**
 * Refreshes or repopulates the recycler view's adapter.
 *
 */
private void refreshAdapter()
{
	if (recyclerView == null) {
		return;
	}
	
	if (recyclerView.getAdapter() == null) {
		// The adapter is created once. Later calls only swap in the new playlist.
		recyclerView.setAdapter(new PlaylistAdapter(Audio563515.this, Audio563515.this, Audio563515.this, playlist, R.layout.audio_list_row_audio563515));
	} else {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}

	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

	if (preferences != null) {
		// Scrolls back to the position saved by savePlaybackState.
		int listIndex = preferences.getInt("listIndex", 0);

		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}
	
	// Only auto-play if the service is stopped, or paused on another playlist.
	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			boolean isTheInpointPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if ((audioService.isStopped()) ||
				(audioService.isPaused() && !isTheInpointPlaylist)) {
				playTrack(autoPlayTrack);
			}
				
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean isTheInpointPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if ((audioService.isStopped()) ||
				(audioService.isPaused() && !isTheInpointPlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		
		autoPlayPending = false;
	}
}

/**
 * Updates the seek bar, play/pause buttons and title based on the
 * current audio playback status.
 */
private void updatePlaybackUi()
{
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	
	if (seekBar != null) {
		// With no service, or a service playing another playlist, the controls reset to the
		// no-track state.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);

			// Reset seek position
			seekBar.setProgress(0);

			// Reset play/pause buttons
			updatePlayPauseButtons(false);

			// Reset the current/total time
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			// Reset title
			setTrackTitle(getString(R.string.no_track));

			// Stop blinking, if active
			stopBlink();
			
			// Update list items
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if (adapter != null) {
                adapter.notifyDataSetChanged();
			}
			
			return;
		}
		

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when there is no view yet, no status text, or the
			// placeholder. A title or error set by a broadcast stays.
			if (titleView == null || statusText == null ||
				statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			int pos = audioService.getCurrentPosition();
			String s;
			
			if (pos != -1) {
				seekBar.setProgress(pos);
				s = TimeFormatter.format(pos);
			} else {
				pos = 0;
				seekBar.setProgress(pos);
				s = "0:00";
			}
			
			setCurrentTimeText(s);
			
			pos = audioService.getDuration();
			
			if (pos != -1) {
				s = TimeFormatter.format(pos);
			} else {
				s = "0:00";
			}
			
			setTotalTimeText(s);
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// The listener is replaced on every call. Only drags by the user seek, and only while the
		// service is on this playlist; the time text follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only react to changes made by the user
				if (!fromUser || audioService == null) {
					return;
				}
				
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
				
				setCurrentTimeText(TimeFormatter.format(progress));
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) { }
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}
}

private void updatePlayPauseButtons(boolean playing)
{
	// The pause button shows only while the service is playing this playlist.
	boolean pause = playing && isPlayingCurrentPlaylist();

	// Set play (stopped state) button indicator
	if (playButton == null) {
		playButton = (ImageButton) findViewById(R.id.play);
	}
	
	// Set the play or pause indicator based on playing state
	if (playButton != null) {
		if (pause) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}
	
	// Set pause (playing or paused states) indicator
	if (pauseButton == null) {
		pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	
	// Set the play or pause indicator based on playing state
	if (pauseButton != null) {
		if (pause) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
}

private void savePlaylist()
{
	Intent intent = new Intent("com.prideno.sabaatiton.Audio563515.PlaylistManager.action.SAVE", null, Audio563515.this, Audio563515_PlaylistManager.class);
	intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563515_playlist.json");
	// The playlist is handed over through the static setter before the save intent is sent, so the
	// manager sees the activity's current copy.
	Audio563515_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}

private void playTrack(int index)
{
	if (playlist != null) {
		// The index is set on the activity's copy before the service check, so the selection
		// changes even when nothing can play yet.
		playlist.setCurrentIndex(index);
	}
	
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	// The item is looked up through the adapter. With no adapter, no item or no service the call
	// does nothing more.
	AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
	
	if (item == null || audioService == null) {
		return;
	}
	
	audioService.setPlaylist(playlist);
	audioService.startIndex = 0;
	audioService.setAutoPlay(false);
	
	// Tell service to play
	Intent intent = new Intent(audioService.getPlayAction(), null, Audio563515.this, audioService.getClass());
	intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", index);
	startService(intent);
	
	// Reset labels
	titleView = null;

	if (serviceBound) {
		updatePlaybackUi();
	} else {
		serviceBinding = true;
		// If the service is not bound yet, it is bound with the play intent, and
		// onServiceConnected updates the UI once the connection is up.
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}
}

private void stopBlink()
{
	// If the time view was never found, the timer is not stopped.
	if (blinkTimer != null && currentTimeView != null) {
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}

/**
 * Hands the given playlist to the audio service, keeping the service's
 * current track and state when it is playing the same playlist.
 */
private void syncServicePlaylist(Playlist selectedPlaylist)
{
	if (audioService == null || selectedPlaylist == null) {
		return;
	}

	Playlist servicePlaylist = audioService.getPlaylist();

	if (servicePlaylist != null) {
		Playlist.prepare();

		// When the service holds a separate instance of the same playlist, the selected copy takes
		// over the service's current track. It first tries the service's own index. If that index
		// is -1 or points at a different item than the service's current item, it looks the item
		// up in the selected copy, and then looks up its URI.
		if (!servicePlaylist.equals(playlist)) {
			// Don't sync if the service is on another playlist
			if (!servicePlaylist.isSamePlaylist(selectedPlaylist)) {
				// The service is on another playlist, so it is left untouched and keeps playing
				// what it has.
				return;
			}

			int selectedIndex = servicePlaylist.getCurrentIndex();

			if (selectedIndex == -1 || !AudioItem.areSame(selectedPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
				AudioItem selectedItem = audioService.getCurrentItem();

				if (selectedItem != null) {
					selectedIndex = selectedPlaylist.indexOf(selectedItem);

					if (selectedIndex == -1) {
						selectedIndex = selectedPlaylist.indexOfUri(selectedItem.uri);
					}
				} else {
					selectedIndex = -1;
				}
			}

			if (selectedPlaylist.isValidIndex(selectedIndex)) {
				selectedPlaylist.setCurrentIndex(selectedIndex);
			}
		}

		// The playback state is copied from the service, so a freshly loaded copy shows the same
		// paused or playing state as the one it replaces.
		selectedPlaylist.playerState = audioService.getPlaybackState();
	}

	audioService.setPlaylist(selectedPlaylist);
	audioService.startIndex = 0;
}

public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Ignore broadcasts about other playlists
		if (!isPlayingCurrentPlaylist()) {
			return;
		}
		
		if ("com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("com.prideno.sabaatiton.extra.STATE");
			intent.getIntExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
			// valueOf throws on a null or unknown state string.
			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
			
			switch (state) {
				// While preparing an item for playback...
				case Preparing:
					// Set the title
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set the play/pause button state
					updatePlayPauseButtons(true);

					stopBlink();
					
					// Reset the current time
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					break;

				// When playback stops for any reason
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					// Reset seek position
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					// Reset the current time
					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					stopBlink();
					
					// Clear the title unless it is already the "no track" text
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					
					break;

				// When AudioService plays/resumes an item
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					
					break;

				// When AudioService pauses an item
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					
					break;

				default:
					break;
			}
			
			// The list is refreshed after every state change, so row indicators follow playback.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals(action)) {
			if (seekBar != null) {
				int pos = intent.getIntExtra("com.prideno.sabaatiton.extra.SEEK_POSITION", 0);
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
		} else if ("com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to do
		} else if ("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String text = intent.getStringExtra("com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT");
			
			// Empty text shows the placeholder. While stopped, a real title is cleared to ""
			// instead.
			if (text == null || text.length() == 0) {
				text = getString(R.string.no_track);
			} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
				statusText != null && !statusText.equals(getString(R.string.no_track))) {
				// While stopped, clear the title instead
				text = "";
			}
			
			setTrackTitle(text);
		} else if ("com.prideno.sabaatiton.broadcast.ERROR".equals(action)) {
			String error = intent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
			
			// Set the error text in the title bar
			if (error != null) {
				setTrackTitle(error);
			}
		}
	}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent)
	{
	}
}

public class SetRingtoneReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (!"com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.prideno.sabaatiton.SetRingtoneService.ERROR".equals(action);
        }
    }
}

/**
 * Called when the activity is being saved before user leaves the activity.
 *
 */
@Override
public final void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	
	// If there is an outstanding track info operation, store its item
	if (pendingItem != null) {
		// Managed dialogs are recreated by the platform after the activity is recreated.
		// onPrepareDialog for id 3 then restarts the fetch from this saved item, and onCreate
		// counts it as restored track info.
		outState.putParcelable("GettingTrackInfo", pendingItem);
	}
	
	// Save last URL that failed to return track info
	outState.putString("LastBad7Html", lastBadHtml);
	
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	
	if (showingTrackInfo && trackInfoView != null) {
		// Store the scroll pos.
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

	outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
	outState.putBoolean("NeedRefreshAction", needRefresh);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	// Save status text
	outState.putString("StatusText", statusText);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	switch (requestCode) {
		// Write settings permission
		case 50:
			if (canWriteSettings()) {
				if (Audio563515.this.requestCode != -1 && requestTrack != -1) {
					checkPermissionAndSet(Audio563515.this.requestCode, requestTrack);
				}
			} else {
				Audio563515.this.requestCode = -1;
				requestTrack = -1;
			}
			
			break;
	}

	super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Called to build the activity's options menu.
 *
 */
@Override
public final boolean onPrepareOptionsMenu(Menu menu)
{
	// Get shuffle menu item, if any
	MenuItem item = menu.findItem(R.id.shuffle_mode);

	// If shuffle menu item exists
	if (item != null) {
		// Get submenu
		SubMenu submenu = item.getSubMenu();

		// If submenu exists
		if (submenu != null) {
			// Get current shuffle mode
			Playlist.ShuffleMode mode = getShuffleMode();
			// Any mode other than SEQUENTIAL checks the "on" item.
			int mid = (mode != Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;

			// Check current shuffle mode
			item = submenu.findItem(mid);
			
			if (item != null) {
				item.setChecked(true);
			}
		}
	}

	// Get repeat mode menu item, if any
	item = menu.findItem(R.id.repeat_mode);
	
	// If repeat mode menu item exists
	if (item != null) {
		// Get submenu
		SubMenu submenu = item.getSubMenu();
		
		// If submenu exists
		if (submenu != null) {
			// Get current repeat mode
			Playlist.RepeatMode mode = getRepeatMode();
			int mid;
			
			switch (mode) {
				case ONE_TRACK:
					mid = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					mid = R.id.repeat_mode_all;
					break;

				default:
					mid = R.id.repeat_mode_off;
					break;
			}
			
			// Check current repeat mode
			item = submenu.findItem(mid);
			
			if (item != null) {
				item.setChecked(true);
			}
		}
	}

	// Call super's implementation to continue building the menu
	return super.onPrepareOptionsMenu(menu);
}

/**
 * Called after onStop() when the current activity is being re-displayed to
 * the user (the user has navigated back to it).  It will be followed by
 * onStart() and then onResume().
 *
 */
@Override
protected final void onRestart()
{
	// Call super's implementation of onRestart
	super.onRestart();
	
	// On restart an expandable playlist is refreshed: EXPANDED triggers a new expansion, and SAVED
	// reloads with a 24-hour max age.
	if (playlistExpandable) {
		AdManager.refresh();

		// Get playlist expansion status
		PlaylistStatus status = Audio563515_PlaylistManager.getStatus(this);

		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(86400000);
		}
	}
}

@Override
protected void onResume()
{
	// Call super's implementation
	super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
	retainedInstance = true;

	return super.onRetainCustomNonConfigurationInstance();
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onStart()
{
	super.onStart();
	
	playerType = PodcastPreferences.getPlayerType(this);
	
	if (!serviceBound && !serviceBinding) {
		// Bind to the AudioService
		serviceBinding = true;

		Intent intent = new Intent("com.prideno.sabaatiton.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	// Listen for broadcasts from Audio Service
	if (audioServiceReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.prideno.sabaatiton.broadcast.STATE_CHANGED");
		intentFilter.addAction("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("com.prideno.sabaatiton.broadcast.POSITION_CHANGED");
		intentFilter.addAction("com.prideno.sabaatiton.broadcast.TRACK_CHANGED");
		intentFilter.addAction("com.prideno.sabaatiton.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		
		if (audioServiceReceiver != null) {
			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
	}
	
        if (ringtoneReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.prideno.sabaatiton.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
		
                if (ringtoneReceiver != null) {
                        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
                }
        }
	
        if (playlistReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
		
                if (playlistReceiver != null) {
                        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
                }
        }
	
	updatePlaybackUi();
}

public class PlaylistManagerReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Only hand the playlist to the service if it is not on another playlist
            boolean resetService = true;

            // The service is checked before the field is replaced. It gets the loaded copy only if
            // it has no playlist or has this same playlist. A null service also makes this false,
            // which keeps the setPlaylist call below from running on null.
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                resetService = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loaded = Audio563515_PlaylistManager.getCurrentPlaylist();

            if (loaded != null) {
                // Modes from the preferences override any modes stored with the loaded playlist.
                playlist = loaded;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshAdapter();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                // The loaded playlist is saved straight back, with the preference modes applied.
                savePlaylist();

                if (resetService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                updatePlaybackUi();

                if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
        } else if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            expandPlaylist();
        } else if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Only hand the playlist to the service if it is not on another playlist
            boolean resetService = true;

            // Same rule as for PLAYLIST_LOADED: the service gets the expanded copy only if it has
            // no playlist or this same playlist.
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                resetService = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expanded = Audio563515_PlaylistManager.getCurrentPlaylist();

            if (expanded != null) {
                playlist = expanded;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshAdapter();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                if (resetService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }

            stopRefreshAnimation();
        } else if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do
        } else if ("com.prideno.sabaatiton.Audio563515.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");

            if (status != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        // Only expansion errors end the refresh animation. Load and save errors
                        // leave the UI as it is. valueOf above throws on an unknown status name.
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                }
            }
        }
    }

}


/**
 * Called when the activity is no longer visible to the user.
 *
 */
@SuppressWarnings("deprecation")
@Override
protected void onStop()
{
	// Call super's implementation of onStop
	super.onStop();

	// Save playlist changes
	if (playlistExpandable && !Audio563515_PlaylistManager.isSavingOrExpanding(this)) {
		savePlaylist();
	}
	
	if (cacheSyncTask != null) {
		// cancel(true) may interrupt the background run, whose loops check isCancelled before each
		// item.
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	
	if (serviceBound || serviceBinding) {
		unbindService(audioServiceConnection);
		serviceBound = false;
		serviceBinding = false;
	}
		
	if (audioServiceReceiver != null) {
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}

        if (ringtoneReceiver != null) {
                broadcastManager.unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
        }

	if (playlistReceiver != null) {
		broadcastManager.unregisterReceiver(playlistReceiver);
		playlistReceiver = null;
	}

	stopBlink();
	
	// The views are dropped so they are looked up again after a restart.
	titleView = null;
	seekBar = null;
	
	stopRefreshAnimation();
}

@Override
protected void onUserLeaveHint()
{
}

/**
 * Called to set the content view for this activity.
 *
 */
@Override
protected final void setContentView()
{
	// Set the content view.
	setContentView(R.layout.audio_main);
}

/**
 * Handles onClick events for the Activity.
 *
 * @param v the View object that was clicked.
 */
@Override
public final void onClick(View v)
{
	if (v == null) {
		return;
	}
	
	int id = v.getId();
	
	if (id == R.id.play) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			
			// Tell audio service to play
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio563515.this, audioService.getClass());
			int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", index);
			intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
			startService(intent);
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	} else if (id == R.id.pause) {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getPauseAction(), null, Audio563515.this, audioService.getClass());
			startService(intent);
		}
	} else if (id == R.id.stop) {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(), null, Audio563515.this, audioService.getClass());
			startService(intent);
		}
	} else if (id == R.id.prev) {
		// When the service is on another playlist, previous and next only move this playlist's
		// selection without playing.
		if (isPlayingCurrentPlaylist()) {
			// Tell audio service to go to the previous track
			Intent intent = new Intent(audioService.getPreviousAction(), null, Audio563515.this, audioService.getClass());
			startService(intent);
		} else if (playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (id == R.id.next) {
		if (isPlayingCurrentPlaylist()) {
			// Tell audio service to go to the next track
			Intent intent = new Intent(audioService.getNextAction(), null, Audio563515.this, audioService.getClass());
			startService(intent);
		} else if (playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (id == R.id.indicator_shuffle) {
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			// Set to shuffle mode
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else {
			// Set to sequential mode
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	} else if (id == R.id.indicator_repeat) {
		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		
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
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
	switch (requestCode) {
		// Set as ringtone
		case 1:
			// An empty grantResults means the request was interrupted, and it is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(requestTrack, 1);
			}

			break;

		// Set as notification
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(requestTrack, 2);
			}

			break;

		// Set as alarm
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(requestTrack, 4);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	}

	// The pending fields are cleared for every code, including codes passed on to super.
	this.requestCode = -1;
	requestTrack = -1;
}

/**
 * Gets a readable name for the given sound type, for example, "ringtone".
 *
 * @param type the sound type.
 * @return a readable name.
 */
private String getSoundTypeName(final int type)
{
	int id;
	
	switch (type) {
		case 1:
			id = R.string.ringtone;
			break;
			
		case 2:
			id = R.string.notification_sound;
			break;

		case 4:
			id = R.string.alarm_sound;
			break;
			
		default:
			// Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid. Any other value throws,
			// including on the error toast paths in setAsSound.
			throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	return getString(id);
}

/**
 * Handles onContextItemSelected events for the list.
 *
 * @param item the MenuItem that was clicked.
 */
@Override public final boolean onContextItemSelected(MenuItem item)
{
	Intent intent = null;
	int longPress = item.getItemId();

	// Every item id here is a track index. Ids of -1 go to the default handling.
	if (longPress == -1) {
		return super.onContextItemSelected(item);
	}
	
	int listPosition = longPress;
	int groupId = item.getGroupId();

	// Track info
	if (groupId == 6) {
		if (playlist != null) {
			AudioItem item2 = playlist.getItem(listPosition);

			if (item2 != null) {
				item2.type.isLiveStream();
				// pendingItem must be set before showDialog(3), because onPrepareDialog reads it
				// to start the fetch.
				pendingItem = item2;
				showDialog(3);
			}
		}

		return true;
	}
	
	switch (groupId) {
		// Set as ringtone
		case 1:
			if (ringtoneAllowed) {
				// Without write-settings access (API 23 and later) the system settings screen
				// comes first, then the storage permission.
				if (canWriteSettings()) {
					checkPermissionAndSet(1, listPosition);
				} else {
					requestWriteSettingsPermission(1, listPosition);
				}
				
				return true;
			}

			break;

		// Set as notification
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSet(2, listPosition);
				} else {
					requestWriteSettingsPermission(2, listPosition);
				}

				return true;
			}

			break;

		// Set as alarm
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSet(3, listPosition);
				} else {
					requestWriteSettingsPermission(3, listPosition);
				}
				
				return true;
			}

			break;
		
		// Share
		case 4:
			if (shareAllowed) {
				if (playlist != null) {
					// Build media sharing message
					AudioItem track = playlist.getItem(listPosition);
					String sharingMessage;
		
					if (track != null) {
						sharingMessage = buildTrackLabel(track);
						
						if (sharingMessage.length() == 0) {
							sharingMessage = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
						}
		
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				// Start sharing media
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			
			break;

		// Play after download
		case 11:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(listPosition);
						
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
					// Each of the two PendingIntents gets its own request code from IdGenerator.
					// PendingIntents with the same code and an equal intent would otherwise
					// resolve to the same token and overwrite each other's extras.
					int reqCode = IdGenerator.next();
					Playlist selectedPlaylist = playlist;
					String title = item2.title;
				
					Intent intent2 = new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, Audio563515.this, AudioService.class);
					intent2.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", listPosition);
					intent2.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);

					if (selectedPlaylist != null) {
						intent2.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_ID", selectedPlaylist.id);
					}

					intent2.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX", Audio563515_PlaylistManager.getPrefix());
					
					if (title != null && !title.isEmpty()) {
						intent2.putExtra("com.prideno.sabaatiton.extra.TITLE", title);
					}
						
					// Pending intent for loading the saved playlist
					Intent loadIntent = Audio563515_PlaylistManager.createLoadIntent(this, "Audio563515_playlist.json");
					// The playback intent carries a PendingIntent that runs the playlist manager's
					// load for the saved playlist file.
					intent2.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
					// Pending intent that starts playback once the download is done
					PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, intent2, 0);

					if (pendingIntent != null) {
						if (audioCacheService != null) {
							// When the cache service is bound the download is requested directly.
							// Otherwise the service is started with the DOWNLOAD action and the
							// play PendingIntent as the autoplay intent.
							audioCacheService.requestDownload(item2.uri, false, true, pendingIntent);
						} else {
							Intent i = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item2.uri);
							i.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", true);
							i.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(i);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;
					}

					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					
					return true;
				}
			}
			
			break;
			
		// Download
		case 12:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(listPosition);
				
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(item2.uri);
						return true;
					}

					Intent i = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item2.uri);
					i.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", false);
					startService(i);
					return true;
				}
			}
			
			break;
			
		// Cancel download
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item2 = playlist.getItem(listPosition);
				
				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
					return true;
				}
			}
			
			break;

		// Play
		case 14:
		case 15:
			playTrack(listPosition);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			return true;
			
		// Pause
		case 16:
			// Pause and stop act only when the row is the service's current track on this same
			// playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Tell audio service to pause
				Intent intent2 = new Intent(audioService.getPauseAction(), null, Audio563515.this, audioService.getClass());
				startService(intent2);
				return true;
			}
			
			break;

		// Stop
		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Tell audio service to stop
				Intent intent2 = new Intent(audioService.getStopAction(), null, Audio563515.this, audioService.getClass());
				startService(intent2);
				return true;
			}
			
			break;

		// Start from beginning
		case 18:
			if (audioService != null && playlist != null) {
				boolean success = false;

				// For the current track the service seeks to 0. When the cache service is
				// available, the stored progress for the track key is reset either way.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(listPosition), 0);
					}

					success = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(listPosition), 0);
					success = true;
				}
				
				// If success, notify adapter refresh
				if (success) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			
			break;

		// Delete cached file
		case 19:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(listPosition);

				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item2.uri);
						return true;
					}

					Intent i = new Intent("com.prideno.sabaatiton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item2.uri);
					startService(i);
					return true;
				}
			}
			
			break;
			
		default:
			return super.onContextItemSelected(item);
	}

	return true;
}

}
