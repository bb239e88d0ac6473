package com.garsavex.solitaire.ads;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.garsavex.gpcpkit.GPCPKit;

import java.util.ArrayList;

public class NativeRetainedFragment extends Fragment {

	private ArrayList<GPCPKit.GPCPNativeAd> ads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps the downloaded native ads across activity recreation, such as rotation.
		setRetainInstance(true);
	}

	public void setAds(ArrayList<GPCPKit.GPCPNativeAd> ads) {
		this.ads = ads;
	}

	public ArrayList<GPCPKit.GPCPNativeAd> getAds() {
		return ads;
	}

}
