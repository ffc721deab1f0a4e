/*
 * Download listener bound to one Audio563516 instance and one AudioItem: metadata goes to
 * showTrackInfo, and errors -3 or -1 record the file path in lastBadHtml.
 */
package com.prideno.sabaatiton;

final class Audio563516$16 implements StreamInfoTask2.DownloadListener {
	final Audio563516 this$0;
	final AudioItem val$a;

	Audio563516$16(Audio563516 audio563516, AudioItem audioitem) {
		this$0 = audio563516;
		val$a = audioitem;
	}

	@Override
	public final void onDownloaded(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(val$a, trackmetadata);
	}

	@Override
	public final void onError(String filePath, int error) {
		// Other error codes are ignored.
		if (error == -3 || error == -1)
			this$0.lastBadHtml = filePath;		
	}
}
