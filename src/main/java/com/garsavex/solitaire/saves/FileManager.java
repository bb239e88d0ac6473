package com.garsavex.solitaire.saves;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * <p/>
 * A static class handling the saving and loading of simple text files.
 */
public class FileManager {

    /**
     * Writes a string to a file
     *
     * @param data     contents to be written
     * @param context  context necessary for accessing storage
     * @param fileName file name
     */
    public static void writeToFile(String data, Context context, String fileName) {
        // ".txt" is appended here and in every other method, so callers pass bare names.
        // MODE_PRIVATE replaces any existing content. A failed write is only logged, so the caller
        // gets no error.
        try (OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(fileName + ".txt", Context.MODE_PRIVATE))) {
            writer.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Reads the contents of a file
     *
     * @param context  context necessary for accessing storage
     * @param fileName file name
     * @return returns the contents of the save file
     */
    public static String readFromFile(Context context, String fileName) {

        // Stays "" when the file is missing or unreadable, so this method returns "" in those
        // cases, never null.
        String ret = "";

        try (InputStream inputStream = context.openFileInput(fileName + ".txt")) {

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line terminators, so multi-line content comes back joined with
                // no newlines; single-line JSON is unaffected.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("readFile", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("readFile", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Simply creates a file with no content.
     *
     * @param context  context necessary for accessing storage
     * @param fileName file name
     */
    public static void createBasicFile(Context context, String fileName) {
        // Leaves a file that exists but is empty: hasSave reports true while readSave yields null.
        writeToFile("", context, fileName);
    }

    /**
     * Checks if a file exists
     *
     * @param context  context necessary for accessing storage
     * @param fileName file name
     * @return is there a file
     */
    public static boolean checkIfAlreadyFile(Context context, String fileName) {
        // Uses the same ".txt" name as the read and write methods, so the check matches the file
        // they use.
        File file = context.getFileStreamPath(fileName + ".txt");
        Log.d("FileCheck", fileName + (file.exists() ? " exist" : " doesn't exist"));
        return file.exists();

    }

    /**
     * Deletes a file
     *
     * @param context  context necessary for accessing storage
     * @param fileName file name
     * @return was the file actually deleted
     */
    public static boolean deleteFile(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName + ".txt");
        // Returns false when the file does not exist.
        return file.delete();
    }

    /**
     * Returns a game save based on file name
     *
     * @param context  context necessary for accessing storage
     * @param vegas    vegas or klondike?
     * @param oneCard  one card or three?
     * @return         a game save, or null if no such save exists
     */
    public static GameSave readSave(Context context, boolean vegas, boolean oneCard) {
        GameSave save = null;
        // For example, vegas with one card reads "vegas1Save.txt". A missing file gives "", which
        // Gson parses to null, so null is returned as documented.
        String desc = readFromFile(context, "" + (vegas ? "vegas" : "normal") + (oneCard ? "1" : "3") + "Save");
        Log.d("Loading", desc);
        if (desc != null)
            save = (new Gson()).fromJson(desc, GameSave.class);
        return save;
    }

    /**
     * Checks if a save exists
     *
     * @param context  context necessary for accessing storage
     * @param vegas    vegas or klondike?
     * @param oneCard  one card or three?
     * @return         is there such a save
     */
    public static boolean hasSave(Context context, boolean vegas, boolean oneCard) {
        return checkIfAlreadyFile(context, "" + (vegas ? "vegas" : "normal") + (oneCard ? "1" : "3") + "Save");
    }

    /**
     * Deletes a game save based on file name
     *
     * @param context  context necessary for accessing storage
     * @param vegas    vegas or klondike?
     * @param oneCard  one card or three?
     * @return         was the file actually deleted
     */
    public static boolean eraseSave(Context context, boolean vegas, boolean oneCard) {
        return deleteFile(context, "" + (vegas ? "vegas" : "normal") + (oneCard ? "1" : "3") + "Save");
    }

    /**
     * Saves a game save
     *
     * @param context      context necessary for accessing storage
     * @param save         the save to be written
     */
    public static void writeSave(Context context, GameSave save) {
        // The name must follow the same pattern as readSave, hasSave and eraseSave, or the save
        // can't be found again.
        String file = "" + (save.getVegas() ? "vegas" : "normal") + (save.getOneCard() ? "1" : "3") + "Save";
        String desc = (new Gson()).toJson(save);
        Log.d("Saving", desc);
        writeToFile(desc, context, file);
    }

    /**
     * Deletes the Vegas saves, both the one card and the three card one.
     *
     * @param context  context necessary for accessing storage
     */
    public static void eraseVegasSavedGame(Context context) {
        // Return values are ignored, so a missing save in either mode is not an error.
        eraseSave(context, true, true);
        eraseSave(context, true, false);
    }
}
