package com.prideno.sabaatiton;

/**
 * Shows the track dialog using only the title and description, with no lookup.
 */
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
		activity.clearTrackInfo();
		// Here prepareTrackInfo runs before the fields are filled, the reverse of
		// TrackInfoCallback.
		activity.prepareTrackInfo();
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.populateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
