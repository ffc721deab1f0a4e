/*
 * Plays, pauses and plays again on the Audio563137 screen. After each step it samples the
 * visibility of the elapsed-time view four times, advancing the main looper clock by 500 ms each
 * time. While playing, only VISIBLE may appear; while paused, both VISIBLE and INVISIBLE must
 * appear within the two seconds.
 */
package com.prideno.sabaatiton;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What section 563137's screen does of its own, beyond the jobs. (The config matches
 * SectionJobsTest's, so both run their screens in one sandbox.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Audio563137Test {

	/** The visibilities the elapsed time shows over two seconds. */
	private static Set<Integer> timeOverTwoSeconds(Activity screen) {
		// A set records which visibilities occurred, not how often or in what order.
		Set<Integer> seen = new HashSet<Integer>();
		for(int tick = 0; tick < 4; tick++) {
			// idleFor advances Robolectric's clock and runs the tasks that fall due, so no real
			// time passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	@Test
	public void theTimeBlinksWhilePausedAndHoldsStillWhilePlaying() throws Exception {
		try(Host host = new Host()) {
			host.server();
			Activity screen = host.open(Robolectric.buildActivity(HomeActivity.class).setup().get(),
					host.app.getString(R.string.Audio563137_activity_title)).get();
			Set<Integer> still = new HashSet<Integer>();
			still.add(View.VISIBLE);
			// Copies still and adds INVISIBLE, giving {VISIBLE, INVISIBLE}.
			Set<Integer> blinking = new HashSet<Integer>(still);
			blinking.add(View.INVISIBLE);

			screen.findViewById(R.id.play).performClick();
			// settle hands the started PLAY intent to AudioService and runs the looper, so the
			// state has changed before sampling.
			host.settle();
			assertEquals(still, timeOverTwoSeconds(screen));
			screen.findViewById(R.id.pause).performClick();
			host.settle();
			assertEquals(blinking, timeOverTwoSeconds(screen));
			screen.findViewById(R.id.play).performClick();
			host.settle();
			assertEquals(still, timeOverTwoSeconds(screen));
		}
	}
}
