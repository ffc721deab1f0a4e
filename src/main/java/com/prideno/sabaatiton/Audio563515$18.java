/*
 * Opens dialog 2 with only the item's title and description, and empty strings for every other
 * field, after closing dialog 3 and clearing the pending task and item.
 */
package com.prideno.sabaatiton;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio563515 audio;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio563515 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
