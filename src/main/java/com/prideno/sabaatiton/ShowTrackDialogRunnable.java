/*
 * Swaps the waiting dialog 3 for info dialog 2 using only the track's own title and description.
 * It clears the pending task and item, blanks artist, album, year and shoutcast, and resets the
 * scroll position so the dialog opens at the top.
 */
package com.prideno.sabaatiton;

final class ShowTrackDialogRunnable implements Runnable {
	final Audio563141 activity;
	final AudioItem track;

	ShowTrackDialogRunnable(Audio563141 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
