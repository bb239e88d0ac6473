/*
 * Maps numeric appearance IDs to the lowercase string keys of the challenge appearances. The IDs
 * fall in three blocks, 0 to 12, 100 to 107 and 201 to 206, and any number outside them, such as
 * 13 or 200, returns null, so callers must handle a null result. The mapping is not one to one: 0
 * and 201 both give "artdeco", so a key cannot be turned back into a single ID.
 */
package com.garsavex.solitaire.utils;

/**
 * FossileScanner : returns by ID the correct string for appearance of challenge
 */

public class FossileScanner {

    /**
     * Example: 104 returns "dynastygreen", while 150 falls through to the default and returns
     * null.
     */
    public static String getAppearanceID(int appearanceID) {
        String appearance = null;
        switch (appearanceID) {
            case 0:
                appearance = "artdeco";
                break;
            case 1:
                appearance = "leopard";
                break;
            case 2:
                appearance = "gold";
                break;
            case 3:
                appearance = "paris";
                break;
            case 4:
                appearance = "moderne";
                break;
            case 5:
                appearance = "australia";
                break;
            case 6:
                appearance = "classique";
                break;
            case 7:
                appearance = "lasvegas";
                break;
            case 8:
                appearance = "windows";
                break;
            case 9:
                appearance = "euro2016";
                break;
            case 10:
                appearance = "rio";
                break;
            case 11:
                appearance = "beach";
                break;
            case 12:
                appearance = "summergirl";
                break;
            case 100:
                appearance = "imperialgreen";
                break;
            case 101:
                appearance = "charcoalgrey";
                break;
            case 102:
                appearance = "prussianblue";
                break;
            case 103:
                appearance = "antiquegreen";
                break;
            case 104:
                appearance = "dynastygreen";
                break;
            case 105:
                appearance = "retrogreen";
                break;
            case 106:
                appearance = "amberyellow";
                break;
            case 107:
                appearance = "cardinalred";
                break;
            case 201:
                appearance = "artdeco";
                break;
            case 202:
                appearance = "felin";
                break;
            case 203:
                appearance = "floral";
                break;
            case 204:
                appearance = "dune";
                break;
            case 205:
                appearance = "fruite";
                break;
            case 206:
                appearance = "pixelart";
                break;
            default:
                appearance = null;
                break;
        }
        return appearance;
    }

}
