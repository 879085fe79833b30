/*
 * Repeats a caller's task on the main thread: start posts the tick after one interval, each tick
 * runs the task and then posts itself again, and stop removes any pending tick.
 */
package com.ixlerel.dev470543.app690908;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start and stop, e.g. to blink a label.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts ticking after one interval; a running timer starts over. */
    public void start() {
        // Removing first keeps a restart from leaving two chains of ticks running at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /** Stops ticking; a tick already running finishes. */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
