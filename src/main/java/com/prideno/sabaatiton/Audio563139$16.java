/*
 * Listener for a track metadata download: on success it hands the metadata and its audio item to
 * the owner's showTrackInfo, and on error it may keep the returned html in the owner's
 * lastBadHtml.
 */
package com.prideno.sabaatiton;

final class Audio563139$16 implements StreamInfoTask2.DownloadListener
{
    final Audio563139 owner;
    final AudioItem audioItem;

    Audio563139$16(Audio563139 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata)
    {
        this.owner.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 record the html; any other error code is ignored.
        if (code != -3 && code != -1)
        {
            return;
        }

        this.owner.lastBadHtml = html;
    }
}
