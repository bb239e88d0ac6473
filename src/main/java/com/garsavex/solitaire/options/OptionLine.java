/*
 * Builds one row of the options screen from its XML attributes. It inflates a shared row layout
 * and fills in the icon, the title and an optional description, then shows either an arrow or a
 * switch whose starting state comes from the static flags in Options. The constructor reads the
 * attributes, calls init, then chooseClickBehaviour, which relies on init having set trigger to
 * choose between switch handling and whole-row click handling. Both handlers are fetched from
 * OptionsActivity by casting the view's context, so the row must be inflated inside that activity.
 */
package com.garsavex.solitaire.options;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garsavex.solitaire.OptionsActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

public class OptionLine extends LinearLayout {


    private LayoutInflater inflater;
    private OptionsActivity.OPTION rowID;
    private SwitchCompat trigger;

    public OptionLine(Context context, AttributeSet atts) {
        super(context, atts);
        inflater = LayoutInflater.from(context);

        // The indexes passed to the getters below are positions in the OptionLine styleable array,
        // so they must match the attribute order declared there.
        TypedArray a = context.getTheme().obtainStyledAttributes(atts, R.styleable.OptionLine, 0, 0);
        try {
            boolean manageSwitch = a.getBoolean(4, false);
            String title = a.getString(3);
            String description = a.getString(1);
            // A row without an icon attribute falls back to icn_ratetheapp.
            int id = a.getResourceId(2, R.drawable.icn_ratetheapp);
            // The integer is used as an ordinal of OptionsActivity.OPTION: a missing attribute
            // gives 0, which is the first constant, and a value past the last constant throws
            // ArrayIndexOutOfBoundsException.
            int rowIDCode = a.getInt(0, 0);
            // rowID must be set before init, because init switches on it.
            rowID = OptionsActivity.OPTION.values()[rowIDCode];

            init(manageSwitch, title, description, id);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if init throws.
            a.recycle();
        }

        // This runs after init so that trigger is already decided; it is non-null only for switch
        // rows.
        chooseClickBehaviour(context);
    }

    private void init(boolean manageSwitch, String title, String description, int id) {
        // With attachToRoot set to true, the row layout's views become children of this
        // LinearLayout, so the findViewById calls below find them.
        inflater.inflate(R.layout.option_line, this, true);
        Typeface font = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);

        // Arrow rows leave trigger null, which later makes chooseClickBehaviour attach a click
        // listener instead.
        if(!manageSwitch) {
            findViewById(R.id.option_line_arrow).setVisibility(VISIBLE);
            findViewById(R.id.option_line_switch).setVisibility(GONE);
        } else {
            trigger = findViewById(R.id.option_line_switch);
            // No listener is attached yet, so these setChecked calls only set the starting state
            // and run no behaviour. An OPTION with no case here keeps the switch state given by
            // the layout.
            switch(rowID) {
                case EXPERT:
                    setSwitch(Options.isExpertModeEnabled());
                    break;
                case RELAX:
                    setSwitch(Options.isRelaxModeEnabled());
                    break;
                case WINNING:
                    setSwitch(Options.isWinningHandsEnabled());
                    break;
                case MUSIC:
                    setSwitch(Options.isMusicEnabled());
                    break;
                case SOUND:
                    setSwitch(Options.isSoundEnabled());
                    break;
                case HAND:
                    setSwitch(Options.isRightHandedEnabled());
                    break;
                case SKIPANIM:
                    setSwitch(Options.areAnimSkipped());
                    break;

            }

            // Only a checked switch gets its track replaced here; an unchecked one keeps whatever
            // track the layout gives it.
            if(trigger.isChecked()) { // to customise your switches in order to make them green
                trigger.setTrackResource(R.drawable.switch_bg_green);
            }
        }
        findViewById(R.id.option_line_icon).setBackgroundResource(id);
        TextView titleView = findViewById(R.id.option_line_title);
        titleView.setText(title);
        titleView.setTypeface(font);

        // A null or empty description hides the description view instead of showing blank space.
        if(description != null && description.length() > 0) {
            TextView descriptionView = findViewById(R.id.option_line_description);
            descriptionView.setText(description);
            descriptionView.setTypeface(font);
        } else {
            findViewById(R.id.option_line_description).setVisibility(GONE);
            // The premium styling is applied only on this no-description branch; the whole row is
            // hidden once the application reports premium.
            if(rowID == OptionsActivity.OPTION.PREMIUM) {
                titleView.setTextColor(getResources().getColor(R.color.premiumLabel));
                titleView.setTypeface(CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK));

                if(((SolitaireApplication)getContext().getApplicationContext()).isPremium()) {
                    setVisibility(GONE);
                }
            }
        }
    }

    private void chooseClickBehaviour(Context context) {


        // trigger is non-null exactly when init ran with manageSwitch set to true.
        if(trigger != null) {
            final Tools.DoubleRunnable behaviour = ((OptionsActivity)context).getRowSwitchBehaviour(rowID);

            trigger.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buttonView.isPressed() || OptionsActivity.SHITTY_FLAG_BECAUSE_SWITCH_SUCKS){ // we check buttonView.isPressed() because we need the checkChange to be done by a real act by the user, not a manual switch change (not .setChecked)
                                // The flag is cleared after one use, so setting it lets through
                                // only the next unpressed change.
                                OptionsActivity.SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = false;
                                if (isChecked) {
                                    ((SwitchCompat) buttonView).setTrackResource(R.drawable.switch_bg_green);
                                    behaviour.run(true);
                                } else {
                                    ((SwitchCompat) buttonView).setTrackResource(R.drawable.switch_bg_grey);
                                    behaviour.run(false);
                                }
                            } else {
                                buttonView.setChecked(!isChecked); // changes that are neither pressed nor flagged are reverted
                            }
                        }
                    });

        } else {
            // Rows without a switch run the activity's Runnable on every tap anywhere on the row.
            final Runnable behaviour = ((OptionsActivity)context).getRowBehaviour(rowID);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    behaviour.run();
                }
            });
        }
    }

    /**
     * This does nothing for arrow rows. Once the listener is attached, a state change made here is
     * reverted unless OptionsActivity.SHITTY_FLAG_BECAUSE_SWITCH_SUCKS is set first.
     */
    public void setSwitch(boolean status) {
        if(trigger != null) {
            trigger.setChecked(status);
        }
    }

    /**
     * Only the text changes; the typeface and colour set in init stay as they are.
     */
    public void updateTitle(String text) {
        ((TextView)findViewById(R.id.option_line_title)).setText(text);
    }

    /**
     * Recolours the title and fades the title and icon to half opacity; the description and the
     * arrow or switch are left as they are, and nothing in this class undoes it.
     */
    public void gray() {
        ((TextView)findViewById(R.id.option_line_title)).setTextColor(getContext().getResources().getColor(R.color.darkLabel));
        findViewById(R.id.option_line_title).setAlpha(0.5f);
        findViewById(R.id.option_line_icon).setAlpha(0.5f);
    }
}
