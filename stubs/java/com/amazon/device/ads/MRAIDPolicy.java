// Stand-in for Amazon's MRAID policies.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
