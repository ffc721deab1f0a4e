/*
 * Runs the same user-level tests once per section screen class, looking up each section's strings
 * and track arrays by resource name built from the class's simple name. Before each test Host
 * starts the stub server, opens the section from HomeActivity and stops the server again, so only
 * tests that call host.server() reach it afterwards. The helpers find list rows, views and menu
 * items and click them, each click followed by host.settle before anything is checked. Broadcasts
 * helpers collect the broadcasts a test listens for, and actions() drains the action names Host
 * records in host.delivered.
 */
package com.prideno.sabaatiton;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, run as a user runs them on every section screen: each test starts
 * at the home screen, taps the section and works the screen through its views, menus and track
 * menu, while {@link Host} plays the system. Each section's own data comes from its resources
 * (AudioNNNNNN_activity_title, AudioNNNNNN_track_*).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class SectionJobsTest {
	/**
	 * Prefix of the app-wide broadcasts, such as STATE_CHANGED, that the player tests listen for.
	 */
	private static final String BROADCAST = "com.prideno.sabaatiton.broadcast.";
	/** The stations of stubs/server/files/radio.m3u, which each section's "playlist" track names. */
	private static final List<String> STATIONS = Arrays.asList("Stub Radio", "Stub Radio, second mount");

	/**
	 * Each run is labelled with its screen class, and each class is one section under test.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio561133.class },
				{ Audio561135.class },
				{ Audio563014.class },
				{ Audio563041.class },
				{ Audio563046.class },
				{ Audio563052.class },
				{ Audio563133.class },
				{ Audio563134.class },
				{ Audio563137.class },
				{ Audio563139.class },
				{ Audio563141.class },
				{ Audio563505.class },
				{ Audio563515.class },
				{ Audio563516.class },
		});
	}

	private final String section;
	private Host host;
	/**
	 * Controller of the screen from the latest open; reopen and the device-turning test drive the
	 * lifecycle through it, and screen has to be fetched from it again after a recreate.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public SectionJobsTest(Class<? extends Activity> screenClass) {
		// Only the simple name is kept; it is the prefix of the section's resource names, e.g.
		// Audio563133 gives Audio563133_activity_title.
		section = screenClass.getSimpleName();
	}

	@Before
	public void openTheSection() throws Exception {
		host = new Host();
		// The server is up while the screen first opens, so the first visit can expand the
		// playlist from the radio list, as the expansion test's LOAD then EXPAND shows.
		host.server();
		open();
		// Other builds use the port too: the tests that need the server start it again.
		host.stopServer();
	}

	@After
	public void close() {
		host.close();
	}

	private void open() throws Exception {
		// The section is reached from a fully set-up HomeActivity by its title string; the
		// controller returned is the section screen's.
		controller = host.open(Robolectric.buildActivity(HomeActivity.class).setup().get(), string(section + "_activity_title"));
		screen = controller.get();
	}

	private void reopen() throws Exception {
		// The old screen is paused, stopped and destroyed and the host settled before the new one
		// opens, as a later visit would find it.
		controller.pause().stop().destroy();
		host.settle();
		open();
	}

	private String string(String name) {
		// Looked up by name at run time because each section has its own resource.
		return host.app.getString(host.app.getResources().getIdentifier(name, "string", host.app.getPackageName()));
	}

	private String[] tracks(String array) {
		// The arrays are named section plus _track_ plus titles, files, descriptions or types, and
		// are parallel by index.
		return host.app.getResources().getStringArray(
				host.app.getResources().getIdentifier(section + "_track_" + array, "array", host.app.getPackageName()));
	}

	/** The value in array of the section's first track of the type (asset, file, stream). */
	private String track(String type, String array) {
		// indexOf picks the first track of the type, e.g. with types {asset, file, stream},
		// track("file", "titles") gives the second title.
		return tracks(array)[Arrays.asList(tracks("types")).indexOf(type)];
	}

	private List<String> rows() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		// Only the children the RecyclerView has attached are read, so rows lists what is laid
		// out, not the whole adapter.
		for(int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i).findViewById(R.id.row_title)));
		return titles;
	}

	private View row(String title) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The title's position in rows equals its child index because both walk the same children;
		// for an unknown title indexOf gives -1 and getChildAt returns null.
		return list.getChildAt(rows().indexOf(title));
	}

	private void click(View view) {
		// Clicking a view that is not shown fails the test, so clicks only reach what a user could
		// tap, and settle lets the click's effects finish before any check.
		assertTrue(view.isShown());
		view.performClick();
		host.settle();
	}

	private void click(int id) {
		click(screen.findViewById(id));
	}

	private Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void select(int id) {
		// The item must be visible; performIdentifierAction runs its action without opening the
		// overflow menu.
		assertTrue(menu().findItem(id).isVisible());
		menu().performIdentifierAction(id, 0);
		host.settle();
	}

	private String title() {
		return text(screen.findViewById(R.id.track_title));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The track-info dialog, once the lookup has filled it in. */
	private Dialog trackInfo() throws InterruptedException {
		// The dialog counts as ready only once it is showing and holds title_text; assertTrue
		// fails the test if waitFor gives false.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		return ShadowDialog.getLatestDialog();
	}

	private static String state(String name) {
		// Line form of a STATE_CHANGED broadcast as Broadcasts reports it; these tests only expect
		// player type 0.
		return "STATE_CHANGED PLAYER_TYPE=0 STATE=" + name;
	}

	@Test
	public void homeOpensTheSectionAndUpReturns() {
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals(string(section + "_activity_title"), toolbar.getTitle());
		// Up is the toolbar's button.
		for(int i = 0; i < toolbar.getChildCount(); i++) {
			// Every ImageButton child of the toolbar is clicked, and the up button is among them.
			if(toolbar.getChildAt(i) instanceof ImageButton) click(toolbar.getChildAt(i));
		}
		// Up has to start HomeActivity and finish the section screen.
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void thePlaylistIsExpandedSavedLoadedLaterAndRefreshed() throws Exception {
		List<String> expected = new ArrayList<String>();
		// Each track whose type is playlist, in any case, is replaced in place by the stub's two
		// stations, so the expected rows keep the arrays' order with the stations spliced in.
		for(int i = 0; i < tracks("types").length; i++) {
			if(tracks("types")[i].equalsIgnoreCase("playlist")) expected.addAll(STATIONS);
			else expected.add(tracks("titles")[i]);
		}
		assertEquals(expected, rows());
		// The first visit sent LOAD and then EXPAND, in that order.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), actions());
		String saved = new String(Files.readAllBytes(host.app.getFileStreamPath(section + "_playlist.json").toPath()),
				StandardCharsets.UTF_8);
		// The saved file is JSON holding the second station's name, so the expanded list, not only
		// the section's arrays, was written.
		assertTrue(saved, saved.startsWith("{") && saved.contains(STATIONS.get(1)));

		// Later, with no network, the saved list is loaded.
		reopen();
		assertEquals(expected, rows());
		// The second visit has no server, so the rows can only come from the saved file, and no
		// EXPAND is sent.
		assertFalse(actions().contains("EXPAND"));

		// Refresh expands again, with the spinner in its place meanwhile, and shows the server's new stations.
		host.server();
		Path m3u = Paths.get("stubs/server/files/radio.m3u");
		// The original radio list is kept so the finally block restores it even when an assertion
		// fails, since every run reads this file.
		byte[] stations = Files.readAllBytes(m3u);
		try {
			// A refresh that puts a station before the playing one keeps the playing row marked.
			click(row(STATIONS.get(1)));
			// The new list puts Early Find before the old stations by cutting the #EXTM3U header
			// off the old text and writing a new header and entry ahead of it.
			Files.write(m3u, ("#EXTM3U\n#EXTINF:-1,Early Find\nhttp://localhost:8765/early\n"
					+ new String(stations, StandardCharsets.UTF_8).substring("#EXTM3U\n".length())).getBytes(StandardCharsets.UTF_8));
			menu().performIdentifierAction(R.id.refresh, 0);
			host.settle();
			assertEquals(host.app.getString(R.string.state_playing), text(row(STATIONS.get(1)).findViewById(R.id.row_state)));
			// Drains the actions of this first refresh so the later check sees only the second.
			actions();

			// This list has one station only, so one old station row has to go and the other is
			// renamed.
			Files.write(m3u, "#EXTM3U\n#EXTINF:-1,Fresh Find\nhttp://localhost:8765/live\n".getBytes(StandardCharsets.UTF_8));
			menu().performIdentifierAction(R.id.refresh, 0);
			// Checked before settling: while expanding, the refresh item carries an action view,
			// and after settling it has none.
			assertNotNull(menu().findItem(R.id.refresh).getActionView());
			host.settle();
		} finally {
			Files.write(m3u, stations);
		}
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(Arrays.asList("EXPAND"), actions());
		// One station remains, so the second station's row is dropped and the first takes the new
		// title, e.g. [Tone, Stub Radio, Stub Radio, second mount] becomes [Tone, Fresh Find].
		expected.removeAll(STATIONS.subList(1, 2));
		expected.set(expected.indexOf(STATIONS.get(0)), "Fresh Find");
		assertEquals(expected, rows());

		// A saved file that holds no playlist is reported as a loading error.
		controller.pause().stop().destroy();
		host.settle();
		// Overwritten while no screen is open, so the next visit has to load this text.
		Files.write(host.app.getFileStreamPath(section + "_playlist.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		// Registered before open so the broadcast sent while opening is caught; its name carries
		// the section.
		Broadcasts notLoaded = new Broadcasts(host.app, "com.prideno.sabaatiton." + section + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		open();
		String heard = notLoaded.take().toString();
		assertTrue(heard, heard.contains("STATUS=ERROR_LOADING"));
	}

	/** The last part of the actions delivered since the last call. */
	private List<String> actions() {
		List<String> actions = new ArrayList<String>();
		// Keeps the part after the last dot, e.g. a.b.LOAD gives LOAD, and clears the record so
		// the next call sees only newer actions.
		for(String action : host.delivered) actions.add(action.substring(action.lastIndexOf('.') + 1));
		host.delivered.clear();
		return actions;
	}

	@Test
	public void playByPlayAndByRow() {
		Broadcasts states = new Broadcasts(host.app, BROADCAST + "STATE_CHANGED");
		click(R.id.play);
		// Play with no track chosen starts the first row, passing through Preparing to Playing.
		assertEquals(Arrays.asList(state("Preparing"), state("Playing")), states.take());
		assertEquals(rows().get(0), title());

		String song = track("file", "titles");
		click(row(song));
		assertEquals(Arrays.asList(state("Preparing"), state("Playing")), states.take());
		assertEquals(song, title());
		// The track's total reads 1:00, and the seekbar's maximum is the same length,
		// Host.TRACK_MS.
		assertEquals("1:00", text(screen.findViewById(R.id.time_total)));
		assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(screen.findViewById(R.id.pause).isShown());
		assertFalse(screen.findViewById(R.id.play).isShown());
		assertEquals(host.app.getString(R.string.state_playing), text(row(song).findViewById(R.id.row_state)));
		// A notification naming the track keeps the player in the foreground.
		Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
		assertEquals(song, notification.extras.getString(Notification.EXTRA_TITLE));
		assertFalse(shadowOf(host.audioService).isForegroundStopped());
	}

	@Test
	public void pauseResumeSeekPreviousNextAndStop() {
		Broadcasts states = new Broadcasts(host.app, BROADCAST + "STATE_CHANGED");
		// Starts on the second row so next and previous both have a neighbour without wrapping.
		click(row(rows().get(1)));
		// Drops the start-up states so each check below sees only what its own click caused.
		states.take();
		click(R.id.pause);
		assertEquals(Arrays.asList(state("Paused")), states.take());
		assertTrue(screen.findViewById(R.id.play).isShown());
		click(R.id.play);
		assertEquals(Arrays.asList(state("Playing")), states.take());
		assertTrue(screen.findViewById(R.id.pause).isShown());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag does, fromUser true, at 30000 ms, which reads 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals("0:30", text(screen.findViewById(R.id.time_current)));

		click(R.id.next);
		assertEquals(rows().get(2), title());
		click(R.id.prev);
		assertEquals(rows().get(1), title());

		click(R.id.stop);
		// Next and previous each start a track again, so each adds Preparing and Playing before
		// the final Stopped.
		assertEquals(Arrays.asList(state("Preparing"), state("Playing"), state("Preparing"), state("Playing"), state("Stopped")),
				states.take());
		click(R.id.play);
		// Stop from the toolbar menu has to behave like the stop button.
		select(R.id.stop);
		assertEquals(Arrays.asList(state("Preparing"), state("Playing"), state("Stopped")), states.take());
		assertTrue(screen.findViewById(R.id.play).isShown());
		assertEquals("0:00", text(screen.findViewById(R.id.time_current)));
		// Stopping ends the foreground state that the playing notification held.
		assertTrue(shadowOf(host.audioService).isForegroundStopped());
	}

	@Test
	public void shuffleAndRepeatPersistAndNextFollowsThem() throws Exception {
		// Each tap on the repeat indicator steps the mode, first to the current song, then to all
		// songs, and a toast names each step.
		click(R.id.indicator_repeat);
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		// After a new visit the modes are still set and appear as checked menu items.
		reopen();
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		// Shuffled, each track plays once a round; repeating all, the next round follows.
		List<String> round = new ArrayList<String>();
		// One more next than there are rows: the first round holds each title once, and the extra
		// step starts the next round, which with repeat all begins with the same title.
		for(int i = 0; i <= rows().size(); i++) {
			click(R.id.next);
			round.add(title());
		}
		assertEquals(new HashSet<String>(rows()), new HashSet<String>(round.subList(0, rows().size())));
		assertEquals(round.get(0), round.get(rows().size()));

		select(R.id.shuffle_mode_off);
		select(R.id.repeat_mode_off);
		// With both modes off, next from the last row ends playback: the title is empty and play
		// is shown again.
		click(row(rows().get(rows().size() - 1)));
		click(R.id.next);
		assertEquals("", title());
		assertTrue(screen.findViewById(R.id.play).isShown());
	}

	@Test
	public void trackInfoShowsStreamFiguresAndAssetTags() throws Exception {
		StubServer server = host.server();
		// The stub server reports this song title and bitrate for its stream, and the dialog has
		// to show both.
		server.songTitle = "Harbour - Song, live";
		server.bitrate = 128;
		String live = track("stream", "titles");
		host.trackMenu(row(live), R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		String nl = System.getProperty("line.separator");
		// The title view holds the track title, a blank line, then the stream's song title, joined
		// with the platform line separator.
		assertEquals(live + nl + nl + server.songTitle, text(info.findViewById(R.id.title_text)));
		String figures = text(info.findViewById(R.id.shoutcast_text));
		assertTrue(figures, figures.contains(host.app.getString(R.string.metadata_status_online))
				&& figures.contains(host.app.getString(R.string.metadata_bitrate, 128))
				&& figures.contains(host.app.getString(R.string.metadata_max_listeners, 32)));
		// button1 is the dialog's positive button.
		click(info.findViewById(android.R.id.button1));

		// Every asset the retriever opens has these tags; a screen shows the ones it shows.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		String[] tags = { "Tone tag", "Harbour band", "Harbour album", "2001" };
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
		for(int i = 0; i < keys.length; i++) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), keys[i], tags[i]);
		String tone = track("asset", "titles");
		host.trackMenu(row(tone), R.string.audio_context_menu_track_info);
		info = trackInfo();
		// The title shown may be the section's track title or the title tag, since screens differ.
		assertTrue(text(info.findViewById(R.id.title_text)), Arrays.asList(tone, tags[0]).contains(text(info.findViewById(R.id.title_text))));
		assertEquals(track("asset", "descriptions"), text(info.findViewById(R.id.description_text)));
		int[] tagViews = { R.id.artist_text, R.id.album_text, R.id.year_text };
		for(int i = 0; i < tagViews.length; i++) {
			View tag = info.findViewById(tagViews[i]);
			// A tag view is checked only when it is visible, and then it must hold its tag.
			assertTrue(tag.getVisibility() != View.VISIBLE || text(tag).equals(tags[i + 1]));
		}
		// An asset has no stream figures, so that view is not visible.
		assertFalse(info.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
	}

	@Test
	public void shareFromTheMenuAndTheTrackMenu() {
		String song = track("file", "titles");
		click(row(song));
		select(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(host.app.getString(R.string.listening_to, song)) && text.contains(track("file", "files")));

		String tone = track("asset", "titles");
		host.trackMenu(row(tone), R.string.audio_context_menu_share);
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(host.app.getString(R.string.listening_to, tone), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundsAfterThePermissionSteps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Writing system settings starts out denied, so the screen has to ask for it.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		Broadcasts results = new Broadcasts(host.app, "com.prideno.sabaatiton.SetRingtoneService.RINGTONE_SET",
				"com.prideno.sabaatiton.SetRingtoneService.ERROR");
		String tone = track("asset", "titles");
		host.trackMenu(row(tone), R.string.audio_context_menu_ringtone);

		// The screen asks to change system settings, the user agrees and the system grants it.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.write_settings_permission_request), text(ask.findViewById(android.R.id.message)));
		click(ask.findViewById(android.R.id.button1));
		// The screen sends the user, for a result, to the system page for this app's
		// write-settings permission.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// The grant is set before the result arrives, so the screen finds the permission when it
		// checks on return.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.settle();
		// Then storage access, which the system asks the user for.
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant result is handed to the screen directly, as the system delivers it after the
		// user agrees.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();

		// With both permissions granted, these two requests go through with no further steps.
		host.trackMenu(row(tone), R.string.audio_context_menu_notification_sound);
		host.trackMenu(row(tone), R.string.audio_context_menu_alarm_sound);
		// A live stream can't be a sound.
		host.trackMenu(row(track("stream", "titles")), R.string.audio_context_menu_alarm_sound);
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Three successes for ringtone, notification and alarm sound; the live stream attempt
		// sends neither RINGTONE_SET nor ERROR.
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results.take());
		byte[] asset;
		// The asset is read from the folder named after the section, under its entry in the files
		// array.
		try(InputStream in = host.app.getAssets().open(section + "/" + track("asset", "files"))) {
			asset = in.readAllBytes();
		}
		for(int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			// Each default sound now has to hold exactly the asset's bytes.
			try(InputStream in = host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, type))) {
				assertArrayEquals(asset, in.readAllBytes());
			}
		}
	}

	@Test
	public void turningTheDeviceKeepsListModesAndTrackInfo() throws Exception {
		List<String> list = rows();
		// One tap sets repeat to the current song, which has to show as the checked
		// repeat_mode_single item after recreation.
		click(R.id.indicator_repeat);
		click(R.id.indicator_shuffle);
		String tone = track("asset", "titles");
		host.trackMenu(row(tone), R.string.audio_context_menu_track_info);
		String shown = text(trackInfo().findViewById(R.id.title_text));

		// recreate rebuilds the activity as a configuration change does; the list, modes and open
		// dialog have to survive, with the dialog owned by the new activity.
		controller.recreate();
		screen = controller.get();
		host.settle();
		assertEquals(list, rows());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		Dialog info = ShadowDialog.getLatestDialog();
		assertSame(screen, info.getOwnerActivity());
		assertTrue(info.isShowing());
		assertEquals(shown, text(info.findViewById(R.id.title_text)));

		// Turned while an asset's tags are still being read, before the playlist is back.
		PausedExecutorService lookups = new PausedExecutorService();
		// AsyncTasks now queue on this paused executor, so the tag lookup cannot finish until
		// runAll and the progress dialog is still up when the activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(lookups);
		host.trackMenu(row(tone), R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		controller.recreate();
		screen = controller.get();
		// Finishing the lookup after recreation must leave no progress dialog showing, and the
		// list must come back unchanged.
		lookups.runAll();
		host.settle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(list, rows());
	}
}
