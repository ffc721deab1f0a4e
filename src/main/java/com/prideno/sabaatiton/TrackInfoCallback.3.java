package com.prideno.sabaatiton;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio563141 activity;
	final AudioItem track;

	TrackInfoCallback(Audio563141 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	/**
	 * Runs when track info arrives. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.trackInfoTitle = track.title;
		// Null info leaves artist, album and year empty instead of null.
		if (info != null) {
			activity.trackInfoArtist =info.artist;
			activity.trackInfoAlbum =info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist =
				activity.trackInfoAlbum =
				activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;

		// The fields are populated before prepareTrackInfo and before the dialog is shown.
		activity.populateTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}

}
