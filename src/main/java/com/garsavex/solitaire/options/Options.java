/*
 * Holds the seven game settings as static flags shared across the whole process, and stores them
 * as one JSON string under "settings" in the "rules" preferences. load must run before the getters
 * return stored values; until then every flag is false. The setters only change memory, and only
 * save and skipAnimsForever write to storage. On the first load with no stored string, defaults
 * are applied, four of them are copied from older preferences if the score counters show earlier
 * games, and the result is saved at once.
 */
package com.garsavex.solitaire.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garsavex.solitaire.SolitaireApplication;

import org.json.JSONObject;

public class Options {

    private static boolean expertMode;
    private static boolean relaxMode;
    private static boolean winningHands;
    private static boolean sound;
    private static boolean music;
    private static boolean rightHanded;
    private static boolean skippedAnims;

    public static void load(Context context) {
        SharedPreferences rules = context.getSharedPreferences("rules", Context.MODE_PRIVATE);
        String rawInfos = rules.getString("settings", "");

        // A missing key returns the "" fallback, so length 0 means no JSON has been saved yet.
        if(rawInfos.length() <= 0) {
            loadDefault();

            SharedPreferences optionsPreferences = context.getSharedPreferences("OptionsPreferencesFile",Context.MODE_PRIVATE);
            SharedPreferences scores = context.getSharedPreferences("ScoreManagerSave",Context.MODE_PRIVATE);

            // Adds the four TotalGames counters, for example 0 + 2 + 0 + 0 = 2. Any total above
            // zero means games were played before, so the older stored options replace the
            // defaults.
            int sum = 0;
            sum += scores.getInt("TotalGamesNormalOneCard", 0);
            sum += scores.getInt("TotalGamesNormalThreeCards", 0);
            sum += scores.getInt("TotalGamesVegasOneCard", 0);
            sum += scores.getInt("TotalGamesVegasThreeCards", 0);

            if(sum > 0) {
                loadFromFossil(optionsPreferences);
            }

            // Saving here means the next load takes the JSON branch.
            save(context);
        } else {
            try {
                // Every key must be present and boolean. getBoolean throws on the first bad key,
                // the flags already set are then overwritten by loadDefault, and the bad string
                // stays stored because nothing is saved.
                JSONObject infos = new JSONObject(rawInfos);

                enableExpertMode(infos.getBoolean("expertMode"));
                enableRelaxMode(infos.getBoolean("relaxMode"));
                enableWinningHands(infos.getBoolean("winningHands"));
                enableMusic(infos.getBoolean("music"));
                // The key is "sounds", matching what save writes.
                enableSound(infos.getBoolean("sounds"));
                enableRightHanded(infos.getBoolean("rightHanded"));
                skipAnims(infos.getBoolean("skipAnims"));

            } catch (Exception e) {
                Log.e("important", "Could not load chosen rules", e);
                loadDefault();
            }
        }
    }

    /**
     * Music, sound and right-handed default to on; expert, relax, winning hands and skipped
     * animations default to off.
     */
    private static void loadDefault() {
        enableExpertMode(false);
        enableRelaxMode(false);
        enableWinningHands(false);
        enableMusic(true);
        enableSound(true);
        enableRightHanded(true);
        skipAnims(false);
    }

    /**
     * Only hand, expert, winning and relax are copied; music, sound and skipped animations keep
     * the defaults just loaded. A missing older key falls back to the same value as the default.
     */
    private static void loadFromFossil(SharedPreferences optionsPreferences) {
        enableRightHanded(optionsPreferences.getBoolean("HandKey", true));
        enableExpertMode(optionsPreferences.getBoolean("ExpertKey", false));
        enableWinningHands(optionsPreferences.getBoolean("WinningKey", false));
        enableRelaxMode(optionsPreferences.getBoolean("RelaxKey", false));
    }

    public static void save(Context context) {
        JSONObject infos = new JSONObject();
        try {
            infos.put("expertMode", expertMode);
            infos.put("relaxMode", relaxMode);
            infos.put("winningHands", winningHands);
            infos.put("music", music);
            infos.put("sounds", sound);
            infos.put("rightHanded", rightHanded);
            infos.put("skipAnims", skippedAnims);

            SharedPreferences rules = context.getSharedPreferences("rules", Context.MODE_PRIVATE);
            // The comparison is on the serialized text, so any textual difference from the stored
            // string marks the options as changed on the application.
            if (!rules.getString("settings", "").equals(infos.toString())) {
                ((SolitaireApplication) context.getApplicationContext()).setNothingChangedOptions(false);
            }

            SharedPreferences.Editor editor = rules.edit();
            editor.putString("settings", infos.toString());
            // commit writes synchronously before save returns.
            editor.commit();
        } catch (Exception e) {
            Log.e("important", "Could not save chosen rules", e);
        }
    }

    public static void enableExpertMode(boolean status) {
        expertMode = status;
    }
    public static boolean isExpertModeEnabled() {
        return expertMode;
    }
    public static void enableRelaxMode(boolean status) {
        relaxMode = status;
    }
    public static boolean isRelaxModeEnabled() {
        return relaxMode;
    }
    public static void enableWinningHands(boolean status) {
        winningHands = status;
    }
    public static boolean isWinningHandsEnabled() {
        return winningHands;
    }
    public static void enableSound(boolean status) {
        sound = status;
    }
    public static boolean isSoundEnabled() {
        return sound;
    }
    public static void enableMusic(boolean status) {
        music = status;
    }
    public static boolean isMusicEnabled() {
        return music;
    }
    public static void enableRightHanded(boolean status) {
        rightHanded = status;
    }
    public static boolean isRightHandedEnabled() {
        return rightHanded;
    }
    public static void skipAnims(boolean status) {
        skippedAnims = status;
    }
    /**
     * Unlike skipAnims, this persists all current flags right away.
     */
    public static void skipAnimsForever(Context context, boolean status) {
        skippedAnims = status;
        save(context);
    }
    public static boolean areAnimSkipped() {
        return skippedAnims;
    }
}
