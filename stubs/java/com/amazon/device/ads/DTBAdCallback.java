// Stand-in for Amazon's bid callback interface.
package com.amazon.device.ads;

public interface DTBAdCallback {

    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
