/*
 * Keeps solitaire statistics in four SharedPreferences files, one for each pairing of Vegas or
 * normal scoring with one- or three-card draw, plus a global file for counters shared by all
 * modes. countGame records a finished game: it drops trivial games, updates totals and records in
 * the matching mode file, logs an analytics event and submits the score to a Google Play Games
 * leaderboard when a connected client exists. Readers such as the stats pages open the same files
 * through getModeFile and read them with the public key constants. When no mode file holds any
 * games yet, data in an older single-file layout is copied into the four files and the old file is
 * then erased.
 */
package com.garsavex.solitaire.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.analytics.FlurryManager;

import java.util.HashMap;
import java.util.Map;

public class StatsManager {

    /**
     * Key names used inside each mode file; StatsPage reads these constants directly, so changing
     * a value leaves existing saved stats under the old key, unread.
     */
    public static String BEST_SCORE_KEY = "bestScore";
    public static String CURRENT_VEGAS_SCORE_KEY = "currentScore";
    public static String TOTAL_GAMES_KEY = "allGames";
    public static String TOTAL_WON_GAMES_KEY = "allWonGames";
    public static String PLAYED_TIME_KEY = "gameTime";
    public static String BEST_GAME_TIME_KEY = "bestTime";
    public static String TOTAL_PLAYED_MOVES_KEY = "totalMoves";
    public static String BEST_GAME_MOVES_KEY = "bestMoves";
    public static String WORST_GAME_MOVES_KEY = "worstMoves";
    /**
     * Kept in the global file rather than a mode file, as is ALL_TIME_SESSION_NUMBER.
     */
    public static String ALL_TIME_SMART_MOVES = "allTimeSmartMoves";
    public static String ALL_TIME_SESSION_NUMBER = "allTimeSessionNumber";

    public StatsManager(Context context) {

        //Check if this is a fresh install and if so, checks older stats versions
        boolean freshInstall = true;
        // i from 0 to 3 yields (vegas, oneCard) = (false, false), (true, false), (false, true),
        // (true, true), so each mode file is checked once; a single file with a counted game skips
        // the legacy check.
        for (int i = 0; i < 2*2; i++) {
            boolean vegas = (i % 2) == 1;
            boolean oneCard = i >= 2;
            SharedPreferences preferences = getModeFile(context, vegas, oneCard);
            if (preferences.getInt(TOTAL_GAMES_KEY, 0) > 0)
                freshInstall = false;
        }
        if (freshInstall)
            checkForOldDatas(context);
    }

    /**
     * The file name encodes the mode, V or N for Vegas or normal, then 1 or 3 for the draw count;
     * Vegas one-card is stats_V_1. Every reader and writer of per-mode stats goes through here so
     * they all reach the same file.
     */
    public SharedPreferences getModeFile(Context context, boolean vegas, boolean oneCard) {
        return context.getSharedPreferences("stats_" + (vegas ? "V" : "N") + "_" + (oneCard ? "1" : "3"), Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobalFile(Context context) {
        return context.getSharedPreferences("stats_global", Context.MODE_PRIVATE);
    }

    /**
     * Each counted game adds to the game count and total time; only wins touch best score, best
     * time and the move records. The score is submitted to the leaderboard for every counted game,
     * won or lost.
     */
    public void countGame(Context context, boolean vegasMode, boolean oneCard, boolean victory, int score, long time, int numberOfMoves, int numberOfSmartMoves, boolean daily) {

        //Little game: don't count it at all.
        if (!victory && time < 30000 && !vegasMode)
            return;

        //Vegas game without any move: don't count it either.
        if (vegasMode && numberOfMoves == 0)
            return;

        //Analytics
        Map<String, String> params = new HashMap<>();
        // A daily challenge is reported as dailychallenge even when it is played with Vegas
        // scoring.
        params.put("mode", (daily ? "dailychallenge" : (vegasMode ? "vegas" : "normal")));
        params.put("cards", (oneCard ? "1card" : "3cards"));
        FlurryManager.logEvent("game_played", params, false);

        SharedPreferences preferences = getModeFile(context, vegasMode, oneCard);
        SharedPreferences.Editor editor = preferences.edit();

        SharedPreferences globalPreferences = getGlobalFile(context);
        SharedPreferences.Editor globalEditor = globalPreferences.edit();

        // These values are read before any edit, so the increments below are computed from the
        // stored state at entry.
        int totalNumbersOfGames = preferences.getInt(TOTAL_GAMES_KEY, 0);
        int totalNumberOfWonGames = preferences.getInt(TOTAL_WON_GAMES_KEY, 0);
        int totalNumberOfSmartMoves = globalPreferences.getInt(ALL_TIME_SMART_MOVES, 0);

        //First time you play: check if some old data do exists
        if (totalNumbersOfGames == 0)
            checkForOldDatas(context);

        // The Vegas score is overwritten with score, not added to, so the stored value is whatever
        // score was last reported.
        if (vegasMode)
            editor.putInt(CURRENT_VEGAS_SCORE_KEY, score);

        //Update the total number of smart moves
        globalEditor.putInt(ALL_TIME_SMART_MOVES, totalNumberOfSmartMoves + numberOfSmartMoves);

        //Update the number of games played
        totalNumbersOfGames++;
        // For example, a mode with 4 stored games is saved with 5.
        editor.putInt(TOTAL_GAMES_KEY, totalNumbersOfGames);

        //Update the total time spent playing
        long totalPlayingTime = preferences.getLong(PLAYED_TIME_KEY, 0);
        totalPlayingTime += time;
        editor.putLong(PLAYED_TIME_KEY, totalPlayingTime);

        //In case of victory: update victories stats
        if (victory) {

            // Moves are added to TOTAL_PLAYED_MOVES only here, for won games, which is why
            // StatsPage divides that total by the win count.
            totalNumberOfWonGames++;
            editor.putInt(TOTAL_WON_GAMES_KEY, totalNumberOfWonGames);

            // With the default of 0, a score of 0 or below is never stored as the best score.
            if (score > preferences.getInt(BEST_SCORE_KEY, 0))
                editor.putInt(BEST_SCORE_KEY, score);

            // The Long.MAX_VALUE default makes the first win always set the best time; later, a
            // stored 120000 is replaced by a win of 95000 but not by one of 130000.
            if (time < preferences.getLong(BEST_GAME_TIME_KEY, Long.MAX_VALUE))
                editor.putLong(BEST_GAME_TIME_KEY, time);

            int totalMovesInAllGames = preferences.getInt(TOTAL_PLAYED_MOVES_KEY, 0);
            // Defaults of Integer.MAX_VALUE for the best and 0 for the worst make the first win
            // with at least one move set both records.
            int bestGameMoves = preferences.getInt(BEST_GAME_MOVES_KEY, Integer.MAX_VALUE);
            int worstGameMoves = preferences.getInt(WORST_GAME_MOVES_KEY, 0);

            editor.putInt(TOTAL_PLAYED_MOVES_KEY, totalMovesInAllGames + numberOfMoves);

            if (numberOfMoves < bestGameMoves)
                editor.putInt(BEST_GAME_MOVES_KEY, numberOfMoves);

            if (numberOfMoves > worstGameMoves)
                editor.putInt(WORST_GAME_MOVES_KEY, numberOfMoves);
        }

        //Save locally the new data
        editor.apply();
        // apply queues the disk write and returns at once, while the new values are visible to
        // later reads through the same preferences.
        globalEditor.apply();

        //Send score to Google Games Service
        GoogleApiClient googleApiClient = ((SolitaireApplication) context.getApplicationContext()).getGoogleApiClient();
        // With no client or no connection, the score is simply not submitted; nothing is queued
        // for later.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Games.Leaderboards.submitScore(googleApiClient, chooseLeaderboardID(context, vegasMode, oneCard), score);
        }
    }

    public int getTotalPlayedGames(Context context) {
        int total = 0;
        // This order differs from the constructor's loop but still visits each mode once: i = 0
        // gives (V, 1), 1 gives (V, 3), 2 gives (N, 1), 3 gives (N, 3).
        for (int i = 0; i < 2 * 2; i++) {
            boolean vegas = i < 2;
            boolean oneCard = (i % 2) == 0;
            SharedPreferences preferences = getModeFile(context, vegas, oneCard);
            int gamesPlayed = preferences.getInt(TOTAL_GAMES_KEY, 0);
            total += gamesPlayed;
        }
        return total;
    }

    public int getAllTimeSmartMovesUsed(Context context) {
        return getGlobalFile(context).getInt(ALL_TIME_SMART_MOVES, 0);
    }

    public int getAllTimeSessionNumber(Context context) {
        return getGlobalFile(context).getInt(ALL_TIME_SESSION_NUMBER, 0);
    }

    public void increaseAllTimeSessionNumber(Context context) {
        SharedPreferences preferences = getGlobalFile(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Reads the count with a default of 0 and stores it plus one, so the first session stores
        // 1.
        editor.putInt(ALL_TIME_SESSION_NUMBER, preferences.getInt(ALL_TIME_SESSION_NUMBER, 0) + 1);
        editor.apply();
    }

    private String chooseLeaderboardID(Context context, boolean vegasMode, boolean oneCard) {
        // Vegas is tested first, so the four mode pairs map to four distinct leaderboard string
        // resources.
        if (vegasMode && oneCard)
            return context.getString(R.string.leaderboard_high_score_vegas_1_card);
        else if (vegasMode)
            return context.getString(R.string.leaderboard_high_score_vegas_3_cards);
        else if (oneCard)
            return context.getString(R.string.leaderboard_high_score_normal_1_card);
        else
            return context.getString(R.string.leaderboard_high_score_normal_3_cards);
    }

    /**
     * Only the running Vegas score is zeroed, in both Vegas files; game counts, wins and best
     * scores stay.
     */
    public void resetVegasScore(Context context) {
        SharedPreferences vegasOne = getModeFile(context, true, true);
        SharedPreferences vegasThree = getModeFile(context, true, false);
        SharedPreferences.Editor editorVegasOne = vegasOne.edit();
        SharedPreferences.Editor editorVegasThree = vegasThree.edit();
        editorVegasOne.putInt(CURRENT_VEGAS_SCORE_KEY, 0);
        editorVegasThree.putInt(CURRENT_VEGAS_SCORE_KEY, 0);
        editorVegasOne.apply();
        editorVegasThree.apply();
    }

    /*METHODS RELATED TO BACKWARD COMPATIBILITY
    -------------------------------------------------------------------------------------------------*/

    private void checkForOldDatas(Context context) {
        // The legacy layout kept all modes in this one file, with the mode spelled out in each key
        // name.
        SharedPreferences preferences = context.getSharedPreferences("ScoreManagerSave", Context.MODE_PRIVATE);

        // A default of -1 marks a key as absent, which a stored 0 cannot be confused with.
        int onGames = preferences.getInt("TotalGamesNormalOneCard", -1);
        int threeGames = preferences.getInt("TotalGamesNormalThreeCards", -1);
        int onVegas = preferences.getInt("TotalGamesVegasOneCard", -1);
        int threeVegas = preferences.getInt("TotalGamesVegasThreeCards", -1);

        int totalGames = onGames + threeGames + onVegas + threeVegas;
        // With all four keys absent the sum is exactly -4; any key present with a value of 0 or
        // more raises it. For example, only TotalGamesVegasOneCard = 5 gives 5 - 1 - 1 - 1 = 2.
        if (totalGames > -4) {
            Log.d("MARTY", "WE'RE BACK IN 2013!");
            restoreShittyOldData(context, preferences);
        }
    }

    /**
     * Copies the legacy per-mode stats into the four mode files. Legacy values that are absent
     * become 0, except best time and best moves, which are left unset so the next win sets them.
     */
    private void restoreShittyOldData(Context context, SharedPreferences oldPreferences) {

        // Here absent keys read as 0, unlike the -1 used only to detect the legacy file.
        int onGames = oldPreferences.getInt("TotalGamesNormalOneCard", 0);
        int threeGames = oldPreferences.getInt("TotalGamesNormalThreeCards", 0);
        int onVegas = oldPreferences.getInt("TotalGamesVegasOneCard", 0);
        int threeVegas = oldPreferences.getInt("TotalGamesVegasThreeCards", 0);

        int onVictories = oldPreferences.getInt("TotalWinsNormalOneCard", 0);
        int threeVictories = oldPreferences.getInt("TotalWinsNormalThreeCards", 0);
        int onVegasVictories = oldPreferences.getInt("TotalWinsVegasOneCard", 0);
        int threeVegasVictories = oldPreferences.getInt("TotalWinsVegasThreeCards", 0);

        int currentOnVegasScore = oldPreferences.getInt("VegasScoreOneCard", 0);
        int currentThreeVegasScore = oldPreferences.getInt("VegasScoreThreeCards", 0);

        // The legacy best score, time and total move keys for normal modes carry no Normal marker,
        // e.g. BestScoreOneCard beside BestScoreVegasOneCard, while the game, win, best move and
        // worst move keys do.
        int bestOnScore = oldPreferences.getInt("BestScoreOneCard", 0);
        int bestThreeScore = oldPreferences.getInt("BestScoreThreeCards", 0);
        int bestOnVegasScore = oldPreferences.getInt("BestScoreVegasOneCard", 0);
        int bestThreeVegasScore = oldPreferences.getInt("BestScoreVegasThreeCards", 0);

        long bestOnTime = oldPreferences.getLong("BestTimeOneCard", 0);
        long bestThreeTime = oldPreferences.getLong("BestTimeThreeCards", 0);
        long bestOnVegasTime = oldPreferences.getLong("BestTimeVegasOneCard", 0);
        long bestThreeVegasTime = oldPreferences.getLong("BestTimeVegasThreeCards", 0);

        long onTime = oldPreferences.getLong("TotalTimeOneCard", 0);
        long threeTime = oldPreferences.getLong("TotalTimeThreeCards", 0);
        long onVegasTime = oldPreferences.getLong("TotalTimeVegasOneCard", 0);
        long threeVegasTime = oldPreferences.getLong("TotalTimeVegasThreeCards", 0);

        int bestOnMoves = oldPreferences.getInt("BestMoveNormalOneCard", 0);
        int bestThreeMoves = oldPreferences.getInt("BestMoveNormalThreeCards", 0);
        int bestOnVegasMoves = oldPreferences.getInt("BestMoveVegasOneCard", 0);
        int bestThreeVegasMoves = oldPreferences.getInt("BestMoveVegasThreeCards", 0);

        int worstOnMoves = oldPreferences.getInt("WorstMoveNormalOneCard", 0);
        int worstThreeMoves = oldPreferences.getInt("WorstMoveNormalThreeCards", 0);
        int worstOnVegasMoves = oldPreferences.getInt("WorstMoveVegasOneCard", 0);
        int worstThreeVegasMoves = oldPreferences.getInt("WorstMoveVegasThreeCards", 0);

        int totalOnMoves = oldPreferences.getInt("TotalMoveOneCard", 0);
        int totalThreeMoves = oldPreferences.getInt("TotalMoveThreeCards", 0);
        int totalOnVegasMoves = oldPreferences.getInt("TotalMoveVegasOneCard", 0);
        int totalThreeVegasMoves = oldPreferences.getInt("TotalMoveVegasThreeCards", 0);

        // One-card files are the oneCard = true files, so "On" here means one card and "Three"
        // means three cards.
        SharedPreferences preferencesOnNormal = getModeFile(context, false, true);
        SharedPreferences preferencesThreeNormal = getModeFile(context, false, false);
        SharedPreferences preferencesOnVegas = getModeFile(context, true, true);
        SharedPreferences preferencesThreeVegas = getModeFile(context, true, false);

        SharedPreferences.Editor editorOnNormal = preferencesOnNormal.edit();
        SharedPreferences.Editor editorThreeNormal = preferencesThreeNormal.edit();
        SharedPreferences.Editor editorOnVegas = preferencesOnVegas.edit();
        SharedPreferences.Editor editorThreeVegas = preferencesThreeVegas.edit();

        editorOnNormal.putInt(TOTAL_GAMES_KEY, onGames);
        editorOnNormal.putInt(TOTAL_WON_GAMES_KEY, onVictories);
        editorOnNormal.putInt(BEST_SCORE_KEY, bestOnScore);
        editorOnNormal.putLong(PLAYED_TIME_KEY, onTime);
        // A best of 0 would never be beaten, because countGame replaces the best time or best
        // moves only with a smaller value; skipping non-positive values leaves the key unset so
        // the next win fills it.
        if (bestOnTime > 0) editorOnNormal.putLong(BEST_GAME_TIME_KEY, bestOnTime);
        editorOnNormal.putInt(TOTAL_PLAYED_MOVES_KEY, totalOnMoves);
        if (bestOnMoves > 0) editorOnNormal.putInt(BEST_GAME_MOVES_KEY, bestOnMoves);
        editorOnNormal.putInt(WORST_GAME_MOVES_KEY, worstOnMoves);

        editorThreeNormal.putInt(TOTAL_GAMES_KEY, threeGames);
        editorThreeNormal.putInt(TOTAL_WON_GAMES_KEY, threeVictories);
        editorThreeNormal.putInt(BEST_SCORE_KEY, bestThreeScore);
        editorThreeNormal.putLong(PLAYED_TIME_KEY, threeTime);
        if (bestThreeTime > 0) editorThreeNormal.putLong(BEST_GAME_TIME_KEY, bestThreeTime);
        editorThreeNormal.putInt(TOTAL_PLAYED_MOVES_KEY, totalThreeMoves);
        if (bestThreeMoves > 0) editorThreeNormal.putInt(BEST_GAME_MOVES_KEY, bestThreeMoves);
        editorThreeNormal.putInt(WORST_GAME_MOVES_KEY, worstThreeMoves);

        // The running Vegas score is copied only into the two Vegas files, matching countGame,
        // which writes it only in Vegas mode.
        editorOnVegas.putInt(CURRENT_VEGAS_SCORE_KEY, currentOnVegasScore);
        editorOnVegas.putInt(TOTAL_GAMES_KEY, onVegas);
        editorOnVegas.putInt(TOTAL_WON_GAMES_KEY, onVegasVictories);
        editorOnVegas.putInt(BEST_SCORE_KEY, bestOnVegasScore);
        editorOnVegas.putLong(PLAYED_TIME_KEY, onVegasTime);
        if (bestOnVegasTime > 0) editorOnVegas.putLong(BEST_GAME_TIME_KEY, bestOnVegasTime);
        editorOnVegas.putInt(TOTAL_PLAYED_MOVES_KEY, totalOnVegasMoves);
        if (bestOnVegasMoves > 0) editorOnVegas.putInt(BEST_GAME_MOVES_KEY, bestOnVegasMoves);
        editorOnVegas.putInt(WORST_GAME_MOVES_KEY, worstOnVegasMoves);

        editorThreeVegas.putInt(CURRENT_VEGAS_SCORE_KEY, currentThreeVegasScore);
        editorThreeVegas.putInt(TOTAL_GAMES_KEY, threeVegas);
        editorThreeVegas.putInt(TOTAL_WON_GAMES_KEY, threeVegasVictories);
        editorThreeVegas.putInt(BEST_SCORE_KEY, bestThreeVegasScore);
        editorThreeVegas.putLong(PLAYED_TIME_KEY, threeVegasTime);
        if (bestThreeVegasTime > 0) editorThreeVegas.putLong(BEST_GAME_TIME_KEY, bestThreeVegasTime);
        editorThreeVegas.putInt(TOTAL_PLAYED_MOVES_KEY, totalThreeVegasMoves);
        if (bestThreeVegasMoves > 0) editorThreeVegas.putInt(BEST_GAME_MOVES_KEY, bestThreeVegasMoves);
        editorThreeVegas.putInt(WORST_GAME_MOVES_KEY, worstThreeVegasMoves);

        editorOnNormal.apply();
        editorThreeNormal.apply();
        editorOnVegas.apply();
        editorThreeVegas.apply();

        // Clearing the legacy file makes all four detection keys absent, so checkForOldDatas sums
        // to -4 afterwards and does not copy the same data again. commit writes synchronously,
        // unlike the apply calls above.
        SharedPreferences.Editor editor = oldPreferences.edit();
        editor.clear();
        editor.commit();
    }

}
