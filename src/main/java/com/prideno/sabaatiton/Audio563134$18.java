/*
 * Shows the track-info dialog for an AudioItem with only its title and description, and clears the
 * same activity state that Audio563134$17 clears when no track info arrives.
 */
package com.prideno.sabaatiton;

final class Audio563134$18
    implements Runnable
{

    final Audio563134 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, and metadataTask and pendingTrackItem are cleared, so the
        // activity holds no task or pending item afterwards.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio563134$18(Audio563134 audio563134, AudioItem audioitem)
    {
        activity = audio563134;
        item = audioitem;
    }
}
