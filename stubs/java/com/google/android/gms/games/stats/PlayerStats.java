// Stand-in for Play Games player statistics: there is no stats service here, so every value is unset.
package com.google.android.gms.games.stats;

public final class PlayerStats {

    public static final float UNSET_VALUE = -1f;

    PlayerStats() {
    }

    public float getChurnProbability() {
        return UNSET_VALUE;
    }

    public float getSessionPercentile() {
        return UNSET_VALUE;
    }
}
