package com.prideno.sabaatiton;

/**
 * A TrackInfoListener that shows the track info dialog once the track info
 * request completes; a null result leaves artist, album and year empty.
 *
 * @see Audio563041
 * @see TrackInfoListener
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio563041 audio;

    final AudioItem item;

    TrackInfoCallback(Audio563041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Every track info field is assigned, so nothing from an earlier track can remain in the
     * dialog.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Here the popup timer starts after startTrack(). TrackInfoRunnable starts it before.
        audio.startTrack();
        audio.showingTrackInfo = true;
        audio.startPopupTimer();
        audio.showDialog(2);
    }
}
