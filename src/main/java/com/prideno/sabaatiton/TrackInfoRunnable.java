package com.prideno.sabaatiton;

/**
 * Shows the track info dialog with only the title and description of the item.
 *
 * @see Audio563041
 */
final class TrackInfoRunnable implements Runnable {
    final Audio563041 audio;

    final AudioItem item;

    TrackInfoRunnable(Audio563041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Clears artist, album, year and shoutcast so values from an earlier track are not shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
