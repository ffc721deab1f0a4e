/*
 * Passes the result of a stream-info download for one track back to the activity: success hands
 * the track and its metadata to showTrackInfo, and errors touch only lastBadHtml.
 */
package com.prideno.sabaatiton;

final class AudioSourceCallback implements StreamInfoTask2.DownloadListener {
	final Audio563141 activity;
	final AudioItem track;

	AudioSourceCallback(Audio563141 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onDownloaded(TrackMetadata info) {
		activity.showTrackInfo(track, info);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// only these two codes keep the returned body
		switch (responseCode) {
			case -3:
			case -1:
				// Any other error code leaves lastBadHtml unchanged.
				activity.lastBadHtml = html;
				break;
		}
	}

}
