/*
 * Shows the rate-this-app dialog and reports how the user answers. The constructor calls
 * prepare(), which inflates the layout, wires the yes and no buttons and the cancel listener,
 * styles and fills in the text, and logs a display event. Yes opens the store page, records the
 * rating with the rate algorithm and runs closeBehaviour. No and a back press go through cancel();
 * its listener logs a close only when No has not already logged, then runs closeBehaviour. The two
 * static helpers log a fixed string before starting an activity.
 */
package com.garsavex.solitaire.popups;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire.ContactActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.FlexibleBitmap;
import com.garsavex.solitaire.utils.Tools;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class RatePopup  extends Popup {
    /**
     * Optional callback run when the dialog ends; null means nothing runs. It must be set before
     * the user acts.
     */
    private Runnable closeBehaviour;

    /**
     * Request code for the store activity; any result goes to the Activity's onActivityResult, not
     * to this dialog.
     */
    public static final int rCode = 1234;
    /**
     * Set by No just before cancel(), so the cancel listener does not log a second, close event.
     */
    private boolean hasClickedNo = false;
    private boolean already_rated;
    /**
     * Stored constructor context; it must be an Activity by the time Yes is pressed, because
     * actionRate casts it.
     */
    private Context ctx;

    public RatePopup(Context context, boolean already_rated) {
        super(context);
        this.ctx = context;
        this.already_rated = already_rated;
        prepare();
    }

    public void prepare() {
        setContentView(R.layout.popup_rate);

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Example: No logs action no, sets the flag and calls cancel(), which lands here
                // and skips logging; a back press arrives with the flag false and logs action
                // close.
                if(!hasClickedNo) {
                    Map<String, String> arguments = new HashMap<String, String>();
                    arguments.put("action", "close");
                    arguments.put("from_view", getOriginString());
                    FlurryManager.logEvent("popup_rate_like_click", arguments, false);
                }
                actionClose();
            }
        });

        View btn_close = findViewById(R.id.popup_rate_btn_close);
        // isCloseDisplayed() returns false, so the close button is always hidden.
        btn_close.setVisibility(isCloseDisplayed()?View.VISIBLE:View.GONE);

        setRepeatedBackground(R.drawable.bg_popup_2);

        View btn_rate = findViewById(R.id.popup_rate_btn_rate);
        btn_rate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionRate();
            }
        });

        View comment_label = findViewById(R.id.popup_rate_comment_label);
        // The comment label is hidden, leaving the No button as the only way to decline.
        comment_label.setVisibility(View.GONE);

        View btn_comment = findViewById(R.id.popup_rate_btn_comment);
        btn_comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> arguments = new HashMap<String, String>();
                arguments.put("action", "no");
                arguments.put("from_view", getOriginString());
                FlurryManager.logEvent("popup_rate_like_click", arguments, false);

                hasClickedNo = true;
                // cancel() goes through the listener above, which runs closeBehaviour via
                // actionClose.
                cancel();
            }
        });

        ((Button)findViewById(R.id.popup_rate_btn_comment)).setText(getContext().getResources().getString(R.string.Non));

        CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_REGULAR);
        Typeface bold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        Typeface black = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);

        ((TextView) findViewById(R.id.popup_rate_title)).setTypeface(black);
        ((TextView) findViewById(R.id.popup_rate_description)).setTypeface(bold);
        ((Button) findViewById(R.id.popup_rate_btn_rate)).setTypeface(black);
        ((TextView) findViewById(R.id.popup_rate_comment_label)).setTypeface(bold);
        ((Button) findViewById(R.id.popup_rate_btn_comment)).setTypeface(black);

        ((TextView) findViewById(R.id.popup_rate_title)).setText(chooseTitle());
        ((TextView) findViewById(R.id.popup_rate_description)).setText(chooseDescription());

        // Logged each time prepare() runs; the constructor runs it once.
        Map<String, String> arguments = new HashMap<String, String>();
        arguments.put("from_view", getOriginString());
        FlurryManager.logEvent("popup_rate_like_display", arguments, false);
    }

    private String chooseTitle() {
        return getContext().getString(R.string.AppearancePopupSave5StarsTitle);
    }

    private String chooseDescription() {
        return getContext().getString(R.string.AppearancePopupSave5StarsMsg);
    }

    /**
     * Waits for the first global layout so that sizes are real, removes the listener so it runs
     * once, then builds the background from the outer layout's width and the inner linear layout's
     * height.
     */
    private void setRepeatedBackground(final int res) {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_rate_layout);
        ViewTreeObserver observer = layout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), res);
                Rect margins = new Rect((int)Tools.convertDpToPixel(18, getContext()),
                        (int)Tools.convertDpToPixel(22, getContext()),
                        (int)Tools.convertDpToPixel(270, getContext()),
                        (int)Tools.convertDpToPixel(128, getContext()));
                FlexibleBitmap flexible = new FlexibleBitmap(bitmap, margins, false);
                LinearLayout linear = (LinearLayout) findViewById(R.id.popup_rate_linear);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    layout.setBackground(new BitmapDrawable(getContext().getResources(),
                            flexible.get(layout.getWidth(), linear.getHeight())));
                } else {
                    layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(),
                            flexible.get(layout.getWidth(), linear.getHeight())));
                }
            }

        });
    }


    /**
     * Replaces any earlier callback; only the latest one runs.
     */
    public void setCloseBehaviour(Runnable closeBehaviour) {
        this.closeBehaviour = closeBehaviour;
    }

    /**
     * Logs "yes", opens this app's store page and then records the rating; with no app to open
     * the store page the rating is left unrecorded. dismiss() skips the cancel listener, so
     * closeBehaviour is run directly below.
     */
    private void actionRate() {
        Log.d("popup_rate", "rate");

        Map<String, String> arguments = new HashMap<String, String>();
        arguments.put("action", "yes");
        arguments.put("from_view", getOriginString());
        FlurryManager.logEvent("popup_rate_like_click", arguments, false);

        String packageName = getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it;
        // CLEAR_WHEN_TASK_RESET marks it to be cleared when the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Throws ClassCastException if the popup was built with a context that is not an Activity.
        Activity activity = (Activity) ctx;
        try {
            startActivityForResultLogged(activity, intent, rCode);
            ((SolitaireApplication)getContext().getApplicationContext()).getRateAlgorithm().handleDoneRate(getContext());
        } catch (ActivityNotFoundException e) {
            Log.d("popup_rate", "No store app to open " + packageName);
        }
        dismiss();

        if(closeBehaviour!=null)
            closeBehaviour.run();


    }

    private void actionComment() {
        Log.d("popup_rate", "comment");

        ((SolitaireApplication)getContext().getApplicationContext()).getRateAlgorithm().handleRefusedRate(getContext());
        Intent intent = new Intent(getContext(), ContactActivity.class);
        startActivityLogged(getContext(), intent);

        dismiss();

        if(closeBehaviour!=null)
            closeBehaviour.run();
    }

    /**
     * End of every cancel path, both the No button and a back press.
     */
    private void actionClose() {
        Log.d("popup_rate", "close");

        if(closeBehaviour!=null)
            closeBehaviour.run();
    }

    /**
     * Fixed origin reported in every analytics event this dialog sends.
     */
    private String getOriginString() {
        return "appearance";
    }

    private boolean isCloseDisplayed() {
        return false;
    }

    // Logs the call, then starts the activity for a result unless the intent is null
    public static void startActivityForResultLogged(Activity activity, Intent intent,
            int requestCode) {
        // The log line is written even when the intent is null and nothing starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        // Any ActivityNotFoundException thrown here reaches the caller; actionRate relies on it to
        // skip recording the rating.
        activity.startActivityForResult(intent, requestCode);
    }

    // Logs the call, then starts the activity unless the intent is null
    public static void startActivityLogged(Context context, Intent intent) {
        // As above, the log line comes before the null check, so it is written for every call.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
