package com.prideno.sabaatiton;

/**
 * Receives the result of downloading a track's metadata.
 *
 */
final class MetadataDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio563515 audio;
	final AudioItem item;
	MetadataDownloadListener(Audio563515 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onDownloaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String url, int module) {
		// Only these two module codes record the URL as lastBadHtml. Other errors are ignored.
		if (module == -3 || module == -1) {
			audio.lastBadHtml = url;
		}
	}		
}
