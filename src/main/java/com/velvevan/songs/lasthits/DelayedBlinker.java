package com.velvevan.songs.lasthits;

import android.os.Handler;

/**
 * Runs a blink step every delayMillis while scheduled is set. The owner posts runnable to start
 * it, and clears scheduled and removes the callbacks to stop it.
 */
public class DelayedBlinker {
    public final Handler handler = new Handler();
    public final long delayMillis = 500;
    public final Runnable runnable;
    public boolean scheduled;

    public DelayedBlinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public final void run() {
                blink.run();

                if (scheduled) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
