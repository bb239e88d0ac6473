/*
 * Static lookup tables turn a design type and a short string id into what the app needs to show or
 * gate that choice: the offered ids, an asset name, a hex color string, a thumbnail or win picture
 * name, a localized label and a lock type. Public dispatchers such as isLocked, getResource and
 * getThumbnail branch on DesignType and hand the id to a private per-type switch. Unlisted ids
 * give null in most tables, but card back and sound asset names fall back to the id itself, and
 * pattern names are built from it. getRandomProfile draws one offered id per type and redraws
 * while isUnavailable rejects it. No state is held, so calls can come in any order.
 */
package com.garsavex.solitaire.appearance;

import android.content.Context;
import android.util.Log;

import com.garsavex.solitaire.R;

import java.util.HashMap;

public class AppearanceDictionnary {

    /**
     * This form passes no category. It works for every type except CARD_BACK, whose category
     * switch would receive null and throw a NullPointerException.
     */
    public static String[] getAvailableElementsForType(DesignType type) {
        return getAvailableElementsForType(type, null);
    }

    /**
     * Each call builds a new array, so callers may keep or change the result. For CARD_BACK the
     * list comes from the given category, while each other type has one fixed list, and
     * getRandomProfile draws from these lists.
     */
    public static String[] getAvailableElementsForType(DesignType type, CardBackCategory category) {
        switch (type) {
            case CARD_BACK:
                return getCardBacksOfCategory(category);
            case BACKGROUND_PATTERN:
                return new String[]{
                        "artdeco",
                        "dune",
                        "felin",
                        "floral",
                        "fruite",
                        "london",
                        "pixelart",
                };
            case BACKGROUND_COLOR:
                return new String[]{"amberyellow","cardinalred","prune2",
                        "prussianblue"
                        ,"dynastygreen",
                        "green7",
                        "retrogreen",
                        "antiquegreen",
                        "imperialgreen"
                        ,"brown1",
                        "charcoalgrey"
                };
            case CARD_FRONT:
                return new String[]{"classic"
                        ,"anglais", "french"
                } ;

            case MUSIC:
                return  new String[]{"birds","piano"};
        }
        // This line is reached only by a DesignType constant with no case above; each of the five
        // current constants returns earlier.
        return null;
    }

    /**
     * getRandomProfile picks a group by index into values(), so adding a constant widens that
     * draw. CELEBRATION and OTHERS currently hold no card backs.
     */
    public static enum CardBackCategory {
        ANIMALS,
        CELEBRATION,
        CLASSICS,
        FOOD,
        FUN,
        HOLIDAYS,
        NATURE,
        RETRO,
        SPORTS,
        TRAVEL,
        OTHERS
    }

    /**
     * Reads the localized label from the app's string resources. The empty string at the end is
     * reached only by a constant added without a case.
     */
    public static String getCategoryName(Context context, CardBackCategory category){
        switch (category) {
            case ANIMALS:
                return context.getResources().getString(R.string.category_animals);
            case CELEBRATION:
                return context.getResources().getString(R.string.category_celebration);
            case CLASSICS:
               return context.getResources().getString(R.string.category_classics);
            case FOOD:
                return context.getResources().getString(R.string.category_food);
            case FUN:
                return context.getResources().getString(R.string.category_fun);
            case HOLIDAYS:
                return context.getResources().getString(R.string.category_holidays);
            case NATURE:
                return context.getResources().getString(R.string.category_nature);
            case RETRO:
                return context.getResources().getString(R.string.category_retro);
            case SPORTS:
                return context.getResources().getString(R.string.category_sports);
            case TRAVEL:
                return context.getResources().getString(R.string.category_travel);
            case OTHERS:
                return context.getResources().getString(R.string.category_others);
        }
        return "";
    }

    /**
     * The numbers run from 1 to 11 in the same order as the constants, so each equals the ordinal
     * plus one; for example, FOOD (ordinal 3) gives 4. It returns 0 only for a constant without a
     * case.
     */
    public static int getCategoryNumberForPastille(Context context, CardBackCategory category){
        switch (category) {
            case ANIMALS:
                return 1;
            case CELEBRATION:
                return 2;
            case CLASSICS:
                return 3;
            case FOOD:
                return 4;
            case FUN:
                return 5;
            case HOLIDAYS:
                return 6;
            case NATURE:
                return 7;
            case RETRO:
                return 8;
            case SPORTS:
                return 9;
            case TRAVEL:
                return 10;
            case OTHERS:
                return 11;
        }
        return 0;
    }

    /**
     * Gives the card back ids offered in each group, which getCardBackAsset and getCardBackLock
     * later resolve. CELEBRATION and OTHERS give empty arrays, which callers must handle;
     * getRandomProfile does so by drawing another group.
     */
    private static String[] getCardBacksOfCategory(CardBackCategory category){
        switch (category) {
            case ANIMALS:
                return new String[]{"leopard", "australia", "dog"};
            case CELEBRATION:
                return new String[]{};
            case CLASSICS:
               return new String[]{"moderne", "artdeco", "lasvegas", "gold" , "classique"};
            case FOOD:
                return new String[]{"burger", "angrywatermelon", "donutparty"};
            case FUN:
                return new String[]{"legos", "skatingrobot", "beardman"};
            case HOLIDAYS:
                return new String[]{"summergirl", "beachelements", "beach2"};
            case NATURE:
                return new String[]{"cherryblossom", "butterfly", "brownflowerpattern"};
            case RETRO:
                return new String[]{"windows", "shark", "robot"};
            case SPORTS:
                return new String[]{"rio", "euro2016", "beach"};
            case TRAVEL:
                return new String[]{"paris", "canada", "london2"};
            case OTHERS:
                return new String[]{};
        }
        return null;
    }


    /**
     * The shown lock lookups return only PREMIUM, RATE or null. isUnavailable blocks only PREMIUM
     * and RATE, so any other value counts as available there.
     */
    public static enum LockType {
        NONE,PREMIUM,RATE,FACEBOOK, TWITTER;
    }

    /**
     * Routes the id to the lock table for its type. An id missing from a table, and every card
     * front and sound, gives null rather than NONE, so null means unlocked, which is how
     * isUnavailable reads it.
     */
    public static LockType isLocked(DesignType type, String id) {
        if(type == DesignType.CARD_BACK)
            return getCardBackLock(id);
        else if(type == DesignType.CARD_FRONT)
            return getCardFrontLock(id);
        else if(type == DesignType.BACKGROUND_PATTERN)
            return getBackgroundPatternLock(id);
        else if(type == DesignType.BACKGROUND_COLOR)
            return getBackgroundColorLock(id);
        else if(type == DesignType.MUSIC)
            return getSoundLock(id);

        return null;
    }

    /**
     * Resolves the id to what each type stores: a drawable name for card backs, a name suffix for
     * card fronts, a pattern asset name, a hex color string or a sound asset name. A null result
     * can mean either the "none" choice or an unknown id.
     */
    public static String getResource(DesignType type, String id) {
        if(type == DesignType.CARD_BACK)
            return getCardBackAsset(id);
        else if(type == DesignType.CARD_FRONT)
            return getCardFrontAssets(id);
        else if(type == DesignType.BACKGROUND_PATTERN)
            return getBackgroundPatternAsset(id);
        else if(type == DesignType.BACKGROUND_COLOR)
            return getBackgroundColor(id);
        else if(type == DesignType.MUSIC)
            return getSoundAsset(id);

        return null;
    }

    /**
     * Only patterns, colors and music have thumbnails; card backs and fronts get null. Setting
     * dailyChallenge switches to a second table of ids that are not among the regular offerings,
     * such as "diamonds" or "campfire".
     */
    public static String getThumbnail(DesignType type, String id, boolean dailyChallenge) {
        if(type == DesignType.BACKGROUND_PATTERN)
            return getPatternThumbnailAsset(id, dailyChallenge);
        else if(type == DesignType.BACKGROUND_COLOR)
            return getColorThumbnailAsset(id, dailyChallenge);
        else if(type == DesignType.MUSIC)
            return getSoundThumbnailAsset(id, dailyChallenge);

        return null;
    }

    /**
     * Only background colors have a win picture; every other type gets null.
     */
    public static String getWinPicture(DesignType type, String id) {
        if(type == DesignType.BACKGROUND_COLOR)
            return getColorWinAsset(id);

        return null;
    }

    //CARD BACKS

    public static String getCardBackAsset(String id) {
        // Most card back ids already equal their asset name and come back unchanged, so "paris"
        // gives "paris". The cases below rename the ids that differ, so "euro2016" gives "euro".
        switch (id) {
            case "donutparty":
                return "donut_party";
            case "beardman":
                return "beard_man";
            case "summergirl":
                return "summer_girl";
            case "euro2016":
                return "euro";

            case "china":
                return "bank_china";
            case "robot":
                return "robot_98";
            case "shell98":
                return "shell_98";
            case "australia":
                return "australie";
            case "angrywatermelon":
                return "angry_watermelon";
        }

        return id;
    }

    /**
     * Only leopard and artdeco need premium, and only gold needs a rating. Every other card back,
     * known or not, gives null.
     */
    private static LockType getCardBackLock(String id) {
        switch (id) {
            case "leopard":
            case "artdeco":
                return LockType.PREMIUM;

            case "gold":
                return LockType.RATE;
        }

        return null;
    }

    //CARD FRONTS

    private static String getCardFrontAssets(String id) {
        // Returns a suffix that begins with an underscore, so "anglais" gives "_anglo". The table
        // also covers ids beyond the three that getAvailableElementsForType offers; an unlisted id
        // gives null.
        switch (id) {

            case "classic":
                return "_classic";

            case "cards_animal":
                return "_cards_animal";

            case "anglais":
                return "_anglo";

            case "french":
                return "_french";


            case "minimalist":
                return "_minimalist";
            case "modern":
                return "_modern";
            case "text_classic":
                return "_text_classic";
            case "text_classic_alternative":
                return "_text_classic_alternative";
            case "text_modern":
                return "_text_modern";
            case "vintage":
                return "_vintage";
        }

        return null;
    }

    /**
     * No card front is gated; the result is always null.
     */
    private static LockType getCardFrontLock(String id) {
        return null;
    }

    //PATTERNS

    private static String getBackgroundPatternAsset(String id) {
        // Builds the name from a prefix, so "london" gives "background_pattern_london". Any id,
        // even one never offered, yields a name; only "none" gives null, which means no pattern.
        switch (id) {
            case "none":
                return null;
        }

        return "background_pattern_" + id;
    }

    /**
     * Only artdeco and felin are premium here. This table is separate from the card back table, so
     * artdeco as a card back is checked in getCardBackLock instead.
     */
    private static LockType getBackgroundPatternLock(String id) {
        switch(id) {
            case "artdeco":
            case "felin":
                return LockType.PREMIUM;
        }

        return null;
    }


    private static String getPatternThumbnailAsset(String id, boolean dailyChallenge) {

        // The else pairs with this if, so the switch runs only for regular thumbnails, and an
        // unmatched id falls through to the null at the end. With dailyChallenge set, the daily
        // table alone decides, so a regular id such as "london" gives null there.
        if ( !dailyChallenge)
            switch (id) {
                case "none":
                    return "thumbnail_pattern_none";
                case "london":
                    return "thumbnail_pattern_london";
                case "pixelart":
                    return "thumbnail_pattern_pixelart";
                case "artdeco":
                    return "thumbnail_pattern_artdeco";
                case "dune":
                    return "thumbnail_pattern_dune";
                case "felin":
                    return "thumbnail_pattern_felin";
                case "floral":
                    return "thumbnail_pattern_floral";
                case "fruite":
                    return "thumbnail_pattern_fruite";

            }
        else
            return  getDailyChallengePatternAsset(id);

        return null;
    }

    /**
     * Thumbnail names for patterns used only in the daily challenge. None of these ids appear in
     * the regular pattern list, and an unknown id gives null.
     */
    private static String getDailyChallengePatternAsset(String id) {
        switch (id) {
            case "diamonds":
                Log.d("color", "it is a diamond");
                return "thumbnail_pattern_diamonds";
            case "hibiscus":
                return "thumbnail_pattern_hibiscus";
            case "robots":
                return "thumbnail_pattern_robots";
            case "roses":
                return "thumbnail_pattern_roses";
            case "wallpaper":
                return "thumbnail_pattern_wallpaper";
            case "chinese":
                return "thumbnail_pattern_chinese";
            case "tiles":
                return "thumbnail_pattern_tiles";

            case "leaves":
                return "thumbnail_pattern_leaves";
            case "geometric":
                return "thumbnail_pattern_geometric";
            case "food":
                return "thumbnail_pattern_food";
            case "feather":
                return "thumbnail_pattern_feather";
            case "drinks":
                return "thumbnail_pattern_drinks";
            case "cats":
                return "thumbnail_pattern_cats";
        }
        return null;
    }

    //COLORS
    private static String getBackgroundColor(String id) {
        // Returns a "#RRGGBB" hex string. The table holds both the eleven offered colors and the
        // fourteen daily challenge colors, so a daily color can still be applied; "none" and
        // unknown ids give null.
        switch (id){
            case "none":
                return null;

            case "purple":
                return "#9a77b1";
            case "blue2":
                return "#387287";
            case "blue3":
                return "#00728B";
            case "blue4":
                return "#3970A8";
            case "turquoise":
                return "#55AFAC";
            case "mint":
                return "#55AF7F";
            case "green5":
                return "#008D7C";
            case "green6":
                return "#22782E";
            case "orange":
                return "#EEAB1A";
            case "red2":
                return "#8A2A2A";
            case "khaki":
                return "#6D6B4E";
            case "brown2":
                return "#69544D";
            case "nightblue":
                return "#434767";

            case "prune1":
                return "#732A50";
            case "amberyellow":
                return "#FFCF50";
            case "cardinalred":
                return "#AF3D34";
            case "prune2":
                return "#703A57";
            case "prussianblue":
                return "#37687D";
            case "dynastygreen":
                return "#18A090";
            case "green7":
                return "#1D835B";
            case "retrogreen":
                return "#008000";
            case "antiquegreen":
                return "#1F7139";
            case "imperialgreen":
                return "#2E7454";
            case "brown1":
                return "#694D3C";
            case "charcoalgrey":
                return "#3C3C3C";

        }

        return null;
    }

    private static String getColorThumbnailAsset(String id, boolean dailyChallenge) {

        // Works like the pattern thumbnails. Regular ids map to thumbnail names that may be
        // spelled differently from the id, so "amberyellow" gives "thumbnail_color_jauneambre",
        // while dailyChallenge hands the id to the daily table only.
        if ( !dailyChallenge)
            switch (id) {
                case "amberyellow":
                    return "thumbnail_color_jauneambre";

                case "cardinalred":
                    return "thumbnail_color_rougecardinal";
                case "prune2":
                    return "thumbnail_color_prune2";
                case "prussianblue":
                    return "thumbnail_color_bleudeprusse";
                case "dynastygreen":
                    return "thumbnail_color_vertdynastie";

                case "green7":
                    return "thumbnail_color_green7";
                case "retrogreen":
                    return "thumbnail_color_vertretro";
                case "antiquegreen":
                    return "thumbnail_color_vertantique";
                case "imperialgreen":
                    return "thumbnail_color_vertimperial";
                case "brown1":
                    return "thumbnail_color_brown1";
                case "charcoalgrey":
                    return "thumbnail_color_grisanthracite";
            }
        else
            return  getDailyChallengeColorAsset(id);
        return null;
    }


    /**
     * Covers the fourteen colors that getBackgroundColor knows but getAvailableElementsForType
     * does not offer. Any other id, including a regular color, gives null.
     */
    private static String getDailyChallengeColorAsset(String id) {

        switch (id) {
            case "purple":
                return "thumbnail_color_purple";
            case "blue2":
                return "thumbnail_color_blue2";
            case "blue3":
                return "thumbnail_color_blue3";
            case "blue4":
                return "thumbnail_color_blue4";
            case "turquoise":
                return "thumbnail_color_turquoise";
            case "mint":
                return "thumbnail_color_mint";
            case "green5":
                return "thumbnail_color_green5";
            case "green6":
                return "thumbnail_color_green6";
            case "orange":
                return "thumbnail_color_orange";
            case "red2":
                return "thumbnail_color_red2";
            case "khaki":
                return "thumbnail_color_khaki";
            case "brown2":
                return "thumbnail_color_brown2";
            case "nightblue":
                return "thumbnail_color_nightblue";
            case "prune1":
                return "thumbnail_color_prune1";
        }
        return null;
    }

    /**
     * Covers all twenty-five colors, regular and daily, so a win picture exists whichever table
     * the color came from. Unknown ids give null.
     */
    private static String getColorWinAsset(String id) {
        switch (id) {
            case "amberyellow":
                return "win_color_jauneambre";
            case "cardinalred":
                return "win_color_rougecardinal";
            case "prune2":
                return "win_color_prune2";
            case "prussianblue":
                return "win_color_bleudeprusse";
            case "dynastygreen":
                return "win_color_vertdynastie";
            case "green7":
                return "win_color_green7";
            case "retrogreen":
                return "win_color_vertretro";
            case "antiquegreen":
                return "win_color_vertantique";
            case "imperialgreen":
                return "win_color_vertimperial";
            case "brown1":
                return "win_color_brown1";
            case "charcoalgrey":
                return "win_color_grisanthracite";

            case "purple":
                return "win_color_purple";
            case "blue2":
                return "win_color_blue2";
            case "blue3":
                return "win_color_blue3";
            case "blue4":
                return "win_color_blue4";
            case "turquoise":
                return "win_color_turquoise";
            case "mint":
                return "win_color_mint";
            case "green5":
                return "win_color_green5";
            case "green6":
                return "win_color_green6";
            case "orange":
                return "win_color_orange";
            case "red2":
                return "win_color_red2";
            case "khaki":
                return "win_color_khaki";
            case "brown2":
                return "win_color_brown2";
            case "nightblue":
                return "win_color_nightblue";
            case "prune1":
                return "win_color_prune1";
        }

        return null;
    }

    /**
     * Only charcoalgrey and imperialgreen need premium; other colors give null and so count as
     * available.
     */
    private static LockType getBackgroundColorLock(String id) {
        switch(id) {
            case "charcoalgrey":
            case "imperialgreen":
                return LockType.PREMIUM;
        }

        return null;
    }

    //MUSIC
    private static String getSoundAsset(String id) {

        // Returns null for "none" and renames "tibetan" to "tibetan_bowl". Every other id,
        // including "native_american_flute", comes back unchanged, so "piano" gives "piano".
        switch (id) {
            case "none":
                return null;
            case "native_american_flute":
                return "native_american_flute";
            case "tibetan":
                return "tibetan_bowl";

        }

        return id;
    }

    /**
     * No sound is gated; the result is always null.
     */
    private static LockType getSoundLock(String id) {
        return null;
    }

    /**
     * Regular sound thumbnails cover "none", birds and piano. With dailyChallenge set the daily
     * table decides, and unmatched ids on either path give null.
     */
    private static String getSoundThumbnailAsset(String id, boolean dailyChallenge) {

        if ( !dailyChallenge) {
            switch (id) {
                case "none":
                    return "thumbnail_no_sounds";
                case "birds":
                    return "thumbnail_birds";
                case "piano":
                    return "thumbnail_piano";
            }
        }
        else {
            return getDailyChallengeSoundAsset(id);
        }

        return null;
    }

    /**
     * Daily challenge sounds are keyed by their full name, such as "tibetan_bowl", not the short
     * "tibetan" that getSoundAsset renames.
     */
    private static String getDailyChallengeSoundAsset(String id) {
        switch (id) {
            case "beach":
                return "thumbnail_beach";
            case "campfire":
                return "thumbnail_campfire";
            case "native_american_flute":
                return "thumbnail_native_american_flute";
            case "tibetan_bowl":
                return "thumbnail_tibetan_bowl";
            case "water":
                return "thumbnail_water";
            case "forest":
                return "thumbnail_forest";
            case "crickets":
                return "thumbnail_crickets";
            case "whales":
                return "thumbnail_whales";
            case "wind_chimes":
                return "thumbnail_wind_chimes";
            case "tribal_drums":
                return "thumbnail_tribal_drums";
        }
        return null;
    }

    /**
     * Looks up a localized display name for "none", the regular sounds and the daily challenge
     * sounds, using the same keys as getDailyChallengeSoundAsset. Any other id gives null.
     */
    public static String getSoundName(Context context,String id) {

        switch (id) {
            case "none":
                return context.getString(R.string.sound_nosound);
            case "birds":
                return context.getString(R.string.sound_birds);
            case "piano":
                return context.getString(R.string.sound_piano);

            case "beach":
                return context.getString(R.string.Beach);
            case "campfire":
                return context.getString(R.string.Campfire);
            case "native_american_flute":
                return context.getString(R.string.Flute);
            case "tibetan_bowl":
                return context.getString(R.string.TibetanBowl);
            case "water":
                return context.getString(R.string.Water);
            case "forest":
                return context.getString(R.string.Forest);
            case "crickets":
                return context.getString(R.string.Crickets);
            case "whales":
                return context.getString(R.string.Whales);
            case "wind_chimes":
                return context.getString(R.string.WindChimes);
            case "tribal_drums":
                return context.getString(R.string.TribalDrums);


        }


        return null;
    }


    //RANDOM PROFILE
    public static HashMap<DesignType, String> getRandomProfile(boolean isPremiumUnlocked, boolean isRateUnlocked) {
        // The profile maps each DesignType to one id. The caller passes which locks the player has
        // already opened, because locked ids are redrawn rather than returned.
        HashMap<DesignType, String> elements = new HashMap<>();
        for (DesignType type : DesignType.values()) {
            // Starting from an empty array makes the card back loop below draw at least once.
            String[] availableElements = new String[0];
            if (type == DesignType.CARD_BACK) {
                // pick random categories until one with card backs is found
                while(availableElements == null || availableElements.length == 0) {
                    // Picks a group uniformly: a random value in [0, 1) times 11 gives 0 to 10.99,
                    // which the cast turns into an index from 0 to 10. For example, 0.95 gives
                    // 10.45 and index 10, which is OTHERS, whose empty list sends the loop round
                    // again.
                    availableElements = getAvailableElementsForType(type, CardBackCategory.values()[(int) (Math.random() * CardBackCategory.values().length)]);
                }
            }
            else
                availableElements = getAvailableElementsForType(type);
            // Draws a uniform index into the list: with 3 card backs, 0.7 gives 2.1, which is
            // floored to 2.
            String chosenElement = availableElements[(int) Math.floor(Math.random() * ((double) availableElements.length))];
            // Redraws from the same list while the pick is locked for this player. For example,
            // with premium locked and ANIMALS chosen, leopard is rejected until australia or dog
            // comes up.
            while (isUnavailable(type, chosenElement, isPremiumUnlocked, isRateUnlocked))
                chosenElement = availableElements[(int) Math.floor(Math.random() * ((double) availableElements.length))];
            Log.d("Elements", " " + availableElements.length);

            if(availableElements.length != 0 )
                elements.put(type, chosenElement);

        }

        return elements;
    }

    /**
     * Reads the lock tables through isLocked. A null result, and any lock type other than PREMIUM
     * or RATE, counts as available.
     */
    public static boolean isUnavailable(DesignType type, String element, boolean isPremiumUnlocked, boolean isRateUnlocked) {
        LockType lockType = AppearanceDictionnary.isLocked(type, element);

        // && binds tighter than ||, so this reads as (PREMIUM and premium not unlocked) or (RATE
        // and rating not unlocked).
        if (lockType == LockType.PREMIUM && !isPremiumUnlocked || lockType == LockType.RATE && !isRateUnlocked) {
            return true;
        }

        return false;
    }

    /**
     * The kinds of customization that the lookups branch on; fromInt and getID convert each one to
     * and from a stored number.
     */
    public enum DesignType {
        CARD_BACK,
        CARD_FRONT,
        BACKGROUND_COLOR,
        BACKGROUND_PATTERN,
        MUSIC;

        /**
         * Maps a stored number back to a type. 0 and any unknown value, whether negative or too
         * large, fall to CARD_BACK.
         */
        public static DesignType fromInt(int value) {
            switch (value) {
                case 1:
                    return CARD_FRONT;
                case 2:
                    return BACKGROUND_COLOR;
                case 3:
                    return BACKGROUND_PATTERN;
                case 4:
                    return MUSIC;
                default:
                    return CARD_BACK;
            }
        }

        /**
         * Inverse of fromInt: fromInt(getID(t)) returns t for all five constants. The numbers
         * match the current ordinals, but the explicit switch keeps them fixed if the constants
         * are reordered.
         */
        public static int getID(DesignType type) {
            switch (type) {
                case CARD_FRONT:
                    return 1;
                case BACKGROUND_COLOR:
                    return 2;
                case BACKGROUND_PATTERN:
                    return 3;
                case MUSIC:
                    return 4;
                default:
                    return 0;
            }
        }
    }


}
