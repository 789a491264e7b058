/*
 * Counts a remaining time down on the Handler thread, firing onTick about once per interval and
 * onTimerFinished when it reaches zero. start arms the repeating tick and setRemaining sets the
 * amount and the time baseline. Each tick subtracts the real uptime elapsed since the previous
 * tick rather than the interval.
 */
package com.garvelor.moneyrace2.library;

import android.os.Handler;
import android.os.SystemClock;

public class CountdownTimer {
    private Handler handler = new Handler();
    private long lastTick = 0;
    private long value;
    private long remaining = 0;
    private int interval = 1000;
    private Boolean stopped = true;
    TimerListener listener = null;

    public interface TimerListener {
        public void onTick(long remaining);

        public void onTimerFinished();
    }

    public CountdownTimer(TimerListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while already running. value is only stored for getValue, so the amount to
     * count down must come from setRemaining.
     */
    public void start(long value) {
        if (stopped) {
            stopped = false;
            handler.postDelayed(tick, interval);
            this.value = value;
        }
    }

    public long getValue() {
        return value;
    }

    /**
     * Also resets lastTick, so the next tick subtracts only the time since this call.
     */
    public void setRemaining(long newValue) {
        remaining = newValue;
        lastTick = SystemClock.uptimeMillis();
    }

    public void restart(long value) {
        if (!stopped) {
            stop();
        }
        start(value);
    }

    public Boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
    }

    private Runnable tick = new Runnable() {
        public void run() {

            long newLastTick = SystemClock.uptimeMillis();
            long delta = newLastTick - lastTick;
            lastTick = newLastTick;

            remaining -= delta;
            if (listener != null) {
                listener.onTick(remaining);
            }

            // Example: remaining 2500 with ticks 1000 ms apart gives 1500, then 500, then -500,
            // which finishes the timer.
            if (remaining <= 0) {
                // -- NOTE: mark the timer as stopped so it can be started again
                stop();

                if (listener != null) {
                    listener.onTimerFinished();
                }
            } else {
                handler.postDelayed(this, interval);
            }
        }
    };
}
