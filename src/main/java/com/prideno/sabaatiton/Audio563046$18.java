/*
 * Fills the owner's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast empty, then removes dialog 3 and opens dialog 2. The result matches what
 * Audio563046$17 does for a null TrackInfo.
 */
package com.prideno.sabaatiton;

final class Audio563046$18 implements Runnable {
    final Audio563046 owner;
    final AudioItem item;
    
    Audio563046$18(Audio563046 audio563046Activity, AudioItem audioItem) {
        this.owner = audio563046Activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
