/*
 * Receives looked-up track info, clears the pending track-info request on the activity, fills its
 * track-info fields from the item and the result, and shows dialog 2 after removing dialog 3.
 */
package com.prideno.sabaatiton;

final class Audio563137$17
    implements TrackInfoListener
{

    Audio563137$17(Audio563137 aMainActivity, AudioItem aPlaylistItem)
    {
        outer = aMainActivity;
        item = aPlaylistItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, giving the same display as the
        // fallback Runnable for this item.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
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

    final Audio563137 outer;
    final AudioItem item;
}
