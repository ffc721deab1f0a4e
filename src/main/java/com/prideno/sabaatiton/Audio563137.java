/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to AudioService to play it,
 * and mirrors the service's playback state in the seek bar, the time labels, the title and the
 * play/pause buttons. Loading, expanding and saving go to Audio563137_PlaylistManager as
 * startService intents, and the results come back as local broadcasts that PlaylistManagerReceiver
 * reconciles with the service's playlist. The activity's `playlist` and the service's playlist are
 * compared through isPlayingThisPlaylist, and most playback UI updates and service broadcasts take
 * effect only when they match. Shuffle and repeat modes are stored in shared preferences and read
 * back on each use. Long-press menus set ringtones after a write-settings step and then a
 * storage-permission step, share text, fetch track info through two chained dialogs, and drive the
 * cache service.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The control buttons route to onClick, row taps to onItemClick, and long-presses to
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio563137 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for showDialog. Showing the "getting" dialog makes onPrepareDialog start the lookup, and
	 * the lookup's callback then shows the info dialog through showTrackInfoLater.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it, while
	 * runtime storage-permission results come back through onRequestPermissionsResult with codes 1
	 * to 3.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Keys in the getPreferences4 file. Each holds an enum constant's name(), which is read back
	 * with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The menu item id carries the track index and the group id carries the action. Groups 1, 2
	 * and 3 are also the ringtoneType codes passed to requestStoragePermissionAndSave, and those
	 * codes are reused as permission request codes.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE_GROUP = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND_GROUP = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND_GROUP = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAYBACK_CACHE_GROUP = 11;
	private static final int CONTEXT_MENU_PLAYBACK_CACHE_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_MENU_PLAYBACK_CACHE_STOP_DOWNLOADING_GROUP = 13;
	private static final int CONTEXT_MENU_PLAYBACK_PLAY = 14;
	private static final int CONTEXT_MENU_PLAYBACK_PLAY_WHILE_CACHING_GROUP = 15;
	private static final int CONTEXT_MENU_PLAYBACK_PAUSE = 16;
	private static final int CONTEXT_MENU_PLAYBACK_STOP = 17;
	private static final int CONTEXT_MENU_PLAYBACK_MARK_AS_COMPLETE = 18;
	private static final int CONTEXT_MENU_PLAYBACK_CACHE_DELETE_GROUP = 19;

	/**
	 * Created in onCreate. Many handlers call recyclerView.getAdapter() without a null check, so
	 * they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each receiver is registered in onStart and unregistered and nulled in onStop. The null check
	 * in onStart prevents a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True when the track resources can be expanded by the playlist manager. onRestart and onStop
	 * reload or save the playlist only in that case, and the flag is kept across recreation.
	 */
	private boolean playlistExpandable;
	private boolean retainedInstance;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu. progressWhenReady records a request
	 * to animate it that arrived earlier. needRefreshAction decides whether the refresh item stays
	 * in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Asks for track 0 to be played once both the service and a playlist are present.
	 * onServiceConnected and refreshPlaylistView consume it, and onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;

	/**
	 * May be swapped for the service's own instance when isSamePlaylist matches, so that the
	 * adapter and the service share one current index and player state.
	 */
	private Playlist playlist;
	/**
	 * Uri of the last live stream whose info lookup returned TrackMetadata.empty(). A second lookup
	 * for that uri is skipped. It is cleared when a lookup returns real data.
	 */
	volatile String lastBadHtml;
	/**
	 * The track-info fields below outlive the dialog. They are written by showTrackInfoLater,
	 * saved and restored across recreation, and rendered by onPrepareDialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info lookup is in flight. Null means nothing is pending, and callers clear it
	 * to stop a posted result from showing.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi cacheServiceState;

	/**
	 * String label id used in share text when an item yields no text of its own. It is set from
	 * AppLabels.getDefaultLabel in onCreate while it is still -1.
	 */
	int fallbackArtistId = -1;
	/**
	 * The ringtone type code (1 to 3) and the track index waiting for a permission answer. The
	 * value -1 in either field means no request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * The last text passed to setTrackTitle, stored even when the view is missing. Comparing it
	 * against the no_track string decides whether the title is kept or replaced.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting accent and tint values. They are used until applyThemeColor runs from onCreate or
	 * onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is set once the connection arrives. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice while a bind is still pending. onStop
	 * unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private static boolean initialized = true;
	private static AndromoActivity.FeatureChecker helper = new AndromoActivity.FeatureChecker();
	/**
	 * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start. It is -1 when
	 * there is none, and it is consumed once by onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the playlists on connect. An empty service gets the activity's playlist. A
	 * service holding the same playlist keeps its own instance, which the activity then adopts. A
	 * service holding a different non-empty playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The checks below allow for audioService being null after this lookup.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the UI first reflects whatever playlist
			// the service already holds.
			updatePlayerUi();

			// Paused playback of this playlist blinks the elapsed time, the same as the Paused
			// broadcast does.
			if(audioService != null && isPlayingThisPlaylist())
			{
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if(timeBlinker != null)
						timeBlinker.start();
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				if(oldPlaylist == null || oldPlaylist.size() == 0)
				{
					// if service has no playlist and activity does
					// have one, give the service a copy of our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(oldPlaylist))
				{
					// Adopting the service's instance keeps the adapter's highlighted row and the
					// player state in step with what is actually playing.
					playlist = oldPlaylist;

					audioService.startIndex = 0;

					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(oldPlaylist);
				}

				// Auto-play waits until the service has a playlist. An explicit autoPlayTrack wins
				// over pendingAutoPlay, and both are consumed here.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are read from preferences, not from either playlist object.
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			updateShuffleIndicator(playlistMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, setCurrentFile is called before loadAndMerge, with the file names exactly as
	 * given.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio563137_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clearing cacheServiceState together with cacheBound stops any later use of state
			// from the old connection.
			cacheServiceState = null;
		}
	};

	/**
	 * Toggles the elapsed-time view on every tick, so it is visible on alternate ticks.
	 * The Paused state starts it and showTimeIndicator stops it.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if(currentTimeView != null)
			{
				// Example: with timeVisible false the view is hidden and the flag becomes true, so
				// the next tick shows it again.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. It reschedules itself only while isPlaying() is true, so
	 * pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position. The label then shows
					// "0:00".
					if(position != -1)
					{
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setElapsedTimeText(text);
					}
					else
					{
						seekBar.setProgress(position);
						setElapsedTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						int interval = 1000;
						seekBar.postDelayed(progressUpdater, interval);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence for one item. Example: title "Song", album "A", artist "B", year
	 * "1999" gives "Song (A, B, 1999)". With only a year it gives "Song (1999)". The uri is
	 * appended after a space when the item makes it visible. With no title, only the uri is used
	 * and album, artist and year are ignored. A null item, or one with neither title nor uri,
	 * gives an empty string.
	 */
	private String listeningText(AudioItem audioItem)
	{
		String text = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				if(showAlbum || showArtist || showYear)
				{
					title += " (";
					if(showAlbum)
					{
						title += album;
						if(showArtist)
						{
							title += ", ";
							title += artist;
						}

						if(showYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if(showArtist)
					{
						title += artist;
						if(showYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if(showYear)
					{
						title += year;
					}
					title += ")";
				}

				text = title;
				// The uri is added only after the title and details, so for title "Song" with only
				// artist "B" and a shareable uri the text is "Song (B) " followed by the uri.
				if(audioItem.hasShareableUri())
				{
					if(text.length() > 0)
						text += " ";

					text += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if(uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}

		// The collected text goes into the listening_to format string. An empty result skips the
		// formatting, so callers can test for length 0 and fall back to a default label.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * The pending fields are set first so that the dialog handlers and onRequestPermissionsResult
	 * can pick up the request later. ringtoneType doubles as the request code, so the result for
	 * code 2 maps back to a notification sound.
	 */
	private void requestStoragePermissionAndSave(int ringtoneType, int track)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = track;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(showRationale)
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					message,

					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int button)
						{
							switch(button)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pending type as the request code because this
								// anonymous listener runs after the method has returned.
								ActivityCompat.requestPermissions(Audio563137.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
		}
		else
		{
			// permission is granted
			switch(ringtoneType)
			{
			// Maps the menu codes 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
			// types. Any other code does nothing except clear the pending fields below.
			case 1:
				setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
	 * milliseconds for the manager to apply. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistAfter(long maxAge)
	{
		Intent intent =
			new Intent("com.prideno.sabaatiton.Audio563137.PlaylistManager.action.LOAD",
				null, this, Audio563137_PlaylistManager.class);

		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563137_playlist.json");
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The task and pending item are cleared at once, before the posted runnable runs, so a cancel
	 * in the meantime finds nothing to abort. The rendering is posted through the handler, which
	 * was created on the activity's thread.
	 */
	void showTrackInfoLater(final AudioItem audioItem, final TrackMetadata audioData)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// prepare dialog does the real work of displaying the info
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String msg;
					// TrackMetadata.empty() is compared by identity; that instance means the lookup
					// found nothing.
					if(audioData != null && audioData != TrackMetadata.empty())
					{
						String newline = System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						// Example: title "Show" with song title "Live set" gives "Show", two line
						// separators, then "Live set".
						if(audioData.getSongTitle().length() > 0)
							trackInfoTitle += newline + newline + audioData.getSongTitle();

						// Example: status 1 gives the online line followed by current/unique
						// listeners, peak, max and bitrate, each on its own line. A status of 0
						// gives the offline line instead.
						msg = (audioData.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) +
							newline +
							getString(R.string.metadata_current_listeners, audioData.currentListeners,
								audioData.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, audioData.peakListeners) +
								newline +
							getString(R.string.metadata_max_listeners, audioData.maxListeners) + newline +
							getString(R.string.metadata_bitrate, audioData.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						msg = "";
					}

					// Artist, album and year are blanked so that onPrepareDialog hides those
					// sections. Only the title, the stream details and the description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoShoutcast = msg;
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the icon and uses the
	 * accent color. The default branch resets the icon and tint and returns early after applying
	 * its own filter.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		int color;
		ImageButton imageView =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			switch(mode)
			{
			case SEQUENTIAL:
			{
				Resources res = getResources();
				Drawable drawable =
					res.getDrawable(R.drawable.ic_shuffle_black_24dp);
				imageView.setImageDrawable(drawable);
				color = tintColor;
				break;
			}

			case SHUFFLE:
				color = accentColor;
				break;

			default:
			{
				Resources res = getResources();
				Drawable drawable =
					res.getDrawable(R.drawable.ic_shuffle_black_24dp);
				imageView.setImageDrawable(drawable);

				color = tintColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The new mode goes to the activity's playlist, then to the service's playlist, then to
	 * preferences. The service's playlist is shuffled only when hasSameTracks says it differs from
	 * the activity's, so an instance shared through onServiceConnected is not shuffled a second
	 * time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String msg)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = newMode;
			if(newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist playlistO = (audioService != null
			? audioService.getPlaylist() : null);
		if(playlistO != null)
		{
			playlistO.shuffleMode = newMode;
			if(newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needsShuffle = (playlist != null
					? !playlistO.hasSameTracks(playlist)
					: true);
				if(needsShuffle)
					playlistO.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPreferences4();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PLAYLIST_MODE, newMode.name());
				// commit writes synchronously, so a getPlaylistMode call right after this sees the
				// new value.
				editor.commit();
			}
		}

		// Menu callers pass null and get no toast. The shuffle button passes a message.
		if(msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint. ALL_TRACKS uses the plain icon with
	 * the accent color, because the final filter below overrides the primary-color filter set in
	 * that branch. ONE_TRACK uses the repeat-one icon with the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		int color;
		ImageView imageView =
			(ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			switch(mode)
			{
			case OFF:
			{
				Resources res = getResources();
				Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(drawable);
				color = tintColor;
				break;
			}

			case ALL_TRACKS:
			{
				Resources res = getResources();
				Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(drawable);
				color =
					ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(color);
				color = accentColor;
				break;
			}

			case ONE_TRACK:
			{
				Resources res = getResources();
				Drawable drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
				imageView.setImageDrawable(drawable);
				color = accentColor;
				break;
			}

			default:
			{
				Resources res = getResources();
				Drawable drawable =
					res.getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(drawable);

				color = tintColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on both the service and the activity's playlist, because either may be the one
	 * consulted. It then refreshes the icon and persists the name.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
	{
		if(audioService != null)
			audioService.setRepeatMode(newMode);
		if(playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPreferences4();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button value. Back or
	 * an outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String msg,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void setPlayPauseVisible(boolean playing)
	{
		// Pause is shown only when the service is playing this activity's playlist. Playback of
		// another playlist leaves the play button visible.
		boolean playingThis = (playing && isPlayingThisPlaylist());

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setVisibility(playingThis ? View.GONE : View.VISIBLE);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setVisibility(playingThis ? View.VISIBLE : View.GONE);
	}

	/**
	 * Example: with lastBadHtml null, any non-null uri counts as new. Once a lookup for "u" has
	 * come back empty, "u" is no longer new until a good lookup clears the field.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles service broadcasts only while the service holds this activity's playlist, so events
	 * from another screen's playback never touch these views.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				// this is a broadcast about a different playlist's playback, so we ignore it
				return;
			}
			if("com.prideno.sabaatiton.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName =
					intent.getStringExtra("com.prideno.sabaatiton.extra.STATE");
				int player =
					intent.getIntExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a PlaybackState constant. valueOf throws
				// on null or on any other text.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch(state)
				{
				case Stopped:
					// A Stopped broadcast can arrive before updatePlayerUi has looked up the seek
					// bar, so it is found here if needed.
					if(seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if(seekBar != null)
						seekBar.setProgress(0);
					setElapsedTimeText("0:00");
					setPlayPauseVisible(false);
					showTimeIndicator();

					// keep the title text for pause, but not for stop
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Preparing:
				{
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					setPlayPauseVisible(true);
					showTimeIndicator();

					if(seekBar != null)
						seekBar.setProgress(0);
					setElapsedTimeText("0:00");
					break;
				}

				case Playing:
					// updatePlayerUi refreshes the duration and restarts the once-a-second
					// progress polling.
					updatePlayerUi();
					setPlayPauseVisible(true);
					showTimeIndicator();
					break;

				case Paused:
					setPlayPauseVisible(false);
					// The elapsed time keeps blinking until a Stopped, Preparing or Playing state
					// calls showTimeIndicator.
					if(timeBlinker != null)
						timeBlinker.start();
					break;
				}

				// Rows show per-track play state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.prideno.sabaatiton.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int playerPosition =
						intent.getIntExtra(
							"com.prideno.sabaatiton.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playerPosition);
					String text = TimeFormatter.format(playerPosition);
					setElapsedTimeText(text);
				}
			}
			else if("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.prideno.sabaatiton.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. When the service is stopped and the
				// title is not already no_track, the text is blanked, which matches how Stopped
				// clears the title.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if("com.prideno.sabaatiton.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.prideno.sabaatiton.broadcast.ERROR".equals(action))
			{
				String errorMessage =
					intent.getStringExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.prideno.sabaatiton.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns playlist-manager results into the activity's playlist. doRestart is computed against
	 * the old activity playlist, before it is replaced. The repeat and shuffle modes are read from
	 * preferences and then applied to the loaded playlist, so a load never changes the user's
	 * modes.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean sameServicePlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)
					));
				boolean doRestart = sameServicePlaylist;

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist oldPlaylist = Audio563137_PlaylistManager.getCurrentPlaylist();
				if(oldPlaylist != null)
				{
					// update repeat mode and shuffle mode of the loaded playlist
					playlist = oldPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// The do/while(false) lets break skip handing over the playlist when the
					// service holds an unrelated one.
					do
					{
						if(audioService != null && playlist != null)
						{
							int currentIndex = -1;
							AudioItem currentTrack;
							Playlist oldServicePlaylist = audioService.getPlaylist();
							if(oldServicePlaylist != null)
							{
								Playlist.prepare();
								if(!oldServicePlaylist.equals(playlist))
								{
									if(!oldServicePlaylist.isSamePlaylist(playlist))
										break;

									// The service's current index is kept if the new playlist has
									// the service's current item there. Otherwise the item is looked up
									// in the new playlist, first as an item and then by uri. An
									// index that is not valid leaves the current index unchanged.
									currentIndex = oldServicePlaylist.getCurrentIndex();
									// Example: the service is at index 3 and the new playlist's
									// item 3 is the same track, so index 3 is kept. Otherwise the
									// service's current item is found by indexOf and then by
									// indexOfUri.
									if(!(currentIndex != -1 && AudioItem.areSame(
										playlist.getItem(currentIndex), audioService.getCurrentItem())))
									{
										currentTrack = audioService.getCurrentItem();
										currentIndex = (currentTrack != null ? playlist.indexOf(currentTrack) : -1);
										if(currentIndex == -1 && currentTrack != null)
											currentIndex = playlist.indexOfUri(currentTrack.uri);
									}

									if(playlist.isValidIndex(currentIndex))
										playlist.setCurrentIndex(currentIndex);
								}

								// Copying the service's state makes the adapter show the track as
								// playing or paused straight away.
								playlist.playerState = audioService.getPlaybackState();
							}

							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					} while(false);

					refreshPlaylistView();

					Playlist.ShuffleMode playlistMode = getPlaylistMode();
					updateShuffleIndicator(playlistMode);

					Playlist.RepeatMode repeatMode = getRepeatMode();
					updateRepeatIndicator(repeatMode);

					// Writes the reconciled playlist back through the manager, which also makes it
					// the manager's current playlist.
					savePlaylist();
					if(doRestart) // hand the new playlist to the service
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
					if(audioService != null)
					{
						if(isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if(timeBlinker != null)
								timeBlinker.start();
						}
					}
				}
			}
			else if("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// playlist not found, so expand the playlist
				expandPlaylist();
			}
			else if("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameServicePlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				boolean doRestart = sameServicePlaylist;

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist oldPlaylist = Audio563137_PlaylistManager.getCurrentPlaylist();
				if(oldPlaylist != null)
				{
					// update repeat mode and shuffle mode of the loaded playlist
					playlist = oldPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					do
					{
						if(audioService != null && playlist != null)
						{
							int currentIndex = -1;
							AudioItem currentTrack;
							Playlist oldServicePlaylist = audioService.getPlaylist();
							if(oldServicePlaylist != null)
							{
								Playlist.prepare();
								if(!oldServicePlaylist.equals(playlist))
								{
									if(!oldServicePlaylist.isSamePlaylist(playlist))
										break;

									currentIndex = oldServicePlaylist.getCurrentIndex();
									if(!(currentIndex != -1 && AudioItem.areSame(
										playlist.getItem(currentIndex), audioService.getCurrentItem())))
									{
										currentTrack = audioService.getCurrentItem();
										currentIndex = (currentTrack != null ? playlist.indexOf(currentTrack) : -1);
										if(currentIndex == -1 && currentTrack != null)
											currentIndex = playlist.indexOfUri(currentTrack.uri);
									}

									if(playlist.isValidIndex(currentIndex))
										playlist.setCurrentIndex(currentIndex);
								}

								playlist.playerState = audioService.getPlaybackState();
							}

							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					} while(false);

					refreshPlaylistView();

					Playlist.ShuffleMode playlistMode = getPlaylistMode();
					updateShuffleIndicator(playlistMode);

					Playlist.RepeatMode repeatMode = getRepeatMode();
					updateRepeatIndicator(repeatMode);

					if(doRestart) // hand the new playlist to the service
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.prideno.sabaatiton.PlaylistManager.extra.STATUS");
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect, which is to stop the refresh spinner.
				PlaylistStatus status = (text != null ? PlaylistStatus.valueOf(text) : null);
				if(status != null)
				{

					switch(status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * A background pass that reconciles cache entries with the files on disk and with the
	 * service's playback state, reading everything through its activity field. doInBackground
	 * returns whether any entry changed, and onPostExecute redraws the list only in that case and
	 * only if not cancelled. The loop with a service also updates playing states. The loop without
	 * one checks files only.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio563137 activity;
		protected final void onCancelled()
		{
		}

		protected final Object doInBackground(Object[] arguments)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if(playlist != null && activity.audioCacheService != null)
			{
				// Files are looked for only when wifiOnly is true. When it is false, found stays
				// false, so every cached flag is cleared and every DOWNLOADED entry is reset to
				// NONE.
				boolean wifiOnly = NetworkUtils.isCacheReadable();
				boolean autoCache = NetworkUtils.isDownloadAllowed();

				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem service_currentTrack =
						(samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int size = activity.playlist.size();
					for(int i = 0; i < size; i++)
					{
						// Checked on each item so that cancel(true) from onStop ends the pass
						// early.
						if(isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(service_currentTrack);

							if(activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached)
								{
									// if the cached file can't be found, clear the "cache" flag
									boolean found = false;
									if(wifiOnly)
									{
										if(activity.audioCacheService != null)
										{
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												if(file.exists())
													found = true;
											}
										}
									}

									if(!found)
									{
										activity.audioCacheService.setCacheFlag(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// flag a downloaded file if it can still be found
									boolean found = false;
									if(wifiOnly)
									{
										if(activity.audioCacheService != null)
										{
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												if(file.exists())
													found = true;
											}
										}
									}

									// A DOWNLOADED entry always counts as a change. It is either
									// flagged cached or set back to NONE.
									if(found)
									{
										activity.audioCacheService.setCacheFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// if auto-cache is set, start queued items for download
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-cache is allowed
								// and the item is downloadable and not a live stream.
								if(autoCache && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Only the service's current track may stay PLAYING or
									// STREAMING. Every other such entry is set to STOPPED.
									if(!(samePlaylist && currentTrack))
									{
										// items marked as playing that aren't the current track are stopped
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							if(samePlaylist && currentTrack)
							{
								CacheItem.CacheState newState;
								// Example: the current track is playing over the network, so it
								// becomes STREAMING. If paused it becomes PAUSED. When stopped or
								// in error it is skipped without any change.
								if(activity.audioService.isPlaying())
								{
									newState =
										(activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
								}
								else if(activity.audioService.isPaused())
									newState = CacheItem.CacheState.PAUSED;
								else // Stopped or Error
									continue;

								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					for(int i = 0; i < size; i++)
					{
						if(isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							if(activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached)
								{
									// if the cached file can't be found, clear the "cache" flag
									boolean found = false;
									if(wifiOnly)
									{
										if(activity.audioCacheService != null)
										{
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												if(file.exists())
													found = true;
											}
										}
									}

									if(!found)
									{
										activity.audioCacheService.setCacheFlag(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// flag a downloaded file if it can still be found
									boolean found = false;
									if(wifiOnly)
									{
										if(activity.audioCacheService != null)
										{
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												if(file.exists())
													found = true;
											}
										}
									}

									if(found)
									{
										activity.audioCacheService.setCacheFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service1 = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		/**
		 * The result is the Boolean from doInBackground, and a cancelled task never redraws.
		 */
		protected final void onPostExecute(Object resultO)
		{
			Boolean data = (Boolean)resultO;
			boolean canceled = isCancelled();
			if(!canceled && data.booleanValue())
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * The view is looked up once and cached. If the layout has no time_total view, the call does
	 * nothing.
	 */
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The index is set on the activity's playlist before anything else, so the row highlight moves
	 * even when no service is bound. Playing needs both an adapter item at that index and a bound
	 * service.
	 */
	private void playTrack(int index)
	{
		// set the current index for the playlist, so the adapter gets the new state
		if(playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem selectedItem;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		selectedItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if(selectedItem != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent i = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				// The index in the intent picks the first track, because startIndex is reset to 0
				// above.
				i.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", index); // the track to play first
				startService(i);

				// Dropping the cached title view lets updatePlayerUi see it as null and replace
				// the title with the service's now-playing text.
				trackTitleView = null;

				if(!serviceBound) {
					serviceBinding = true;
					// Binding here covers a tap that arrives before onStart's bind has finished.
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}
	}

	private void setElapsedTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view cannot be found, so onSaveInstanceState still
		// keeps the latest title.
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Registers an empty playlist with the current modes as the manager's current playlist, then
	 * sends the track resource arrays for the manager to expand. The manager saves after expanding
	 * and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.prideno.sabaatiton.Audio563137.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio563137_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio563137/playlist_1002395_794668_563137";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio563137_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563137_track_files);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563137_track_titles);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563137_track_descriptions);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563137_track_types);
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563137_playlist.json");
		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
	 * saved by savePlaybackState.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio563137));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if(playlist != null && audioService != null)
		{
			// if an auto-play track was specified, start playing it
			if(autoPlayTrack >= 0)
			{
				Playlist oldServicePlaylist = audioService.getPlaylist();
				boolean sameServicePlaylist = playlist.isSamePlaylist(oldServicePlaylist);
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so an ongoing session of this playlist is not restarted. The request
				// is consumed either way.
				if(audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if(pendingAutoPlay)
			{
				Playlist oldServicePlaylist = audioService.getPlaylist();
				boolean sameServicePlaylist = playlist.isSamePlaylist(oldServicePlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist))
					playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		// this converts "Audio" to "audio"
		String name = "Audio";
		name = name.toLowerCase();

		return name + "_event";
	}

	/**
	 * Takes RingtoneManager type constants, not the menu codes 1 to 3. TYPE_ALARM is 4, hence the
	 * case 4. Any other value throws.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String label = null;
		switch(ringtoneType)
		{
		case 1:
			label = getString(R.string.ringtone);
			break;

		case 2:
			label = getString(R.string.notification_sound);
			break;

		case 4:
			label = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone for ringtones. Each failure shows a long toast and stops. The work itself is
	 * done by SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type)
	{
		boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!sdCardAvailable)
		{
			String typeAsString = getRingtoneTypeLabel(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeAsString);
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		AudioItem selectedItem;
		if(playlist != null)
		{
			selectedItem = playlist.isValidIndex(index)
				? playlist.getItem(index) : null;

			if(selectedItem != null)
			{
				if(selectedItem.type.isLiveStream())
				{
					String typeAsString = getRingtoneTypeLabel(type);
					String msg = getString(R.string.unable_to_set_live_stream, typeAsString);
					Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				boolean hasTelephone = hasPhoneService();
				// Devices with no phone radio can still set notification and alarm sounds. Only
				// the ringtone type is refused.
				if(!hasTelephone && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_ITEM", (Parcelable)selectedItem);
				intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * The modes live in this named preferences file, separate from getPreferences(MODE_PRIVATE),
	 * which holds the list position. Mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getPreferences4()
	{
		SharedPreferences prefs = getSharedPreferences("com.prideno.sabaatiton.AudioActivity", 0);
		return prefs;
	}

	/**
	 * Reads the stored name with OFF as the default. valueOf throws if the stored text is not a
	 * RepeatMode name. The playlist, service and OFF fallbacks run only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences4();
		if(prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and playlist, service and
	 * SEQUENTIAL as the fallbacks.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferences4();
		if(prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name()));

		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if(layoutManager == null)
			return;

		// With no row fully visible, the method returns -1, which is stored as 0 so that
		// refreshPlaylistView scrolls to the top.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == -1)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());

					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// False whenever either side is missing. Otherwise the decision rests on isSamePlaylist,
		// not on object identity.
		boolean playingCurrentPlaylist = (audioService != null && playlist != null) ?
				playlist.isSamePlaylist(audioService.getPlaylist()) : false;
		return playingCurrentPlaylist;
	}

	private boolean canWriteSettings()
	{
		boolean ok = true;
		// Below API 23 the check always passes.
		if(Build.VERSION.SDK_INT >= 23)
		{
			// writing system settings needs a separate permission on Android 6 and up
			ok = Settings.System.canWrite(this);
		}

		return ok;
	}

	private boolean hasPhoneService()
	{
		boolean hasTelephone = false;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone, so the ringtone option stays
		// available.
		if(tm == null)
			hasTelephone = true;
		else
		{
			int type = tm.getPhoneType();
			hasTelephone = (type != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephone;
	}

	/**
	 * Opens the system screen that grants this app write-settings access. onActivityResult then
	 * continues with the storage step using the pending fields set here.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, final int track)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = track;

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			msg,

			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int button)
				{
					switch(button)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String pkg = "package:com.prideno.sabaatiton";
						intent.setData(Uri.parse(pkg));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	private void showToast(String msg)
	{
		if(msg != null && msg.length() > 0)
		{
			// One Toast is reused, so quick repeated messages replace each other instead of
			// queueing.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A themeColor of -1, as passed from onCreate, takes the text color of the toolbar theme. If
	 * there is no such theme, accentColor keeps its previous value. The tint is the theme's
	 * inactive variant of the accent, or the accent itself when no theme exists.
	 */
	private void applyThemeColor(int themeColor)
	{
		// if no color is specified, get the color from the theme
		if(themeColor == -1)
		{
			int themeResId =
				ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = themeColor;
			}
		}
		else
			accentColor = themeColor;

		tintColor = accentColor;
		int themeResId =
			ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if(themeResId != 0)
		{
			Context themeContext =
				ThemeUtils.getThemedContext(this, themeResId);
			tintColor =
				ThemeUtils.getInactiveColor(themeContext,
					accentColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * Sets a progress layout as the refresh item's action view. If the menu is not built yet, it
	 * only records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		// animate the refresh action now, or once its menu item exists
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true; // start when ready
	}

	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		progressWhenReady = false;
	}

	/**
	 * Always looks the seek bar up again, because onStop drops it. When the service plays this
	 * playlist, the bar, times and title come from the service. Otherwise everything resets to the
	 * no-track state and the list is redrawn.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// if the service is not null and the service is playing the current playlist
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// keep the current title unless there is none yet
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int playerPosition = audioService.getCurrentPosition();
					String text;
					if(playerPosition != -1)
					{
						seekBar.setProgress(playerPosition);
						text = TimeFormatter.format(playerPosition);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setElapsedTimeText(text);

					int duration = audioService.getDuration();
					text = (duration != -1) ?
							TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(text);

					if(audioService.isPlaying())
					{
						int delay = 1000;
						// Each call posts another polling run while playing.
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
				else
					seekBar.setProgress(0);

				// Replaced on every refresh. Only user drags seek, and only when the service plays
				// this playlist. The label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setElapsedTimeText(TimeFormatter.format(progress));
						}
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);
				setElapsedTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeIndicator();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is registered with the manager before the intent is sent, so the manager saves
	 * this instance to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.prideno.sabaatiton.Audio563137.PlaylistManager.action.SAVE",
			null, this, Audio563137_PlaylistManager.class);

		intent.putExtra("com.prideno.sabaatiton.PlaylistManager.extra.FILENAME", "Audio563137_playlist.json");
		Audio563137_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showTimeIndicator()
	{
		// Stops blinking and forces the elapsed time visible, so a paused blink never leaves it
		// hidden.
		if(timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, which can come from a row without a position, are ignored.
		if(index < 0)
			return;

		playTrack(index);

		String eventName = getEventName();
		String category = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		// Each item gets the track index as its id, which onContextItemSelected reads back. The
		// ringtone entry also needs a phone radio.
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneAllowed && hasPhoneService())
				contextMenu.add(CONTEXT_MENU_SET_AS_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				contextMenu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				contextMenu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				contextMenu.add(CONTEXT_MENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
		}
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isParentReachable()
	{
		// Decided by the shared FeatureChecker for the "material" feature.
		boolean enabled = helper.isEnabled(this, "material");
		return enabled;
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio563137_activity_title);
	}

	public String[] getParentClassNamesArray()
	{
		String[] resources = getResources().getStringArray(R.array.activity_000_classes);
		return resources;
	}

	/**
	 * When access was granted, the flow continues to the storage-permission step with the saved
	 * type and track. Both must still be set. A denial clears them.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				// continue with the action that was waiting for the permission
				if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					requestStoragePermissionAndSave(pendingPermissionRequest, pendingPermissionTrack);
			}
			else
			{
				// WRITE_SETTINGS permission was denied, clear pending values
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Play always hands over the activity's playlist, even if the service held
					// another, and resumes at the playlist's current index.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int trackIndex = (playlist != null)
							? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = getEventName();
					String category = getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// Previous and next go to the service only while it plays this playlist. Otherwise
				// only the local current index moves and the list is redrawn.
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Toggles between the two modes. Any mode other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else // shuffleMode == Playlist.ShuffleMode.SHUFFLE || shuffleMode == null
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(repeatMode)
				{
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
			}
		}
	}

	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int resId;
		// The track index is carried as the item id. Items with id -1 and unknown groups go to
		// super.
		int index = menuItem.getItemId();
		if(index != -1)
		{
			int group = menuItem.getGroupId();
			switch(group)
			{
			case CONTEXT_MENU_SET_AS_RINGTONE_GROUP:
				if(ringtoneAllowed)
				{
					// Write-settings access is checked first, then storage permission. Either step
					// may pause the flow until the user answers.
					if(canWriteSettings())
						requestStoragePermissionAndSave(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}

				break;

			case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND_GROUP:
				if(notificationAllowed)
				{
					if(canWriteSettings())
						requestStoragePermissionAndSave(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;

			case CONTEXT_MENU_SET_AS_ALARM_SOUND_GROUP:
				if(alarmAllowed)
				{
					if(canWriteSettings())
						requestStoragePermissionAndSave(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;

			case CONTEXT_MENU_SHARE_GROUP:
			{
				Intent intent = null;
				if(shareAllowed)
				{
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							String text = listeningText(item);
							if(text.length() == 0)
							{
								// An item that yields no share text falls back to the default
								// label.
								text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackArtistId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
						startActivity(intent);
				}
			}

				break;

			case CONTEXT_MENU_TRACK_INFO:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						// Showing this dialog makes onPrepareDialog start the lookup for
						// pendingTrackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;

			// Downloads the track and plays it afterwards. A play intent is wrapped in a
			// PendingIntent that is sent when the download ends, and it carries a further
			// PendingIntent that reloads the playlist file. Each PendingIntent gets a fresh
			// IdGenerator request code, so an earlier one with an equal intent is not reused.
			case CONTEXT_MENU_PLAYBACK_CACHE_GROUP:
			{
				// download the track, then play it
				if(playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null && selectedItem.isDownloadable())
					{
						if(!selectedItem.type.isLiveStream())
						{
							final int requestCode = IdGenerator.next();
							final Playlist playlist1 = playlist;
							final String playlistDescription = selectedItem.title;

							final Intent playIntent =
								new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.prideno.sabaatiton.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
							if(playlist1 != null)
								playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_ID", playlist1.id);
							playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_MANAGER_PREFIX",
								Audio563137_PlaylistManager.getPrefsKeyPrefix());
							if(playlistDescription != null && !playlistDescription.isEmpty())
								playIntent.putExtra("com.prideno.sabaatiton.extra.TITLE", playlistDescription);

							Intent loadIntent =
								Audio563137_PlaylistManager.createLoadIntent(this, "Audio563137_playlist.json");
							PendingIntent loadIntentPI =
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.prideno.sabaatiton.extra.PLAYLIST_LOAD_INTENT", loadIntentPI);

							// the pending intent is sent after the file was downloaded
							final PendingIntent playIntentPI =
								PendingIntent.getService(this, requestCode, playIntent, 0);
							if(playIntentPI != null)
							{
								// With the cache service bound, the request is made directly.
								// Otherwise a DOWNLOAD intent starts the service with the same
								// autoplay pending intent.
								if(audioCacheService != null)
								{
									audioCacheService.requestDownload(selectedItem.uri, false, true, playIntentPI);
								}
								else
								{
									Intent intent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", true);
									intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY_INTENT", playIntentPI);
									startService(intent);
								}
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				String eventName = getEventName();
				String category = getActivityTitleForAnalytics();
			} break;

			case CONTEXT_MENU_PLAYBACK_STOP:
				boolean playingCurrentPlaylist = (audioService != null && playlist != null ?
					playlist.isSamePlaylist(audioService.getPlaylist()) : false);
				// Stop, like pause, acts only when the service plays this playlist and the chosen
				// row is its current track.
				if(playingCurrentPlaylist && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case CONTEXT_MENU_PLAYBACK_PLAY:
			case CONTEXT_MENU_PLAYBACK_PLAY_WHILE_CACHING_GROUP:
				playTrack(index);
				String eventName = getEventName();
				String category = getActivityTitleForAnalytics();

				break;

			case CONTEXT_MENU_PLAYBACK_PAUSE:
				playingCurrentPlaylist = (audioService != null && playlist != null ?
					playlist.isSamePlaylist(audioService.getPlaylist()) : false);
				if(playingCurrentPlaylist && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case CONTEXT_MENU_PLAYBACK_MARK_AS_COMPLETE:
			{
				// For the current track, playback also seeks to 0. For any other track, only the
				// stored progress is reset to 0, and that needs the cache service.
				if(audioService != null && playlist != null)
				{
					playingCurrentPlaylist = (audioService != null && playlist != null ?
					playlist.isSamePlaylist(audioService.getPlaylist()) : false);
					if(playingCurrentPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			} break;

			case CONTEXT_MENU_PLAYBACK_CACHE_STOP_DOWNLOADING_GROUP:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null)
						audioCacheService.cancelDownload(selectedItem.uri);
				}
				break;

			case CONTEXT_MENU_PLAYBACK_CACHE_DELETE_GROUP:
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null)
					{
						// Deletes through the bound cache service, or starts the service with a
						// DELETE intent when it is not bound.
						if(audioCacheService != null)
						{
							audioCacheService.deleteCache(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.prideno.sabaatiton.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
			} break;

			case CONTEXT_MENU_PLAYBACK_CACHE_DOWNLOAD_GROUP:
			{
				if(playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null && selectedItem.isDownloadable())
					{
						if(!selectedItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.prideno.sabaatiton.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.prideno.sabaatiton.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.prideno.sabaatiton.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
			} break;

			default:
				return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Order matters here. The controls are inflated and wired first, then the list, then the saved
	 * state is restored. Auto-play is read only on a fresh start. Finally the playlist is loaded,
	 * expanded or built from resources, and the theme colors are applied last.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio563137_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if(imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.next);
		if(imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(fallbackArtistId == -1)
			fallbackArtistId = AppLabels.getDefaultLabel(this);

		// true when track info is shown or being fetched
		boolean trackInfoPending;
		if(savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match the ones written in onSaveInstanceState, or the restored
			// values come back null.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no second request is sent. The flags
		// are restored and the spinner is shown, and the result arrives as a broadcast later.
		if(!Audio563137_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio563137_track_types, R.array.Audio563137_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// The age limit drops to 0 while track info is showing or being fetched.
				loadPlaylistAfter(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Resources that cannot be expanded are built into a playlist right here,
				// synchronously, without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio563137/playlist_1002395_794668_563137";
				Playlist.PlaylistExpander filledBuilder = builder.fromResources(this,
					R.array.Audio563137_track_files,
					R.array.Audio563137_track_titles,
					R.array.Audio563137_track_descriptions,
					R.array.Audio563137_track_types);
				filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				filledBuilder.shuffleMode = getPlaylistMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.id = getClass().getName();
				playlist = filledBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio563137_track_types, R.array.Audio563137_track_files);

			if(Audio563137_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		applyThemeColor(-1);
	}

	/**
	 * Builds each dialog once. Cancelling the progress dialog cancels the running lookup and
	 * clears the pending item. The inflated track-info view is kept in a field for onPrepareDialog
	 * and onSaveInstanceState.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null; // abort any post processing
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			dialog = progressDialog;
			break;
		}

		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int button)
				{
					showingTrackInfo = false;
				}
			};

			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			};

			AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
			builder.setCancelable(true).setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, onClickListener);
			builder.setOnCancelListener(onCancelListener);
			AlertDialog alertDialog = builder.create();
			dialog = alertDialog;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with an icon. When sharing is disabled, it is
		// removed.
		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item stays only for expandable playlists. A spinner request made before the
		// menu existed is applied now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	protected void onDestroy()
	{
		// Cancels the lookup and clears the pending item so that a posted result does nothing once
		// the activity is gone.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null; // abort any post processing
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A done value of false passes the item on to super. The shuffle cases always do this, and the
	 * repeat cases do it when there is no playlist.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int resId;
		boolean done = true;
		switch(item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, null);
				}
				else
					done = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
				}
				else
					done = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
				}
				else
					done = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, null);
				done = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newMode, null);
				done = false;
				break;
			}

			case R.id.goto_current_track:
			{
				done = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position first so that refreshPlaylistView can restore it after
				// the new playlist arrives.
				savePlaybackState();
				expandPlaylist();

				String eventName = getEventName();
				String category = getActivityTitleForAnalytics();
				break;
			}

			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.share:
			{
				String text = "";
				// Prefers the service's now-playing text plus a shareable uri. Without a service
				// track, it builds the text from the activity playlist's current item. If both are
				// empty, it uses the default label.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0)
					{
						if(!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri())
					{
						if(text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else
				{
					if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						text = listeningText(currentItem);
					}
				}

				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackArtistId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				break;
			}

			default:
				done = false;
				break;
		}

		return done ? true : super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		super.onPause();
		// Saves the list position and player state each time the screen leaves the foreground.
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * For DIALOG_GETTING_TRACK_INFO, starts the lookup that matches the item. For
	 * DIALOG_TRACK_INFO, renders the stored fields, hiding each section whose text is empty.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem audioItem = pendingTrackInfoItem;
			if(audioItem != null)
			{
				if(audioItem.type.isLiveStream())
				{
					// A uri whose last lookup came back empty is not fetched again. It goes
					// straight to an empty result.
					if(isNewBadHtml(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						StreamInfoTask2.DownloadListener callback =
							new StreamInfoTask2.DownloadListener()
							{
								public void onDownloaded(final TrackMetadata audioData)
								{
									// lastBadHtml is set to the uri when the result is
									// TrackMetadata.empty() and cleared for any real data.
									lastBadHtml =
										(audioData == TrackMetadata.empty()
											? audioItem.uri : null);
									showTrackInfoLater(audioItem, audioData);
								}

								public void onError(String url, int code)
								{
								}
							};

						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri}); // uri is the URL
					}
					else
					{
						// the stream info already failed for this uri,
						// so show the track info right away with empty data
						showTrackInfoLater(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener()
					{
						public void onTrackInfo(final TrackInfo trackInfo)
						{
							// The track info argument is not used. The dialog receives
							// TrackMetadata.empty(), so it shows only the title and the
							// description.
							showTrackInfoLater(audioItem, TrackMetadata.empty());
						}
					};

					if(audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String uri = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3". An empty or null folder leaves the uri unchanged.
							if(folder != null && !"".equals(folder))
								uri = folder + "/" + uri;

							AssetManager assetManager = getAssets();
							AssetFileDescriptor afd =
								assetManager.openFd(uri);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch(IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackTitle(audioItem.uri);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				if(handler != null)
				{
					// With nothing pending, for example after a cancel, the dialog is removed
					// through a post instead of during preparation.
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}

			break;

		case DIALOG_TRACK_INFO:
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// A missing title falls back to the track_has_no_title string.
					String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						? this.trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View headingView = null;
				View lineView = null;
				do
				{
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);

					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);

					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);

					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// the scroll position is restored after the text view is shown
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so that the scroll happens after layout. Otherwise the
								// content height is not known yet and the saved offset could not
								// be reached.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				while(false);
			}

			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any repeat mode other than
	 * ALL_TRACKS or ONE_TRACK checks "off".
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check the menu items matching the saved shuffle and repeat modes
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				int id = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = subMenu.findItem(id);
				if(item != null)
					item.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch(repeatMode)
				{
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = subMenu.findItem(id);
				if(item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// The request code is the ringtone menu code. The callback uses pendingPermissionTrack
		// because the track index is not part of the result.
		switch(requestCode)
		{
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared after every result, granted or not, so a stale request cannot run later.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed. A manager status of EXPANDED expands again, and
		// SAVED reloads the saved file with a one-day age limit.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio563137_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylistAfter(DateUtils.DAY_IN_MILLIS);
		}
	}

	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being kept across a configuration change. onPause resets
		// the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise the last
		// stored value is kept for onCreate to restore.
		if(showingTrackInfo && trackInfoView != null)
		{
			ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the three receivers on the local broadcast manager.
	 * onStop undoes each step. The final updatePlayerUi usually runs before the bind completes, so
	 * it first shows the no-track state.
	 */
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so that a bind still pending from playTrack is not repeated.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// connect to the audio service
			Intent bindIntent =
				new Intent("com.prideno.sabaatiton.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.prideno.sabaatiton.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.prideno.sabaatiton.broadcast.STATE_CHANGED");
			filter.addAction("com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prideno.sabaatiton.broadcast.POSITION_CHANGED");
			filter.addAction("com.prideno.sabaatiton.broadcast.TRACK_CHANGED");
			filter.addAction("com.prideno.sabaatiton.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prideno.sabaatiton.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.prideno.sabaatiton.Audio563137.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlayerUi(); // relies on playlist
	}

	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if(playlistExpandable && !Audio563137_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind is only pending, too, because bindService was already called.
		if(serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clears any blink so the elapsed time is visible when the screen returns.
		showTimeIndicator();

		// Cached views are dropped so that the next update looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	protected void onToolbarSwatchReady(int backgroundColor, int actionColor)
	{
		// A backgroundColor of -1 leaves the controls' background unchanged. The action color
		// always goes to applyThemeColor, where -1 means "derive from the theme".
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout =
				(LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(actionColor);
	}

	protected void onUserLeaveHint()
	{
	}
}
