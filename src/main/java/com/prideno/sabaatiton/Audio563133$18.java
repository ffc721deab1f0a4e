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
		// Unlike the info-loaded path, the dialog is prepared before the fields are filled.
		this.audio.removeDialog(3);
		Audio563133.resetTrackInfo(this.audio);
		Audio563133.prepareTrackInfoDialog(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// Artist, album and year are blanked because no track info is available.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio563133.refreshTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
