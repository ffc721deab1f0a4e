/*
 * Builds AudioService directly in Robolectric and sends it intents by calling onStartCommand, so
 * no system delivery is involved. The shadow media player treats every source as a one-second clip
 * except BROKEN, which throws on load. Broadcasts records the four player broadcasts and runs the
 * main looper on each take. The tests check the broadcast sequences and the service state through
 * play, pause, another playlist, next, stop and an unreadable track. They also cover what follows
 * the end of a track in each repeat mode, and a PLAY for an unloaded playlist that is loaded
 * through its manager first.
 */
package com.prideno.sabaatiton;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.prideno.sabaatiton.extra.";
	/**
	 * No server is started here; the shadow player never fetches these URLs.
	 */
	private static final String SONG = "http://localhost:8765/song.ogg";
	private static final String BROKEN = "http://localhost:8765/broken.ogg";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Broadcasts broadcasts;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The test plays the media framework: every source is a one-second clip, except BROKEN.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// addException makes loading that data source throw the given IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreadable"));
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		// Only these four actions are recorded; any other broadcast is ignored.
		broadcasts = new Broadcasts(app, "com.prideno.sabaatiton.broadcast.STATE_CHANGED",
				"com.prideno.sabaatiton.broadcast.TRACK_CHANGED", "com.prideno.sabaatiton.broadcast.NOW_PLAYING_TEXT_CHANGED",
				"com.prideno.sabaatiton.broadcast.ERROR");
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** Section 563133's asset track and its remote file, or else the given remote files. */
	private static Playlist playlist(String... files) {
		// With no arguments, it builds a two-track playlist: the asset tone and the remote SONG.
		if(files.length == 0) files = new String[] {"tone.ogg", SONG};
		String[] types = new String[files.length];
		Arrays.fill(types, "file");
		// Only the first track can be an asset; every later one is typed "file".
		types[0] = files[0].startsWith("http") ? "file" : "asset";
		// The title array always has two entries, so a one-file playlist such as playlist(BROKEN)
		// takes "Lake tone" as its title.
		return new Playlist.PlaylistExpander("com.prideno.sabaatiton.Audio563133", "Audio563133/playlist_1002395_794668_563133")
				.expand(files, new String[] {"Lake tone", "Lake song"}, new String[files.length], types).build();
	}

	private void send(String action, int trackIndex) {
		// Every call uses start id 1; -1 is passed with actions where the test names no track.
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
	}

	private static String state(String name) {
		// Broadcasts sorts extras by key, so PLAYER_TYPE comes before STATE in the recorded text.
		return "STATE_CHANGED PLAYER_TYPE=0 STATE=" + name;
	}

	@Test
	public void playPauseResumeNextStopAndAnUnreadableTrack() {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// A single take holds the whole sequence from Preparing to Playing, because the zero
		// preparation delay completes while the looper idles.
		assertEquals(Arrays.asList(state("Preparing"), "TRACK_CHANGED TRACK_INDEX=0", "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=Lake tone",
				state("Playing")), broadcasts.take());
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		// The notification keeps the service in the foreground and opens the playlist's screen.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification's intent targets a class named by the playlist's id.
		assertEquals(playlist.id, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList(state("Paused")), broadcasts.take());
		// Pausing takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList(state("Playing")), broadcasts.take());
		// The same uri in another section's playlist is that section's own track: it starts, paused here or not.
		send(service.getPauseAction(), -1);
		service.setPlaylist(new Playlist.PlaylistExpander("com.prideno.sabaatiton.Audio563134", "Audio563134/playlist_563134")
				.expand(new String[] {"tone.ogg"}, new String[] {"Garden tone"}, new String[1], new String[] {"asset"}).build());
		send(service.getPlayAction(), 0);
		// The pause is broadcast again, then the new playlist's track goes through the full
		// prepare sequence under its own title.
		assertEquals(Arrays.asList(state("Paused"), state("Preparing"), "TRACK_CHANGED TRACK_INDEX=0",
				"NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=Garden tone", state("Playing")), broadcasts.take());
		service.setPlaylist(playlist);

		// Back on the first playlist, next moves from index 0 to index 1.
		send(service.getNextAction(), -1);
		assertEquals(Arrays.asList(state("Preparing"), "TRACK_CHANGED TRACK_INDEX=1", "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=Lake song",
				state("Playing")), broadcasts.take());
		assertEquals(1, playlist.getCurrentIndex());
		// Track 1 is the http SONG, so playback counts as streaming.
		assertTrue(service.isStreaming());

		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList(state("Stopped")), broadcasts.take());
		assertFalse(service.hasTrack());
		// With no track loaded, the position reads -1.
		assertEquals(-1, service.getCurrentPosition());

		service.setPlaylist(playlist(BROKEN));
		send(service.getPlayAction(), 0);
		// The load failure ends in Stopped and an ERROR naming the track's title.
		assertEquals(Arrays.asList(state("Stopped"), "ERROR ERROR_MESSAGE=Unable to play Lake tone"), broadcasts.take());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		// The expected index after track 1 ends, by mode ordinal: -1, 1, 0 for the first, second
		// and third mode.
		int[] nextIndex = {-1, 1, 0};
		for(Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			Playlist playlist = playlist();
			playlist.repeatMode = mode;
			service.setPlaylist(playlist);
			send(service.getPlayAction(), 1);
			// 1001 ms is just past the one-second clip, so completion fires.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
			assertEquals(mode.name(), nextIndex[mode.ordinal()], playlist.getCurrentIndex());
			assertEquals(mode.name(), (mode == Playlist.RepeatMode.OFF) ? AudioService.PlaybackState.Stopped
					: AudioService.PlaybackState.Playing, service.getPlaybackState());
			// Stops before the next mode, so each mode starts from a clean state.
			send(service.getStopAction(), -1);
		}
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItThroughItsManagerAndThenPlays() throws IOException {
		Playlist saved = playlist();
		// Saves the playlist to the file the manager's load intent names.
		new Playlist.PlaylistLoader(saved).save(app, "Audio563133_playlist.json");
		Intent load = Audio563133_PlaylistManager.createLoadIntent(app, "Audio563133_playlist.json");
		Intent play = new Intent("com.prideno.sabaatiton.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", saved.id)
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio563133_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// The service has only fired the load intent, so it holds no playlist yet.
		assertNull(service.getPlaylist());

		// The system starts the manager with the load intent the service fired.
		Intent fired = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), fired.getAction());
		// Runs onHandleIntent synchronously on a fresh manager instance, standing in for the
		// system.
		Robolectric.buildService(Audio563133_PlaylistManager.class, fired).create().get().onHandleIntent(fired);
		// The result is discarded; take is called only to run the main looper so the load can
		// reach the service and playback can start.
		broadcasts.take();

		assertEquals(saved.id, service.getPlaylist().id);
		// The current index comes from the TRACK_INDEX of the original PLAY.
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
