/*
 * Handles the result of a track-info lookup for one AudioItem. It removes dialog 3, clears the
 * owner's task references and fills the owner's trackInfo fields from the item, and from the
 * TrackInfo when one is given. It then marks track info as shown and opens dialog 2.
 */
package com.prideno.sabaatiton;

final class Audio563046$17 implements TrackInfoListener {
    final Audio563046 owner;
    final AudioItem item;
    
    Audio563046$17(Audio563046 audio563046Activity, AudioItem audioItem) {
        this.owner = audio563046Activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
    	owner.trackInfoTitle = item.title;
    	if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
}
