/*
 * Appends one cross-promotion view to the activity's crossPromoLayout when run, placing a spacer
 * before it whenever the layout already holds children, so the first entry gets no leading gap.
 */
package com.garsavex.solitaire;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garsavex.solitaire.ads.CrosspromoObject;
import com.garsavex.solitaire.utils.Tools;

class CrossPromoAddRunnable implements Runnable {

    final LobbyActivity activity;
    final CrosspromoObject crosspromoObject;

    CrossPromoAddRunnable(LobbyActivity _activity, CrosspromoObject _crosspromoObject) {
        activity = _activity;
        crosspromoObject = _crosspromoObject;
    }

    public void run() {
        // The spacer is 8dp wide, converted to pixels by Tools, and matches the parent's height.
        if (activity.crossPromoLayout.getChildCount() > 0) {

            View separator = new View(activity.getApplicationContext());
            int value = (int) Tools.convertDpToPixel(8, activity.getApplicationContext());
            separator.setLayoutParams(new LinearLayout.LayoutParams(value, ViewGroup.LayoutParams.MATCH_PARENT));
            activity.crossPromoLayout.addView(separator);
        }
        activity.crossPromoLayout.addView(crosspromoObject);
    }
}
