/*
 * Draws one month as seven vertical columns of DayButtons, from Monday to Sunday. createDayButtons
 * pads the first week with invisible buttons up to the weekday of day 1. It then adds each day to
 * the column for its weekday, sets the day as finished, playable or unplayable from the popup's
 * finished days and today's date, and pads the columns after the last day. refreshCalendarButtons
 * later moves the selection across all columns.
 */
package com.garsavex.solitaire.dailychallenge;

import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.popups.NewDailyChallengePopup;
import com.garsavex.solitaire.utils.CustomFontsLoader;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The Calendar class contained in the Popup view. The aim is to display a convenient UI.
 */


public class DCCalendar extends RelativeLayout {
    /**
     * Set to day 1 of the month in init, then moved day by day through createDayButtons, so it
     * ends on the last day.
     */
    private Calendar mCalendar;
    private LayoutInflater inflater;
    private int month;
    private int year;

    /**
     * Filled by initDayLetters from the inflated layout; each holds that weekday's buttons in week
     * order.
     */
    private LinearLayout mondayColumn, tuesdayColumn, wednesdayColumn,
            thursdayColumn, fridayColumn, saturdayColumn, sundayColumn;

    /**
     * The inflater has to exist before init, which inflates the layout into this view.
     */
    public DCCalendar(NewDailyChallengePopup popup, int month, int year) {
        super(popup.getContext());
        Log.d("January", "creationDCCalendar, month: " + month);
        inflater = LayoutInflater.from(popup.getContext());
        init(popup, month, year);
    }

    /**
     * Calendar layout and Calendar() object related initialization.
     *
     @param month month of the year (0-based)
     */
    public void init(NewDailyChallengePopup popup, int month, int year) {
        // Attaching the layout to this view is what makes the findViewById lookups in
        // initDayLetters work.
        inflater.inflate(R.layout.daily_challenge_calendar, this, true);

        this.month = month;
        this.year = year;
        // The month is 0-based (0 = January), matching GregorianCalendar.
        mCalendar = new GregorianCalendar(year, month, 1);

        Log.d("January", "initDCCalendar, calendar.month = " + mCalendar.get(Calendar.MONTH));
        initDayLetters(popup);
    }

    /**
     * Init day letter views and day columns
     */
    private void initDayLetters(NewDailyChallengePopup popup) {
        Typeface typeFace = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);

        TextView monday_letter = (TextView) findViewById(R.id.monday_letter);
        TextView tuesday_letter = (TextView) findViewById(R.id.tuesday_letter);
        TextView wednesday_letter = (TextView) findViewById(R.id.wednesday_letter);
        TextView thursday_letter = (TextView) findViewById(R.id.thursday_letter);
        TextView friday_letter = (TextView) findViewById(R.id.friday_letter);
        TextView saturday_letter = (TextView) findViewById(R.id.saturday_letter);
        TextView sunday_letter = (TextView) findViewById(R.id.sunday_letter);

        monday_letter.setText(getFirstLetterOfTheDay(Calendar.MONDAY));
        tuesday_letter.setText(getFirstLetterOfTheDay(Calendar.TUESDAY));
        wednesday_letter.setText(getFirstLetterOfTheDay(Calendar.WEDNESDAY));
        thursday_letter.setText(getFirstLetterOfTheDay(Calendar.THURSDAY));
        friday_letter.setText(getFirstLetterOfTheDay(Calendar.FRIDAY));
        saturday_letter.setText(getFirstLetterOfTheDay(Calendar.SATURDAY));
        sunday_letter.setText(getFirstLetterOfTheDay(Calendar.SUNDAY));

        monday_letter.setTypeface(typeFace);
        tuesday_letter.setTypeface(typeFace);
        wednesday_letter.setTypeface(typeFace);
        thursday_letter.setTypeface(typeFace);
        friday_letter.setTypeface(typeFace);
        saturday_letter.setTypeface(typeFace);
        sunday_letter.setTypeface(typeFace);

        mondayColumn = (LinearLayout) findViewById(R.id.monday_linear);
        tuesdayColumn = (LinearLayout) findViewById(R.id.tuesday_linear);
        wednesdayColumn = (LinearLayout) findViewById(R.id.wednesday_linear);
        thursdayColumn = (LinearLayout) findViewById(R.id.thursday_linear);
        fridayColumn = (LinearLayout) findViewById(R.id.friday_linear);
        saturdayColumn = (LinearLayout) findViewById(R.id.saturday_linear);
        sundayColumn = (LinearLayout) findViewById(R.id.sunday_linear);

        createDayButtons(popup);
    }

    /**
     * Gets first letter of the given day in the current locale :
     * ex : fr => Samedi = S, de => Dienstag = D ...
     *
     * @param day the int day to get first letter from
     * @return resulting string
     */
    public String getFirstLetterOfTheDay(int day) {
        // Spanish calendars use "X" for Wednesday
        if (Locale.getDefault().getLanguage().equals("es") && day == Calendar.WEDNESDAY)
            return "X";
        Calendar calendar = Calendar.getInstance();
        String firstLetter = "";
        if (day >= 1 && day <= 7) {
            calendar.set(Calendar.DAY_OF_WEEK, day);
            CharSequence charC = calendar.getDisplayName(
                    Calendar.DAY_OF_WEEK, Calendar.LONG,
                    Locale.getDefault());
            firstLetter += charC.charAt(0);
        }
        return firstLetter.toUpperCase();
    }

    /**
     * Creates the day buttons, padding the columns with invisible buttons
     * before the first and after the last day of the month.
     */
    private void createDayButtons(NewDailyChallengePopup popup) {
        // getTime forces the calendar to recompute, so DAY_OF_WEEK below reflects day 1 after the
        // set.
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.getTime();
        DayButton invisibleButton;
        // Each nested level adds one invisible button to a column that comes before day 1's
        // weekday. If day 1 is a Wednesday, only Monday and Tuesday get padding; if it is a
        // Sunday, all six columns from Monday to Saturday do.
        if (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            invisibleButton = new DayButton(popup, month, 0, year);
            invisibleButton.setInvisibleMode();
            mondayColumn.addView(invisibleButton);
            if (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) {
                invisibleButton = new DayButton(popup, month, 0, year);
                invisibleButton.setInvisibleMode();
                tuesdayColumn.addView(invisibleButton);
                if (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
                    invisibleButton = new DayButton(popup, month, 0, year);
                    invisibleButton.setInvisibleMode();
                    wednesdayColumn.addView(invisibleButton);
                    if (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY) {
                        invisibleButton = new DayButton(popup, month, 0, year);
                        invisibleButton.setInvisibleMode();
                        thursdayColumn.addView(invisibleButton);
                        if (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
                            invisibleButton = new DayButton(popup, month, 0, year);
                            invisibleButton.setInvisibleMode();
                            fridayColumn.addView(invisibleButton);
                            if (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
                                invisibleButton = new DayButton(popup, month, 0, year);
                                invisibleButton.setInvisibleMode();
                                saturdayColumn.addView(invisibleButton);
                            }
                        }
                    }
                }
            }
        }

        // Only today's day and month are read, for the playability test below.
        Calendar todayCalendar = Calendar.getInstance();
        final int currentDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
        final int currentMonth = todayCalendar.get(Calendar.MONTH);

        // The order must match remainingDayToFill: index 0 is Monday and index 6 is Sunday.
        LinearLayout[] linearTable = new LinearLayout[]{mondayColumn,
                tuesdayColumn, wednesdayColumn, thursdayColumn, fridayColumn,
                saturdayColumn, sundayColumn};

        int lastDayWeekDay = 0;

        for (int i = 1; i <= mCalendar
                .getActualMaximum(Calendar.DAY_OF_MONTH); i++) {

            mCalendar.set(Calendar.DAY_OF_MONTH, i);
            mCalendar.getTime(); // Forces the calendar to recompute its fields
            DayButton dayButton = new DayButton(popup, month, i, year);

            if (i == 1)
                mCalendar.get(Calendar.DAY_OF_WEEK);

            // Records the weekday of the last day so trailing padding can be added after the loop.
            if (i == mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                lastDayWeekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
            }

            switch (mCalendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    sundayColumn.addView(dayButton);
                    break;
                case Calendar.MONDAY:
                    mondayColumn.addView(dayButton);
                    break;
                case Calendar.TUESDAY:
                    tuesdayColumn.addView(dayButton);
                    break;
                case Calendar.WEDNESDAY:
                    wednesdayColumn.addView(dayButton);
                    break;
                case Calendar.THURSDAY:
                    thursdayColumn.addView(dayButton);
                    break;
                case Calendar.FRIDAY:
                    fridayColumn.addView(dayButton);
                    break;
                case Calendar.SATURDAY:
                    saturdayColumn.addView(dayButton);
                    break;
            }
            // Indexed by i - 1, so the array must hold at least one entry per day of the month.
            boolean[] finishedDays = popup.getFinishedDays(year, month);

            // Finished takes priority. Otherwise a day is unplayable if it is after today in the
            // current or a later month, or in any later month. Everything else is playable. For
            // example, with today as 15 March: 20 March is unplayable, 10 March is playable, and
            // 20 February is playable.
            if (finishedDays[i - 1]) {
                dayButton.setFinished();
            } else if ((i > currentDay && month >= currentMonth)
                    || (month > currentMonth)) {
                dayButton.setUnplayable();
            } else {
                dayButton.setPlayable();
            }

        }

        // The trailing padding goes into the last columns. If the last day is a Wednesday, the
        // result is 4, so indexes 3 to 6 (Thursday to Sunday) each get one invisible button. If it
        // is a Sunday, the result is 0 and the loop does nothing.
        int finalDayWeekDay = remainingDayToFill(lastDayWeekDay);
        for (int i = 7 - finalDayWeekDay; i < 7; i++) {
            invisibleButton = new DayButton(popup, month, 0, year);
            invisibleButton.setInvisibleMode();
            linearTable[i].addView(invisibleButton);
        }
    }

    /**
     * Applies one selection rule to all seven columns; newMonth is compared with each button's own
     * month.
     */
    public void refreshCalendarButtons(int month, int selectedDay) {
        refreshLinearLayoutButtons(mondayColumn, month, selectedDay);
        refreshLinearLayoutButtons(tuesdayColumn, month, selectedDay);
        refreshLinearLayoutButtons(wednesdayColumn, month, selectedDay);
        refreshLinearLayoutButtons(thursdayColumn, month, selectedDay);
        refreshLinearLayoutButtons(fridayColumn, month, selectedDay);
        refreshLinearLayoutButtons(saturdayColumn, month, selectedDay);
        refreshLinearLayoutButtons(sundayColumn, month, selectedDay);
    }

    private void refreshLinearLayoutButtons(LinearLayout column, int newMonth, int selectedDay) {
        DayButton dayButton;

        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) != null && column.getChildAt(i) instanceof DayButton) {
                dayButton = (DayButton) column.getChildAt(i);

                // Only playable or finished buttons change selection. Others are left as they are.
                if (dayButton.getState() == DayButton.PLAYABLE || dayButton.getState() == DayButton.FINISHED) {
                    if (dayButton.selected && (dayButton.getMonth() == newMonth && dayButton.getDay() != selectedDay || dayButton.getMonth() != newMonth)) {
                        dayButton.unselect();
                    } else if (!dayButton.selected && dayButton.getMonth() == newMonth && dayButton.getDay() == selectedDay) {
                        dayButton.select();
                    }
                }
            }
        }
    }

    /**
     * Computes how many invisible day buttons are required to fill out the
     * remaining day's column.
     *
     * @param lastDayWeekDay the week day of the last day of the month
     * @return remaining days to fill
     */
    public int remainingDayToFill(int lastDayWeekDay) {
        int result = 0;

        switch (lastDayWeekDay) {
            case Calendar.MONDAY:
                result = 6;
                break;
            case Calendar.TUESDAY:
                result = 5;
                break;
            case Calendar.WEDNESDAY:
                result = 4;
                break;
            case Calendar.THURSDAY:
                result = 3;
                break;
            case Calendar.FRIDAY:
                result = 2;
                break;
            case Calendar.SATURDAY:
                result = 1;
                break;
        }
        return result;
    }

}
