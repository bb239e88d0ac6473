/*
 * Holds the app's remote configuration as one JSON profile. A built-in default profile is used
 * until a download succeeds, and then the parsed response replaces it. download() stores a
 * completion listener and, when the device has a network connection, posts an AsyncTask to the
 * main looper. That task fetches the URL from resources, parses the response into the profile,
 * runs the listener on its background thread, and then clears the listener. getProfile() therefore
 * returns the default or the last profile that parsed without error.
 */
package com.garsavex.solitaire.configuration;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.utils.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigManager {
    /**
     * Set by download() and read by the background task, which runs it and then clears it only if
     * no newer download() has replaced it.
     */
    private Runnable endRequestListener;

    /**
     * Written from the background thread when a download parses, and read by getProfile() from any
     * thread; it is never null.
     */
    private JSONObject profile;

    /**
     * Creates the default profile, used until a config has been downloaded
     * @return default profile
     */
    private JSONObject createDefaultProfile() {
        // Builds an "Ads" branch, holding only a "default" entry, and a "Games" branch whose
        // "settings" map each game mode to a "default" object with "min" and "max" values.
        JSONObject defaultProfile = new JSONObject();
        try {
            JSONObject daysObject = new JSONObject();
            daysObject.put("enabled", false);
            JSONArray daysArray = new JSONArray();
            daysArray.put(daysObject);

            JSONObject freqs = new JSONObject();
            freqs.put("default", 0);
            freqs.put("days", daysArray);

            // The ad defaults enable all three game events and set min_played to 0. The frequency
            // block has default 0 and a single day entry with enabled false.
            JSONObject defaultObj = new JSONObject();
            defaultObj.put("game_start", true);
            defaultObj.put("game_new", true);
            defaultObj.put("game_end", true);
            defaultObj.put("min_played", 0);
            defaultObj.put("frequences", freqs);

            // Each mode gets its own min/max pair; for example, normal_1 runs from 0 to 30 and
            // vegas_3 from 30 to 100.
            JSONObject normal1Obj = new JSONObject();
            normal1Obj.put("min", 0);
            normal1Obj.put("max", 30);
            JSONObject normal1 = new JSONObject();
            normal1.put("default", normal1Obj);

            JSONObject normal3Obj = new JSONObject();
            normal3Obj.put("min", 30);
            normal3Obj.put("max", 60);
            JSONObject normal3 = new JSONObject();
            normal3.put("default", normal3Obj);

            JSONObject vegas1Obj = new JSONObject();
            vegas1Obj.put("min", 10);
            vegas1Obj.put("max", 80);
            JSONObject vegas1 = new JSONObject();
            vegas1.put("default", vegas1Obj);

            JSONObject vegas3Obj = new JSONObject();
            vegas3Obj.put("min", 30);
            vegas3Obj.put("max", 100);
            JSONObject vegas3 = new JSONObject();
            vegas3.put("default", vegas3Obj);

            JSONObject dailyObj = new JSONObject();
            dailyObj.put("min", 40);
            dailyObj.put("max", 70);
            JSONObject daily = new JSONObject();
            daily.put("default", dailyObj);

            JSONObject winningObj = new JSONObject();
            winningObj.put("min", 70);
            winningObj.put("max", 100);
            JSONObject winning = new JSONObject();
            winning.put("default", winningObj);

            JSONObject settings = new JSONObject();
            settings.put("normal_1", normal1);
            settings.put("normal_3", normal3);
            settings.put("vegas_1", vegas1);
            settings.put("vegas_3", vegas3);
            settings.put("daily_challenge", daily);
            settings.put("winning_deal", winning);

            JSONObject games = new JSONObject();
            games.put("settings", settings);

            JSONObject ads = new JSONObject();
            ads.put("default", defaultObj);

            /* Final */
            defaultProfile.put("Ads", ads);
            defaultProfile.put("Games", games);
        } catch (Exception e) {
            // If a put fails, the partly built object is still returned, so the constructor never
            // receives null.
            Log.e("important", "Could not create default profile", e);
        }

        return defaultProfile;
    }

    /**
     * Constructor, starts with the default profile; call download to
     * fetch the remote config asynchronously
     */
    public ConfigManager() {
        // Callers can read a usable profile right away, before any download() or when no network
        // is available.
        profile = createDefaultProfile();
    }

    /**
     * Asynchronous AsyncTask class to download config
     */
    private class LoadRequest extends AsyncTask<String, String, String> {
        /**
         * Runs the whole request on the worker thread: it builds the URL, opens the connection,
         * reads the body, parses it, then notifies and clears the listener. Every failure is only
         * printed, so the listener still runs.
         */
        @Override
        protected String doInBackground(String... aurl) {

            URL url = null;
            try {
                // A malformed URL leaves url null, so no connection is opened and the method goes
                // straight to the listener.
                url = new URL(aurl[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection urlConnection = null;
            try {
                if (null != url)
                    urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            String pageText = null;
            if (null != urlConnection) {
                try {
                    // Only the connect timeout is set (3000 ms); reading the body has no timeout
                    // here.
                    urlConnection.setConnectTimeout(3000);

                    urlConnection.connect();

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    // readLine drops line terminators, so the lines are joined with no separator;
                    // JSON still parses because line breaks are only whitespace.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    pageText = buffer.toString();
                    in.close();

                    // The profile is replaced only when parsing succeeds; on an I/O or JSON error
                    // the previous profile stays.
                    profile = new JSONObject(pageText);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    urlConnection.disconnect();
                }
            }

            // Notify listener (runs on the background thread)
            Runnable listener = endRequestListener;
            // The listener is copied to a local first, so the identity check below compares
            // against the exact instance that was run. It runs on this worker thread whether or
            // not the download succeeded.
            if (listener != null)
                listener.run();

            // Remove callback, unless a download asked for meanwhile has set a new one
            synchronized (ConfigManager.this) {
                // If download() set a different listener while this one ran, that newer listener
                // is kept for its own task.
                if (endRequestListener == listener)
                    endRequestListener = null;
            }

            // Returns the raw body, or null when no connection could be opened.
            return pageText;
        }
    }

    /**
     * This method launches the task to download config file and handles
     * main listener call.
     * @param context app context
     * @param endRequestListener call after async task end
     */
    public synchronized void download(Context context, Runnable endRequestListener) {
        // A second call while one is pending only logs and then overwrites the listener. The
        // earlier task may then run the new listener, and the clear below leaves it in place.
        if (this.endRequestListener != null) {
            Log.e("important", "Asking for a config download while there's already one pending !");
        }

        this.endRequestListener = endRequestListener;

        final String url = context.getResources().getString(R.string.conf_url);

        Log.d("CRASHCHELOU", "VA CREER LE HANDLER DE DOWNLOAD");

        // With no network, no task starts. The listener stays stored without being run until a
        // later download() replaces it, which also logs the pending message.
        if (Tools.haveNetworkConnection(context)) {
            // The task is started from the main looper, so download() can be called from any
            // thread.
            Handler h = new Handler(context.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("CRASHRELOU", "ON EST DANS LE HANDLER DE DOWNLOAD");
                    new LoadRequest().execute(url);
                }
            });
        }
    }

    /**
     * This method gives access to config, async task must have been executed previously
     * @return JSONObject config
     */
    public JSONObject getProfile() {
        // The returned object can change between calls once a background download completes.
        return profile;
    }
}
