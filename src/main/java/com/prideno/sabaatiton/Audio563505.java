/*
 * Runs a screen that shows one fixed playlist and drives AudioService to play it. onCreate either
 * builds the list directly from the track resource arrays, or asks Audio563505_PlaylistManager to
 * load or expand a saved JSON file; the manager replies through local broadcasts that replace
 * `playlist`. onStart binds the audio service and registers three local receivers, and onStop
 * undoes both. When the connection arrives, the screen either adopts the service's matching list
 * or hands its own list over. Shuffle and repeat modes are stored in shared preferences and copied
 * into each new list. Context-menu actions show track details, set ringtones after a permission
 * chain, share, and manage cached downloads.
 */
package com.prideno.sabaatiton;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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
 * Screen for one fixed playlist built from resource arrays, with playback controls bound to
 * AudioService. The activity keeps its own Playlist in `playlist`, and the service holds the one
 * it plays. Most controls check isSamePlaylist() between the two, so they only drive the service
 * while it is playing this list.
 */
public class Audio563505 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * feature is on.
	 */
	private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();

	/**
	 * Stays -1 until onCreate fills it from AppLabels.getDefaultLabel; both share paths use its
	 * label as fallback text when no track text can be built.
	 */
	int defaultTitleRes = -1;

	/**
	 * Replaced whenever the manager broadcasts a loaded or expanded list. onServiceConnected can
	 * also swap in the service's own object, after which changes made here, such as shuffling or
	 * moving the index, act on the list the service plays.
	 */
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding. In that
	 * case the list comes from the manager service instead of being built in onCreate. It is kept
	 * in saved state so a recreated screen skips the check while the manager is busy.
	 */
	private boolean playlistExpandable;

	/**
	 * Holds the refresh action only while the menu keeps it (refreshNeeded); updateRefreshMenuItem
	 * swaps its action view for a progress layout and stopRefreshProgress removes it.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is read only on a
	 * fresh create. Whichever of refreshPlaylistAdapter or onServiceConnected first sees both a
	 * playlist and a service resets it to -1, so the track is requested at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is requested once both playlist and service exist; both consumers clear
	 * it after acting.
	 */
	private boolean playFirstOnResume;

	/**
	 * Obtained in onCreate. onStart registers its three receivers through it, and onStop
	 * unregisters them, so it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Context-menu group id of an action that is waiting for a permission, or -1. The same value
	 * is used as the permission request code, so onRequestPermissionsResult can switch on it.
	 * Every result, refusal or cancel resets it and pendingTrackIndex to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioCacheApi cacheConnectionState;
	/**
	 * Cancelled and dropped in onStop, so no reconciliation pass outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Play and pause buttons are looked up lazily and cached. updatePlayPauseButtons keeps exactly
	 * one of them visible.
	 */
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;

	/**
	 * onStop sets seekBar to null, which also ends the progressUpdater loop, because that loop
	 * returns early once the field is null.
	 */
	private android.widget.SeekBar seekBar;
	private android.widget.TextView currentTimeView;
	private android.widget.TextView totalTimeView;
	private android.widget.TextView trackTitleView;

	/**
	 * serviceConnected is set only by the connection callback, while bindRequested marks a bind
	 * that is still pending. Together they stop onStart from binding twice and tell onStop whether
	 * unbindService must be called; onStop clears both.
	 */
	private boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * Null until onServiceConnected runs, and cleared in onDestroy; each use below checks it
	 * first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private android.widget.Toast toast = null;

	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the matching branches
	 * in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;

	/**
	 * statusText is updated even when the view cannot be found, because other code compares it
	 * with the no_track string and saves it in instance state.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Central gate for the controls and the service receiver. It returns false when the service is
	 * not bound or no list exists yet, and otherwise defers to Playlist.isSamePlaylist against the
	 * list the service holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null) {
			return false;
		}
		if (playlist == null) {
			return false;
		}
		final Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(servicePlaylist);
	}

	private void setCurrentTimeText(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Last text passed to setTrackTitle. Comparing it with the no_track string tells the receivers
	 * and updatePlaybackUi whether a real title is showing.
	 */
	private String statusText;

	/**
	 * Flipped on every blinker tick, so successive runs alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Stops the pause blink and forces the time visible, so a blink cycle cannot leave the time
	 * hidden. Nothing happens while currentTimeView has not been looked up yet.
	 */
	private void stopCurrentTimeBlink()
	{
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(android.view.View.VISIBLE);
			}
		}
	}

	/**
	 * Starting tints, overwritten by applyToolbarTheme in onCreate and again when a toolbar swatch
	 * arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;

	private void setTotalTimeText(final String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * SHUFFLE only changes the tint to activeColor and keeps whatever drawable is set. SEQUENTIAL
	 * and any other value reset the shuffle icon and use inactiveColor.
	 */
	private void updateShuffleIndicator(final com.prideno.sabaatiton.Playlist.ShuffleMode shuffleMode) {
		android.widget.ImageButton shuffleIndicator;

		shuffleIndicator = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int iconColor;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					iconColor = inactiveColor;
					shuffleIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					iconColor = activeColor;
					shuffleIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode in a fixed order: the local list, the service's list, the indicator, the
	 * stored preference, then the optional toast. Only the SHUFFLE mode reorders a list;
	 * SEQUENTIAL just records the mode.
	 */
	private void setShuffleMode(final com.prideno.sabaatiton.Playlist.ShuffleMode shuffleMode,
			final String modeString)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == com.prideno.sabaatiton.Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final com.prideno.sabaatiton.Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == com.prideno.sabaatiton.Playlist.ShuffleMode.SHUFFLE) {
				// The service list is not reshuffled when it holds the same tracks as the local
				// list. This covers the same object adopted in onServiceConnected, which the step
				// above already shuffled, so it is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		{
			final android.content.SharedPreferences preferences;
			preferences = getAudioPreferences();
			if (preferences != null) {
				final android.content.SharedPreferences.Editor editor;
				editor = preferences.edit();
				if (editor != null) {
					// Stored as the enum name, which getSavedShuffleMode parses back with valueOf;
					// renaming an enum constant would make an older stored value fail to parse.
					editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
					editor.commit();
				}
			}
		}

		// Menu callers pass null and get no toast; the indicator buttons pass a message.
		if (modeString != null && modeString.length() > 0) {
			showToast(modeString);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon and the active tint. OFF and ALL_TRACKS share the plain
	 * repeat icon and differ only by tint, inactive for OFF and active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(final com.prideno.sabaatiton.Playlist.RepeatMode repeatMode) {
		final android.widget.ImageView repeatIndicator;
		repeatIndicator = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int iconColor;

			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					iconColor = inactiveColor;
					repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					iconColor = activeColor;
					repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColor = activeColor;
					repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * The service takes the mode through its setter, while the local list's field is written
	 * directly. The value is then persisted under REPEAT_MODE_PREF so the next built or loaded
	 * list starts with it.
	 */
	private void setRepeatMode(final com.prideno.sabaatiton.Playlist.RepeatMode repeatMode,
			final String modeString)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		{
			final android.content.SharedPreferences preferences;
			preferences = getAudioPreferences();
			if (preferences != null) {
				final android.content.SharedPreferences.Editor editor;
				editor = preferences.edit();
				if (editor != null) {
					editor.putString(REPEAT_MODE_PREF, repeatMode.name());
					editor.commit();
				}
			}
		}

		if (modeString != null && modeString.length() > 0) {
			showToast(modeString);
		}
	}

	/**
	 * Both buttons share one click listener, so callers must switch on the button value. The
	 * cancel listener covers back presses and touches outside the dialog, which fire neither
	 * button.
	 */
	private void showConfirmDialog(final String message,
			final android.content.DialogInterface.OnClickListener clickListener,
			final android.content.DialogInterface.OnCancelListener cancelListener)
	{
		android.app.Dialog dialog;
		dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * The pause button appears only when the caller wants it and the service is playing this
	 * screen's list. For example, a Playing broadcast for another screen's list still shows the
	 * play button here.
	 */
	private void updatePlayPauseButtons(final boolean wantPauseButton) {
		boolean showPauseButton = false;

		if (wantPauseButton) {
			if (isPlayingCurrentPlaylist()) {
				showPauseButton = true;
			}
		}

		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(android.view.View.GONE);
			} else {
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(android.view.View.VISIBLE);
			} else {
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadUrl. With lastBadUrl "s1", "s2" gives
	 * true, "s1" gives false, and a null uri always gives false.
	 */
	private boolean differsFromLastBad(String uri)
	{
		return (uri != null && !uri.equals(lastBadUrl));
	}

	/**
	 * Uri of the last live stream whose status lookup came back empty. It is cleared on a
	 * successful lookup and saved in instance state under State.LAST_BAD7_HTML.
	 */
	volatile String lastBadUrl;

	/**
	 * trackInfoScrollY restores the details dialog's scroll, pendingInfoItem is the item whose
	 * lookup is running, and showingTrackInfo marks the details dialog as open; all three survive
	 * recreation through saved state.
	 */
	int trackInfoScrollY;
	AudioItem pendingInfoItem;
	boolean showingTrackInfo;

	/**
	 * Called from the lookup callbacks. It clears the running task and the pending item at once,
	 * then posts the dialog work to the main-thread handler. The posted step removes the progress
	 * dialog, fills the trackInfo fields, and shows DIALOG_GOT_TRACK_INFO, whose onPrepareDialog
	 * reads those fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final com.prideno.sabaatiton.TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingInfoItem = null;
		final android.os.Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);

					// TrackMetadata.empty() is compared by identity, so only that exact sentinel
					// selects the branch that shows just the item's own text.
					if (metadata != null && metadata != com.prideno.sabaatiton.TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "Radio One" and song title "Tune" produce "Radio
							// One", two line separators, then "Tune"; an empty song title leaves
							// just "Radio One".
							trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// The stream status becomes five lines: online or offline (by whether
						// status is non-zero), current and unique listeners, peak, maximum, and
						// bitrate, separated by the platform line separator.
						String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status = status + separator;
						status = status + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						status = status + separator;
						status = status + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						status = status + separator;
						status = status + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						status = status + separator;
						status = status + getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = status;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// These lookups never supply artist, album or year, so the fields are cleared
					// and onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_GOT_TRACK_INFO);
					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Each time the timer runs this task, the current-time view switches between visible and
	 * invisible. It is started when playback pauses and stopped through stopCurrentTimeBlink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			final android.widget.TextView timeView;
			timeView = currentTimeView;
			if (timeView != null) {
				int val;
				if (timeBlinkVisible) {
					val = View.VISIBLE;
				} else {
					val = View.INVISIBLE;
				}
				timeView.setVisibility(val);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Dispatches on the view id. Play and pause act only when the service is bound. Previous and
	 * next step the service when it plays this list; otherwise they only move the local cursor and
	 * redraw the rows. The two indicators read the stored modes, not the playlist fields, to
	 * decide the next mode.
	 */
	@Override
	public void onClick(final android.view.View view)
	{
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands the local list to the service first, so pressing play on this
				// screen takes over playback from any other list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				final android.content.Intent playIntent = new android.content.Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// With no list the index falls back to 0.
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				final android.content.Intent pauseIntent = new android.content.Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final android.content.Intent stopIntent = new android.content.Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				final android.content.Intent prevIntent = new android.content.Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(prevIntent);

			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final android.content.Intent nextIntent = new android.content.Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(com.prideno.sabaatiton.Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			final com.prideno.sabaatiton.Playlist.ShuffleMode shuffleMode;
			shuffleMode = getSavedShuffleMode();
			// Two-state toggle: a stored SEQUENTIAL switches to SHUFFLE, and any other stored
			// value switches back to SEQUENTIAL.
			if (shuffleMode == com.prideno.sabaatiton.Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(com.prideno.sabaatiton.Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(com.prideno.sabaatiton.Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final com.prideno.sabaatiton.Playlist.RepeatMode repeatMode;
			repeatMode = getSavedRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows its own
			// toast.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(com.prideno.sabaatiton.Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(com.prideno.sabaatiton.Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(com.prideno.sabaatiton.Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	/**
	 * Created with the activity, so its posts run on the main thread; showTrackInfo and the
	 * info-lookup paths post dialog changes through it.
	 */
	private final android.os.Handler handler = new android.os.Handler();

	/**
	 * Reads the player type, binds the service unless a bind is already connected or pending,
	 * registers the three local receivers, and refreshes the controls. The receivers are
	 * registered only when their fields are null, and onStop nulls them, so each start registers
	 * exactly one of each.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceConnected == false) {
			if (bindRequested == false) {
				bindRequested = true;
				final android.content.Intent startIntent = new android.content.Intent(
						"com.prideno.sabaatiton.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the service if needed. audioService is filled only
				// later, in onServiceConnected, so code that runs right after this line cannot
				// rely on it.
				bindService(startIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			final android.content.IntentFilter filter;
			filter = new android.content.IntentFilter("com.prideno.sabaatiton.broadcast.STATE_CHANGED");
			filter.addAction("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prideno.sabaatiton.broadcast.POSITION_CHANGED");
			filter.addAction("com.prideno.sabaatiton.broadcast.TRACK_CHANGED");
			filter.addAction("com.prideno.sabaatiton.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final android.content.IntentFilter filter;
			filter = new android.content.IntentFilter("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prideno.sabaatiton.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final android.content.IntentFilter filter;
			filter = new android.content.IntentFilter(
					"com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the connection callback, using whatever audioService still holds at this
		// point; onServiceConnected refreshes the controls again.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: saves an expandable list unless the manager is already saving or
	 * expanding it, cancels cache reconciliation, unbinds, unregisters the receivers, stops the
	 * blink, drops cached views, and clears refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (Audio563505_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is also needed when the bind is still pending, which is why bindRequested is
		// checked as well as serviceConnected.
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopCurrentTimeBlink();

		// Cleared so the next start looks them up again; this also makes any running
		// progressUpdater stop at its null check.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Ids for the legacy managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GOT_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Context-menu group ids. The group selects the action and the item id carries the track
	 * position. Groups 1 to 3 also serve as permission request codes in the storage-permission
	 * flow.
	 */
	private static final int CONTEXT_RINGTONE_GROUP = 1;
	private static final int CONTEXT_NOTIFICATION_SOUND_GROUP = 2;
	private static final int CONTEXT_ALARM_SOUND_GROUP = 3;
	private static final int CONTEXT_SHARE_GROUP = 4;
	private static final int CONTEXT_INFO_GROUP = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CONTEXT_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_PLAY_CACHED_GROUP = 14;
	private static final int CONTEXT_PLAY_UNCACHED_GROUP = 15;
	private static final int CONTEXT_PAUSE_GROUP = 16;
	private static final int CONTEXT_STOP_GROUP = 17;
	private static final int CONTEXT_RESET_GROUP = 18;
	private static final int CONTEXT_DELETE_GROUP = 19;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the group ids 1 to 3 used as permission request codes.
	 */
	private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * 86,400,000 ms is 24 hours; it is sent as MAX_AGE_MILLISECS with a load request.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

	/**
	 * The lookup currently running for the details dialog. Cancelling the progress dialog or
	 * destroying the screen cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A named, app-private file holding the shuffle and repeat modes. It is separate from
	 * getPreferences, which is scoped to this activity and holds the list position.
	 */
	private android.content.SharedPreferences getAudioPreferences()
	{
		return this.getSharedPreferences("com.prideno.sabaatiton.AudioActivity",
				android.content.Context.MODE_PRIVATE);
	}

	/**
	 * A missing key yields OFF, and valueOf never returns null (an unknown name throws instead).
	 * So the fallback to the playlist or the service applies only when no preferences object is
	 * returned.
	 */
	private com.prideno.sabaatiton.Playlist.RepeatMode getSavedRepeatMode() {
		final android.content.SharedPreferences preferences;
		com.prideno.sabaatiton.Playlist.RepeatMode repeatMode = null;

		preferences = getAudioPreferences();
		if (preferences != null) {
			final String repeatString;
			repeatString = preferences.getString(REPEAT_MODE_PREF,
					com.prideno.sabaatiton.Playlist.RepeatMode.OFF.name());
			repeatMode = com.prideno.sabaatiton.Playlist.RepeatMode.valueOf(repeatString);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();

			} else {
				repeatMode = com.prideno.sabaatiton.Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as the repeat mode, with SEQUENTIAL as the stored default.
	 */
	private com.prideno.sabaatiton.Playlist.ShuffleMode getSavedShuffleMode() {
		final android.content.SharedPreferences preferences;
		com.prideno.sabaatiton.Playlist.ShuffleMode shuffleMode = null;

		preferences = getAudioPreferences();
		if (preferences != null) {
			final String shuffleString;
			shuffleString = preferences.getString(PLAYLIST_MODE_PREF,
					com.prideno.sabaatiton.Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = com.prideno.sabaatiton.Playlist.ShuffleMode.valueOf(shuffleString);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();

			} else {
				shuffleMode = com.prideno.sabaatiton.Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Asks the manager to rebuild the list from the four track resource arrays. A bare list
	 * carrying this screen's name, id and stored modes is handed over first, then the EXPAND
	 * request asks for a save afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh action shows progress until then.
	 */
	private void expandPlaylist() {
		final android.content.Intent intent;
		intent = new android.content.Intent("com.prideno.sabaatiton.Audio563505.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), com.prideno.sabaatiton.Audio563505_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio563505/playlist_1002395_794668_563505";
		expander.source = com.prideno.sabaatiton.Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		// onCreate's resource path sets the same id, so both ways of building the list give it the
		// same identity.
		expander.id = getClass().getName();

		final Playlist listPlaylist = expander.build();
		// A static handoff read by the manager. It must happen before startService, or the manager
		// would see whatever list was set last.
		com.prideno.sabaatiton.Audio563505_PlaylistManager.setCurrentPlaylist(listPlaylist);

		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio563505_track_files);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio563505_track_titles);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio563505_track_descriptions);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio563505_track_types);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563505_playlist.json");
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshMenuItem();
	}

	/**
	 * Hands the current list to the manager, then requests a save to the same JSON file that load
	 * and expand use.
	 */
	private void savePlaylistFile() {
		final android.content.Intent intent;
		intent = new android.content.Intent("com.prideno.sabaatiton.Audio563505.PlaylistManager.action.SAVE",
				null, this, com.prideno.sabaatiton.Audio563505_PlaylistManager.class);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563505_playlist.json");

		com.prideno.sabaatiton.Audio563505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the
	 * second by calling expandPlaylist.
	 */
	private void loadPlaylistFile(final long expandIfAgeExceeds) {
		final android.content.Intent intent;

		intent = new android.content.Intent("com.prideno.sabaatiton.Audio563505.PlaylistManager.action.LOAD",
				null, this, com.prideno.sabaatiton.Audio563505_PlaylistManager.class);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563505_playlist.json");
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", expandIfAgeExceeds);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. The scroll
	 * position saved by savePlaylistState under "listIndex" is restored. A pending autoPlayTrack
	 * is consumed whether or not it plays. Playback starts only if the service is stopped, or
	 * paused on a different playlist.
	 */
	private void refreshPlaylistAdapter() {
		final android.content.SharedPreferences preferences;

		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as both its click listener and its
		// context-menu listener; later calls only swap the list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio563505));

		} else {
			final PlaylistAdapter adapter;
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		preferences = getPreferences(android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			int index;
			// Defaults to row 0 when savePlaylistState has never run.
			index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service paused on another screen's list, so track 3 is played here.
				// If the service is paused on this same list, the request is dropped and the
				// paused track is kept.
				if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (playFirstOnResume) {
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFirstOnResume = false;
		}
	}

	/**
	 * Looks the seek bar up again on each call and returns early without it. When the service
	 * plays this list, it syncs max, progress, times and title and starts the one-second updater.
	 * Otherwise everything returns to the idle look: disabled bar, play button, zero times and the
	 * no_track title.
	 */
	private void updatePlaybackUi() {
		seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when nothing or the no_track text is
				// showing, so other text already on screen is kept.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position;
				position = audioService.getCurrentPosition();
				String positionString;
				// A position of -1 is shown as 0:00 with the bar at the start.
				if (position != -1) {
					seekBar.setProgress(position);
					positionString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					positionString = "0:00";
				}
				setCurrentTimeText(positionString);

				final int duration;
				duration = audioService.getDuration();
				if (duration != -1) {
					positionString = TimeFormatter.format(duration);
				} else {
					positionString = "0:00";
				}
				setTotalTimeText(positionString);

				if (audioService.isPlaying()) {
					// Starts the self-rescheduling progress loop; each run posts itself again
					// while the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is replaced on every call. Only user drags seek, and only while this
			// list is playing; the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final android.widget.SeekBar seekBar,
						final int progress, final boolean fromUser)
				{
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final android.widget.SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(final android.widget.SeekBar seekBar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());

		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopCurrentTimeBlink();
			// The rows are redrawn so they match the idle state.
			final android.support.v7.widget.RecyclerView.Adapter adapter;
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs about once a second while playing. It stops rescheduling as soon as the service reports
	 * it is not playing, or when the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			final int position;
			position = audioService.getCurrentPosition();
			String positionString;
			if (position != -1) {
				seekBar.setProgress(position);
				positionString = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(position);
				positionString = "0:00";
			}
			setCurrentTimeText(positionString);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Contents of the details dialog, written by showTrackInfo, read in onPrepareDialog, and
	 * carried through saved state; trackInfoView is the dialog's inflated layout.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private android.view.View trackInfoView;

	/**
	 * Puts the plain refresh icon back and cancels any deferred progress request.
	 */
	private void stopRefreshProgress()
	{
		final android.view.MenuItem item;
		item = refreshMenuItem;
		if (item != null) {
			android.support.v4.view.MenuItemCompat.setActionView(item, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * When the menu does not exist yet, progress is deferred through progressWhenReady, and
	 * onCreateOptionsMenu applies it once the refresh item is found.
	 */
	private void updateRefreshMenuItem()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;

		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Empty or null text is ignored; otherwise the single cached toast gets the new text and is
	 * shown again.
	 */
	private void showToast(final String text)
	{
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and state are saved on every pause, so refreshPlaylistAdapter can scroll
	 * back after recreation or a reload.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex;
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final android.content.SharedPreferences preferences;
			preferences = getPreferences(android.content.Context.MODE_PRIVATE);
			if (preferences != null) {
				final android.content.SharedPreferences.Editor editor;
				editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Player state is stored by enum name next to the current index, in the
						// same activity-scoped preferences as "listIndex".
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * refreshNeeded keeps the refresh action in the menu for expandable lists; progressWhenReady
	 * defers the progress view until that menu exists.
	 */
	private boolean refreshNeeded;
	private boolean progressWhenReady;

	/**
	 * Builds the controls, restores dialog and status state, reads an auto-play request, then
	 * chooses where the list comes from. If the manager is idle, an expandable list is requested
	 * from it and any other list is built here from resources. If the manager is busy, its
	 * broadcast will deliver the list later.
	 */
	@Override
	public void onCreate(final android.os.Bundle savedInstanceState)
	{
		final android.content.Intent startIntent;
		boolean startTrackInfo;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio563505_activity_title);

		{
			final android.view.ViewStub stub;
			stub = (android.view.ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				// NO_ID makes the inflated root keep the id from its own layout instead of taking
				// one from the stub; onToolbarSwatchReady later finds the controls by
				// R.id.music_controls.
				stub.setInflatedId(android.view.View.NO_ID);
				if (stub.inflate() == null) {
					stub.setVisibility(android.view.View.GONE);
				}
			}
		}

		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final android.widget.ImageButton prevButton;

		prevButton = (android.widget.ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final android.widget.ImageButton nextButton;
		nextButton = (android.widget.ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final android.widget.ImageButton shuffleButton;
		shuffleButton = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final android.widget.ImageButton repeatButton;
		repeatButton = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the recycler, which allows it to skip layout passes for the
		// view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppLabels.getDefaultLabel(this);
		}

		if (savedInstanceState != null) {
			startTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = startTrackInfo;

			// The known-bad stream uri is restored so a recreated screen still skips that status
			// lookup.
			lastBadUrl = savedInstanceState.getString(State.LAST_BAD7_HTML);

			// A saved pending item means a lookup was running; startTrackInfo then marks the
			// details dialog as wanted.
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingInfoItem != null) {
				startTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);

			refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);

		} else {
			startTrackInfo = false;
		}

		startIntent = getIntent();
		// Read only on a fresh create, so recreation after a rotation does not request the track
		// again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnResume = false;

		if (com.prideno.sabaatiton.Audio563505_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio563505_track_types, R.array.Audio563505_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge;

				// With no details dialog involved, a saved file older than a day is the limit sent
				// with the load; when the dialog is being restored, 0 is sent instead.
				if ((showingTrackInfo == false) && (startTrackInfo == false)) {
					maxAge = PLAYLIST_MAX_AGE_MILLISECS;
				} else {
					maxAge = 0;
				}
				loadPlaylistFile(maxAge);

			} else {
				final Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio563505/playlist_1002395_794668_563505";
				final Playlist.PlaylistExpander resourceExpander;
				resourceExpander = expander.fromResources(this, R.array.Audio563505_track_files,
						R.array.Audio563505_track_titles, R.array.Audio563505_track_descriptions,
						R.array.Audio563505_track_types);
				resourceExpander.source = com.prideno.sabaatiton.Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.id = getClass().getName();
				// Non-expandable path: the list is built at once from the four resource arrays and
				// the stored modes, and shown without any manager round trip.
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}

		} else {
			// While the manager is busy, the values restored from saved state are kept; only a
			// fresh create recomputes them.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio563505_track_types, R.array.Audio563505_track_files);
			}
			// Shows the refresh progress again when the busy manager is expanding, so a recreated
			// screen keeps the indicator.
			if (com.prideno.sabaatiton.Audio563505_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final android.view.Display display = ((android.view.WindowManager) getSystemService(
				android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * A themeColor of -1 means the active color is taken from the toolbar theme's text color, and
	 * any other value is used as given. The inactive color is derived from the active one through
	 * ThemeUtils. Transport controls and times get the active tint, and both mode indicators start
	 * inactive until their update methods retint them.
	 */
	private void applyToolbarTheme(int themeColor)
	{
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}

		} else {
			activeColor = themeColor;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		android.widget.ImageView imageView;
		imageView = (android.widget.ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (android.widget.ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		android.widget.TextView textView;
		textView = (android.widget.TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (android.widget.TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (android.widget.ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (android.widget.ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (android.widget.TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The running lookup is cancelled and the service reference dropped before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Pins share to the action bar when sharing is shown and removes it otherwise. The refresh
	 * item is kept only when refreshNeeded, and any deferred progress is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final android.view.Menu menu) {
		final android.view.MenuInflater inflater;
		inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			final android.view.MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);

				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			final android.view.MenuItem item;
			item = menu.findItem(R.id.refresh);
			refreshMenuItem = item;
			if (progressWhenReady) {
				updateRefreshMenuItem();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; an unrecognized repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(final android.view.Menu menu)
	{
		final android.view.MenuItem shuffleItem;
		shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final android.view.SubMenu shuffleSubmenu;

			shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				final com.prideno.sabaatiton.Playlist.ShuffleMode shuffleMode;
				final android.view.MenuItem modeItem;
				shuffleMode = getSavedShuffleMode();

				if (shuffleMode == com.prideno.sabaatiton.Playlist.ShuffleMode.SEQUENTIAL) {
					modeItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
				} else {
					modeItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
				}

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		final android.view.MenuItem repeatItem;
		repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final android.view.SubMenu repeatSubmenu;

			repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				final com.prideno.sabaatiton.Playlist.RepeatMode repeatMode;
				final android.view.MenuItem modeItem;
				repeatMode = getSavedRepeatMode();

				switch (repeatMode) {
					case ONE_TRACK:
						modeItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						modeItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
						break;

					default:
						modeItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. Repeat entries do nothing without a list, and the shuffle entries
	 * apply their mode but leave handled false, so in both cases the result comes from the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final android.view.MenuItem item)
	{
		boolean handled = false;
		com.prideno.sabaatiton.Playlist.ShuffleMode shuffleMode;
		com.prideno.sabaatiton.Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = com.prideno.sabaatiton.Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = com.prideno.sabaatiton.Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = com.prideno.sabaatiton.Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// The list position is saved before expansion so the rebuilt list can scroll back to
			// it.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				shuffleMode = com.prideno.sabaatiton.Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = com.prideno.sabaatiton.Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.share: {
				String playingText = "";

				// Share text prefers the service's current track: the listening_to text with its
				// title, plus its uri when shareable. Otherwise it uses the local current item,
				// and finally the app label. The text is sent as plain-text ACTION_SEND.
				if (audioService != null && audioService.hasTrack()) {
					final String title;
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (title.equals(getString(R.string.no_track)) == false) {
							playingText = getString(R.string.listening_to, title);
						}
					}
					final AudioItem audioItem;
					audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (playingText.length() > 0) {
								playingText += " ";
							}
							playingText += audioItem.uri;
						}
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					playingText = getNowPlayingText(playlist.getCurrentItem());
				}

				if (playingText.length() == 0) {
					playingText = getString(R.string.listening_to, AppLabels.getLabel(this, defaultTitleRes));
				}

				final android.content.Intent intent;
				intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
				startActivity(intent);
				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null) {
					final android.content.Intent stopIntent = new android.content.Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;

		} else {
			return true;
		}

		return false;

	}

	/**
	 * Legacy managed dialogs: each id is created once and then reused, with onPrepareDialog
	 * running before every show, and removeDialog forces a fresh creation. Cancelling the progress
	 * dialog cancels the lookup. Closing the details dialog in either way clears showingTrackInfo,
	 * so saved state stops restoring it.
	 */
	@Override
	protected android.app.Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_GETTING_INFO: {
				final android.app.ProgressDialog progressDialog;
				progressDialog = new android.app.ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(android.content.DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return progressDialog;
			}

			case DIALOG_GOT_TRACK_INFO: {
				int layoutId;

				layoutId = R.layout.audio_track_info;
				// Kept in a field because onPrepareDialog and onSaveInstanceState reach the
				// dialog's rows and scroll view through it.
				trackInfoView = android.view.LayoutInflater.from(this).inflate(layoutId, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int button)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(android.content.DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

		}

		return super.onCreateDialog(id);
	}

	/**
	 * For the details dialog, each of artist, album, year, stream status and description shows its
	 * heading, divider and text only when the value is non-empty, and the title falls back to
	 * track_has_no_title. For the progress dialog, preparing it starts the lookup for
	 * pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final android.app.Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_GOT_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						android.widget.TextView textView;
						textView = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}

						final android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(android.view.View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(android.view.View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(android.view.View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(android.view.View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(android.view.View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(android.view.View.GONE);
							}
						}

						final android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
						textView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(android.view.View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(android.view.View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(android.view.View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(android.view.View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(android.view.View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(android.view.View.GONE);
							}
						}

						final android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
						textView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(android.view.View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(android.view.View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(android.view.View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(android.view.View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(android.view.View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(android.view.View.GONE);
							}
						}

						final android.view.View shoutcastHeading = trackInfoView
								.findViewById(R.id.shoutcast_heading);
						final android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(android.view.View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(android.view.View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(android.view.View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(android.view.View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(android.view.View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(android.view.View.GONE);
							}
						}

						final android.view.View descriptionHeading = trackInfoView
								.findViewById(R.id.description_heading);
						final android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						textView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(android.view.View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(android.view.View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(android.view.View.VISIBLE);
								final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after layout, when the
									// description's height is known.
									scrollView.post(new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
									});
								}

							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(android.view.View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(android.view.View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(android.view.View.GONE);
							}
						}

					}

				}
				break;

			case DIALOG_GETTING_INFO: {
				final AudioItem audioItem;
				audioItem = pendingInfoItem;
				if (audioItem != null) {
					// Live streams use StreamInfoTask2 unless their uri matches the last one that
					// failed. Asset items read tags from an asset file descriptor, and other items
					// use StreamInfoTask. Every path ends in showTrackInfo.
					if (audioItem.type.isLiveStream()) {
						if (differsFromLastBad(audioItem.uri)) {
							pendingInfoItem = audioItem;
							final StreamInfoTask2 asyncTask;
							asyncTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
										@Override
										public void onDownloaded(TrackMetadata metadata)
										{
											// A live stream whose status page can't be read is remembered so it isn't queried again.
											if (metadata != TrackMetadata.empty()) {
												lastBadUrl = null;
												showTrackInfo(audioItem, metadata);
											} else {
												lastBadUrl = audioItem.uri;
												showTrackInfo(audioItem, TrackMetadata.empty());
											}
										}

										// A failure also arrives as TrackMetadata.empty() in onDownloaded.
										@Override
										public void onError(String url, int code)
										{
										}
									});
							trackInfoTask = asyncTask;
							asyncTask.execute(new String[]{audioItem.uri});
							return;
						}
						// A stream whose last lookup failed skips the network and shows only the
						// item's own title and description.
						showTrackInfo(audioItem, TrackMetadata.empty());
						return;
					}

					pendingInfoItem = audioItem;
					final TrackInfoListener infoHandler = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// The tags carry no stream status; showTrackInfo shows the item's
							// title and description.
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					};
					if (audioItem.isAsset()) {
						final AssetInfoTask assetTask;
						assetTask = new AssetInfoTask(infoHandler);
						trackInfoTask = assetTask;
						try {
							final String uri = audioItem.uri;
							final String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and the
							// plain dialog is still shown, posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, TrackMetadata.empty());
									}
								});
							}
							return;
						}
					}
					final StreamInfoTask asyncTask;
					asyncTask = new StreamInfoTask(infoHandler);
					trackInfoTask = asyncTask;
					asyncTask.execute(new String[]{audioItem.uri});
					return;
				}
				// No pending item means nothing to look up, so the progress dialog is removed on a
				// later pass rather than in the middle of preparing it.
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
				}
			}
			break;

			default:
			break;
		}
	}

	/**
	 * Negative positions are ignored, such as RecyclerView's -1 for a row that is no longer bound;
	 * any other position starts that track.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Drops every broadcast unless the service is playing this screen's list. State changes drive
	 * the buttons, the time display and the blink, and then redraw the rows. Position, now-playing
	 * and error broadcasts update only the seek bar or the title.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(final android.content.Context context,
				final android.content.Intent intent)
		{
			final String action;
			action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false) {
				return;
			}

			if ("com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.prideno.sabaatiton.extra.STATE");
				intent.getIntExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// While preparing, the service's now-playing text and the pause button appear
					// and the time resets, before any position is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopCurrentTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopCurrentTimeBlink();
						// Stopping clears a real title but keeps the no_track label as it is.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopCurrentTimeBlink();
						break;

					case Paused:
						// Pausing shows the play button and starts the time blink; Playing and
						// Preparing stop it again.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				android.support.v7.widget.RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position;
					position = intent.getIntExtra("com.prideno.sabaatiton.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track label. While the service is stopped, any other
				// text is blanked unless the no_track label is already showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);

				} else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.prideno.sabaatiton.broadcast.ERROR".equals(action)) {
				final String errorMessage;
				errorMessage = intent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
				// Error text replaces the title; the next now-playing or state broadcast
				// overwrites it.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			action = intent.getAction();
			if ("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.prideno.sabaatiton.SetRingtoneService.ERROR".equals(action)) {

			}

		}
	}

	// Keeps the service on its current track when the reloaded playlist is equivalent to the one it plays.
	private void syncServicePlaylist(final Playlist targetPlaylist)
	{
		if (audioService != null && targetPlaylist != null) {
			final Playlist servicePlaylist;
			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The index is only remapped when the service plays a list other than `playlist`.
				// A list the service plays that is not the same playlist as the target is left
				// untouched, and the method returns without handing anything over.
				if (servicePlaylist.equals(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(targetPlaylist) == false) {
						return;
					}
					int newIndex;
					newIndex = servicePlaylist.getCurrentIndex();
					// The service's current item is looked for in the target: first at the same
					// index, then by item, then by uri. Example: the item playing at index 3 moved
					// to index 5 in the reloaded list, so indexOf finds 5 and the target's cursor
					// moves there.
					if (newIndex == -1
							|| AudioItem.areSame(targetPlaylist.getItem(newIndex), audioService.getCurrentItem()) == false)
					{
						final AudioItem activeItem;
						activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							newIndex = targetPlaylist.indexOf(activeItem);
							if (newIndex == -1) {
								newIndex = targetPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (targetPlaylist.isValidIndex(newIndex)) {
						targetPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The target takes the service's playback state, so the rows show the real play or
				// pause state.
				targetPlaylist.playerState = audioService.getPlaybackState();
			}
			// This runs even when the service had no list, in which case the target is simply
			// handed over.
			audioService.setPlaylist(targetPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Receives the manager's results. Loaded and expanded lists both get the stored modes, are
	 * synced with the service, shown, and given to the service when it was already on this list.
	 * Only a loaded list is saved again; only an expansion or an expansion error stops the refresh
	 * progress. A missing file triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			action = intent.getAction();
			boolean isSelectedPlaylist = true;

			if ("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before `playlist` is replaced, so it compares the service's list with
				// the list shown until now; a service with no list counts as selected.
				if (audioService == null
						|| (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false))
				{
					isSelectedPlaylist = false;
				}
				final com.prideno.sabaatiton.Playlist.RepeatMode repeatMode;
				final com.prideno.sabaatiton.Playlist.ShuffleMode shuffleMode;
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();

				com.prideno.sabaatiton.Playlist loadedPlaylist;
				loadedPlaylist = com.prideno.sabaatiton.Audio563505_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Writes the loaded list back to its file with the modes just applied.
					savePlaylistFile();
					if (isSelectedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or failed load is answered by rebuilding the list from resources,
				// which saves it again afterwards.
				expandPlaylist();

			} else if ("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false))
				{
					isSelectedPlaylist = false;
				}
				final com.prideno.sabaatiton.Playlist.RepeatMode repeatMode;
				final com.prideno.sabaatiton.Playlist.ShuffleMode shuffleMode;
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();

				com.prideno.sabaatiton.Playlist expandedPlaylist;
				expandedPlaylist = com.prideno.sabaatiton.Audio563505_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (isSelectedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshProgress();

			} else if ("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.prideno.sabaatiton.Audio563505.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString;
				final PlaylistStatus status;
				statusString = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The status arrives as an enum name and is parsed with valueOf; only
					// ERROR_EXPANDING changes anything here.
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
								stopRefreshProgress();
								break;

						case ERROR_LOADING:
								break;

						case ERROR_SAVING:
								break;

						default:
								break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
		}
	}

	/**
	 * On connect, stores the service and refreshes the controls, and resumes the blink if this
	 * list is paused. It then reconciles the lists: a matching non-empty service list replaces the
	 * local one, an empty or missing one receives the local list, and a different list is left
	 * alone. Pending auto-play runs last, then both indicators are redrawn.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final android.content.ComponentName name,
				final android.os.IBinder binder)
		{
			// serviceRef.get() may yield null, and every later step checks audioService
			// before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			final com.prideno.sabaatiton.Playlist servicePlaylist;
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here on, the screen and the service share one list object, so
						// index, mode and shuffle changes made on either side are seen by the
						// other.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// Auto-play is turned off whenever the lists are reconciled, so handing a
						// list over does not start playback by itself.
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter;
						adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnResume = false;

				} else if (playFirstOnResume) {
					playTrack(0);
					playFirstOnResume = false;
				}
			}
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceConnected = false;
		}
	};

	/**
	 * On connect, points the cache service at "audio_cache.dat" and merges this screen's
	 * "Audio563505_cache.dat" into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio563505_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheConnectionState = null;
		}
	};

	/**
	 * Moves the local cursor, then reads the row item through the adapter; without an adapter or
	 * an item at that position nothing plays. The list is handed to the service and a PLAY request
	 * carries the index. If no connection exists yet, the same intent is also used to bind.
	 */
	private void playTrack(final int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem;
		audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				final android.content.Intent intent;
				intent = new android.content.Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", position);
				startService(intent);

				// Dropped so the next title update looks the view up again.
				trackTitleView = null;
				if (serviceConnected == false) {
					bindRequested = true;
					bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);

				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Needs mounted external storage and rejects live streams. A ringtone, type 1, also needs
	 * phone service. Otherwise the item, its folder and the type go to SetRingtoneService, whose
	 * results come back to SetRingtoneReceiver.
	 */
	private void startSetRingtone(final int position, final int ringtoneType)
	{
		final AudioItem audioItem;
		final String externalState;
		String message = null;

		externalState = android.os.Environment.getExternalStorageState();
		if ("mounted".equals(externalState) == false) {
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
			Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {

				if (audioItem.type.isLiveStream()) {
					message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
					Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();

				} else {
					if (hasPhoneService() == false) {
						if (ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
							return;
						}
					}

					final android.content.Intent intent;
					intent = new android.content.Intent(this, SetRingtoneService.class);
					intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						android.widget.Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the codes passed to startSetRingtone (1 ringtone, 2 notification sound, 4 alarm sound)
	 * to labels; any other code throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(final int ringtoneType)
	{
		final int labelId;
		switch (ringtoneType) {
			case 1:
				labelId = R.string.ringtone;
				break;
			case 2:
				labelId = R.string.notification_sound;
				break;
			case 4:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Records the pending action first, so a later permission result can find it. With the
	 * permission already granted, the action runs at once and the pending values are cleared.
	 * Otherwise the permission is requested, after an explanation dialog when the platform asks
	 * for one, using pendingRequestCode as the request code.
	 */
	private void applyWithStoragePermission(final int requestCode, final int position)
	{
		final int externalStorageWriteCheck;

		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		externalStorageWriteCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (externalStorageWriteCheck != android.content.pm.PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message;
				message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int whichButton)
						{
							switch (whichButton) {
							case android.content.DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio563505.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							// Any button other than positive falls through to the negative case
							// and drops the pending action.
							default:
							case android.content.DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}, new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(android.content.DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			switch (requestCode) {
				case CONTEXT_RINGTONE_GROUP:
					startSetRingtone(position, 1);
					break;
				case CONTEXT_NOTIFICATION_SOUND_GROUP:
					startSetRingtone(position, 2);
					break;
				case CONTEXT_ALARM_SOUND_GROUP:
					startSetRingtone(position, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Records the pending action, explains, and on confirmation opens the system write-settings
	 * screen for this package. Example chain: ringtone chosen, settings screen, then
	 * onActivityResult sees canWrite, then the storage permission is requested, then
	 * startSetRingtone runs.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		String message;
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case android.content.DialogInterface.BUTTON_POSITIVE:
							final android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri is built from a fixed name, which must match the
							// app's package for the settings screen to open on this app.
							intent.setData(Uri.parse("package:com.prideno.sabaatiton"));
							startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
							break;

					default:
					case android.content.DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
					}
				}
			}, new android.content.DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(android.content.DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final android.content.Intent data)
	{
		// Only the write-settings return is handled. It continues the pending action if access was
		// granted, and otherwise drops it.
		switch (requestCode) {
			case MANAGE_WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
					}

				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults)
	{
		// Only the first grant result is checked, since a single permission is requested. Whatever
		// the outcome, the pending action is cleared afterwards.
		switch (requestCode) {
			case CONTEXT_RINGTONE_GROUP:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 1);
				}
				break;
			case CONTEXT_NOTIFICATION_SOUND_GROUP:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 2);
				}
				break;
			case CONTEXT_ALARM_SOUND_GROUP:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before Android M there is no runtime write-settings check, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Each entry's item id is the row position and its group is the action, which
	 * onContextItemSelected decodes. Track info is offered only for a real item, and the ringtone
	 * entry only on devices with phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(final android.view.ContextMenu menu, final int position)
	{
		final AudioItem audioItem;

		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(position) == false) {
			return;
		}

		audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);

			menu.add(CONTEXT_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);

		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed) {
			if (hasPhoneService()) {
				menu.add(CONTEXT_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(CONTEXT_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean hasPhoneService() {
		final android.telephony.TelephonyManager telephonyManager;

		telephonyManager = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
		// device without telephony, returns false.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The item id is the track position and the group picks the action. Write-settings access is
	 * checked before the storage permission. Known groups whose conditions fail break out and
	 * still reach the final return true, so the click counts as consumed.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		AudioItem contextItem;
		android.content.Intent intent;
		String text;
		intent = null;

		final int itemId;
		itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId;
		groupId = item.getGroupId();
		switch (groupId) {
			case CONTEXT_INFO_GROUP:
				if (playlist != null) {
					contextItem = playlist.getItem(itemId);
					if (contextItem != null) {
						contextItem.type.isLiveStream();
						// Setting the pending item before showDialog matters, because
						// onPrepareDialog starts the lookup from it.
						pendingInfoItem = contextItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				return true;

			case CONTEXT_RINGTONE_GROUP:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applyWithStoragePermission(CONTEXT_RINGTONE_GROUP, itemId);

					} else {
						requestWriteSettingsPermission(CONTEXT_RINGTONE_GROUP, itemId);
					}
					return true;
				}
				break;

			case CONTEXT_NOTIFICATION_SOUND_GROUP:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyWithStoragePermission(CONTEXT_NOTIFICATION_SOUND_GROUP, itemId);

					} else {
						requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND_GROUP,
								itemId);
					}
					return true;
				}
				break;

			case CONTEXT_ALARM_SOUND_GROUP:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyWithStoragePermission(CONTEXT_ALARM_SOUND_GROUP, itemId);

					} else {
						requestWriteSettingsPermission(CONTEXT_ALARM_SOUND_GROUP, itemId);
					}
					return true;
				}
				break;

			case CONTEXT_SHARE_GROUP:
				if (shareAllowed) {
					if (playlist != null) {
						contextItem = playlist.getItem(itemId);
						if (contextItem != null) {
							text = getNowPlayingText(contextItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppLabels.getLabel(this, defaultTitleRes));
							}

							intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									android.widget.Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								android.widget.Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			// Builds a PLAY intent for AudioService carrying the index, playlist id, manager
			// prefix, title and a PendingIntent that reloads the saved list. This is wrapped in a
			// PendingIntent and given to the cache service, or sent as a DOWNLOAD request, so
			// playback can start once the download finishes.
			case CONTEXT_DOWNLOAD_AND_PLAY_GROUP: {
				if (playlist != null) {
					contextItem = playlist.getItem(itemId);
					if (contextItem != null && contextItem.isDownloadable() && (contextItem.type.isLiveStream() == false)) {
						final Intent playIntent;
						final PendingIntent pendingIntent;
						final int requestCode;

						// PendingIntent matching ignores extras, so a fresh request code from
						// IdGenerator keeps this intent from replacing one made earlier for
						// another track.
						requestCode = IdGenerator.next();

						final Playlist dlPlaylist;
						final String trackTitle;
						dlPlaylist = playlist;
						trackTitle = contextItem.title;

						final android.content.Intent startIntent = new android.content.Intent(
								"com.prideno.sabaatiton.audio.action.PLAY", null, this, AudioService.class);

						startIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", itemId);
						startIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
						if (dlPlaylist != null) {
							startIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_ID", dlPlaylist.id);
						}
						startIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX",
								com.prideno.sabaatiton.Audio563505_PlaylistManager.getActionPrefix());
						if (trackTitle != null && trackTitle.isEmpty() == false) {
							startIntent.putExtra("com.prideno.sabaatiton.extra.TITLE", trackTitle);
						}
						final Intent loadIntent;
						loadIntent = com.prideno.sabaatiton.Audio563505_PlaylistManager.buildLoadIntent(this,
								"Audio563505_playlist.json");
						startIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						pendingIntent = PendingIntent.getService(this, requestCode,
								startIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.requestDownload(contextItem.uri,
									false,
									true,
									pendingIntent);

							} else {
								playIntent = new android.content.Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								playIntent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", contextItem.uri);
								playIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", true);
								playIntent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(playIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}

			case CONTEXT_DOWNLOAD_GROUP:
				if (playlist != null) {
					contextItem = playlist.getItem(itemId);
					if (contextItem != null && contextItem.isDownloadable() && (contextItem.type.isLiveStream() == false)) {
						if (cacheService != null) {
							cacheService.download(contextItem.uri);
							return true;
						}
						intent = new android.content.Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", contextItem.uri);
						intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			case CONTEXT_CANCEL_DOWNLOAD_GROUP:
				if (playlist != null && cacheService != null) {
					contextItem = playlist.getItem(itemId);
					if (contextItem != null) {
						cacheService.cancelDownload(contextItem.uri);
						return true;
					}
				}
				break;

			case CONTEXT_PLAY_CACHED_GROUP:
			case CONTEXT_PLAY_UNCACHED_GROUP:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_PAUSE_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new android.content.Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case CONTEXT_STOP_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new android.content.Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// When the row is the track now playing from this list, the service seeks to 0 and the
			// stored cache progress is reset. For other rows, only the cache progress is reset,
			// and that requires a bound cache service.
			case CONTEXT_RESET_GROUP: {
				boolean interceptProcessing;
				interceptProcessing = false;

				if (audioService != null && playlist != null) {

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						interceptProcessing = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						interceptProcessing = true;
					}
					if (interceptProcessing) {
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case CONTEXT_DELETE_GROUP:
				if (playlist != null) {
					contextItem = playlist.getItem(itemId);
					if (contextItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(contextItem.uri);
							return true;
						}
						intent = new android.content.Intent("com.prideno.sabaatiton.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", contextItem.uri);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * For expandable lists, restarting refreshes ads and follows the manager's last status:
	 * EXPANDED rebuilds the list again and SAVED reloads the file with a one-day age limit; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = com.prideno.sabaatiton.Audio563505_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(final android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio563505_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Instance-state keys shared by onSaveInstanceState and onCreate.
	 */
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static class State {
		static final String LAST_BAD7_HTML = "LastBad7Html";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by " " and
	 * the uri if the item is online. With no title, the uri alone is used. The result is wrapped in
	 * listening_to, and is empty when the item has neither title nor uri.
	 */
	private String getNowPlayingText(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				text = audioItem.title;
				// Example: no artist, album "B", year "1999" gives "Song (B, 1999)"; year alone
				// gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected boolean isParentReachable() {
		return featureChecker.isEnabled(this, "material");
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing, so a closed dialog
	 * does not store a stale offset. All trackInfo strings and menu flags are saved for onCreate
	 * to restore.
	 */
	@Override
	public void onSaveInstanceState(final android.os.Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(State.LAST_BAD7_HTML, lastBadUrl);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView;
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);

		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is. The title color is passed on, where
	 * -1 again means the toolbar theme's own color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int titleColor)
	{
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final android.widget.LinearLayout controls;
			controls = (android.widget.LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The body is empty and the superclass version is not called, so nothing runs when the user
	 * leaves the screen this way.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file at the path the service
	 * maps that name to.
	 */
	private boolean cacheFileExists(final String path)
	{
		return cacheService != null && path != null && path.length() > 0
				&& new java.io.File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles cache entries with the files on disk and with playback, then redraws the rows if
	 * anything changed. The activity field must be set before execute, and the task reads the
	 * activity's list and services from its background thread. One branch runs with a bound audio
	 * service and one without.
	 */
	final class CacheSyncTask extends android.os.AsyncTask {
		Audio563505 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist playlist = activity.playlist;
			boolean result = false;

			if (playlist != null && activity.cacheService != null) {
				final boolean cachingAllowed;
				final boolean downloadAllowed;

				cachingAllowed = com.prideno.sabaatiton.NetworkUtils.isCacheReadable();
				downloadAllowed = com.prideno.sabaatiton.NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					final boolean playingPlaylist;
					final AudioItem currentItem;
					playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (playingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When this list is not the one playing, the empty item stands in so that
						// no row matches as current.
						currentItem = AudioItem.empty();
					}

					final int count;
					count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						final AudioItem audioItem;
						audioItem = activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}

						final String uri;
						uri = audioItem.uri;
						final boolean isCurrent;
						isCurrent = audioItem.isSameAs(currentItem);

						if (activity.cacheService.isCached(uri)) {
							final CacheItem cacheItem;
							cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								// An entry marked cached loses the flag when caching is not
								// readable or its file has gone.
								if (!(cachingAllowed && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setCacheFlag(uri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setCacheFlag(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							final CacheItem.CacheState cacheState;
							cacheState = cacheItem.state;
							// Queued entries are downloaded only when downloads are allowed and
							// the item is a downloadable non-stream. A PLAYING or STREAMING entry
							// that is not the current item of the playing list is set to STOPPED.
							if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable() && (audioItem.type.isLiveStream() == false)) {
									activity.cacheService.download(audioItem.uri);
								}

							} else if (((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING))
									&& (playingPlaylist == false || isCurrent == false))
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// The current item's entry follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged when stopped.
						if (playingPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}

				} else {
					// Without an audio service, only the cached flag and downloaded state are
					// reconciled; unchanged rows continue without marking a change.
					final int count;
					count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						final AudioItem audioItem;
						audioItem = activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}

						final String uri;
						uri = audioItem.uri;

						if (activity.cacheService.isCached(uri)) {
							final CacheItem cacheItem;
							cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setCacheFlag(uri, false);

							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setCacheFlag(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}
			// True when any entry was changed, which tells onPostExecute to redraw.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object resultObject)
		{
			final Boolean result = (Boolean) resultObject;

			// A cancelled task or one that changed nothing leaves the rows as they are.
			if (!isCancelled() && result && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter;
				adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
