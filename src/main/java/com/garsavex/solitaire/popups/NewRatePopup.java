/*
 * Shows the rating dialog in one of three modes chosen by type, and chains the modes into a short
 * flow. FIRST asks a yes/no question. Yes replaces it with a YES popup whose yes button opens the
 * store page. No replaces it with a NO popup whose yes button opens the contact screen. Each step
 * dismisses the current dialog and builds a new one with the same origin and close callback, so
 * the callback runs when the flow ends rather than at each step. The constructors log a display
 * event, then prepare() inflates and wires the views for the type, and the application's rate
 * algorithm records refused or done rates.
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
import android.widget.ImageView;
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

public class NewRatePopup extends Popup {
    /**
     * Where the popup was opened from; getOriginString turns it into the from_view value sent with
     * each analytics event.
     */
    public enum RateOrigin {
        OPTIONS,
        APPEARANCE,
        AUTOMATIC_FIRST,
        AUTOMATIC
    }

    /**
     * Values for type: FIRST asks the opening question, YES follows a yes and leads to the store,
     * NO follows a no and leads to the contact form. The methods below compare type with these
     * values one by one and fall to their last branch for anything else.
     */
    public static final int FIRST = 0;
    public static final int YES = 1;
    public static final int NO = 2;
    /**
     * Request code passed with the store intent; the result comes back through the host Activity's
     * onActivityResult, not through this dialog.
     */
    public static final int rCode = 1234;
    /**
     * Kept next to Popup's context because actionRate casts it to Activity, so the rate path needs
     * the popup to be built with an Activity context.
     */
    private Context ctx;
    private RateOrigin origin;
    private int type;
    private Button yesButton;
    private Button noButton;
    private TextView description;
    private TextView title;
    private ImageView icon;
    private boolean already_rated;
    /**
     * Runs when the rating flow ends by close, refusal, contact or rate; null means nothing runs.
     * It is handed to each follow-up popup so the caller's callback survives the step from FIRST
     * to YES or NO.
     */
    private Runnable closeBehaviour;

    /**
     * Builds a popup with no close callback; setCloseBehaviour can add one before the flow ends.
     */
    public NewRatePopup(Context context, RateOrigin origin, boolean already_rated, int type) {
        super(context);
        this.ctx = context;
        this.origin = origin;
        this.already_rated = already_rated;
        this.type = type;

        // NO popups log no analytics events, neither here nor on cancel; YES logs a like event,
        // and FIRST or any other value logs an ask event.
        if (type != NO) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("from_view", getOriginString());
            String event;
            if (type == YES) event = "popup_rate_like_display";
            else event = "popup_rate_ask_display";
            FlurryManager.logEvent(event, params, false);
        }

        // Runs last because prepare reads type and origin, which must already be set.
        prepare();
    }

    /**
     * Same as the first constructor, but the callback is stored before prepare so that every
     * handler wired there can see it.
     */
    public NewRatePopup(Context context, RateOrigin origin, boolean already_rated, int type, Runnable closeCallback) {
        super(context);
        this.ctx = context;
        this.origin = origin;
        this.already_rated = already_rated;
        this.type = type;
        this.closeBehaviour = closeCallback;
        if (type != NO) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("from_view", getOriginString());
            String event;
            if (type == YES) event = "popup_rate_like_display";
            else event = "popup_rate_ask_display";
            FlurryManager.logEvent(event, params, false);
        }

        prepare();
    }

    /**
     * Inflates the layout and wires every view for the current type; it runs once from each
     * constructor. Calling it again would inflate the layout again and replace all listeners.
     */
    public void prepare() {
        // Must come before every findViewById below, which return null until a layout is set.
        setContentView(R.layout.popup_rate_new);

        title = (TextView) findViewById(R.id.popup_rate_new_title);
        description = (TextView) findViewById(R.id.popup_rate_new_description);
        yesButton = (Button) findViewById(R.id.popup_rate_new_btn_yes);
        noButton = (Button) findViewById(R.id.popup_rate_new_btn_no);
        icon = (ImageView) findViewById(R.id.popup_rate_new_picture);

        // Runs for back press, touch outside and the close button, which calls cancel(). In each
        // case the popup closes without recording a refusal.
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (type != NO) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("action", "close");
                    params.put("from_view", getOriginString());
                    String event;
                    if (type == YES) event = "popup_rate_like_click";
                    else event = "popup_rate_ask_click";
                    FlurryManager.logEvent(event, params, false);
                }
                actionClose(false);
            }
        });

        // Only registers a layout listener; the bitmap is built later, once the views have sizes.
        setRepeatedBackground(R.drawable.bg_popup_1);
        chooseDescription();
        handleNoButton();
        chooseTitle();
        handleYesButton();
        chooseImage();

        // Goes through cancel() so the close button shares the cancel listener's logging and close
        // path.
        findViewById(R.id.popup_rate_new_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        Typeface regular_typeface = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_REGULAR);
        Typeface bold_typeface = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        Typeface black_typeface = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);

        ((TextView) findViewById(R.id.popup_rate_new_title)).setTypeface(black_typeface);
        ((TextView) findViewById(R.id.popup_rate_new_description)).setTypeface(bold_typeface);
        ((Button) findViewById(R.id.popup_rate_new_btn_yes)).setTypeface(black_typeface);
        ((Button) findViewById(R.id.popup_rate_new_btn_no)).setTypeface(black_typeface);
    }

    /**
     * Builds the background after the first layout pass, because before it the views report zero
     * width and height. The listener removes itself on its first call, so the bitmap is decoded
     * and sized once rather than on every layout.
     */
    private void setRepeatedBackground(final int resourceId){
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_rate_new_layout);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_rate_new_layout);
                // Before API 16 the removal method has the older name
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
                // The rect is given in dp, converted to pixels for this screen, and passed with
                // the decoded bitmap to FlexibleBitmap. get() then sizes the result to the outer
                // layout's width and the inner linear layout's height.
                FlexibleBitmap flexible = new FlexibleBitmap(bitmap, new Rect((int)Tools.convertDpToPixel(18, getContext()), (int)Tools.convertDpToPixel(22, getContext()), (int)Tools.convertDpToPixel(270, getContext()), (int)Tools.convertDpToPixel(128, getContext())), false);
                LinearLayout linear = (LinearLayout)findViewById(R.id.popup_rate_new_linear);
                // setBackground exists only from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackground(new BitmapDrawable(getContext().getResources(), flexible.get(layout.getWidth(), linear.getHeight())));
                } else {
                    layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), flexible.get(layout.getWidth(), linear.getHeight())));
                }
            }
        });
    }

    /**
     * Ends the flow when no other screen is opened. Only the NO popup's no button passes true,
     * which tells the rate algorithm the player declined. It does not dismiss: the button handlers
     * dismiss first, and the cancel path is already closing the dialog.
     */
    private void actionClose(boolean recordRefusal) {
        Log.d("popup_rate", "close");
        if (recordRefusal) {
            // Take into account the refused rate
            ((SolitaireApplication) getContext().getApplicationContext()).getRateAlgorithm().handleRefusedRate(getContext());
        }

        if (closeBehaviour != null) {
            closeBehaviour.run();
        }
    }

    /**
     * Each constant has a case, so the empty string is returned only if a constant is added
     * without one.
     */
    private String getOriginString() {
        switch (this.origin) {
            case OPTIONS:
                return "options";
            case AUTOMATIC:
                return "automatic";
            case AUTOMATIC_FIRST:
                return "automatic_first";
            case APPEARANCE:
                return "appearance";
        }
        return "";
    }

    /**
     * Maps type to a label, or returns null for any value other than the three constants.
     */
    private String getTypeString() {
        switch (this.type) {
            case FIRST:
                return "rate_first";
            case YES:
                return "rate_yes";
            case NO:
                return "rate_no";
        }
        return null;
    }

    /**
     * The last branch covers NO and any other value.
     */
    private void chooseTitle () {
        if (type == FIRST) {
            title.setText(getContext().getString(R.string.PopupRateTitleFirst));
        } else if (type == YES) {
            title.setText(R.string.PopupRateTitleYes);
        } else {
            title.setText(getContext().getString(R.string.PopupRateTitleNoNew));
        }
    }

    /**
     * Only the YES popup shows a description; other types set it to GONE so it takes no space in
     * the layout.
     */
    private void chooseDescription() {
        if (type == YES) {
            description.setText(getContext().getString(R.string.PopupRateDescYes));
        } else {
            description.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the yes button for each mode. In NO it shows OkSure and opens the contact form. In
     * FIRST it logs an ask click and moves to a YES popup. In YES it logs a like click and opens
     * the store.
     */
    private void handleYesButton() {
        // Shows the label as written in the string resource instead of letting the button style
        // upper-case it.
        yesButton.setAllCaps(false);
        if (type == NO) {
            yesButton.setText(getContext().getString(R.string.OkSure));
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionComment();
                }
            });
        } else {
            yesButton.setText(getContext().getString(R.string.Yes));
            if (type == FIRST) {
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "yes");
                        params.put("from_view", getOriginString());
                        FlurryManager.logEvent("popup_rate_ask_click", params, false);
                        actionGoToYes();
                    }
                });
            } else {
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "yes");
                        params.put("from_view", getOriginString());
                        FlurryManager.logEvent("popup_rate_like_click", params, false);
                        actionRate();
                    }
                });
            }
        }
    }

    /**
     * Wires the no button for each mode. FIRST moves to a NO popup. NO closes and records a
     * refusal without logging. YES logs a like click and closes without recording a refusal.
     */
    private void handleNoButton() {
        noButton.setAllCaps(false);
        noButton.setText(getContext().getString(R.string.Non));
        if (type == FIRST) {
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("action", "no");
                    params.put("from_view", getOriginString());
                    FlurryManager.logEvent("popup_rate_ask_click", params, false);
                    actionGoToNo();
                }
            });
        } else if (type == NO) {
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismiss comes first so the dialog is gone before the refusal is recorded and
                    // the callback runs.
                    dismiss();
                    actionClose(true);
                }
            });
        } else {
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("action", "no");
                    params.put("from_view", getOriginString());
                    FlurryManager.logEvent("popup_rate_like_click", params, false);
                    dismiss();
                    actionClose(false);
                }
            });
        }
    }

    /**
     * Context.getDrawable(int) exists only from API 21, so older versions load the same drawable
     * through Resources.
     */
    private void chooseImage() {
        if (type == FIRST) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setImageDrawable(getContext().getDrawable(R.drawable.illu_2));
            } else {
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.illu_2));
            }
        } else if (type == YES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setImageDrawable(getContext().getDrawable(R.drawable.illu_1));
            } else {
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.illu_1));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setImageDrawable(getContext().getDrawable(R.drawable.illu_3));
            } else {
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.illu_3));
            }
        }
    }

    /**
     * Records a refusal even though the player goes to the contact form, so the rate algorithm
     * counts this as not rating. It then starts the contact screen, dismisses and runs the
     * callback.
     */
    private void actionComment() {
        Log.d("popup_rate", "comment");

        // Take into account the refused rate
        ((SolitaireApplication) getContext().getApplicationContext()).getRateAlgorithm().handleRefusedRate(getContext());

        // User wants to leave a message in the contact form
        Intent i = new Intent(getContext(), ContactActivity.class);
        startActivityLogged(getContext(), i);

        dismiss();

        if (closeBehaviour != null) {
            closeBehaviour.run();
        }
    }

    /**
     * Records the rating as done once the store intent is started.
     */
    private void actionRate() {
        // Note the action

        Log.d("popup_rate", "rate");

        // The package name forms the store page id, so the page opened is the one for the running
        // app.
        String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
        // Uses the market scheme, which the store app handles. If no app handles it, starting the
        // activity throws ActivityNotFoundException, and the rating is left unrecorded.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        // NO_HISTORY drops the store screen from the back stack once the player leaves it, and
        // NEW_DOCUMENT opens it as its own task.
        i.addFlags(  Intent.FLAG_ACTIVITY_NO_HISTORY|
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            // handleDoneRate is reached only when the start returns normally; an
            // ActivityNotFoundException skips it and is logged below.
            startActivityForResultLogged((Activity) ctx, i, rCode);
            ((SolitaireApplication) getContext().getApplicationContext()).getRateAlgorithm().handleDoneRate(getContext());
        } catch (ActivityNotFoundException e) {
            Log.d("popup_rate", "No store app to open " + appPackageName);
        }
        // Dismisses and runs the callback whether the store opened or not.
        dismiss();

        if (closeBehaviour != null) {
            closeBehaviour.run();
        }
    }

    /**
     * Dismisses first so only one dialog shows, then opens a YES popup with the same origin and
     * callback; its constructor logs the display event.
     */
    private void actionGoToYes() {
        dismiss();
        NewRatePopup popup = new NewRatePopup(context, origin, false, YES, closeBehaviour);
        popup.show();
    }

    /**
     * Same as actionGoToYes, but opens the NO popup, whose constructor logs nothing.
     */
    private void actionGoToNo() {
        dismiss();
        NewRatePopup popup = new NewRatePopup(context, origin, false, NO, closeBehaviour);
        popup.show();
    }

    public void setCloseBehaviour(Runnable closeCallback) {
        this.closeBehaviour = closeCallback;
    }

    /**
     * Writes a fixed debug line through the imported Logger, then starts the activity for a result
     * unless the intent is null.
     */
    public static void startActivityForResultLogged(Activity activity, Intent intent,
            int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as startActivityForResultLogged, but starts the activity with no result from the given
     * context.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
