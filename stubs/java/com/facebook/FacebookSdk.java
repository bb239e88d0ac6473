// Stand-in for the Facebook SDK: nothing is sent; initialisation is written to android.util.Log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "initialized");
    }
}
