/*
 * A self-rescheduling Runnable posted to a main-looper Handler makes the blinking. running stops
 * start() from beginning a second chain, and stop() removes the one pending post.
 */
package com.renrorel.nissasabyan;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread twice a second, between start() and stop(). */
public class BlinkController {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    public BlinkController(final Runnable toggle) {
        blink = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                // Reposted after each toggle, so the first toggle comes 500 ms after start().
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(blink, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blink);
    }
}
