// Stand-in for Facebook Audience Network settings: the choice is written to android.util.Log.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {

    public static void setDataProcessingOptions(String[] options) {
        Log.i("FacebookAds", "data processing options " + Arrays.toString(options));
    }
}
