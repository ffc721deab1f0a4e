package com.prideno.sabaatiton;

/**
 * Hands loaded audio to its queue item. Error codes -3 and -1 keep the error page in lastBadHtml.
 */
final class ItemLoadCallback implements AudioDataLoader.AudioLoadListener
{
	final AudioItem	item;
	final Audio563014	audio;
	
	ItemLoadCallback(Audio563014 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onAudioLoaded(AudioData audioData)
	{
		audio.setQueueItem(item, audioData);
	}
	
	@Override
	public final void onError(String errorPageHtml, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))				
			{audio.lastBadHtml = errorPageHtml;}
	}
}
