/*
 * Passes the results of a StreamInfoTask2 download for one AudioItem back to the Audio563134
 * activity: metadata goes to showTrackInfo together with that item, and certain errors record the
 * URL.
 */
package com.prideno.sabaatiton;

final class Audio563134$16
    implements StreamInfoTask2.DownloadListener
{

    final Audio563134 activity;
    final AudioItem item;

    @Override
    public final void onDownloaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the url in lastBadHtml; any other code is ignored.
        if(code == -3 || code == -1)
            activity.lastBadHtml = url;
    }

    Audio563134$16(Audio563134 audio563134, AudioItem audioitem)
    {
        activity = audio563134;
        item = audioitem;
    }
}
