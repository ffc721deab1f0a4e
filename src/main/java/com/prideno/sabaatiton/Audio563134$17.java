/*
 * Handles track info that arrives for an AudioItem by clearing the activity's task and pending
 * item, filling its track-info fields and showing dialog 2 after removing dialog 3.
 */
package com.prideno.sabaatiton;

final class Audio563134$17
    implements TrackInfoListener
{

    final Audio563134 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings, as in the runnable in
        // Audio563134$18.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because this path fills in only item and tag
        // data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position resets so the dialog opens at the top for each new item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio563134$17(Audio563134 audio563134, AudioItem audioitem)
    {
        activity = audio563134;
        item = audioitem;
    }
}
