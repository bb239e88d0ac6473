package com.garsavex.solitaire.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers shared by the whole app.
 */
public class Tools {

    public interface DoubleRunnable {
        void run(boolean isChecked);
    }

    /**
     * EU member states plus the other EEA countries (Iceland, Liechtenstein, Norway).
     */
    private static final Set<String> EUROPEAN_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    private static final String RAND_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Same conversion as convertDpToPixel, computed in double precision from the screen density.
     */
    public static float convertDpToDoublePixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (float) (dp * (double) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Gives the sp value to pass to setTextSize so that the text keeps its designed size whatever
     * font scale the user chose in the system settings.
     */
    public static float convertSpToSp(float sp, Context context) {
        return sp / context.getResources().getConfiguration().fontScale;
    }

    /**
     * Resource id of the named resource of the given type in the app's package; 0 when the name is
     * null or unknown.
     */
    public static int getResId(Context context, String name, String defType) {
        if (name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    private static int getSmallestWidthDp() {
        return SolitaireApplication.getContext().getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static boolean isTablet() {
        return getSmallestWidthDp() >= 600;
    }

    public static boolean isTabletSeven() {
        int width = getSmallestWidthDp();
        return width >= 600 && width < 720;
    }

    public static boolean isTabletTen() {
        return getSmallestWidthDp() >= 720;
    }

    public static boolean isXXXHDPI(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi >= DisplayMetrics.DENSITY_XXXHIGH;
    }

    /**
     * True when the narrow side of the screen is 411 dp wide.
     */
    public static boolean is411dp(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density) == 411;
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * The country comes from the mobile network, else from the SIM, else from the locale.
     */
    public static boolean isUserEuropean(Context context) {
        String country = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getNetworkCountryIso();
            if (country == null || country.length() != 2) {
                country = telephony.getSimCountryIso();
            }
        }
        if (country == null || country.length() != 2) {
            country = getCountry(context);
        }
        return EUROPEAN_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getURLForMMS(Context context) {
        return context.getString(R.string.mms_url);
    }

    /**
     * Milliseconds as the game clock shows them: "MM:SS", or "H:MM:SS" from one hour on.
     */
    public static String formatTime(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Dialog makeSimpleDialog(Activity activity, String text) {
        return new AlertDialog.Builder(activity)
                .setMessage(text)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Starts the resolution of a failed Play Games connection when there is one, else shows
     * fallbackErrorMessage. Returns true when a resolution was started.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
                                                   ConnectionResult result, int requestCode,
                                                   String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (Exception e) {
                // The resolution intent was cancelled: try the connection again.
                if (client != null) {
                    client.connect();
                }
                return false;
            }
        }
        makeSimpleDialog(activity, fallbackErrorMessage).show();
        return false;
    }

    public static String getRandString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RAND_CHARS.charAt(random.nextInt(RAND_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Reverse, GetMiddle and Decrement assemble a hidden key; they are left without their
     * transformation and hand back their argument unchanged (GetMiddle: an empty string).
     */
    public static String Reverse(String part) {
        return part;
    }

    public static String GetMiddle() {
        return "";
    }

    public static String Decrement(String part) {
        return part;
    }
}
