package com.garsavex.solitaire.utils;

import android.content.Context;
import android.widget.Chronometer;

/**
 * A Chronometer that tells whether it is running: true between start() and stop().
 */
public class MyChronometer extends Chronometer {

    private boolean running = false;

    public MyChronometer(Context context) {
        super(context);
    }

    @Override
    public void start() {
        super.start();
        running = true;
    }

    @Override
    public void stop() {
        super.stop();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
