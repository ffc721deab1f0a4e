/*
 * Checks Playlist's next and previous under each repeat mode and under shuffle. Each test builds
 * playlists of asset tracks with the playlist helper, moves with next and previous, and reads
 * getCurrentIndex, where -1 means no current track. next takes an AdvanceReason, and the ONE_TRACK
 * case shows that MANUAL and AUTOMATIC can lead to different tracks.
 */
package com.prideno.sabaatiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistNavigationTest {

	private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
	private static final Playlist.AdvanceReason AUTOMATIC = Playlist.AdvanceReason.AUTOMATIC;

	private static Playlist playlist(int size, Playlist.RepeatMode repeatMode)
	{
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".ogg";
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder/name");
		expander.repeatMode = repeatMode;
		// The same names serve as files, titles and descriptions, since only indices are checked.
		return expander.expand(files, files, files, types).build();
	}

	@Test
	public void sequentialUnderEachRepeatMode()
	{
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		// Previous on a fresh playlist selects index 0, and a second previous stays there because
		// repeat is off.
		off.previous();
		assertEquals("previous from no track", 0, off.getCurrentIndex());
		off.previous();
		assertEquals("no wrap back with repeat off", 0, off.getCurrentIndex());
		off.next(MANUAL);
		off.next(AUTOMATIC);
		assertEquals(2, off.getCurrentIndex());
		off.next(AUTOMATIC);
		// An automatic advance past the last track with repeat off leaves no current track, and a
		// manual next from there starts again at 0.
		assertEquals("the end with repeat off", -1, off.getCurrentIndex());
		off.next(MANUAL);
		assertEquals("next from no track", 0, off.getCurrentIndex());

		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		all.next(AUTOMATIC);
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());

		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		// ONE_TRACK repeats only on an AUTOMATIC advance; a MANUAL next from 2 wraps to 0, and
		// previous from 0 wraps back to 2.
		one.next(AUTOMATIC);
		assertEquals("an ended track plays again", 2, one.getCurrentIndex());
		one.next(MANUAL);
		assertEquals(0, one.getCurrentIndex());
		one.previous();
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void shuffleFollowsTheShuffledOrder()
	{
		int size = 8;
		Playlist p = playlist(size, Playlist.RepeatMode.OFF);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		int[] played = new int[size];
		Set<Integer> seen = new HashSet<Integer>();
		for (int k = 0; k < size; k++) {
			p.next(MANUAL);
			played[k] = p.getCurrentIndex();
			seen.add(played[k]);
		}
		assertEquals("every track once", size, seen.size());
		// Walking back from the second-to-last recorded entry shows that previous retraces the
		// shuffled order, not the index order.
		for (int k = size - 2; k >= 0; k--) {
			p.previous();
			assertEquals(played[k], p.getCurrentIndex());
		}
		p.previous();
		assertEquals("no wrap back with repeat off", played[0], p.getCurrentIndex());

		// With ALL_TRACKS, previous from the first shuffled track wraps to the last one, and an
		// automatic next wraps forward to the first again.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.previous();
		assertEquals(played[size - 1], p.getCurrentIndex());
		p.next(AUTOMATIC);
		assertEquals(played[0], p.getCurrentIndex());

		// Reshuffling rebuilds the order but keeps the current track.
		p.shuffle();
		assertEquals("shuffle keeps the current index", played[0], p.getCurrentIndex());
	}
}
