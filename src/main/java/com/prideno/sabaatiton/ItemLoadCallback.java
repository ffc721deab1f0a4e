package com.prideno.sabaatiton;

/**
 * Shows the stream figures of its item. Error codes -3 and -1 keep the stream URL in lastBadHtml.
 */
final class ItemLoadCallback implements StreamInfoTask2.DownloadListener
{
	final AudioItem	item;
	final Audio563014	audio;
	
	ItemLoadCallback(Audio563014 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String errorPageHtml, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))				
			{audio.lastBadHtml = errorPageHtml;}
	}
}
