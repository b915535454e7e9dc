package com.taldenix.jazzybsongs;

import android.os.Handler;

/** Runs an action every interval while running; the activity starts and stops it. */
final class BlinkScheduler {
    /**
     * Bound to the looper of the creating thread, so the action runs there.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkScheduler(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // The flag is checked on every run, so clearing it ends the loop at the next tick;
                // otherwise the task reposts itself every 500 ms.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
