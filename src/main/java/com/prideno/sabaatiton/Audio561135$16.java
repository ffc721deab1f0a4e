/*
 * Forwards a finished metadata download to the owner for display; on error codes -3 or -1 it keeps
 * the returned HTML in the owner, and ignores other codes.
 */
package com.prideno.sabaatiton;

final class Audio561135$16 implements StreamInfoTask2.DownloadListener
{
	final Audio561135			owner;
	final AudioItem					item;

	Audio561135$16(
		final Audio561135 owner,
		final AudioItem item
		)
	{
		this.owner	= owner;
		this.item	= item;
	}

	@Override
	public final void onDownloaded(
		final TrackMetadata dto
		)
	{
		owner.showTrackInfo(item, dto);
	}

	@Override
	public final void onError(
		final String		 html,
		final int		 errCode
		)
	{
		if ((errCode == -3) ||
			(errCode == -1))
			owner.lastBadHtml = html;
	}
}
