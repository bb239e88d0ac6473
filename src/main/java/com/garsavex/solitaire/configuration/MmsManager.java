/*
 * Fetches a single remote message as JSON from a URL built by Tools.getURLForMMS. loadMMS() stores
 * a callback and starts a background request. If the body parses, the callback runs on that
 * background thread, and afterwards both the message and the callback are cleared. getPopup() and
 * getActionURL() read the stored message, so they return data only while the callback is running.
 */
package com.garsavex.solitaire.configuration;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.utils.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MmsManager {
    /**
     * Replaced on every loadMMS() call and cleared after each request.
     */
    private Runnable callback;
    /**
     * Parsed message; non-null only between a successful parse and the end of the callback.
     */
    private JSONObject MMS;

    /**
     * Unlike the config download, this starts the task at once, with no network check, on
     * whichever thread calls it.
     */
    public void loadMMS(Context context, Runnable callback) {
        this.callback = callback;

        // Get URL
        String url = Tools.getURLForMMS(context);

        // Load MMS in background
        new LoadRequest().execute(url);
    }

    /**
     * Builds a popup from messageTitle, messageContent, messageOk and messageCancel. It returns
     * null when no message is stored, when messageID is 0, or when any of these keys is missing.
     */
    public ClassicPopup getPopup(Context context) {
        if (MMS == null) {
            return null;
        }

        try {
            int id = MMS.getInt("messageID");
            if (id == 0) {
                return null;
            }

            String title = MMS.getString("messageTitle");
            String description = MMS.getString("messageContent");
            String ok_button = MMS.getString("messageOk");
            String cancel_button = MMS.getString("messageCancel");

            // An empty messageCancel selects the single-button popup constructor; any other value
            // adds a cancel button.
            if (cancel_button != null && cancel_button.length() > 0) {
                return new ClassicPopup(context, title, description, ok_button, cancel_button);
            } else {
                return new ClassicPopup(context, title, description, ok_button);
            }

        } catch (Exception e) {
            Log.e("mms", "Could not parse MMS object", e);
            return null;
        }
    }

    /**
     * Returns messageURL from the stored message, or null when there is no message or the key is
     * absent.
     */
    public String getActionURL() {
        if (MMS == null) {
            return null;
        }

        try {
            return MMS.getString("messageURL");
        } catch (Exception e) {
            Log.e("mms", "Could not parse MMS action", e);
            return null;
        }
    }

    private class LoadRequest extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... aurl) {

            URL url = null;
            try {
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

            // Cleared before fetching, so a failed or unparsable request leaves no message from an
            // earlier load.
            MMS = null;
            String pageText = null;
            if (null != urlConnection) {
                try {
                    urlConnection.setConnectTimeout(3000);

                    urlConnection.connect();

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    pageText = buffer.toString();
                    in.close();

                    MMS = new JSONObject(pageText);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    urlConnection.disconnect();
                }
            }

            // Notify listener (runs on the background thread)
            if (MMS != null && callback != null) {
                callback.run();
            }

            // Remove callback and message
            callback = null;
            MMS = null;

            return pageText;
        }
    }
}
