/*
 * Loads five font files from the app assets on the first request and keeps them in a static array
 * shared by every caller for the life of the process. getTypeFace triggers the load when needed
 * and returns the cached Typeface matching the requested enum value; the Context is only used for
 * that first load.
 */
package com.garsavex.solitaire.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * CustomFontsLoader : this class loads fonts from assets and share correct link
 * Sets RUDA_BLACK, RUDA_REGULAR, RUDA_BOLD, LATO_BOLD, LATO_REGULAR;
 */

public class CustomFontsLoader {

    /**
     * The file names, the fonts array and TOTAL must stay in the same order and size as the
     * CustomFont enum, since getTypeFace maps each constant to a fixed index.
     */
    private static String[] addresses = {"Ruda-Black.ttf", "Ruda-Regular.ttf", "Ruda-Bold.ttf", "Lato-Bold.ttf", "Lato-Regular.ttf"};
    private static Typeface[] fonts = new Typeface[5];
    private static int TOTAL = 5;
    private static boolean fontsLoaded = false;

    private static void loadFonts(Context context) {
        for(int i = 0; i < TOTAL; i++) {
            fonts[i] = Typeface.createFromAsset(context.getAssets(), addresses[i]);
        }
        // The flag is set only after all five loads succeed, so an exception during loading leaves
        // it false and the next call tries again.
        fontsLoaded = true;
    }

    public static Typeface getTypeFace(Context context, CustomFont fontID) {
        if(!fontsLoaded) {
            loadFonts(context);
        }
        switch (fontID) {
            case RUDA_BLACK:
                return fonts[0];
            case RUDA_REGULAR:
                return fonts[1];
            case RUDA_BOLD:
                return fonts[2];
            case LATO_BOLD:
                return fonts[3];
            case LATO_REGULAR:
                return fonts[4];
        }
        // Reached for no enum constant; a null fontID throws NullPointerException at the switch
        // instead.
        return null;
    }

    public enum CustomFont {
        RUDA_BLACK,
        RUDA_REGULAR,
        RUDA_BOLD,
        LATO_BOLD,
        LATO_REGULAR
    }
}
