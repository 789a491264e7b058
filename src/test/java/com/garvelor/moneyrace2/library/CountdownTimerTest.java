/*
 * Checks that CountdownTimer ticks on the main looper with the remaining time reduced by the
 * elapsed time, and calls its finish callback exactly once.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HUD's time to the next spin: ticks subtract the real elapsed time and finish once at zero. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {
    @Test
    public void countsDownByElapsedTimeAndFinishesOnce() {
        List<Long> ticks = new ArrayList<>();
        int[] finished = {0};
        CountdownTimer timer = new CountdownTimer(new CountdownTimer.TimerListener() {
            public void onTick(long remaining) { ticks.add(remaining); }
            public void onTimerFinished() { finished[0]++; }
        });
        timer.setRemaining(2500);
        timer.start(2500);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // 2500 less 1000 for each elapsed second gives 1500, 500, then -500; the tick below zero
        // is the last one, and no tick follows in the rest of the five seconds.
        assertEquals(List.of(1500L, 500L, -500L), ticks);
        assertEquals(1, finished[0]);
        assertTrue(timer.isStopped());
    }
}
