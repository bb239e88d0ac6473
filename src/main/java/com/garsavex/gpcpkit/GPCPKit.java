/*
 * Holds the kit's single shared instance, built in a static initializer, and the static entry
 * points that use it. init moves it from NOT_INIT to INITIALIZING and configures the placement,
 * file and request managers; only the fetch callback sets INIT and saves elements. show picks a
 * random element for a fullscreen placement, stores it in pendingPlacement and launches an ad
 * activity, which reports show, click and close back through the GPCPElementDelegate methods here.
 * Those methods map an element to its registered placement by kind and name, track impressions or
 * clicks, and forward to the app's GPCPKitDelegate. nativeAd builds native ads for a placement and
 * retries through a FileManager callback when fewer than requested are ready.
 */
package com.garsavex.gpcpkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.garsavex.gpcpkit.GPCPPlacement.GPCPPlacementType;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class GPCPKit implements GPCPElementDelegate {

    /**
     * INITIALIZING lasts from init until the fetch callback runs; no code path here ever sets
     * NOT_INIT again.
     */
    @SuppressWarnings("WeakerAccess")
    private enum GPCPKitState {
        NOT_INIT,
        INIT,
        INITIALIZING;
    }

    /**
     * Package-visible; the fullscreen activity reads and clears its pendingPlacement and uses it
     * as its element delegate.
     */
    static GPCPKit shared;
    private int appId;
    private GPCPKitDelegate delegate;
    /**
     * Registered placements in insertion order; getPlacementForElement returns the first match in
     * this order.
     */
    private ArrayList<GPCPPlacement> placements;
    private GPCPKitState state;
    /**
     * Set by show just before the ad activity starts and cleared by the fullscreen activity once
     * it has read it.
     */
    public PlacementElement pendingPlacement;

    public GPCPKit() {
        appId = 0;
        placements = new ArrayList<>();
        state = GPCPKitState.NOT_INIT;
        pendingPlacement = null;
    }

    /**
     * Duplicates are found with contains, and GPCPPlacement does not override equals, so only the
     * very same object is rejected; a second placement with the same name and type is still added.
     */
    public static void addPlacement(GPCPPlacement placement) {
        if (!placementExists(placement)) {
            shared.placements.add(placement);
        }
    }

    /**
     * Returns the live list, not a copy; the fullscreen activity falls back to its first entry.
     */
    public static ArrayList<GPCPPlacement> getPlacements() {
        return GPCPKit.shared.placements;
    }

    /**
     * Calls while INITIALIZING or after INIT are logged and ignored, so the first call's appId
     * stays. The managers receive the context before the fetch starts, and only the fetch callback
     * moves the state to INIT and saves elements through reload.
     */
    public static void init(Context context, int appId, GPCPKitDelegate delegate) {
        if (shared.state == GPCPKitState.INIT) {
            GPCPLogs.log("Already initialized");
            return;
        } else if (shared.state == GPCPKitState.INITIALIZING) {
            GPCPLogs.log("Initializing...");
            return;
        }

        shared.state = GPCPKitState.INITIALIZING;
        shared.appId = appId;
        shared.delegate = delegate;
        PlacementManager.instance.load(context);
        FileManager.instance.setContext(context);
        RequestManager.instance.configure(context, appId);
        RequestManager.instance.fetch(context, new Runnable() {
            @Override
            public void run() {
                GPCPKit.shared.state = GPCPKitState.INIT;
                GPCPKit.reload();
            }
        });
    }

    /**
     * Returns null when the kit is not in INIT, the placement is not registered or it is not
     * NATIVE. Otherwise it converts picked elements to native ads, skipping those that are not ads
     * or whose toNativeAd returns null; impressions are tracked for every picked element, skipped
     * ones included.
     */
    private static ArrayList<GPCPNativeAd> nativeAd(int amount, GPCPPlacement placement) {
        ArrayList<GPCPNativeAd> nativeAdsArray;
        ArrayList<PlacementElement> recentlyDisplayedElements;

        if (!GPCPKit.shared.checkInit()) {
            GPCPLogs.log("Not initialized yet");
            return null;
        }

        if (!placementExists(placement)) {
            GPCPLogs.log("This placement does not exist. Please use a good one.");
            return null;
        }

        if (placement.type != GPCPPlacementType.NATIVE) {
            GPCPLogs.log("It's not a native placement. You can't call this function.",
                    GPCPLogs.LogLevel.MEDIUM);
            return null;
        }

        recentlyDisplayedElements = new ArrayList<>();
        nativeAdsArray = new ArrayList<>();
        ArrayList<PlacementElement> displayElements = PlacementManager.instance.pickRandomElements(amount, placement);
        if (displayElements != null) {
            for (PlacementElement el : displayElements) {
                if (el instanceof PlacementElementAd) {
                    PlacementElementAd pElAd = (PlacementElementAd) el;
                    GPCPNativeAd adWithImages = pElAd.toNativeAd();
                    if (adWithImages != null) {
                        adWithImages.delegate = GPCPKit.shared;
                        adWithImages.element = pElAd;
                        nativeAdsArray.add(adWithImages);
                        recentlyDisplayedElements.add(pElAd);
                    }
                }
            }

            TrackingManager.trackImpression(displayElements);
        }
        return nativeAdsArray;
    }

    /**
     * The delegate receives null on any failure. requested is the smaller of the placement's
     * element count and amount: with 3 elements and amount 5 it is 3, so 3 built ads are delivered
     * at once; with only 2 built, a FileManager callback is set and, when it kicks, the lookup is
     * repeated for 3 and its result is delivered whatever its size. Each lookup tracks impressions
     * again.
     */
    public static void nativeAd(int amount, final GPCPPlacement placement, final GPCPNativeDelegate delegate) {
        ArrayList<GPCPNativeAd> nativeAdArrayList = nativeAd(amount, placement);
        if (nativeAdArrayList == null) {
            delegate.onEverythingDownloaded(null);
            return;
        }
        int elementsInPlacement = PlacementManager.instance.countElements(placement);
        if (elementsInPlacement < 1) {
            delegate.onEverythingDownloaded(null);
            return;
        }
        final int requested = Math.min(elementsInPlacement, amount);
        if (nativeAdArrayList.size() >= requested) {
            delegate.onEverythingDownloaded(nativeAdArrayList);
        } else {
            FileManager.instance.setNativeCallback(new FileManager.NativeCallback() {
                @Override
                public void kick() {
                    ArrayList<GPCPNativeAd> nativeAdsArray = nativeAd(requested, placement);
                    delegate.onEverythingDownloaded(nativeAdsArray);
                }
            }, requested, placement);
        }
    }

    public static boolean placementExists(GPCPPlacement placement) {
        return shared.placements.contains(placement);
    }

    static {
        // Runs when the class loads, so shared exists before any static method reads it.
        shared = new GPCPKit();
    }

    /**
     * Returns true only in INIT; otherwise it logs whether the kit is uninitialized or still
     * initializing and returns false.
     */
    public boolean checkInit() {
        String logMessage;
        if (state == GPCPKitState.NOT_INIT) {
            logMessage = "Not initialized";
        } else if (state == GPCPKitState.INITIALIZING) {
            logMessage = "Initializing...";
        } else {
            return true;
        }

        GPCPLogs.log(logMessage);
        return false;
    }

    /**
     * An element with no matching placement, null included, is ignored; otherwise TrackingManager
     * handles the click with the activity before the app delegate is told.
     */
    @Override
    public void didClickElement(Activity activity, PlacementElement el) {
        GPCPPlacement placement = getPlacementForElement(el);
        if (placement != null) {
            GPCPLogs.log("Did click on placement : " + placement.name, GPCPLogs.LogLevel.MEDIUM);
            TrackingManager.handleClick(activity, el);
            if (delegate != null) {
                delegate.GPCPKitDidClickOn(placement, el);
            }
        }
    }

    /**
     * Only the app delegate is told; nothing is tracked on close.
     */
    @Override
    public void didCloseElement(PlacementElement el) {
        GPCPPlacement placement = getPlacementForElement(el);
        if (placement != null) {
            GPCPLogs.log("Did close placement : " + placement.name, GPCPLogs.LogLevel.MEDIUM);
            if (delegate != null) {
                delegate.GPCPKitDidClose(placement);
            }
        }
    }

    /**
     * Tracks an impression for this single element, then tells the app delegate.
     */
    @Override
    public void didShowElement(PlacementElement el) {
        GPCPPlacement placement = getPlacementForElement(el);
        if (placement != null) {
            GPCPLogs.log("Did show placement : " + placement.name, GPCPLogs.LogLevel.MEDIUM);
            ArrayList<PlacementElement> displayArray = new ArrayList<>();
            displayArray.add(el);
            TrackingManager.trackImpression(displayArray);
            if (delegate != null) {
                delegate.GPCPKitDidShow(placement, el);
            }
        }
    }

    /**
     * Called from the fetch callback in init; it only asks PlacementManager to save its elements.
     */
    public static void reload() {
        PlacementManager.instance.saveElements();
    }

    public static void setDelegate(GPCPKitDelegate delegate) {
        shared.delegate = delegate;
    }

    public static void setLogLevel(GPCPLogs.LogLevel newLogLevel) {
        GPCPLogs.setLevel(newLogLevel);
    }

    /**
     * Returns true only when an ad activity was started. Only NOT_INIT is rejected at first, so a
     * kit still INITIALIZING goes on to the placement and network checks. A non-fullscreen
     * placement, no connection, no picked element or a pick that is not an interstitial all return
     * false.
     */
    public static boolean show(Activity activity, GPCPPlacement placement) {
        String logMessage;

        if (shared.state == GPCPKitState.NOT_INIT) {
            logMessage = "Not initialized yet";
        } else if (!placementExists(placement)) {
            logMessage = "This placement does not exist. Please use a good one.";
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                boolean isFullscreen = placement.type == GPCPPlacementType.FULLSCREEN;
                if (isFullscreen) {
                    ArrayList<PlacementElement> elementsFound = PlacementManager.instance.pickRandomElements(placement);
                    if (elementsFound == null) {
                        GPCPLogs.log("No ad found for this placement : " + placement.name);
                        return false;
                    }
                    PlacementElement interstitial = elementsFound.get(0);
                    if (interstitial instanceof PlacementElementInterstitial && elementsFound.size() > 0 && interstitial != null) {
                        // The app delegate hears willShow before the element is parked in
                        // pendingPlacement for the fullscreen activity to read in onCreate.
                        GPCPKit.shared.willShowElement(interstitial);
                        GPCPKit.shared.pendingPlacement = interstitial;
                        View decorView = activity.getWindow().getDecorView();
                        // The caller's current system UI flags travel as the "options" extra so
                        // the ad activity can apply the same ones.
                        int systemUiVisibilityMode = decorView.getSystemUiVisibility();

                        Intent adIntent;

                        PlacementElementInterstitial theInterstitial = (PlacementElementInterstitial) interstitial;
                        PlacementElementInterstitial.FullScreenLayout layout = theInterstitial.getLayout();
                        // FULLSCREEN opens the image and video activity; APP_PAGE and any other
                        // layout open the custom activity, told apart by the "type" extra.
                        if (layout == PlacementElementInterstitial.FullScreenLayout.FULLSCREEN) {
                            adIntent = new Intent(activity, GPCPAdFullscreenActivity.class);
                        } else if (layout == PlacementElementInterstitial.FullScreenLayout.APP_PAGE) {
                            adIntent = new Intent(activity, GPCPAdCustomActivity.class);
                            adIntent.putExtra("type", "app_page");
                        } else {
                            adIntent = new Intent(activity, GPCPAdCustomActivity.class);
                            adIntent.putExtra("type", "embed");
                        }

                        adIntent.putExtra("options", systemUiVisibilityMode);
                        startActivityLogged(activity, adIntent);
                        return true;
                    }
                } else {
                    GPCPLogs.log("It's not a fullscreen placement. You can't call this function.",
                            GPCPLogs.LogLevel.MEDIUM);
                }
                return false;
            }
            logMessage = "There is no working internet connection.";
        }
        GPCPLogs.log(logMessage);
        return false;
    }

    /**
     * Logs the call first; a null intent is logged but nothing is started.
     */
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);

    }

    /**
     * An element matches when its class fits the placement type, ad with NATIVE and interstitial
     * with FULLSCREEN, and its type field equals the placement name. For example an interstitial
     * with type "menu" matches a FULLSCREEN placement named "menu" but not a NATIVE one with that
     * name; null matches nothing and returns null.
     */
    public GPCPPlacement getPlacementForElement(PlacementElement el) {
        for (GPCPPlacement placement : placements) {
            if ((el instanceof PlacementElementAd &&
                    placement.type == GPCPPlacementType.NATIVE) ||
                    (el instanceof PlacementElementInterstitial &&
                            placement.type == GPCPPlacementType.FULLSCREEN)) {
                if (placement.name.equals(el.type)) {
                    return placement;
                }
            }
        }
        return null;
    }

    /**
     * Only elements with a registered placement produce a log and a GPCPKitWillShow call.
     */
    public void willShowElement(PlacementElement el) {
        GPCPPlacement placement = getPlacementForElement(el);
        if (placement != null) {
            GPCPLogs.log("Will show placement" + placement.name, GPCPLogs.LogLevel.MEDIUM);
            if (delegate != null) {
                delegate.GPCPKitWillShow(placement);
            }
        }
    }

    /**
     * Receives null when native ads cannot be produced, otherwise a list that may be shorter than
     * the amount asked for.
     */
    public interface GPCPNativeDelegate {
        void onEverythingDownloaded(ArrayList<GPCPNativeAd> nativeAds);
    }

    /**
     * nativeAd fills in delegate and element after construction; didClickElement dereferences
     * delegate and passes element on.
     */
    public static class GPCPNativeAd {
        public Bitmap icon;
        public String title;
        public int id;
        public PlacementElementAd element;
        public GPCPElementDelegate delegate;

        public GPCPNativeAd(int id, String title, Bitmap icon) {
            super();
            this.id = id;
            this.title = title;
            this.icon = icon;
        }

        public void didClickElement(Activity activity) {
            this.delegate.didClickElement(activity, this.element);
        }
    }
}
