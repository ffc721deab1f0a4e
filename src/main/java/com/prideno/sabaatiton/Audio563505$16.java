/*
 * Download callback for one item that hands downloaded metadata to the outer object's
 * showTrackInfo; on error it records the failing URL as lastBadUrl only for codes -3 and -1.
 */
package com.prideno.sabaatiton;

final class Audio563505$16 implements StreamInfoTask2.DownloadListener
{
  final Audio563505 outer;
  
  final AudioItem item;

  Audio563505$16(Audio563505 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onDownloaded(TrackMetadata metadata)
  {
    this.outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    if (code != -3 && code != -1) {
      return;
    }
    this.outer.lastBadUrl = url;
  }
}
