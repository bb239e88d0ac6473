package com.garsavex.gpcpkit;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one file for FileManager (pre-Lollipop path; DownloadJobService does the same from the
 * job) and reports 0 (running), 1 (done) or 2 (failed) with "index" and "identifier".
 */
public class DownloadService extends Service {
    static long originTime;

    // One looper thread for every download: on a failed connection FileManager.downloadFile starts
    // the next download from this thread, which builds a Handler here, so the thread must live on.
    private static Handler worker;

    static synchronized void download(final String url, final String identifier, final int index,
                                      final ResultReceiver receiver, final Runnable onEnd) {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("gpcpkit-download");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle = new Bundle();
                bundle.putInt("index", index);
                bundle.putString("identifier", identifier);
                receiver.send(0, bundle);
                try {
                    FileManager.instance.downloadFile(new URL(url), identifier, index, new Runnable() {
                        @Override
                        public void run() {
                            receiver.send(1, bundle);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            receiver.send(2, bundle);
                        }
                    });
                } catch (MalformedURLException e) {
                    receiver.send(2, bundle);
                }
                onEnd.run();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        download(intent.getStringExtra("url"), intent.getStringExtra("identifier"), intent.getIntExtra("index", 0),
                (ResultReceiver) intent.getParcelableExtra("receiver"), new Runnable() {
                    @Override
                    public void run() {
                        stopSelf(startId);
                    }
                });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
