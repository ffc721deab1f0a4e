/*
 * Does what TrackInfoCallback does for a null result: removes dialog 3, clears the pending task
 * and item, takes title and description from the item with other fields empty, and shows dialog 2
 * scrolled to the top.
 */
package com.prideno.sabaatiton;

final class TrackInfoReset implements Runnable
{
	final Audio563014	audio;
	final AudioItem	item;

	TrackInfoReset(Audio563014 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
