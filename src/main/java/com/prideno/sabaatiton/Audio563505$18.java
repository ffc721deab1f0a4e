/*
 * Runnable that clears the outer object's pending track lookup and shows dialog 2 with only the
 * item's title and description, leaving the other track-info fields empty and scrolled to the top.
 */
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

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
