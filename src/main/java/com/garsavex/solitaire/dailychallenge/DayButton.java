/*
 * Calendar cell for one day in the daily-challenge popup, which the constructor passes in as the
 * OnDaySelectedListener. The cell is sized with smaller vertical margins when its month needs six
 * week rows. The owner gives it a state with setPlayable, setFinished or setUnplayable; a click on
 * an unselected cell calls select, which for playable or finished cells shows the hover background
 * and reports month and day to the listener. The cell never clears itself, so the listener side
 * must call unselect on the previous choice.
 */
package com.garsavex.solitaire.dailychallenge;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.popups.NewDailyChallengePopup;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

import java.util.Calendar;

public class DayButton extends Button{

    /**
     * Values kept in state; only PLAYABLE and FINISHED react in select and unselect.
     */
    public static final int UNPLAYABLE = 0;
    public static final int PLAYABLE = 1;
    public static final int FINISHED = 2;

    private OnDaySelectedListener mListener;

    private int state;
    /**
     * Read by the click handler: while true, clicks are ignored, so a selected cell stays selected
     * until unselect runs.
     */
    public boolean selected;
    private int month;
    private int day;

    public DayButton(NewDailyChallengePopup popup, int month, int day, int year){
        super(popup.getContext());
        init(popup, month, day, year);
    }

    /**
     * Margins are 4dp all round, or 2dp top and bottom for six-row months so the extra row fits;
     * each cell is 24dp square with weight 1 so cells share the row width.
     */
    private void init(OnDaySelectedListener daySelectedListener, int month, int day, int year){
        this.day = day;
        this.month = month;
        mListener = daySelectedListener;

        setText(""+day);
        setTextColor(Color.WHITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Six-week months get tighter vertical margins
        if(isSixLines(month, year))
            params.setMargins((int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(2, getContext()), (int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(2, getContext()));
        else
            params.setMargins((int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(4, getContext()));
        params.height = (int) Tools.convertDpToPixel(24, getContext());
        params.width = (int) Tools.convertDpToPixel(24, getContext());
        params.weight = 1f;


        setTextSize(Tools.convertSpToSp(13, getContext()));

        setLayoutParams(params);
        setPadding(0,0,0,0);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!selected)
                    select();
            }
        });
    }

    /**
     * Restores the day number and dark text, since setFinished blanks the text and select turns it
     * white.
     */
    public void setPlayable(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setBackground(getResources().getDrawable(R.drawable.cell_calendar, getContext().getTheme()));
        else
            setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_calendar));
        state = PLAYABLE;
        setTypeface(CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK));
        setClickable(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setTextColor(getResources().getColor(R.color.darkGrayLabel, null));
        else
            setTextColor(getResources().getColor(R.color.darkGrayLabel));
        setText(""+day);
    }

    /**
     * Text is emptied so the star background shows alone; font and text colour are left as they
     * were.
     */
    public void setFinished(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setBackground(getResources().getDrawable(R.drawable.cell_star, getContext().getTheme()));
        else
            setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_star));
        state = FINISHED;
        setClickable(true);
        setText("");
    }

    /**
     * The cell becomes non-clickable, so its click listener does not fire.
     */
    public void setUnplayable(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setBackground(null);
        else
            setBackgroundDrawable(null);
        setTypeface(CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD));
        state = UNPLAYABLE;
        setClickable(false);
        setText(""+day);
        setTextColor(getResources().getColor(R.color.grayLabel));
    }

    /**
     * Calls the listener only for PLAYABLE or FINISHED cells; in any other state nothing changes
     * and selected stays false.
     */
    public void select(){
        if(state == PLAYABLE) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setBackground(getResources().getDrawable(R.drawable.cell_calendar_hover, getContext().getTheme()));
            else
                setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_calendar_hover));
            selected = true;
            setTextColor(Color.WHITE);
            mListener.onDaySelected(month, day);
        }else if(state == FINISHED){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setBackground(getResources().getDrawable(R.drawable.cell_star_hover, getContext().getTheme()));
            else
                setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_star_hover));
            selected = true;
            mListener.onDaySelected(month, day);
        }
    }

    /**
     * Returns a PLAYABLE or FINISHED cell to its unselected background and clears selected; other
     * states are left untouched.
     */
    public void unselect(){
        if(state == PLAYABLE) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setBackground(getResources().getDrawable(R.drawable.cell_calendar, getContext().getTheme()));
            else
                setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_calendar));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                setTextColor(getResources().getColor(R.color.darkGrayLabel, null));
            else
                setTextColor(getResources().getColor(R.color.darkGrayLabel));
            selected = false;
        }else if(state == FINISHED){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setBackground(getResources().getDrawable(R.drawable.cell_star, getContext().getTheme()));
            else
                setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_star));
            selected = false;
        }
    }

    public int getDay(){
        return day;
    }

    public int getMonth(){
        return month;
    }

    public int getState(){
        return state;
    }

    public void setInvisibleMode(){
        setVisibility(INVISIBLE);
    }

    /**
     * Counting weeks from Monday, a month needs six rows when 31 days start on Saturday or Sunday,
     * or 30 days start on Sunday. For example 31 days from Saturday fill 2 cells in the first row,
     * 28 in the next four and 1 in a sixth; February always fits in five.
     */
    private boolean isSixLines(int month, int year){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        // Day of month is set to 1 so DAY_OF_WEEK gives the weekday the month starts on.
        cal.set(Calendar.DAY_OF_MONTH, 1);

        if(cal.getActualMaximum(Calendar.DAY_OF_MONTH) == 31){
            return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        }else if(cal.getActualMaximum(Calendar.DAY_OF_MONTH) == 30){
            return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        }else
            return false;
    }

    public interface OnDaySelectedListener{
        void onDaySelected(int month, int day);
    }

}
