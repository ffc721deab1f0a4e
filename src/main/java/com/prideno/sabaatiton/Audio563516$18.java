/*
 * Fallback that opens dialog 2 for the captured item without fetched metadata: it closes dialog 3,
 * clears the pending request and shows only the item's title and description.
 */
package com.prideno.sabaatiton;

final class Audio563516$18 implements Runnable {
	final Audio563516 this$0;
	final AudioItem val$a;

	Audio563516$18(Audio563516 audio563516, AudioItem audioitem) {
		this$0 = audio563516;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
