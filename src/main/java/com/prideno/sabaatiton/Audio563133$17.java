/*
 * Shows track info for one AudioItem: it removes dialog 3, clears the pending task and item, fills
 * the trackInfo fields from the item and the TrackInfo, resets the scroll, and opens dialog 2.
 */
package com.prideno.sabaatiton;

final class Audio563133$17 implements TrackInfoListener {
	final Audio563133 audio;
	final AudioItem item;

	Audio563133$17(Audio563133 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
		// track are not kept.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
