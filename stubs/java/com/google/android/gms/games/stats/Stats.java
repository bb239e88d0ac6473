// Stand-in for Play Games stats: loadPlayerStats answers at once with success and player stats whose values are all unset.
package com.google.android.gms.games.stats;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Stats {

    public interface LoadPlayerStatsResult {

        Status getStatus();

        PlayerStats getPlayerStats();
    }

    /**
     * forceReload is ignored here, whereas Play services then skips its cached stats and asks its
     * server again.
     */
    public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
        Log.i("Stats", "loadPlayerStats: all values unset");
        final LoadPlayerStatsResult result = new LoadPlayerStatsResult() {
            private final PlayerStats stats = new PlayerStats();

            @Override
            public Status getStatus() {
                return new Status(0, null);
            }

            @Override
            public PlayerStats getPlayerStats() {
                return stats;
            }
        };
        return new PendingResult<LoadPlayerStatsResult>() {
            @Override
            public void setResultCallback(ResultCallback<? super LoadPlayerStatsResult> callback) {
                callback.onResult(result);
            }
        };
    }
}
