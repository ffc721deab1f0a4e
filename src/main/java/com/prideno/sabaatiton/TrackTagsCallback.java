package com.prideno.sabaatiton;

/**
 * A TrackInfoListener that shows the track info dialog once the track info
 * request completes; a null result leaves artist, album and year empty.
 *
 * @see Audio563041
 * @see TrackInfoListener
 */
final class TrackTagsCallback implements TrackInfoListener {
    final Audio563041 audio;

    final AudioItem item;

    TrackTagsCallback(Audio563041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Every track info field is assigned, so nothing from an earlier track can remain in the
     * dialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
