package com.prideno.sabaatiton;

final class Audio563505$18
implements Runnable
{
	final Audio563505 outer;
	final AudioItem item;

	Audio563505$18(Audio563505 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * Same outcome as a track-info result with no info: only the title and description come from
	 * the item, and the other fields are blank.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio563505.access$5300(outer);
		Audio563505.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio563505.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
