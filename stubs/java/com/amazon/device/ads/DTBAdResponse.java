// Stand-in for Amazon's bid response; the stand-in never bids, so none is made.
package com.amazon.device.ads;

public class DTBAdResponse {

    private DTBAdResponse() {
    }
}
