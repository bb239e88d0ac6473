/*
 * Builds a dialog that thanks the user for rating and offers the gold card back as its confirm
 * action. The constructor inflates the layout, and init then styles the texts, wires the confirm
 * and close buttons, calls the rate algorithm's handleThankedRate and registers a one-time layout
 * listener. Confirm writes the gold card back into the application's chosen appearance in memory
 * and into the stored profile before dismissing. The background bitmap is built only inside that
 * listener, because view sizes are still zero until the first layout pass.
 */
package com.garsavex.solitaire.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.AppearanceProfile;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.FlexibleBitmap;
import com.garsavex.solitaire.utils.Tools;

/**
 * A fairly simple popup that thanks the user for rating the game.
 * Its confirm button applies the gold card back.
 */
public class ThanksForRatePopup extends Popup {

    public ThanksForRatePopup(Context context) {
        super(context);
        // The layout must be set before init, since every findViewById call there looks up views
        // in this layout.
        setContentView(R.layout.popup_thanks_rate);
        init();
    }

    private void init() {
        Typeface bold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        Typeface black = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);

        ((TextView) findViewById(R.id.popup_thanks_rate_title)).setTypeface(black);
        ((TextView) findViewById(R.id.popup_thanks_rate_desc)).setTypeface(bold);
        ((Button) findViewById(R.id.popup_thanks_rate_button)).setTypeface(black);
        ((Button) findViewById(R.id.popup_thanks_rate_button)).setAllCaps(false);

        // Confirm sets the card back to "gold" and writes the gold back to storage before
        // dismissing, so the choice persists even if the popup is closed right after.
        findViewById(R.id.popup_thanks_rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply the gold card back and persist it over the saved choices alone, so choices
                // still unsaved in the Appearance screen are not stored
                ((SolitaireApplication) getContext().getApplicationContext()).
                        getChosenAppearance().
                        setElement(AppearanceDictionnary.DesignType.CARD_BACK, "gold");
                AppearanceProfile saved = new AppearanceProfile();
                saved.load(getContext());
                saved.setElement(AppearanceDictionnary.DesignType.CARD_BACK, "gold");
                saved.saveToFile(getContext());
                // Dismiss comes last, after the stored profile has been written.
                dismiss();
            }
        });

        // Closing only dismisses, so neither the chosen appearance nor the stored profile changes.
        findViewById(R.id.popup_thanks_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((SolitaireApplication) getContext().getApplicationContext()).getRateAlgorithm().handleThankedRate(getContext());

        // The resource id is captured by the layout listener and decoded only once layout has
        // finished.
        setRepeatedBackground(R.drawable.bg_popup_1);
    }

    private void setRepeatedBackground(final int id) {
        ViewTreeObserver vto = ((RelativeLayout) findViewById(R.id.popup_thanks_rate_layout)).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout bg = (RelativeLayout) findViewById(R.id.popup_thanks_rate_layout);
                // The listener removes itself on its first call, so the texture is decoded and the
                // drawable built just once; before Jelly Bean only the older
                // removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    bg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    bg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                Bitmap texture = BitmapFactory.decodeResource(getContext().getResources(), id);
                // Each edge of the rectangle is given in dp, passed through Tools.convertDpToPixel
                // and cast to int, so any fraction of a pixel is dropped.
                FlexibleBitmap flex = new FlexibleBitmap(texture,
                        new Rect(
                                (int) Tools.convertDpToPixel(18, getContext()),
                                (int) Tools.convertDpToPixel(22, getContext()),
                                (int) Tools.convertDpToPixel(270, getContext()),
                                (int) Tools.convertDpToPixel(128, getContext())
                        ),
                        false);
                // The target width comes from the outer RelativeLayout but the height from this
                // inner LinearLayout, so the background is sized to the content column's height.
                LinearLayout linearLayout = (LinearLayout) findViewById((R.id.popup_thanks_rate_linear));
                // setBackground exists from Jelly Bean on; older versions fall back to the
                // deprecated setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    bg.setBackground(
                            new BitmapDrawable(
                                    getContext().getResources(),
                                    flex.get(
                                            bg.getWidth(),
                                            linearLayout.getHeight()
                                    )
                            )
                    );
                } else {
                    //noinspection deprecation
                    bg.setBackgroundDrawable(
                            new BitmapDrawable(
                                    getContext().getResources(),
                                    flex.get(
                                            bg.getWidth(),
                                            linearLayout.getHeight()
                                    )
                            )
                    );
                }
            }
        });
    }
}
