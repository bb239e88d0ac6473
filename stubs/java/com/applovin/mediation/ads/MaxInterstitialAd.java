// Stand-in for AppLovin MAX interstitials: no ad network here, so every load fails with no fill and isReady stays false.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {

    private static final String TAG = "MaxInterstitialAd";
    private static final int NO_FILL = 204;

    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        Log.d(TAG, "local extra " + key + " = " + value);
    }

    /**
     * The failure reaches the listener at once, inside loadAd, not later on the main thread as in
     * AppLovin MAX.
     */
    public void loadAd() {
        Log.d(TAG, "loadAd " + adUnitId + ": no fill");
        if (listener != null) {
            listener.onAdLoadFailed(adUnitId, new MaxError(NO_FILL, "No fill"));
        }
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
        Log.d(TAG, "showAd " + adUnitId + ": no ad ready");
    }

    public void destroy() {
        listener = null;
    }
}
