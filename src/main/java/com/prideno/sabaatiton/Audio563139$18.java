/*
 * Opens track dialog 2 for one audio item without any fetched metadata, after closing dialog 3 and
 * clearing the pending lookup.
 */
package com.prideno.sabaatiton;

final class Audio563139$18 implements Runnable
{
    final Audio563139 owner;
    final AudioItem audioItem;

    Audio563139$18(Audio563139 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * This shows the track dialog with only the title and description. Every other field is
     * blanked.
     */
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Same reset as the track-info listener, so the owner's state matches whichever path
        // opened the dialog.
        this.owner.metadataTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
