/*
 * Passes download results for one AudioItem to Audio563052: metadata goes to showTrackInfo.
 */
package com.prideno.sabaatiton;

final class AudioItemListener implements StreamInfoTask2.DownloadListener {
	private final Audio563052 audio;
	private final AudioItem item;

	AudioItemListener(Audio563052 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackMetadata data) {
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onError(final String errorString, final int errorCode) {
		// For codes -3 and -1 the error text is stored in lastHtml; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastHtml = errorString;
				break;
			default:
		}
	}
}
