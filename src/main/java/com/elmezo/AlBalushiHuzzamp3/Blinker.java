/*
 * A tick Runnable reposts itself on a main-looper Handler for as long as the running flag stays
 * set. The first action comes one interval after start(), not at once.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.os.Handler;
import android.os.Looper;

/** Runs its Runnable on the main thread every half second between start() and stop(). */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    public void start() {
        // This guard keeps a second start() from posting a second chain of ticks, which would
        // double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
