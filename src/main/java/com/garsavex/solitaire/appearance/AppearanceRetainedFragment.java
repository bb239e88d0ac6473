/*
 * Keeps a profile map through activity recreation by retaining this fragment instance: the holder
 * stores the map here, then reads it back after a configuration change. The map is held by
 * reference.
 */
package com.garsavex.solitaire.appearance;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.garsavex.solitaire.appearance.AppearanceDictionnary.DesignType;

import java.util.HashMap;

public class AppearanceRetainedFragment extends Fragment {

	private HashMap<DesignType, String> initialProfile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public void setInitialProfile(HashMap<DesignType, String> profile) {
		initialProfile = profile;
	}

	public HashMap<DesignType, String> getInitialProfile() {
		return initialProfile;
	}

}
