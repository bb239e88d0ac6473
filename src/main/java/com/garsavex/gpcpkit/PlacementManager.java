package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton holding the element lists and, per placement name, the element ids already handed out.
 * That history is kept in preferences so rotation through elements continues across restarts.
 */
class PlacementManager {
    private ArrayList<NativePlacementElement> nativeElements;
    private ArrayList<PlacementElementInterstitial> interstitialElements;

    //Used element ids per placement name
    private HashMap<String, ArrayList<Integer>> usedIndexes;
    private SharedPreferences preferences;

    public static PlacementManager instance = new PlacementManager();


    /**
     * Format is "name:id,id;name:id". For example {"menu":[3,7], "end":[1]} gives
     * "menu:3,7;end:1", in HashMap order. A null or empty map gives "".
     */
    private String serialize(HashMap<String, ArrayList<Integer>> data) {
        String result = "";
        if (data == null || data.size() <= 0) {
            return result;
        }

        for(String key : data.keySet()) {
            result += key + ":";
            if (data.get(key) != null && data.get(key).size() > 0) {
                for (int i = 0; i < data.get(key).size(); i++) {
                    result += String.valueOf(data.get(key).get(i));
                    if (i != data.get(key).size() - 1) {
                        result += ",";
                    }
                }
            }
            result += ";";
        }

        // Drops the trailing ";" added after the last key; the map is non-empty here, so result is
        // too.
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Inverse of serialize. Every ";" segment must hold a ":", and ids go through Integer.decode,
     * so a non-numeric id throws NumberFormatException. A null string gives an empty map.
     */
    private HashMap<String, ArrayList<Integer>> deserialize(String s) {
        HashMap<String, ArrayList<Integer>> result = new HashMap<String, ArrayList<Integer>>();
        if (s != null) {
            String[] placements = s.split(";");
            if (placements != null && placements.length > 0) {
                for (int i = 0; i < placements.length; i++) {
                    ArrayList<Integer> indexes = new ArrayList<Integer>();
                    String name =  placements[i].split(":")[0];
                    String indexesStr = placements[i].split(":")[1];
                    String[] indexesArray = indexesStr.split(",");
                    if (indexesArray != null && indexesArray.length > 0) {
                        for (int j = 0; j < indexesArray.length; j++) {
                            indexes.add(Integer.decode(indexesArray[j]));
                        }
                    }

                    result.put(name, indexes);
                }
            }
        }


        return result;
    }

    /**
     * Tests whether an element with the same id as the searched one is already in the list
     *
     * @param elements: the list to be searched
     * @param searched: an element to search
     * @return: True if the element is already in array. False otherwise
     */

    private boolean containsElement(ArrayList<PlacementElement> elements, PlacementElement searched) {
        for (PlacementElement element: elements) {
            if (element.id == searched.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the serialized used ids of all placements to the preferences
     */

    private void saveUsedIndexes(String data) {
        // preferences is only set by load(), so load() must run before any pick.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("usedElements", data);
        editor.apply();
    }

    /**
     * Picks up to elementsNumber distinct, cached elements of this placement name, preferring ids
     * not handed out recently. Returns null when no list is set or nothing matches.
     */
    public ArrayList<PlacementElement> pickRandomElements(int elementsNumber, GPCPPlacement placement) {
        ArrayList<PlacementElement> typeElements = new ArrayList<>();
        ArrayList<PlacementElement> elements = null;

        /**
         * Selects the relevant list regarding the secific placement type
         */

        if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE &&
                nativeElements != null) {
            // A NATIVE placement whose native list is null falls to the else-if and reads the
            // interstitial list.
            elements = new ArrayList<PlacementElement>(nativeElements);
        } else if (interstitialElements != null) {
            elements = new ArrayList<PlacementElement>(interstitialElements);
        }

        if (elements == null) {
            return null;
        }

        for (PlacementElement element: elements) {
            // Only elements whose files are cached qualify; countElements and getElements do not
            // filter on the cache.
            if (element.type.equals(placement.name) && FileManager.isElementCached(element)) {
                typeElements.add(element);
            }
        }

        if (typeElements.size() <= 0) {
            GPCPLogs.log("There is no available element for this placement.", GPCPLogs.LogLevel.MEDIUM);
            return null;
        }

        ArrayList<PlacementElement> finalElements = new ArrayList<>();
        //Elements number to choose
        int href = Math.min(typeElements.size(), elementsNumber);

        // usedIndexes stays null until load() has run.
        ArrayList<Integer> pastIndexes = usedIndexes.get(placement.name);

        if (pastIndexes == null) {
            pastIndexes = new ArrayList<>();
        }

        PlacementElement firstElement = typeElements.get((int)Math.floor(Math.random() * typeElements.size()));

        /**
         * It will run until href elements have been selected
         */
        while(finalElements.size() < href) {

            /**
             * if true, it means there is no element left that hasn't already been selected.
             * In this case -- Reset the array of used indexes.
             */
            if (pastIndexes.size() >= typeElements.size()) {
                // History is reset on size alone, so stale ids of removed elements also count
                // toward it. Example: 3 candidates and history [a,b] give c first; the history is
                // then full, so the next pick is a or b.
                usedIndexes.remove(placement.name);
                pastIndexes = new ArrayList<>();
            }

            PlacementElement e = typeElements.get((int)Math.floor(Math.random() * typeElements.size()));
            //If the element isn't in usedIndexes, we can validate it, otherwise we look for the next element
            if (!pastIndexes.contains(e.id)) {

                //additional security to test if this element isn't in finalElements
                if (!containsElement(finalElements, e)) {
                    pastIndexes.add(e.id);
                    finalElements.add(e);
                } else {
                    // Marks an id already picked in this call, so repeated draws of it still fill
                    // the history toward a reset.
                    pastIndexes.add(e.id);
                }
            }
        }

        // The history is written on every successful pick; apply() persists it asynchronously.
        usedIndexes.put(placement.name, pastIndexes);
        saveUsedIndexes(serialize(usedIndexes));

        return finalElements;
    }

    /**
     * Single-element shortcut; returns null whenever the main overload does.
     */
    public ArrayList<PlacementElement> pickRandomElements(GPCPPlacement placement) {
        return pickRandomElements(1, placement);
    }

    /**
     * Hands all available placement elements (native and interstitials) to the FileManager.
     */

    public void saveElements() {
        // A null list is skipped, so downloads are queued for whichever lists are set.
        ArrayList<PlacementElement> allElements = new ArrayList<>();
        if (nativeElements != null) {
            allElements.addAll(nativeElements);
        }

        if (interstitialElements != null) {
            allElements.addAll(interstitialElements);
        }

        FileManager.instance.queueDownloads(allElements);
    }

    /**
     * Loads the saved used ids from the preferences
     */

    public void load(Context context) {
        // Uses the same file and key that saveUsedIndexes writes; a missing or empty value starts
        // with no history.
        preferences = context.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE);

        if (preferences.contains("usedElements")) {
            if (!preferences.getString("usedElements", "").equals("")) {
                usedIndexes = deserialize(preferences.getString("usedElements", ""));
            } else {
                usedIndexes = new HashMap<>();
            }
        } else {
            usedIndexes = new HashMap<>();
        }
    }

    /**
     * Sets native and interstitials placement element list and hands them to the FileManager.
     *
     * @param nativeElements: the new elements to be put on the list
     * @param interstitialElements: the new intertials to be put on the list
     */

    public void setElements(ArrayList<NativePlacementElement> nativeElements, ArrayList<PlacementElementInterstitial> interstitialElements) {
        // A null argument keeps the previous list, so one type can be replaced alone. Downloads
        // are queued again for both lists.
        if (nativeElements != null) {
            this.nativeElements = nativeElements;
        }

        if (interstitialElements != null) {
            this.interstitialElements = interstitialElements;
        }

        saveElements();
    }

    /**
     * This method is used to know if a specific placement has at leat one valid element
     *
     * @param placement: the placement for test
     * @return: The elements number where placement type is the same as the secific placement, -1 if no list is set
     */

    public int countElements(GPCPPlacement placement) {
        // Ignores cache state, so this can be above 0 while pickRandomElements returns null.
        ArrayList<PlacementElement> typeElements = new ArrayList<>();
        ArrayList<PlacementElement> elements = null;

        /**
         * Selects the relevant list regarding the secific placement type
         */

        if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE &&
                nativeElements != null) {
            elements = new ArrayList<PlacementElement>(nativeElements);
        } else if (interstitialElements != null) {
            elements = new ArrayList<PlacementElement>(interstitialElements);
        }

        if (elements == null) {
            return -1;
        }

        for (PlacementElement element: elements) {
            if (element.type.equals(placement.name)) {
                typeElements.add(element);
            }
        }

        return typeElements.size();
    }

    /**
     * Returns the elements whose type matches the placement name, or null if no list is set.
     */

    ArrayList<PlacementElement> getElements(GPCPPlacement placement) {
        // Always returns a new list, never one of the stored lists.
        ArrayList<PlacementElement> result = new ArrayList<>();
        ArrayList<PlacementElement> elements = null;

        /**
         * Selects the relevant list regarding the secific placement type
         */

        if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE &&
                nativeElements != null) {
            elements = new ArrayList<PlacementElement>(nativeElements);
        } else if (interstitialElements != null) {
            elements = new ArrayList<PlacementElement>(interstitialElements);
        }

        if (elements == null) {
            return null;
        }

        for (PlacementElement element: elements) {
            if (element.type.equals(placement.name)) {
                result.add(element);
            }
        }

        return result;
    }
}
