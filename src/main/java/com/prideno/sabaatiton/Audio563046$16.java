/*
 * A download listener tied to one AudioItem: it passes downloaded metadata to the owner's
 * showTrackInfo, and for error codes -3 and -1 it keeps the returned HTML in owner.lastBad7Html
 * while ignoring any other code.
 */
package com.prideno.sabaatiton;

final class Audio563046$16 implements StreamInfoTask2.DownloadListener {
    final Audio563046 owner;
    final AudioItem item;
    
    Audio563046$16(Audio563046 audio563046Activity, AudioItem audioItem) {
        this.owner = audio563046Activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onDownloaded(TrackMetadata trackMetadata) {
    	owner.showTrackInfo(item, trackMetadata);
    }
    
    @Override
    public final void onError(String html, int itemNo) {
        if (itemNo == -3 || itemNo == -1) {
	        owner.lastBad7Html = html;
        }
    }
}
