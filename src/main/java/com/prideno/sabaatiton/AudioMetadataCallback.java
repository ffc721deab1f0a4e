/*
 * Fills the Audio563052 track-info fields from the item and the fetched trackInfo. It clears the
 * pending task and item, removes dialog 3 and shows dialog 2.
 */
package com.prideno.sabaatiton;

final class AudioMetadataCallback implements TrackInfoListener {
  private final Audio563052     audio;
  private final AudioItem       item;

  AudioMetadataCallback(Audio563052 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null. Title and
    // description always come from the item.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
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
