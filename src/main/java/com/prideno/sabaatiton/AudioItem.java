package com.prideno.sabaatiton;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. An asset's uri is relative to the playlist's folder; the
 * other types hold a web URL.
 */
public class AudioItem implements Parcelable {

	/** The track types of the string arrays, written in any case there. */
	public enum Type {
		/** A file under the app's assets. */
		ASSET,
		/** A remote audio file, which may be downloaded. */
		FILE,
		/** A live stream. */
		STREAM,
		/** A remote M3U file; the expander turns each of its entries into a STREAM item. */
		PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		static Type parse(String name)
		{
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same as no real item: it has no uri. */
	public static AudioItem empty()
	{
		return new AudioItem(null, null, null, null);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isDownloadable()
	{
		return type == Type.FILE;
	}

	/** A web URL is worth appending to shared text; an asset's path is not. */
	public boolean hasShareableUri()
	{
		return type != null && !isAsset();
	}

	/** Same track when the uris match; identity does not survive a Parcel. */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = (type == null) ? null : Type.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
