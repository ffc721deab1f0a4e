/*
 * Fills the activity's track-info fields from a finished lookup, after removing dialog 3 and
 * clearing the pending task and item, then shows dialog 2 scrolled to the top. A null result
 * leaves artist, album and year empty.
 */
package com.prideno.sabaatiton;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem	item;
	final Audio563014	audio;
	
	TrackInfoCallback(Audio563014 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{	
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		
		audio.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
