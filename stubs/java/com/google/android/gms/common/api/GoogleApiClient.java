// Stand-in for Play services' GoogleApiClient (Play Games v1): connect() always succeeds, reporting onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient() {
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                Log.i("GoogleApiClient", "connected");
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        Log.i("GoogleApiClient", "disconnected");
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Unlike Play services, a listener added after the client has connected is not called back at
     * once; it only hears a later connect.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    // connect() never fails here, so failure listeners are never called and need not be kept.
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    public static class Builder {

        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            client.registerConnectionCallbacks(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
