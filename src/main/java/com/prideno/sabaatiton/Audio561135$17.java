/*
 * When track info arrives, removes dialog 3, clears the pending metadata task, fills the owner's
 * track-info fields from the item and the result, and shows dialog 2.
 */
package com.prideno.sabaatiton;

final class Audio561135$17 implements TrackInfoListener
{
	final Audio561135	owner;
	final AudioItem item;

	Audio561135$17(
		final Audio561135	owner,
		final AudioItem item
		)
	{
		this.owner			= owner;
		this.item			= item;
	}

	@Override
	public final void onTrackInfo(
		final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll is reset so the dialog opens at the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
