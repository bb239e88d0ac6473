/*
 * Shows a detail dialog for one game option, with an icon, a title, description lines and
 * accept/refuse buttons, and reports the player's choice through two optional callbacks. The
 * constructor inflates the layout. For WINNING or EXPERT it calls init to fill and wire the views
 * and fillDescription to add text rows; any other option only logs an error. Accept runs the
 * accept callback, while refuse or cancel runs the refuse callback, and each then dismisses the
 * dialog. The background bitmap is built after the first layout pass, once the views have real
 * sizes.
 */
package com.garsavex.solitaire.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire.OptionsActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.FlexibleBitmap;
import com.garsavex.solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class OptionDetailPopup extends Popup {
    /**
     * Both callbacks are read when a button is tapped, so they can be set after construction or
     * even after show(); null means the choice only dismisses the dialog.
     */
    private Runnable acceptBehaviour;
    private Runnable refuseBehaviour;

    public OptionDetailPopup(Context context, OptionsActivity.OPTION option) {
        super(context);
        setContentView(R.layout.popup_option_detail);

        // For any other option init is not called: the dialog keeps the layout's defaults, has no
        // cancel listener, and its buttons get no click listeners.
        switch (option) {
            case WINNING:
                init(R.drawable.icn_winning_deal_active, context.getString(R.string.OptionWinningDealMessage), context.getString(R.string.OptionWinningDealButton1));
                List<String> lines = new ArrayList<>();
                lines.add(context.getString(R.string.OptionWinningDealMessage2));

                // French text gets a 14 sp accept button and other languages 15 sp; both go
                // through Tools.convertSpToSp before being applied.
                if (Tools.getLanguage(getContext()).equals("fr")) {
                    ((Button) findViewById(R.id.popup_option_detail_accept)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(14, getContext()));
                } else {
                    ((Button) findViewById(R.id.popup_option_detail_accept)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(15, getContext()));
                }

                // Runs after init, so the added rows sit under a title and buttons that are
                // already filled.
                fillDescription(lines);

                break;
            case EXPERT:
                init(R.drawable.icn_expertmode_active, context.getString(R.string.OptionExpertModeMessage), context.getString(R.string.OptionExpertModeButton1));
                List<String> lines2 = new ArrayList<>();
                lines2.add(context.getString(R.string.OptionExpertModeMessage2));

                fillDescription(lines2);

                break;
            default:
                Log.e("error", "Unknown option asked for details " + option);
        }

        // Runs for every option, including the default branch, because it only depends on the
        // layout.
        setRepeatedBackground();
    }

    /**
     * Fills the icon, title and accept label, sets the fonts, and wires both buttons. Cancel from
     * back press or a touch outside is treated as a refusal.
     */
    private void init(int drawable, String title, String accept) {
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                refuse();
            }
        });
        ((ImageView) findViewById(R.id.popup_option_detail_icon)).setImageResource(drawable);
        ((TextView) findViewById(R.id.popup_option_detail_title)).setText(title);
        ((Button) findViewById(R.id.popup_option_detail_accept)).setText(accept);

        Typeface typeface = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);
        ((TextView) findViewById(R.id.popup_option_detail_title)).setTypeface(typeface);
        ((Button) findViewById(R.id.popup_option_detail_accept)).setTypeface(typeface);
        ((Button) findViewById(R.id.popup_option_detail_refuse)).setTypeface(typeface);

        findViewById(R.id.popup_option_detail_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accept();
            }
        });

        findViewById(R.id.popup_option_detail_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refuse();
            }
        });

    }

    /**
     * Adds one centered TextView per string to the lines container, with 2 dp above and below
     * each; an empty list adds nothing. Every row shares the same LayoutParams object, so changing
     * it later would change every row.
     */
    private void fillDescription(List<String> lines){
        LinearLayout layout = (LinearLayout) findViewById(R.id.popup_option_detail_lines);

        Typeface typeface = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int top = (int)Tools.convertDpToPixel(2, getContext());
        int bottom = (int)Tools.convertDpToPixel(2, getContext());
        layoutParams.setMargins(0, top, 0, bottom);
        layoutParams.gravity = Gravity.CENTER;

        for (int i=0; i<lines.size(); i++) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(layoutParams);
            textView.setTypeface(typeface);
            textView.setTextColor(getContext().getResources().getColor(R.color.darkLabel));
            // setTextSize(float) reads the value as sp.
            textView.setTextSize(Tools.convertSpToSp(11, getContext()));
            textView.setText(lines.get(i));
            textView.setGravity(Gravity.CENTER);
            layout.addView(textView);
        }
    }

    /**
     * Same deferred build as in NewRatePopup, using bg_popup_2. The listener removes itself on its
     * first call, and the bitmap is sized to the outer layout's width and the inner linear
     * layout's height.
     */
    private void setRepeatedBackground(){
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_option_detail_layout);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_option_detail_layout);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_popup_2);
                FlexibleBitmap flexible = new FlexibleBitmap(bitmap, new Rect((int)Tools.convertDpToPixel(18, getContext()), (int)Tools.convertDpToPixel(22, getContext()), (int)Tools.convertDpToPixel(270, getContext()), (int)Tools.convertDpToPixel(128, getContext())), false);

                LinearLayout linear = (LinearLayout)findViewById(R.id.popup_option_detail_linear);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackground(new BitmapDrawable(getContext().getResources(), flexible.get(layout.getWidth(), linear.getHeight())));
                } else {
                    layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), flexible.get(layout.getWidth(), linear.getHeight())));
                }
            }
        });
    }

    public void setAcceptBehaviour(Runnable behaviour) {
        acceptBehaviour = behaviour;
    }

    public void setRefuseBehaviour(Runnable behaviour) {
        refuseBehaviour = behaviour;
    }

    /**
     * The callback runs while the dialog is still showing; dismiss follows even when no callback
     * is set.
     */
    private void accept() {
        if (acceptBehaviour != null) acceptBehaviour.run();
        dismiss();
    }

    /**
     * Also reached through the cancel listener, so back press and touch outside run the refuse
     * callback too.
     */
    private void refuse() {
        if (refuseBehaviour != null) refuseBehaviour.run();
        dismiss();
    }
}
