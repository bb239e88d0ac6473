/*
 * Turns shown and clicked elements into tracking posts, and opens the store page on a click. Both
 * entry points go through send, which reads the context and app id from RequestManager.instance,
 * so nothing is sent before RequestManager.configure has run. Each send starts one thread that
 * posts the elements one after another. A failed post is logged, and the next one still goes out.
 */
package com.garsavex.gpcpkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Reports impressions and clicks to R.string.gpcp_tracking_url, one form POST per element
 * (event, app_id, user_id, placement, element_id), on a background thread.
 */
class TrackingManager {

    static void trackImpression(ArrayList<PlacementElement> elements) {
        // Copies the list so later changes by the caller do not reach the background loop.
        send("impression", new ArrayList<>(elements));
    }

    /**
     * Reports the click and opens the promoted app's store page.
     */
    static void handleClick(Activity activity, PlacementElement el) {
        ArrayList<PlacementElement> clicked = new ArrayList<>();
        clicked.add(el);
        // The click is reported before the store opens, and it is reported even when the element
        // has no Ad.
        send("click", clicked);

        Ad ad = null;
        // Only interstitial and native ad elements carry an Ad; any other element is tracked but
        // opens nothing.
        if (el instanceof PlacementElementInterstitial) {
            ad = ((PlacementElementInterstitial) el).ad;
        } else if (el instanceof PlacementElementAd) {
            ad = ((PlacementElementAd) el).ad;
        }
        if (ad != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.getStoreId()));
            // NO_HISTORY keeps the store activity off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                GPCPLogs.log("No store app to open " + ad.getStoreId());
            }
        }
    }

    private static void send(final String event, final ArrayList<PlacementElement> elements) {
        // Returns without sending anything while RequestManager has not been configured.
        final Context context = RequestManager.instance.context;
        if (context == null) {
            return;
        }
        final String trackingUrl = context.getString(R.string.gpcp_tracking_url);
        final int appId = RequestManager.instance.appId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (PlacementElement el : elements) {
                    try {
                        // Example: an impression for element 7 in placement menu with app id 1
                        // posts event=impression&app_id=1&user_id=<encoded
                        // id>&placement=menu&element_id=7.
                        String form = "event=" + event
                                + "&app_id=" + appId
                                + "&user_id=" + URLEncoder.encode(UserIdentifier.getUserId(context), "UTF-8")
                                + "&placement=" + URLEncoder.encode(el.type, "UTF-8")
                                + "&element_id=" + el.id;
                        RequestManager.request(new URL(trackingUrl), form);
                    } catch (IOException e) {
                        // UnsupportedEncodingException from encode and MalformedURLException are
                        // IOExceptions too, so they are logged here and the loop goes on.
                        GPCPLogs.log("Could not track " + event + ": " + e, GPCPLogs.LogLevel.MEDIUM);
                    }
                }
            }
        }).start();
    }
}
