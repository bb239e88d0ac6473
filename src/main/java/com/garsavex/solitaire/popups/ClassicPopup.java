/*
 * Builds a one- or two-button dialog from the popup_classic layout, giving the title and buttons
 * the black face and the text the bold one. Behaviours are kept in fields and read only when a
 * button or cancel fires, so the setters can be called at any time after construction. A null text
 * or minor label sets that view to GONE.
 */
package com.garsavex.solitaire.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.utils.CustomFontsLoader;

/**
 * A title, an optional text and one or two buttons. Each button runs its behaviour, if one is
 * set, then dismisses the popup. Back or a touch outside runs the cancel behaviour when one was
 * set (null: it just closes), else the minor button's behaviour, or the main button's after
 * invertCancelBehaviour.
 */
public class ClassicPopup extends Popup {

    private Runnable mainBehaviour;
    private Runnable minorBehaviour;
    private Runnable cancelBehaviour;
    /**
     * Records that setCancelBehaviour was called, because even a null cancel behaviour must stop
     * cancel from falling through to the buttons.
     */
    private boolean hasCancelBehaviour = false;
    /**
     * Set by invertCancelBehaviour and never cleared; ignored once a cancel behaviour has been
     * set.
     */
    private boolean cancelRunsMain = false;

    public ClassicPopup(Context context, String title, String text, String mainButton) {
        // Single-button form: the null minor label hides the minor button.
        this(context, title, text, mainButton, null);
    }

    public ClassicPopup(Context context, String title, String text, String mainButton, String minorButton) {
        super(context);
        // The layout is set before init because init looks its views up by id.
        setContentView(R.layout.popup_classic);
        init(title, text, mainButton, minorButton);
    }

    private void init(String title, String text, String mainButton, String minorButton) {
        Typeface black = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);
        Typeface bold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);

        TextView titleView = (TextView) findViewById(R.id.popup_classic_title);
        titleView.setTypeface(black);
        titleView.setText(title);

        TextView textView = (TextView) findViewById(R.id.popup_classic_text);
        if (text == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setTypeface(bold);
            textView.setText(text);
        }

        Button main = (Button) findViewById(R.id.popup_classic_main_button);
        main.setTypeface(black);
        // Keeps the label in the case it was given instead of the button style's capitals.
        main.setAllCaps(false);
        main.setText(mainButton);
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The behaviour runs before dismiss, while the popup is still showing.
                run(mainBehaviour);
                dismiss();
            }
        });

        Button minor = (Button) findViewById(R.id.popup_classic_minor_button);
        if (minorButton == null) {
            minor.setVisibility(View.GONE);
        } else {
            minor.setTypeface(black);
            minor.setAllCaps(false);
            minor.setText(minorButton);
            minor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    run(minorBehaviour);
                    dismiss();
                }
            });
        }

        // Fires on back or on a touch outside; a button's dismiss does not trigger cancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Example: with only setMinorBehaviour called, back runs the minor behaviour;
                // after invertCancelBehaviour it runs the main one; after setCancelBehaviour(null)
                // it runs nothing.
                if (hasCancelBehaviour) {
                    run(cancelBehaviour);
                } else if (cancelRunsMain) {
                    run(mainBehaviour);
                } else {
                    // With no minor behaviour set, as in a single-button popup, cancel runs
                    // nothing here.
                    run(minorBehaviour);
                }
            }
        });
    }

    private void run(Runnable behaviour) {
        // Null behaviours are skipped, so a button with none only dismisses.
        if (behaviour != null) {
            behaviour.run();
        }
    }

    public void setMainBehaviour(Runnable behaviour) {
        mainBehaviour = behaviour;
    }

    public void setMinorBehaviour(Runnable behaviour) {
        minorBehaviour = behaviour;
    }

    public void setCancelBehaviour(Runnable behaviour) {
        cancelBehaviour = behaviour;
        hasCancelBehaviour = true;
    }

    public void invertCancelBehaviour() {
        cancelRunsMain = true;
    }

    /**
     * Replaces the black title face set in init with the bold face the text uses.
     */
    public void unboldTitle() {
        ((TextView) findViewById(R.id.popup_classic_title)).setTypeface(
                CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD));
    }
}
