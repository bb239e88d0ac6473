// Stand-in for Amazon bid requests: no ad network here, so every request answers onFailure (no bid).
package com.amazon.device.ads;

import android.util.Log;

import java.util.Arrays;

public class DTBAdRequest {

    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        Log.d("AmazonAds", "bid request " + Arrays.toString(sizes) + ": no bid");
        callback.onFailure(new AdError("no bid"));
    }
}
