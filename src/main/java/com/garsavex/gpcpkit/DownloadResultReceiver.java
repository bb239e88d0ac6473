/*
 * Forwards the result codes sent through this ResultReceiver to one pluggable listener, on the
 * Handler given to the constructor.
 */
package com.garsavex.gpcpkit;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passes the download results (0 running, 1 done, 2 failed) on to FileManager.
 */
public class DownloadResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public DownloadResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before setReceiver, or after it is set to null, are dropped.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
