package com.prideno.sabaatiton;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A section's tracks, the current track and the play order. Playlists are made by a
 * {@link PlaylistExpander} or read back by a {@link PlaylistLoader}.
 * <p/>
 * equals is not overridden: two playlists are equal only when they are the same object, while
 * {@link #isSamePlaylist} tells whether they are the same playlist by id.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the next track. AUTOMATIC: a track ended. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum PlaylistSource { AUTOMATIC }

	/** The class name of the activity that owns the playlist. */
	public String id;
	/** The key string, "AudioNNNNNN/playlist_..."; the part before "/" is the asset folder. */
	public String name;
	public String folder;
	public PlaylistSource source;
	public String description;
	public String author;
	public String category;
	public String artwork;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	int currentIndex = -1;
	/** Item positions in shuffled play order; made on the first need under SHUFFLE. */
	private int[] shuffledOrder;
	private static final Random random = new Random();

	private Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	/** The position of this very item, or -1. */
	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** True when other is this playlist by id; false for null. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True when other plays these tracks in this play order, which only the same instance does: a
	 * copy that was loaded or expanded again has its own order.
	 */
	public boolean hasSameTracks(Playlist other)
	{
		return other == this;
	}

	/** Called before the activities compare playlists; nothing needs preparing. */
	public static void prepare()
	{
	}

	/** True when a track type is "playlist": the list needs the network and goes through the manager. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		for (String type : context.getResources().getStringArray(typesResId)) {
			if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** A new random play order; item positions and the current index stay. */
	public void shuffle()
	{
		int n = items.size();
		shuffledOrder = new int[n];
		for (int i = 0; i < n; i++) {
			int j = random.nextInt(i + 1);
			shuffledOrder[i] = shuffledOrder[j];
			shuffledOrder[j] = i;
		}
	}

	private int[] playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffledOrder == null || shuffledOrder.length != items.size()) {
				shuffle();
			}
			return shuffledOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionIn(int[] order, int index)
	{
		for (int k = 0; k < order.length; k++) {
			if (order[k] == index) {
				return k;
			}
		}
		return -1;
	}

	/** Moves to the next track of the play order; a track that ends under ONE_TRACK plays again. */
	public void next(AdvanceReason reason)
	{
		if (!(reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
			move(1);
		}
	}

	public void previous()
	{
		move(-1);
	}

	/**
	 * One step along the play order, or to its first track from no track. Past either end it wraps,
	 * except under repeat OFF: after the last there is no current track (-1), before the first it
	 * stays at the first.
	 */
	private void move(int step)
	{
		int[] order = playOrder();
		if (order.length == 0) {
			return;
		}
		int k = positionIn(order, currentIndex);
		if (k == -1) {
			currentIndex = order[0];
		} else if (k + step >= 0 && k + step < order.length) {
			currentIndex = order[k + step];
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = order[(k + step + order.length) % order.length];
		} else if (step > 0) {
			currentIndex = -1;
		}
	}

	/** The state of an expander or a loader, set to CANCELLED from another thread to stop it. */
	abstract static class Task {
		public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** Work that ends keeps a cancel that came meanwhile. */
		void finish()
		{
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
		}
	}

	/**
	 * Builds a playlist from the four string arrays of a section. A "playlist" entry is an M3U
	 * file on the web, fetched here; each of its entries becomes a live stream item, titled by its
	 * #EXTINF line when it has one. Runs on a worker thread; {@link #cancel} may come from another.
	 */
	public static class PlaylistExpander extends Task {
		public String id;
		public String name;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentIndex = -1;
		public String description;
		public String author;
		public String category;
		public String artwork;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private boolean failed;

		/** The activities' form; the context is not kept, fromResources takes its own. */
		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (isCancelled()) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length && !failed && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
				if (type == AudioItem.Type.PLAYLIST) {
					failed = !addStreams(files[i], titles[i], descriptions[i]);
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			finish();
			return this;
		}

		private boolean addStreams(String url, String title, String description)
		{
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String entryTitle = null;
				String line;
				while (!isCancelled() && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// "#EXTINF:-1,Title": the title follows the first comma and may hold more.
						int comma = line.indexOf(',');
						entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						boolean titled = entryTitle != null && entryTitle.length() > 0;
						items.add(new AudioItem(line, titled ? entryTitle : title, description, AudioItem.Type.STREAM));
						entryTitle = null;
					}
				}
				reader.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/** The playlist, or null when a "playlist" entry could not be fetched or it was cancelled. */
		public Playlist build()
		{
			if (failed || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.folder = (name != null && name.indexOf('/') >= 0) ? name.substring(0, name.indexOf('/')) : null;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.currentIndex = currentIndex;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, with the time of saving, and reads it
	 * back. The managers read {@link #timestamp} after {@link #load} and call {@link #toPlaylist}
	 * only when the file is young enough.
	 */
	public static class PlaylistLoader extends Task {

		public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED }

		/** When the file was saved, in epoch milliseconds; set by load. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;
		private boolean failed;

		/** A loader that reads a file. */
		public PlaylistLoader()
		{
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, one that is no playlist fails. */
		public void load(Context context, String filename) throws IOException
		{
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
				try {
					String line;
					while (!isCancelled() && (line = reader.readLine()) != null) {
						text.append(line).append('\n');
					}
				} finally {
					reader.close();
				}
				if (!isCancelled()) {
					json = new JSONObject(text.toString());
					timestamp = json.getLong("timestamp");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				finish();
			}
		}

		/** True when the file was read but held no playlist. */
		public boolean hasFailed()
		{
			return failed;
		}

		/** The playlist that load read, or null when it is no playlist. */
		public Playlist toPlaylist(Context context)
		{
			try {
				List<AudioItem> items = new ArrayList<AudioItem>();
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
							AudioItem.Type.valueOf(o.getString("type")));
					item.artist = string(o, "artist");
					item.album = string(o, "album");
					item.year = string(o, "year");
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = string(json, "id");
				result.name = string(json, "name");
				result.folder = string(json, "folder");
				result.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.description = string(json, "description");
				result.author = string(json, "author");
				result.category = string(json, "category");
				result.artwork = string(json, "artwork");
				return result;
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
				return null;
			}
		}

		private static String string(JSONObject o, String key)
		{
			return o.isNull(key) ? null : o.optString(key);
		}

		/** Writes the playlist and the time of saving; an absent value is left out of the file. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
						.put("source", playlist.source == null ? null : playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("description", playlist.description).put("author", playlist.author)
						.put("category", playlist.category).put("artwork", playlist.artwork)
						.put("items", array);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finish();
			}
		}
	}
}
