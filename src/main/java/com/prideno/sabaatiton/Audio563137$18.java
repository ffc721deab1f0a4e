/*
 * Shows the item's track-info dialog without looked-up details: clears the pending request, fills
 * title and description from the item, leaves artist, album, year and the shoutcast field empty,
 * resets scrolling and shows dialog 2.
 */
package com.prideno.sabaatiton;

final class Audio563137$18 implements Runnable {

    Audio563137$18(final Audio563137 aMainActivity, final AudioItem aPlaylistItem) {
        outer = aMainActivity;
        item = aPlaylistItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio563137 outer;
    final AudioItem item;
}
