// Stand-in for Amazon's list of mediation networks.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
