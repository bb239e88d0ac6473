// Stand-in for Amazon Publisher Services registration: no ad network here; the settings are written to android.util.Log.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class AdRegistration {

    private static final String TAG = "AmazonAds";
    private static AdRegistration instance;

    /**
     * The context is ignored in this stub; the real SDK uses it to initialise itself.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration();
            Log.i(TAG, "registered " + appKey);
        }
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        Log.i(TAG, "ad network " + info);
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        Log.i(TAG, "MRAID versions " + Arrays.toString(versions));
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        Log.i(TAG, "MRAID policy " + policy);
    }
}
