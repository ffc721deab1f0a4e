/*
 * Copies the item's title and description, and artist, album and year from the received info, into
 * the Audio563515 fields, then replaces dialog 3 with dialog 2 scrolled to the top.
 */
package com.prideno.sabaatiton;

/**
 * Shows the track info dialog once the track info is loaded.
 *
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio563515 audio;
	final AudioItem item;
	TrackInfoLoadedListener(Audio563515 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with empty strings for artist, album and year.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// no track info available
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
	}
}
