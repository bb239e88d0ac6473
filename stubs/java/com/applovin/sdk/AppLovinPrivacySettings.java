// Stand-in for AppLovin's privacy settings: the choices are written to android.util.Log.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasConsent, Context context) {
        Log.i("AppLovinSdk", "user consent " + hasConsent);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        Log.i("AppLovinSdk", "do not sell " + doNotSell);
    }
}
