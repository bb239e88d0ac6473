package com.garsavex.solitaire;

import android.view.View;

import com.garsavex.gpcpkit.GPCPKit;

/**
 * The nativeAdButton has been clicked - do what has to be done.
 */
class NativeAdClickListener implements View.OnClickListener {

    final GPCPKit.GPCPNativeAd nativeAd;
    final LobbyActivity activity;

    NativeAdClickListener(LobbyActivity _activity, GPCPKit.GPCPNativeAd _nativeAd) {
        activity = _activity;
        nativeAd = _nativeAd;
    }

    /**
     * Forwards the click to the native ad, which handles it with the lobby activity.
     */
    public void onClick(View v) {
        nativeAd.didClickElement(activity);
    }

}
