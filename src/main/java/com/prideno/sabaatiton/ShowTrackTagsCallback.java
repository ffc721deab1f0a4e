/*
 * Fills the activity's track-info fields from a tag lookup and shows dialog 2, after closing
 * dialog 3 and clearing the pending task and item, as ShowTrackDialogRunnable does.
 */
package com.prideno.sabaatiton;

final class ShowTrackTagsCallback implements TrackInfoListener {
	final Audio563141 activity;
	final AudioItem track;

	ShowTrackTagsCallback(Audio563141 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);

		activity.metadataTask = null;
		activity.pendingTrackItem = null;

		activity.trackInfoTitle = track.title;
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

		// The fields are populated before the dialog is shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
