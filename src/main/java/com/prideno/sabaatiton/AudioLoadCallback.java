package com.prideno.sabaatiton;

/**
 * Receives the metadata or the error for a particular file and hands them to
 * {@link Audio563041}.
 *
 * @see Audio563041
 * @see StreamInfoTask2.DownloadListener
 */
final class AudioLoadCallback implements StreamInfoTask2.DownloadListener {
    final Audio563041 audio;

    final AudioItem item;

    /**
     * Stores the AudioItem so the results can be passed to
     * {@link Audio563041#showTrackInfo(AudioItem, TrackMetadata)}.
     */
    AudioLoadCallback(Audio563041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String bad_html, int error_code) {
        // only these two error codes keep the response
        if ((error_code == -3) ||
                (error_code == -1)) {

            // Overwrites any earlier response. The dialog opens from onDownloaded, which follows.
            audio.lastBadHtml = bad_html;
        }
    }
}
