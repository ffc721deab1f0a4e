/*
 * Shows dialog 2 with only the item's title and description and empty artist, album, year and
 * shoutcast fields, the same state AudioMetadataCallback sets when trackInfo is null.
 */
package com.prideno.sabaatiton;

final class AudioResetRunnable implements Runnable {
  private final Audio563052     audio;
  private final AudioItem       item;

  AudioResetRunnable(Audio563052 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.pendingItem = null;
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
