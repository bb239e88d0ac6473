/*
 * Fetches and parses the promotion catalogue on a new thread, then hands the parsed elements to
 * PlacementManager on the main thread. The shared instance also carries the application context
 * and app id, which TrackingManager reads, so configure must run before tracking sends anything.
 * request is the blocking HTTP helper used both for the catalogue GET and for the tracking POSTs.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Gets the catalogue (R.string.gpcp_catalogue_url) and hands its elements to PlacementManager.
 * Form: {"interstitials": [{"id", "placements": [names], "layout": FullScreenLayout,
 * "media": {"type": MediaType, "portrait", "landscape"}, "ad": {...}}],
 * "natives": [{"id", "placements", "ad"}]}, with "ad" = {"store_id", "title", "icon", "rating",
 * "rating_count"}. File URLs may be relative to the catalogue's URL. One element is made per
 * placement name, so an id must be unique within each placement.
 */
class RequestManager {
    static RequestManager instance = new RequestManager();

    Context context;
    int appId;

    void configure(Context context, int appId) {
        // The application context lives as long as the process, so holding it does not keep a
        // passed activity alive.
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    /**
     * Runs onDone on the main thread once the elements are set; a failed fetch is only logged.
     */
    void fetch(Context context, final Runnable onDone) {
        // The URL string is read on the calling thread; all network work and parsing run on the
        // new thread.
        final String catalogueUrl = context.getString(R.string.gpcp_catalogue_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL base = new URL(catalogueUrl);
                    // Any failure from here on drops the whole catalogue: one bad item aborts
                    // parsing, and no elements are set.
                    JSONObject catalogue = new JSONObject(request(base, null));
                    final ArrayList<NativePlacementElement> natives = new ArrayList<>();
                    final ArrayList<PlacementElementInterstitial> interstitials = new ArrayList<>();

                    // interstitials is required, because getJSONArray throws when it is absent;
                    // natives below is optional through optJSONArray.
                    JSONArray items = catalogue.getJSONArray("interstitials");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject media = item.getJSONObject("media");
                        // Media paths resolve against the catalogue URL, so a relative path like
                        // img/p.png lands next to the catalogue file. MediaType.valueOf needs the
                        // lowercase names image or video.
                        PlacementElementInterstitial.Media files = new PlacementElementInterstitial.Media(
                                new URL(base, media.getString("portrait")), new URL(base, media.getString("landscape")),
                                PlacementElementInterstitial.MediaType.valueOf(media.getString("type")));
                        // valueOf is case-sensitive and throws IllegalArgumentException for an
                        // unknown name, which the catch below covers.
                        PlacementElementInterstitial.FullScreenLayout layout =
                                PlacementElementInterstitial.FullScreenLayout.valueOf(item.getString("layout"));
                        Ad ad = parseAd(base, item.getJSONObject("ad"));
                        JSONArray placements = item.getJSONArray("placements");
                        // An item listed under two placements yields two elements with the same
                        // id, sharing ad, files and layout.
                        for (int j = 0; j < placements.length(); j++) {
                            interstitials.add(new PlacementElementInterstitial(item.getInt("id"), placements.getString(j), ad, files, layout));
                        }
                    }

                    items = catalogue.optJSONArray("natives");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        Ad ad = parseAd(base, item.getJSONObject("ad"));
                        JSONArray placements = item.getJSONArray("placements");
                        for (int j = 0; j < placements.length(); j++) {
                            natives.add(new PlacementElementAd(item.getInt("id"), placements.getString(j), ad));
                        }
                    }

                    GPCPLogs.log("Catalogue: " + interstitials.size() + " interstitials, " + natives.size() + " natives",
                            GPCPLogs.LogLevel.MEDIUM);
                    // setElements and onDone run on the main thread, so the elements are replaced
                    // there and never from this worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            PlacementManager.instance.setElements(natives, interstitials);
                            onDone.run();
                        }
                    });
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    // Logged at LOW; onDone is not run on this path.
                    GPCPLogs.log("Could not fetch the catalogue: " + e);
                }
            }
        }).start();
    }

    /**
     * A malformed icon path throws MalformedURLException, which is an IOException, so fetch's
     * catch handles it.
     */
    private static Ad parseAd(URL base, JSONObject ad) throws JSONException, IOException {
        return new Ad(ad.getString("store_id"), ad.getString("title"), new URL(base, ad.getString("icon")),
                ad.getDouble("rating"), ad.getInt("rating_count"));
    }

    /**
     * GET when form is null, else POST of the form (application/x-www-form-urlencoded). Returns
     * the body; an HTTP error status throws IOException.
     */
    static String request(URL url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Only connecting is bounded, at 3 s; no read timeout is set here.
        connection.setConnectTimeout(3000);
        try {
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Writing the body before getInputStream sends the request as a POST.
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // getInputStream throws IOException on HTTP error statuses, so callers never see an
            // error body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Reads in 1 KB chunks until end of stream, holding the whole body in memory.
            while ((length = in.read(buffer)) != -1) {
                body.write(buffer, 0, length);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // disconnect runs on success and on every exception.
            connection.disconnect();
        }
    }
}
