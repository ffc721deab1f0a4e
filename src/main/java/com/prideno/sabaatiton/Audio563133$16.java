/*
 * Passes download results for one AudioItem to the held Audio563133: metadata goes to
 * showTrackInfo, and for error codes -3 and -1 the page HTML is kept in lastBadHtml.
 */
package com.prideno.sabaatiton;

final class Audio563133$16 implements StreamInfoTask2.DownloadListener {
	final Audio563133 audio;
	final AudioItem item;

	Audio563133$16(Audio563133 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackMetadata trackMetadata)
	{
		this.audio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String pageHtml, final int message)
	{
		// Any other code leaves lastBadHtml unchanged.
		switch (message) {
			case -3 :
			case -1 :
				this.audio.lastBadHtml = pageHtml;
			default :
				return;
		}
	}

}
