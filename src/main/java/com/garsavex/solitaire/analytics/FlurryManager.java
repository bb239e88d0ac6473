/*
 * Static gateway to the Flurry analytics SDK. init starts Flurry with a key read from a string
 * resource chosen by the debug flag, and the other methods forward to FlurryAgent only once init
 * has set isInit. The logPage overloads keep one open timed event per screen, named "page_" plus
 * the page, and end the previous screen's event before starting the next one.
 */
package com.garsavex.solitaire.analytics;

import android.app.Application;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.garsavex.solitaire.R;

import java.util.Map;

public class FlurryManager {

    public static boolean DEBUG;
    public static String currentPage;
    public static boolean isInit = false;

    /**
     * Must run before the logging methods, which return silently until isInit is set. It resets
     * currentPage to the empty string that logPage reads as "no page open".
     */
    public static void init(Application application, boolean isDebug){
        currentPage = "";
        DEBUG = isDebug;
        isInit = true;
        String id = application.getString(getFlurryResourceId());

        // configure Flurry
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10)
                .withLogLevel(Log.VERBOSE);

        // init Flurry
        flurryBuilder.build(application, id);
    }

    public static void logPage(String page) {
        if(!isInit) return;
        // Logging the current page again is ignored, so its timed event keeps running instead of
        // restarting. On the first page currentPage is empty, so nothing is ended.
        if(page.equals(currentPage)) return;
        if(!currentPage.equals("")) FlurryAgent.endTimedEvent("page_" + currentPage);
        FlurryAgent.logEvent("page_" + page, true);
        currentPage = page;
    }

    public static void logPage(String page, Map<String, String> data) {
        if(!isInit) return;
        if(page.equals(currentPage)) return;
        if(!currentPage.equals("")) FlurryAgent.endTimedEvent("page_" + currentPage);
        FlurryAgent.logEvent("page_" + page, data, true);
        currentPage = page;
    }

    public static void logEvent(String event, boolean isTimedEvent) {
        if(!isInit) return;
        FlurryAgent.logEvent(event, isTimedEvent);
    }

    public static void logEvent(String event, Map<String, String> data, boolean isTimedEvent) {
        if(!isInit) return;
        FlurryAgent.logEvent(event, data, isTimedEvent);
    }

    public static void endTimedEvent(String event) {
        if(!isInit) return;
        FlurryAgent.endTimedEvent(event);
    }

    /**
     * DEBUG is false until init sets it, so a call made before init picks the release key.
     */
    public static int getFlurryResourceId(){
        if(DEBUG) return R.string.flurry_debug_id;
        return R.string.flurry_release_id;
    }
}
