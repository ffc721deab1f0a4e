/*
 * Shows the track-info dialog using only the item's title and description, leaving every metadata
 * field blank. It also clears the pending task state and resets the scroll.
 */
package com.prideno.sabaatiton;

final class Audio561135$18 implements Runnable
{
	final Audio561135	owner;
	final AudioItem item;

	Audio561135$18(
		final Audio561135	owner,
		final AudioItem item
		)
	{
		this.owner			= owner;
		this.item			= item;
	}

	@Override
	public final void run()
	{
		// The dialog is removed first, so dialog 2 replaces it rather than stacking on it.
		owner.removeDialog(3);

		owner.metadataTask = null;
		owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
