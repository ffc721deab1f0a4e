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
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio563137.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result is shown as blank fields, so values from a previously shown item cannot
        // remain.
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
        // Always cleared, since this listener has no value to supply for it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio563137.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio563137.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio563137 outer;
    final AudioItem item;
}
