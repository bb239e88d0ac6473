/*
 * Shows the premium-purchase dialog in one of two layouts: one built around a locked appearance
 * item and one listing the premium options. Both constructors inflate their layout and then call
 * init(), which wires the close and buy buttons, sets fonts and fills in the price from the
 * billing manager's cached details. The appearance constructor also builds a stack of thumbnail
 * views with addThumbnail. The background is built on the first layout pass. Buying hands the
 * stored Activity and runnable to the billing manager and dismisses the dialog, while closing only
 * logs.
 */
package com.garsavex.solitaire.popups;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailBackCard;
import com.garsavex.solitaire.appearance.thumbnails.ThumbnailPattern;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.FlexibleBitmap;
import com.garsavex.solitaire.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class PremiumPopup extends Popup {

    /**
     * Activity passed to the billing manager when buying; it is cleared in onDetachedFromWindow,
     * so it only holds a value while the dialog is attached.
     */
    private Activity activity;
    /**
     * Chooses which text views init() styles, because the two layouts have different ids; only the
     * appearance constructor sets it, and it must be set before init() runs.
     */
    private boolean fromAppearance =false;
    /**
     * Handed unchanged to launchInapp on buy; it is assigned after init(), which works because
     * only the buy click reads it.
     */
    private Runnable runnable;

    /**
     * Appearance variant: type and code choose the thumbnail shown above the offer.
     */
    public PremiumPopup(Activity context, AppearanceDictionnary.DesignType type, String code,Runnable runnable) {

        super(context);
        this.activity = context;
        // Set before init() so that the description and no-ads views are the ones styled.
        this.fromAppearance = true;

        setContentView(R.layout.popup_premium_appearance);

        init();
        addThumbnail(type, code);
        this.runnable = runnable;
    }

    /**
     * Option variant: fromAppearance keeps its false default, so init() styles the three feature
     * lines of this layout.
     */
    public PremiumPopup(Activity context, Runnable runnable) {

        super(context);
        this.activity = context;

        setContentView(R.layout.popup_premium_option);
        init();
        this.runnable = runnable;
    }


    /**
     * Runs right after setContentView, since every findViewById here needs the inflated layout.
     */
    private void init() {
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Both the close button and a back press arrive here through cancel(); a buy ends
                // with dismiss() instead, so it never reaches this listener.
                actionClose();
            }
        });

        findViewById(R.id.popup_premium_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> arguments = new HashMap<String, String>();
                arguments.put("action", "close");
                // The origin is reported as appearance for both layouts.
                arguments.put("from_view", "appearance");
                FlurryManager.logEvent("premium_click", arguments, false);

                // cancel() rather than dismiss(), so that the cancel listener above also runs.
                PremiumPopup.this.cancel();
            }
        });

        findViewById(R.id.popup_premium_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> arguments = new HashMap<String, String>();
                arguments.put("action", "buy");
                arguments.put("from_view", "appearance");
                FlurryManager.logEvent("premium_click", arguments, false);

                actionBuy();
            }
        });

        setRepeatedBackground(R.drawable.bg_popup_1);

        CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_REGULAR);
        Typeface bold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        Typeface black = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);

        ((TextView) findViewById(R.id.popup_premium_title)).setTypeface(black);
        ((TextView) findViewById(R.id.popup_premium_buy_button_label)).setTypeface(black);
        ((TextView) findViewById(R.id.popup_premium_buy_button_price)).setTypeface(bold);

        if(!fromAppearance) {

            ((TextView) findViewById(R.id.popup_premium_line_1)).setTypeface(bold);
            ((TextView) findViewById(R.id.popup_premium_line_2)).setTypeface(bold);
            ((TextView) findViewById(R.id.popup_premium_line_3)).setTypeface(bold);
        }
        else {

            ((TextView) findViewById(R.id.popup_premium_description)).setTypeface(bold);
            ((TextView) findViewById(R.id.popup_premium_no_ads)).setTypeface(bold);
        }

        // The price comes from details the billing manager already holds; when that map is null or
        // empty, this code leaves the price view untouched.
        HashMap<String,SkuDetails> sku_details = ((SolitaireApplication)getContext().getApplicationContext()).getInappBillingManager().getInapp_details();
        if(sku_details!=null && sku_details.size()>0) {
            // Uses the entry under the premium key, the same product id that actionBuy launches.
            showPrice(sku_details.get("premium").getOriginalPrice());
        }

    }

    /**
     * Stacks views inside popup_premium_icon: addView(v, 0) puts v at the back of the drawing
     * order and addView(v) puts it on top, so halos end up behind the thumbnail and lock icons in
     * front. CARD_BACK adds its large halo and returns; the other paths fall through to a small
     * halo that is also inserted at the back.
     */
    private void addThumbnail(AppearanceDictionnary.DesignType type, String code) {	RelativeLayout premiumIcon = (RelativeLayout) findViewById(R.id.popup_premium_icon);

        switch (type) {
            case BACKGROUND_PATTERN:
                ThumbnailPattern pattern = new ThumbnailPattern(getContext(), code, AppearanceDictionnary.LockType.PREMIUM);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                pattern.setLayoutParams(params);
                premiumIcon.addView(pattern, 0);

                // On tablets the lock is drawn as an overlay at an 18dp by 19dp offset, and the
                // layout's own premium_lock view is hidden so only one lock shows; on phones the
                // layout's lock stays.
                if(Tools.isTablet()) {

                    ImageView lock = new ImageView(getContext());
                    lock.setImageResource(R.drawable.icn_locked);
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = (int) Tools.convertDpToPixel(19f, getContext());
                    params.leftMargin = (int) Tools.convertDpToPixel(18f, getContext());
                    lock.setLayoutParams(params);
                    premiumIcon.addView(lock);

                    ImageView hiddenLock = (ImageView) findViewById(R.id.premium_lock);
                    hiddenLock.setVisibility(View.GONE);
                }
                break;

            case CARD_BACK:
                ThumbnailBackCard back = new ThumbnailBackCard(getContext(), code, AppearanceDictionnary.LockType.PREMIUM, true);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                back.setLayoutParams(params);
                premiumIcon.addView(back, 0);

                ImageView halo = new ImageView(getContext());
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // On 7-inch tablets the large halo is centered; elsewhere it gets -8dp top and
                // bottom margins and no centering rule.
                if (Tools.isTabletSeven()) {
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                }
                else {
                    params.topMargin = (int) Tools.convertDpToPixel(-8f, getContext());
                    params.bottomMargin = (int) Tools.convertDpToPixel(-8f, getContext());
                }

                halo.setImageResource(R.drawable.halo);
                halo.setLayoutParams(params);
                premiumIcon.addView(halo, 0);

                ImageView lock = new ImageView(getContext());
                lock.setImageResource(R.drawable.icn_locked);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The lock's offset differs by device: 14dp left and 11dp top on tablets, 10dp and
                // 9dp on phones.
                if(Tools.isTablet()) {

                    params.topMargin = (int) Tools.convertDpToPixel(11f, getContext());
                    params.leftMargin = (int) Tools.convertDpToPixel(14f, getContext());
                }
                else {

                    params.topMargin = (int) Tools.convertDpToPixel(9f, getContext());
                    params.leftMargin = (int) Tools.convertDpToPixel(10f, getContext());
                }

                lock.setLayoutParams(params);
                premiumIcon.addView(lock);
                // Card backs already have their own halo, so no small halo is added
                return;

            case BACKGROUND_COLOR:
                // The color is shown by the drawable whose name getWinPicture returns for this
                // code; that name is turned into a resource id at run time.
                String file = AppearanceDictionnary.getWinPicture(AppearanceDictionnary.DesignType.BACKGROUND_COLOR, code);
                ImageView bg = new ImageView(getContext());
                bg.setImageResource(Tools.getResId(getContext(), file, "drawable"));
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                bg.setLayoutParams(params);
                premiumIcon.addView(bg, 0);

                // This view shows the locked icon, placed on top like the locks in the other
                // cases.
                ImageView unlock = new ImageView(getContext());
                unlock.setImageResource(R.drawable.icn_locked);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                if(Tools.isTablet()) {

                    params.topMargin = (int) Tools.convertDpToPixel(19f, getContext());
                    params.leftMargin = (int) Tools.convertDpToPixel(18f, getContext());
                }
                else {

                    params.topMargin = (int) Tools.convertDpToPixel(12f, getContext());
                    params.leftMargin = (int) Tools.convertDpToPixel(12f, getContext());
                }

                unlock.setLayoutParams(params);
                premiumIcon.addView(unlock);
        }

        // Reached for BACKGROUND_PATTERN, BACKGROUND_COLOR and any type with no case; CARD_BACK
        // has already returned.
        ImageView halo = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (Tools.isTabletSeven()) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }
        else {
            params.topMargin = (int) Tools.convertDpToDoublePixel(-4f, getContext());
            params.bottomMargin = (int) Tools.convertDpToDoublePixel(-4f, getContext());
        }

        // The rule is added on both branches, so the small halo is centered on every device;
        // outside 7-inch tablets it also carries the -4 margins.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        halo.setImageResource(R.drawable.halo_small);
        halo.setLayoutParams(params);
        premiumIcon.addView(halo, 0);
    }

    /**
     * Sets the text and forces the price view visible; it is public, so callers can update the
     * price after the dialog is built.
     */
    public void showPrice(String price) {
        ((TextView) findViewById(R.id.popup_premium_buy_button_price)).setText(price);
        ((TextView) findViewById(R.id.popup_premium_buy_button_price)).setVisibility(View.VISIBLE);
    }

    /**
     * Defers building the background until the first global layout, when the layout and
     * popup_premium_linear have real sizes; before that, getWidth and getHeight return 0.
     */
    private void setRepeatedBackground(final int res) {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_premium_layout);
        ViewTreeObserver observer = layout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so the bitmap is built only on the first
                // layout pass; removeOnGlobalLayoutListener exists from Jelly Bean, and older
                // releases need the deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), res);
                // The four dp values are converted to pixels and passed to FlexibleBitmap as a
                // Rect(left, top, right, bottom).
                Rect margins = new Rect((int)Tools.convertDpToPixel(18, getContext()),
                        (int)Tools.convertDpToPixel(22, getContext()),
                        (int)Tools.convertDpToPixel(270, getContext()),
                        (int)Tools.convertDpToPixel(128, getContext()));
                FlexibleBitmap flexible = new FlexibleBitmap(bitmap, margins, false);
                LinearLayout linear = (LinearLayout) findViewById(R.id.popup_premium_linear);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    // The width comes from the outer layout but the height comes from the inner
                    // linear layout, so the background follows the content's height.
                    layout.setBackground(new BitmapDrawable(getContext().getResources(),
                            flexible.get(layout.getWidth(), linear.getHeight())));
                }
                else {
                    // setBackground exists only from Jelly Bean, so earlier releases use
                    // setBackgroundDrawable.
                    layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(),
                            flexible.get(layout.getWidth(), linear.getHeight())));
                }
            }

        });
    }

    /**
     * Closing only writes a debug log line; nothing else changes.
     */
    private void actionClose() {
        Log.d("popup_premium", "close");
    }

    /**
     * Passes the premium product id, the held Activity and the runnable to the billing manager,
     * then dismisses; dismiss() skips the cancel listener, so actionClose does not run.
     */
    private void actionBuy() {
        Log.d("popup_premium", "buy");
        ((SolitaireApplication)getContext().getApplicationContext()).getInappBillingManager().launchInapp("premium", activity,runnable);

        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        // Drops the Activity reference, so the dialog no longer keeps it reachable after its
        // window is gone.
        activity = null;
    }


}
