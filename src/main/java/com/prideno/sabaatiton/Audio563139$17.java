/*
 * Receives fetched track info for one audio item, copies it into the owner's track-info fields,
 * then opens dialog 2; a null info leaves artist, album and year blank.
 */
package com.prideno.sabaatiton;

final class Audio563139$17 implements TrackInfoListener
{
    final Audio563139 owner;
    final AudioItem audioItem;

    Audio563139$17(Audio563139 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The fields are filled first, so the dialog
     * opens with the current values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        // Clearing the task and the pending item marks the lookup as finished.
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.audioItem.title;

        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is blanked whatever info holds, and the scroll position resets to
        // the top.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
