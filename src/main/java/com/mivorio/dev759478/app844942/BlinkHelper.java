/*
 * Repeats a Runnable on the main thread every half second until stopped; there is one looping
 * Runnable, which reposts itself after each tick.
 */
package com.mivorio.dev759478.app844942;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second from start() until stop(). The screens use it to
 * blink the current time while playback is paused.
 */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposts after the tick has run, so the interval is measured from the end of each
            // tick.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking. Starting again restarts the one series of ticks rather than adding another.
     */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes half a second after start, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
