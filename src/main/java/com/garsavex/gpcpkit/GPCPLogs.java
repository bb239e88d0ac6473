package com.garsavex.gpcpkit;

import android.util.Log;

/**
 * A message is written when its level is not above the level set: LOW messages always, HIGH
 * ones only at level HIGH, nothing at NONE.
 */
public class GPCPLogs {

    public enum LogLevel {
        NONE,
        LOW,
        MEDIUM,
        HIGH
    }

    private static LogLevel level = LogLevel.MEDIUM;

    public static void setLevel(LogLevel newLevel) {
        level = newLevel;
    }

    public static void log(String message) {
        log(message, LogLevel.LOW);
    }

    public static void log(String message, LogLevel messageLevel) {
        if (level != LogLevel.NONE && messageLevel.ordinal() <= level.ordinal()) {
            Log.d("GPCPKit", message);
        }
    }
}
