/*
 * Holds the player's chosen appearance name for each DesignType in one map and keeps it in the
 * "full_appearance" preferences. Call load first, because it creates the map and the other methods
 * read it. On first run, load fills the defaults, lays any earlier choices from the
 * "SOLITAIRE_APPEARANCE" preferences over them through FossileScanner, and saves the result, so
 * later runs read back from file. isLocked and whatIslocked check each stored choice with
 * AppearanceDictionnary. getChoices and restoreState pass the live map out and in.
 */
package com.garsavex.solitaire.appearance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.garsavex.solitaire.appearance.AppearanceDictionnary.DesignType;
import com.garsavex.solitaire.appearance.AppearanceDictionnary.LockType;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.utils.FossileScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/************************** GENERAL SPECS ************************
 *
 *	A profil contains the name of the choices made by the player for each appearance item ;
 * 	since this name matches with the resources for each item, this class contains only a few functions.
 * 	The keys of AppearanceDictionnary must be implemented as well.
 *
 *****************************************************************/

public class AppearanceProfile {

	/**
	 * Null until load or restoreState runs, so calling any getter before then throws a
	 * NullPointerException.
	 */
	private HashMap<DesignType, String> data;

	public void load(Context context) {

		data = new HashMap<>();

		SharedPreferences settings = context.getSharedPreferences("full_appearance", Context.MODE_PRIVATE);
		// A missing flag means the profile has never been saved; saveToFile writes it as false.
		boolean firstTime = settings.getBoolean("firstTime", true);

		if (firstTime) {
			loadDefault();

			//Load fossil choice
			SharedPreferences fossilSettings = context.getSharedPreferences("SOLITAIRE_APPEARANCE", Context.MODE_PRIVATE);
			// -1 is the default for a missing key, so any stored value of 0 or more counts as an
			// earlier card-back choice.
			int cardBack = fossilSettings.getInt("card", -1);
			boolean isFossile = cardBack >= 0;
			if (isFossile) {
				// Runs after loadDefault, so any type that has no usable earlier value keeps its
				// default.
				loadFromFossil(fossilSettings);
			}
			//Save the result
			saveToFile(settings);
		}
		else {
			loadFromFile(settings);
		}

	}

	private void loadDefault() {
		data.put(DesignType.CARD_BACK, "moderne");
		data.put(DesignType.CARD_FRONT, "classic");
		data.put(DesignType.BACKGROUND_PATTERN, "none");
		data.put(DesignType.BACKGROUND_COLOR, "antiquegreen");
		data.put(DesignType.MUSIC, "none");
	}

	/**
	 * Each key falls back to the same default that loadDefault uses; if any read throws, the
	 * partly filled map is overwritten with defaults.
	 */
	private void loadFromFile(SharedPreferences settings) {
		try {
			data.put(DesignType.CARD_BACK, settings.getString("cardBack", "moderne"));
			data.put(DesignType.CARD_FRONT, settings.getString("cardFront", "classic"));
			data.put(DesignType.BACKGROUND_PATTERN, settings.getString("backPattern", "none"));
			data.put(DesignType.BACKGROUND_COLOR, settings.getString("backColor", "antiquegreen"));
			data.put(DesignType.MUSIC, settings.getString("music", "none"));
		}
		catch (Exception e) {
			Log.e("important", "Could not load appearance", e);
			loadDefault();
		}
	}

	private void loadFromFossil(SharedPreferences settings) {

		// A null id leaves that type's default in place; card front and music are never taken from
		// the older preferences.
		String id = FossileScanner.getAppearanceID(settings.getInt("card", -1));
		if (id != null)
			data.put(DesignType.CARD_BACK, id);

		id = FossileScanner.getAppearanceID(settings.getInt("theme", -1));
		if (id != null)
			data.put(DesignType.BACKGROUND_PATTERN, id);

		id = FossileScanner.getAppearanceID(settings.getInt("color", -1));
		if (id != null)
			data.put(DesignType.BACKGROUND_COLOR, id);
	}

	public void saveToFile(Context context) {
		saveToFile(context.getSharedPreferences("full_appearance", Context.MODE_PRIVATE));
	}

	private void saveToFile(SharedPreferences settings) {

		try {

			// If MUSIC has no entry, this comparison throws and the catch skips the whole write; a
			// chosen track only turns music on and never turns it off.
			boolean isMusic = !data.get(DesignType.MUSIC).equals("none");
			if(isMusic) Options.enableMusic(true);

			Editor editor = settings.edit();
			editor.putBoolean("firstTime", false);
			editor.putString("cardBack", data.get(DesignType.CARD_BACK));
			editor.putString("cardFront", data.get(DesignType.CARD_FRONT));
			editor.putString("backPattern", data.get(DesignType.BACKGROUND_PATTERN));
			editor.putString("backColor", data.get(DesignType.BACKGROUND_COLOR));
			editor.putString("music", data.get(DesignType.MUSIC));
			// apply commits in the background, so a read straight after this may not yet see the
			// new values.
			editor.apply();

		}
		catch (Exception e) {
			Log.e("important", "Could not save chosen appearance", e);
		}
	}
	
	/**
	 * Lists one LockType for each locked choice, in enum order, and puts PREMIUM at the front; for
	 * example a RATE back and a PREMIUM color give [PREMIUM, RATE]. A null from isLocked means
	 * unlocked.
	 */
	public List<LockType> isLocked() {

		List<LockType> list = new ArrayList<>();
		for (DesignType type : DesignType.values()) {

			LockType locked = AppearanceDictionnary.isLocked(type, data.get(type));
			if(locked == LockType.PREMIUM)
				list.add(0, locked);

			else if(locked != null)
				list.add(locked);
		}
		return list;
	}
	
	/**
	 * Returns at most one entry: the first PREMIUM choice at once, or else the first locked choice
	 * in enum order.
	 */
	public HashMap<DesignType, String> whatIslocked() {

		HashMap<DesignType,String> map = new HashMap<>();
		for (DesignType type : DesignType.values()) {

			LockType locked = AppearanceDictionnary.isLocked(type, data.get(type));
			if(locked == LockType.PREMIUM) {
				map.put(type, data.get(type));
				return map;
			}
			// The size check keeps only the first non-premium lock found, while the loop goes on
			// looking for a PREMIUM one.
			if(locked != null && map.size() <= 0) {
				map.put(type, data.get(type));
			}
		}
		return map;
	}

	public String getChoice(DesignType type) {
		return data.get(type);
	}
	
	/**
	 * Returns the internal map itself, so changes made by the caller change this profile.
	 */
	public HashMap<DesignType,String> getChoices() {
		return data;
	}
	
	public void setElement(DesignType type, String choice) {
		data.put(type, choice);
	}

	/**
	 * Uses the given map by reference, and later setElement calls write into it.
	 */
	public void restoreState(HashMap<DesignType, String> choices) {
		data = choices;
	}

}
