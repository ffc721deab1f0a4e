/*
 * Track-info callback bound to one Audio563516 instance and AudioItem; it closes dialog 3, clears
 * the pending metadata request, fills the trackInfo fields and opens dialog 2.
 */
package com.prideno.sabaatiton;

final class Audio563516$17 implements TrackInfoListener {
	final Audio563516 this$0;
	final AudioItem val$a;

	Audio563516$17(Audio563516 audio563516, AudioItem audioitem) {
		this$0 = audio563516;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$a.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		// Resets the scroll so the dialog opens at the top.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
