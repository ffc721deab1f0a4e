/*
 * Track-info callback for one item that clears the outer object's pending lookup, fills its
 * track-info fields from the result, and then swaps dialog 3 for dialog 2.
 */
package com.prideno.sabaatiton;

final class Audio563505$17 implements TrackInfoListener
{
	final Audio563505 outer;
	final AudioItem item;

	Audio563505$17(Audio563505 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year beside the
		// item's own title and description.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
