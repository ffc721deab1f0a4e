package com.prideno.sabaatiton;

final class Audio563505$17 implements TrackInfoListener
{
	final Audio563505 outer;
	final AudioItem item;

	Audio563505$17(Audio563505 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * Closes dialog 3 and opens dialog 2 with this item's details. Every field is reassigned, so
	 * nothing from a previously shown track remains.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio563505.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked instead of keeping the previous
		// values.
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
		Audio563505.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio563505.access$5500(outer);
		outer.showDialog(2);
	}
}
