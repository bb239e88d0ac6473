/*
 * Decides when to offer the rating prompt and records the user's answers, keeping all of its state
 * in the "OptionsPreferencesFile" preferences. handleWonGame is called once per win: it counts the
 * win and returns true when the prompt should be shown, using the stored count, the time of the
 * last prompt and the number of automatic prompts. Once "rate_app" or "refused_rate" is stored, it
 * never returns true again. Recording a completed rating or a thank-you also tells the application
 * to refresh its flags.
 */
package com.garsavex.solitaire.options;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsavex.solitaire.SolitaireApplication;

public class RateAlgorithm {
    private static final String fileName = "OptionsPreferencesFile";

    public void handleDoneRate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rate_app", true);
        editor.commit();

        ((SolitaireApplication)context.getApplicationContext()).refreshFlags();
    }

    public void handleThankedRate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("thanks_rate", true);
        editor.commit();

        ((SolitaireApplication)context.getApplicationContext()).refreshFlags();
    }

    /**
     * Unlike the other two handlers, this one does not refresh the application's flags.
     */
    public void handleRefusedRate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("refused_rate", true);
        editor.commit();
    }

    /**
     * The win is counted before the early exits, so victory_count keeps growing after a rating or
     * a refusal.
     */
    public boolean handleWonGame(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        boolean rateDone = prefs.getBoolean("rate_app", false);
        boolean refusedRate = prefs.getBoolean("refused_rate", false);


        int victoryCount = prefs.getInt("victory_count", 0);
        long last = prefs.getLong("rate_last_show", 0);
        // This is in seconds, the same unit as the stored rate_last_show.
        long current = System.currentTimeMillis() / 1000L;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("victory_count", ++victoryCount);
        editor.apply();

        if(rateDone || refusedRate) {
            return false;
        }

        // Wins 1, 5 and 8 always prompt; they stamp the time but do not touch automatic_shown.
        if(victoryCount == 1 || victoryCount == 5 || victoryCount == 8) {
            saveLastPopupShownTime(prefs, false);
            return true;
        }
        else if(victoryCount > 8) {

            // 3600 * 24 * 2 = 172800 seconds. For example, a 9th win 100000 seconds after the 8th
            // returns false, and a later win at 180000 seconds can prompt.
            if((current - last) < 3600*24*2) { // a 48h d'intervalles
                return false;
            }

            // -1 is stored after the automatic prompts run out; current minus -1 always passes the
            // time check above, so this test is what blocks it.
            if(last < 0) {
                return false;
            }

            // After win 8 this allows three automatic prompts: the first two store a time and
            // increment automatic_shown to 1 and 2, and the third stores -1, so no prompt follows
            // it.
            saveLastPopupShownTime(prefs, true);

            return true;
        }
        return false;
    }

    /**
     * Reads the count without changing it; it is 0 before any win has been recorded.
     */
    public int getVictoryCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        return prefs.getInt("victory_count", 0);
    }

    /**
     * auto is false for the fixed-win prompts, which only stamp the time, and true for the
     * time-gated ones, which also use the automatic_shown counter.
     */
    private void saveLastPopupShownTime(SharedPreferences prefs, boolean auto) {
        SharedPreferences.Editor editor = prefs.edit();

        if(!auto) {
            editor.putLong("rate_last_show", System.currentTimeMillis() / 1000L);
        }
        else {
            int autoCount = prefs.getInt("automatic_shown", 0);
            if(autoCount < 2) {
                autoCount++;
                editor.putInt("automatic_shown", autoCount);

                editor.putLong("rate_last_show", System.currentTimeMillis() / 1000L);
            } else {
                // -1 marks the automatic prompts as used up for good.
                editor.putLong("rate_last_show", -1);
            }

        }

        editor.apply();
    }

    /**
     * True only after handleDoneRate has stored "rate_app".
     */
    public boolean hasRate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        boolean rateDone = prefs.getBoolean("rate_app", false);

        return rateDone;
    }

    public boolean hasBeenThanked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        return prefs.getBoolean("thanks_rate", false);
    }
}
