/*
 * Decides when to show a full-screen interstitial through AppLovin MAX and, when none is shown,
 * tries a GPCPKit cross-promotion instead. The Runnable from InitializeAdsMediation registers
 * Amazon bidding, applies consent and initializes the AppLovin SDK. Once the SDK is ready, it
 * binds an interstitial to the activity and starts loading. showSomething checks consent, then
 * showAd runs the premium and doWeWantToShowAd checks against the remote "Ads" profile and the
 * "ads_algo" preferences before showing. Static state (the interstitial, the bound context, the
 * retry count and the first-load flag) is shared by every call, and the listener callbacks reload
 * after a hide, a display failure or a load failure.
 */
package com.garsavex.solitaire.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.AdSettings;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.gpcpkit.GPCPPlacement;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.utils.Tools;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance is meant to be passed as the listener to InitializeAdsMediation or
 * SetMAXListenerToActivity; its callbacks drive reloading and backoff, while the showing logic is
 * static.
 */
public class AdsManager implements MaxAdListener {

    public static boolean isInit = false;
    public static final boolean DEBUG = false;

    /**
     * Static, so it stays cleared for the life of the process once the first LoadInterstitial that
     * finds an interstitial has run; only that load waits for an Amazon bid.
     */
    private static boolean isFirstLoad = true;

    private Handler handler;

    /***********************************
     *          Definitions
     */


    public enum PlacementId {
        /**
         * Each value maps to a config key through getPlacementName and to a GPCPKit name through
         * getGPPlacementName.
         */
        NEW_GAME,
        GAME_START,
        WON_GAME,
        HOME_SCREEN,
        APP_START,
        END_GAME
    }

    /**
     * Gives the key looked up in the "default" object under "Ads" to enable a placement, and the
     * "placement" value logged to Flurry; WON_GAME and END_GAME map to distinct keys, "game_end"
     * and "end_game".
     */
    private static String getPlacementName(PlacementId pid) {
        switch (pid) {
            case NEW_GAME:
                return "game_new";
            case GAME_START:
                return "game_start";
            case WON_GAME:
                return "game_end";
            case HOME_SCREEN:
                return "home_screen";
            case APP_START:
                return "app_start";
            case END_GAME:
                return "end_game";
            default:
                return "";
        }
    }

    /**
     * HOME_SCREEN and END_GAME have no name here and get "".
     */
    public static String getGPPlacementName(PlacementId pid) {
        switch (pid) {
            case NEW_GAME:
                return "gamenew";
            case GAME_START:
                return "gamestart";
            case WON_GAME:
                return "gameend";
            case APP_START:
                return "appstart";
            default:
                return "";
        }
    }

    /**
     * Preferences key in "ads_algo" holding the epoch milliseconds at which the last interstitial
     * or cross-promotion was shown; showAd and showCrosspromo write it, and doWeWantToShowAd reads
     * it to space ads out.
     */
    private static final String LAST_AD = "time_since_last_ad";

    /***********************************
     *          Properties
     */

    private static MaxInterstitialAd mInterstitial;

    /**
     * Last context bound by SetMAXListenerToActivity; the network check and the AppsFlyer event
     * read this context rather than the one passed to showSomething.
     */
    private static Context context;

    /**
     * Consecutive load failures since the last successful load; it drives the delay in
     * RetryAttempt.
     */
    private static int retryAttempt;

    /***********************************
     *          Init - Finalize
     */

    public static void SetAdsConsent(Context ctx) {

        // An empty array passes no data-processing options to the Facebook Audience Network
        // settings.
        AdSettings.setDataProcessingOptions(new String[]{});

        // AppLovin gets the same answer that showSomething checks, so a European user without
        // consent is marked as not consenting; do-not-sell is always reported as false.
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent(ctx), ctx);
        AppLovinPrivacySettings.setDoNotSell(false, ctx);
    }

    /**
     * A European user's answer to the consent popup, as stored there (no answer is no consent);
     * other users are not asked.
     */
    public static boolean hasUserConsent(Context ctx) {
        return !Tools.isUserEuropean(ctx) || ctx.getSharedPreferences("user_consent", Context.MODE_PRIVATE).getBoolean("hasGivenConsent", false);
    }

    /**
     * ctx must be an Activity, because the interstitial is created with a cast to one. The
     * previous interstitial is destroyed first, so its listener stops getting callbacks and only
     * one instance is held. LoadInterstitial must follow for the new interstitial to get an ad.
     */
    public static void SetMAXListenerToActivity(Context ctx, MaxAdListener listener) {

        if (context == ctx) {
            Log.d("MAX", "It is the same activity");
        } else {
            Log.d("MAX", "context = " + context + " and ctx = " + ctx);
            Log.d("MAX", "context are differents");
        }
        context = ctx;

        ResetMaxActivity();

        mInterstitial = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", (Activity) context);

        mInterstitial.setListener(listener);


        Log.d("MAX", "MAX init for interstitial");
    }

    /**
     * Does nothing when no interstitial is bound. Otherwise it detaches the listener before
     * destroying the ad, so no callback arrives for the destroyed instance. It leaves
     * mInterstitial null, so loads and shows are skipped until SetMAXListenerToActivity runs
     * again.
     */
    public static void ResetMaxActivity() {
        if (mInterstitial != null) {
            mInterstitial.setListener(null);
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }

    public static void LoadInterstitial() {

        Log.d("MaxMediationDebugger", "LoadInterstitial");
        // The Amazon video bid is requested before the first MAX load only. Both callbacks
        // attach their result as a local extra and then load, so MAX is asked whether the bid
        // succeeds or fails.
        if (isFirstLoad && mInterstitial != null) {
            // Cleared before the bid is requested, so a second call while the bid is pending takes
            // the plain-load branch instead of asking for another bid.
            isFirstLoad = false;

            // Create the DTBAdRequest and load it.
            DTBAdRequest adLoader = new DTBAdRequest();

            // Asks Amazon for a 320 by 480 video slot.
            DTBAdSize.DTBVideo videoAdSize = new DTBAdSize.DTBVideo(320, 480, "YOUR_AMAZON_SLOT_ID");
            adLoader.setSizes(videoAdSize);
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    Log.d("AmazonAds", "onFailure -> adError = " + adError);
                    // Both callbacks read mInterstitial when the bid returns, so if an activity
                    // was rebound in between, the result goes to the new interstitial.
                    mInterstitial.setLocalExtraParameter("amazon_ad_error", adError);
                    mInterstitial.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse adResponse) {
                    Log.d("AmazonAds", "on Success -> AdResponse = " + adResponse);
                    mInterstitial.setLocalExtraParameter("amazon_ad_response", adResponse);
                    mInterstitial.loadAd();
                }
            });
        } else {
            // Without a bound interstitial nothing is loaded, though the log line still runs.
            if (mInterstitial != null) {
                mInterstitial.loadAd();
            }
            Log.d("MAX", "Interstitial loading");
        }
    }

    public static void DestroyInterstitial() {
    }

    public static void ResetRetryAttempt() {
        retryAttempt = 0;
    }

    /**
     * Each failure doubles the wait up to a cap: attempt 1 waits 2 s, attempt 3 waits 8 s, and
     * attempt 6 or later waits 64 s, because the exponent is limited to 6.
     */
    public static void RetryAttempt() {
        retryAttempt++;
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The no-argument android.os.Handler posts to the calling thread's Looper, so this must
        // run on a thread that has one; the reload runs on that thread after the delay.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mInterstitial.loadAd();
            }
        }, delayMillis);
    }

    /***********************************
     *          Display ad
     */

    /**
     * Show interstitial
     *
     * @param ctx       the activity in which the ad is to be displayed
     * @param pid       Placement to display
     * @return true if the ad was displayed and the placement is not blocked for any reason.
     *
     * This should be called from an Activity context.
     * This method checks for the display count & frequency blocks
     */
    public static boolean showSomething(Context ctx, PlacementId pid) {

        Log.d("MaxMediationDebug", "ShowSomething " + pid.name());

        // Without consent, neither an interstitial nor a cross-promotion is shown.
        if (!hasUserConsent(ctx)) {
            return false;
        }

        // Any false result (premium status, the frequency rules, an unready ad or an exception)
        // falls back to a cross-promotion, which runs its own checks; the return value reports
        // only the interstitial.
        boolean wasAdShown = showAd(ctx, pid);
        if (!wasAdShown) {
            showCrosspromo((Activity) ctx, pid);
        }

        return wasAdShown;
    }

    private static boolean showAd(Context ctx, PlacementId pid) {

        //Premium user
        if (((SolitaireApplication) ctx.getApplicationContext()).isPremium())
            return false;

        try {

            // Passing true adds the network and per-placement checks to the shared ones.
            if (!doWeWantToShowAd(ctx, true, pid))
                return false;

            if (mInterstitial != null && mInterstitial.isReady()) {

                ((SolitaireApplication) ctx.getApplicationContext()).getPlacementID(pid);
                // This only records that the ad was ready just before showAd; no display callback
                // confirms it.
                boolean wasAdDisplayed = mInterstitial.isReady();

                if (mInterstitial.isReady())
                    mInterstitial.showAd();

                Map<String, String> event = new HashMap<>();
                if (wasAdDisplayed) {

                    //Set back the time since last ad
                    long now = new Date().getTime();

                    // Storing now restarts the frequency window that doWeWantToShowAd checks.
                    SharedPreferences.Editor prefs = ctx.getSharedPreferences("ads_algo", Context.MODE_PRIVATE).edit();
                    prefs.putLong(LAST_AD, now);
                    prefs.apply();

                    event.put("placement", getPlacementName(pid));
                    event.put("displayed", "true");
                    FlurryManager.logEvent("ad_displayed", event, false);
                    AppsFlyerLib.getInstance().logEvent(context, "ad_shown", null);

                } else {
                    event.put("placement", getPlacementName(pid));
                    event.put("displayed", "false");
                    FlurryManager.logEvent("ad_displayed", event, false);
                }
                return wasAdDisplayed;
            } else {
                Log.d("Mopub", "interstitial not ready");
                return false;
            }

        } catch (Exception e) {
            // Any exception from the checks or the show call is logged and counted as no ad, so
            // showSomething then tries a cross-promotion.
            Log.e("ads", "Could not show an ad", e);
            return false;
        }
    }

    /**
     * Returns true only if every rule below passes, and any exception counts as false (for example
     * a JSONException for a missing key). The config is the "default" object under "Ads" in the
     * current profile. It must hold "min_played" and "frequences" with "default" and "days",
     * because the logging reads them before the checks run.
     */
    private static boolean doWeWantToShowAd(Context ctx, boolean bCheckInterstitial, PlacementId pid) {
        //Check config
        if (((SolitaireApplication) ctx.getApplicationContext()).isPremium())
            return false;

        try {
            SharedPreferences prefs = ctx.getSharedPreferences("ads_algo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            long timeSinceLastAd = prefs.getLong(LAST_AD, 0);
            long now = new Date().getTime();
            int totalPlayedGames = ((SolitaireApplication) ctx.getApplicationContext()).getStatsManager().getTotalPlayedGames(ctx);

            Log.d("ProblemeAffichage", "played games: " + totalPlayedGames);

            // The first run stores now as the first opening, so played days count from the first
            // time this method runs.
            long firstOpening = prefs.getLong("first_app_opening", -1);
            if (firstOpening < 0) {
                editor.putLong("first_app_opening", now);
                editor.apply();
                firstOpening = now;
            }

            // Whole days since the first opening, rounded down: 36 hours gives 1, so index 0
            // covers the first 24 hours.
            int totalPlayedDays = (int) ((now - firstOpening) / DateUtils.DAY_IN_MILLIS);

            Log.d("ProblemeAffichage", "played days: " + totalPlayedDays);

            JSONObject algo = ((SolitaireApplication) ctx.getApplicationContext()).getConfigManager().getProfile().getJSONObject("Ads");
            algo = algo.getJSONObject("default");
            Log.d("AdsConfig", algo.toString());

            if (bCheckInterstitial) {

                // Uses the context bound by SetMAXListenerToActivity rather than ctx.
                if (!Tools.haveNetworkConnection(context)) {
                    return false;
                }

                // A placement missing from the config counts as disabled: HOME_SCREEN shows only
                // if "home_screen" is present and true.
                boolean bAdEnabled = algo.has(getPlacementName(pid)) && algo.getBoolean(getPlacementName(pid));

                if (!bAdEnabled) {
                    return false;
                }
            }

            Log.d("ProblemeAffichage", "config min played : " + algo.getInt("min_played"));
            Log.d("InformationAlgo", "firstOpening = " + firstOpening);
            Log.d("InformationAlgo", "played days: " + totalPlayedDays);
            Log.d("InformationAlgo", "Minimum day: " + algo.getInt("min_played"));
            if (algo.getJSONObject("frequences") != null)
                Log.d("InformationAlgo", "Frequences from JSON: " + algo.getJSONObject("frequences").getInt("default"));
            Log.d("InformationAlgo", "Days: " + algo.getJSONObject("frequences").getJSONArray("days").length());

            //Check the config for a minimum amount of played games
            if (totalPlayedGames < algo.getInt("min_played")) {

                Log.d("ProblemeAffichage", "PAS ASSEZ DE PARTIES JOUEES: " + algo.getInt("min_played"));

                return false;
            }

            JSONObject frequences = algo.getJSONObject("frequences");
            if (frequences != null) {

                int frequency = frequences.getInt("default");
                // The "default" frequency is compared with elapsed milliseconds: with 60000, an ad
                // shown 45 s ago blocks this one. When nothing has been shown yet, the stored 0
                // makes the elapsed time the full epoch time, so the check passes.
                if (now - timeSinceLastAd < frequency)
                {
                    Log.d("ProblemeAffichage", "PAS ASSEZ DE TEMPS ENTRE DEUX PUBS, FREQUENCE: " + algo.getJSONObject("frequences"));
                    return false;
                }

                //Special Day frequencies
                JSONArray days = frequences.getJSONArray("days");
                // Per-day rules apply only while the played-day index is inside the array: with
                // three entries, days 0 to 2 use their "enabled" flag and day 3 onward has no day
                // rule.
                if (days != null && days.length() > 0 && totalPlayedDays < days.length()) {
                    JSONObject curDay = (JSONObject) days.get(totalPlayedDays);
                    boolean bShowAdCurDay = curDay.getBoolean("enabled");
                    if (!bShowAdCurDay) {
                        Log.d("ProblemeAffichage", "PUBS PAS ENABLED POUR CE JOUR");
                        return false;
                    }
                }
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Runs the same shared checks as the interstitial but skips the network and per-placement
     * flags. The last-ad time is stored before GPCPKit.show, whatever that returns, so a
     * cross-promotion also restarts the frequency window. Nothing happens when the application has
     * no GPCPKit placement for pid.
     */
    public static void showCrosspromo(Activity ctx, PlacementId pid) {

        Log.d("AD", "SHOW CROSSPROMO");
        if (((SolitaireApplication) ctx.getApplicationContext()).isPremium()) {
            Log.d("AD", "NE PASSE PAS LE IS NOT PREMIUM");

            return;
        }

        if (!doWeWantToShowAd(ctx, false, pid)) {
            Log.d("AD", "NE PASSE PAS LE DO WE WANT TO SHOW AD");

            return;
        }

        GPCPPlacement gpcpPlacement = ((SolitaireApplication) ctx.getApplicationContext()).getGPCPPlacement(pid);
        if (gpcpPlacement != null) {
            SharedPreferences.Editor prefs = ctx.getSharedPreferences("ads_algo", Context.MODE_PRIVATE).edit();

            //Set back the time since last ad
            long now = new Date().getTime();

            prefs.putLong(LAST_AD, now);
            prefs.apply();

            Log.d("AdPoof", "finally we call GPCPKit.show(ctx, " + gpcpPlacement.name);
            boolean opened = GPCPKit.show(ctx, gpcpPlacement);
            Log.d("AdPoof", "has it worked? " + opened);
        }
        return;
    }

    /**
     * Returns a Runnable, so the caller chooses when and on which thread to run it. The
     * interstitial is bound and loaded only inside the SDK initialization callback, so no load is
     * attempted before AppLovin is ready.
     */
    public static Runnable InitializeAdsMediation(Context ctx, MaxAdListener listener) {

        return new Runnable() {
            public void run() {
                if (isInit) {
                    Log.d("MaxMediationDebugger", "MAX already initialized. Not calling init method");
                    return;
                }

                Log.d("MaxMediationDebugger", "Initializing MAX");

                // Fetch your Amazon APP id from the developer portal.
                String amazonAppID = "YOUR_AMAZON_APP_ID";
                AdRegistration.getInstance(amazonAppID, ctx);
                // Tells Amazon that its bids are served through MAX.
                AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
                AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

                if (ctx != null)
                {
                    SetAdsConsent(ctx);



                    AppLovinSdk.getInstance(ctx).setMediationProvider("max");
                    Log.d("MaxMediationDebug", "Before MAX Initialization");
                    AppLovinSdk.initializeSdk(ctx, new AppLovinSdk.SdkInitializationListener() {
                        public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                            SetMAXListenerToActivity(ctx, listener);
                            LoadInterstitial();
                        }
                    });
                }
                else
                {
                    Log.d("MaxMediationDebug", "No Activity set in InitializeAdsMediation");
                }
            }
        };
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // A successful load restarts the backoff, so the next failure waits 2 s again.
        ResetRetryAttempt();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        RetryAttempt();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A failed display fetches a fresh ad so the next showSomething can find one ready.
        LoadInterstitial();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Loading as soon as the ad closes prepares the next one for the following showSomething.
        LoadInterstitial();
    }
}
