package com.welvetor.cantocodornadenordesteoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second between start() and stop(), to blink a view.
 */
final class Blinker implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    Blinker(Runnable task) {
        this.task = task;
    }

    void start() {
        stop();
        handler.postDelayed(this, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MS);
    }
}
