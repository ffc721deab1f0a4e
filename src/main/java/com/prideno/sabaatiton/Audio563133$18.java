/*
 * Opens dialog 2 for an AudioItem with only its title and description, making the same state
 * changes as Audio563133$17 with a null TrackInfo.
 */
package com.prideno.sabaatiton;

final class Audio563133$18 implements Runnable {
	final Audio563133 audio;
	final AudioItem item;

	Audio563133$18(Audio563133 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
