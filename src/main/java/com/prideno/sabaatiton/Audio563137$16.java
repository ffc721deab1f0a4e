/*
 * Passes a stream-info download result to the activity: metadata goes to showTrackInfoLater with
 * the stored item, while some errors keep the returned HTML.
 */
package com.prideno.sabaatiton;

final class Audio563137$16 implements StreamInfoTask2.DownloadListener {

    Audio563137$16(final Audio563137 aMainActivity, final AudioItem aPlaylistItem) {
        outer = aMainActivity;
        item = aPlaylistItem;
    }

    @Override
    public final void onDownloaded(final TrackMetadata metadata) {
        outer.showTrackInfoLater(item, metadata);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        // Only response codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
        switch (responseCode) {
        case -3: 
        case -1: 
            outer.lastBadHtml = html;
            break;
        }
    }

    final Audio563137 outer;
    final AudioItem item;
}
