// Stand-in for Play Games leaderboards: nothing is sent; scores and leaderboard requests are written to android.util.Log (tag "Leaderboards").
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Leaderboards {

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Log.i("Leaderboards", "submitScore " + leaderboardId + " " + score);
    }

    // No leaderboard screen exists here: the request is logged and there is no intent to start.
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        Log.i("Leaderboards", "getAllLeaderboardsIntent: no leaderboard screen");
        return null;
    }
}
