package com.prideno.sabaatiton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the Playlist a screen hands over with setPlaylist. The screen and the service
 * share that object: the service moves its current index and keeps its playerState in step. Screens
 * bind with START and send PLAY, PAUSE, STOP, PREVIOUS and NEXT; the service answers with local
 * broadcasts and stays in the foreground while it prepares or plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.prideno.sabaatiton.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.prideno.sabaatiton.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.prideno.sabaatiton.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.prideno.sabaatiton.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.prideno.sabaatiton.audio.action.NEXT";
	private static final String EXTRA = "com.prideno.sabaatiton.extra.";
	private static final String BROADCAST = "com.prideno.sabaatiton.broadcast.";
	private static final String CHANNEL_ID = "audio_player";

	/** The running instance, for the hooks the playlist managers call from their worker threads. */
	private static volatile AudioService instance;

	/**
	 * Track to play once a download-and-play request gets its playlist. Every hand-over of a
	 * playlist resets it to 0 and calls setAutoPlay(false), which drops the request.
	 */
	public int startIndex;
	private boolean autoPlay;
	private String pendingPlaylistId;

	// Read by the screens' CacheSyncTask off the main thread, hence volatile.
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	/** The playlist currentItem was started from: the same uri in another section's playlist is another track. */
	private Playlist currentPlaylist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile boolean streaming;

	private MediaPlayer player;
	private boolean prepared;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// A track cached in an earlier run is played from its file even before AudioCacheService runs.
		AudioCacheMap.setDirectory(this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		if(instance == this) instance = null;
		releasePlayer();
		super.onDestroy();
	}

	/** Binds whatever the action: START, and PLAY when a screen binds with it. */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		Playlist p = playlist;
		if(ACTION_PLAY.equals(action)) {
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// Download and play: a playlist this service does not hold is loaded by its manager
			// first, and onPlaylistLoaded plays the track.
			if(id != null && (p == null || !id.equals(p.id))) {
				requestPlaylist(id, index, (PendingIntent)intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
			} else {
				play(index);
			}
		} else if(ACTION_PAUSE.equals(action)) {
			pause();
		} else if(ACTION_STOP.equals(action)) {
			stop();
		} else if(ACTION_PREVIOUS.equals(action) && p != null) {
			p.previous();
			startTrack(p.getCurrentIndex());
		} else if(ACTION_NEXT.equals(action) && p != null) {
			p.next(Playlist.AdvanceReason.MANUAL);
			startTrack(p.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by the playlist managers on their worker threads right after a playlist was read. If
	 * it is the playlist a download-and-play request waits for, its track is played.
	 */
	public static void onPlaylistLoaded(final Playlist p) {
		final AudioService service = instance;
		if(service == null || p == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.playLoaded(p);
			}
		});
	}

	/**
	 * Called by the playlist managers with the playlist an expansion supersedes. The service keeps
	 * playing it; the owning screen hands the expanded one over on PLAYLIST_EXPANDED.
	 */
	public static void onPlaylistExpanded(Playlist p) {
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes from the network rather than from a local file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** True once the current track is prepared, so its duration and position are known. */
	public boolean hasTrack() {
		return prepared;
	}

	/** The current track's title, else its uri. */
	public String getNowPlayingText() {
		AudioItem item = currentItem;
		if(item == null) return getString(R.string.no_track);
		return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
	}

	/** Milliseconds, or -1 when no track is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, or -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Ignored while no track is prepared. POSITION_CHANGED follows when the seek completes. */
	public void seekTo(int ms) {
		if(prepared) player.seekTo(ms);
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist p = playlist;
		return (p != null) ? p.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist p = playlist;
		if(p != null) p.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist p = playlist;
		return (p != null) ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	private void requestPlaylist(String id, int index, PendingIntent loadIntent) {
		if(loadIntent == null) return;
		pendingPlaylistId = id;
		startIndex = index;
		autoPlay = true;
		try {
			loadIntent.send();
		} catch(PendingIntent.CanceledException e) {
			autoPlay = false;
		}
	}

	private void playLoaded(Playlist p) {
		if(!autoPlay || !pendingPlaylistId.equals(p.id)) return;
		playlist = p;
		play(startIndex);
	}

	/**
	 * Plays track index, or the current one when index is not valid. A paused current track of the
	 * same playlist resumes, and one that is already preparing or playing goes on.
	 */
	private void play(int index) {
		autoPlay = false;
		Playlist p = playlist;
		if(p != null && !p.isValidIndex(index)) index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
		AudioItem item = (p != null) ? p.getItem(index) : null;
		if(item != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)
				&& p.isSamePlaylist(currentPlaylist)) {
			if(state == PlaybackState.Paused) resume();
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		releasePlayer();
		Playlist p = playlist;
		if(p == null || !p.isValidIndex(index)) {
			stop();
			return;
		}
		AudioItem item = p.getItem(index);
		p.setCurrentIndex(index);
		currentItem = item;
		currentPlaylist = p;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if(item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(assetPath(p.folder, item.uri));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			} else {
				setRemoteSource(player, item);
			}
			player.prepareAsync();
		} catch(IOException | IllegalArgumentException e) {
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	/** Folder "tracks" and uri "a.ogg" give "tracks/a.ogg"; no folder leaves the uri. */
	static String assetPath(String folder, String uri) {
		return (folder == null || folder.length() == 0) ? uri : folder + "/" + uri;
	}

	/** Chooses where a remote item is played from: its file in the offline cache, else its URL, streamed. */
	private void setRemoteSource(MediaPlayer mp, AudioItem item) throws IOException {
		String cached = AudioCacheMap.buildFilePath(item.uri);
		streaming = !new File(cached).exists();
		mp.setDataSource(streaming ? item.uri : cached);
	}

	private void resume() {
		if(prepared) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			// Paused while it was still preparing: onPrepared starts it.
			setState(PlaybackState.Preparing);
		}
	}

	private void pause() {
		if(state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if(state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/** ERROR goes out after Stopped, whose receivers blank the title. */
	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, getNowPlayingText())));
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist p = playlist;
		if(p != null) p.playerState = newState;
		if(newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			startForeground(R.id.audio_player_notification, buildNotification(p));
		} else {
			stopForeground(true);
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
	}

	/** A tap opens the screen that owns the playlist: the playlist id is its class name. */
	private Notification buildNotification(Playlist p) {
		Intent open = new Intent().setClassName(this, p.id).putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(mp != player) return;
		prepared = true;
		// Paused while it prepared: it stays paused until PLAY.
		if(state == PlaybackState.Paused) return;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on as the repeat mode says; an index of -1 means the end, and the service stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist p = playlist;
		if(p != null) p.next(Playlist.AdvanceReason.AUTOMATIC);
		startTrack((p != null) ? p.getCurrentIndex() : -1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
	}
}
