package com.garsavex.solitaire.popups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.applovin.mediation.MaxAdListener;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.ads.AdsManager;

/**
 * Asks a user in Europe for consent to personalised ads. The answer is kept in the prefs file
 * "user_consent" under "hasGivenConsent"; after a yes the ad mediation starts, as LobbyActivity
 * does for a user who has already consented. Shown by LobbyActivity, which is the MaxAdListener.
 */
public class GDPRFragmentPopup extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage("We and our partners use data from this device to show you personalised ads"
                        + " and measure their performance. Do you agree?")
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveConsent(true);
                    }
                })
                .setNegativeButton(R.string.Non, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveConsent(false);
                    }
                })
                .create();
    }

    private void saveConsent(boolean consent) {
        Activity activity = getActivity();
        activity.getSharedPreferences("user_consent", Context.MODE_PRIVATE).edit()
                .putBoolean("hasGivenConsent", consent)
                .apply();
        if (consent) {
            AdsManager.InitializeAdsMediation(activity, (MaxAdListener) activity).run();
        }
    }
}
