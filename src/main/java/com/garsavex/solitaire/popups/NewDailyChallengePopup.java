/*
 * Shows the daily-challenge dialog for the current year: a twelve-page month pager, a star bar for
 * the shown month, and a details panel with a play or continue button for the selected day. One
 * Realm instance is opened in onCreateView, used by every query here, and closed in onDestroyView.
 * A day is selected either through onDaySelected or by the one-shot layout listener in
 * onCreateView. In both cases updateBottomPart fills the panel, and the play button later reads
 * daySelected together with the pager's current page. The "last_dc_game" preferences let the
 * dialog reopen on an unfinished day after returning from a challenge; they are then reset.
 * Immersive full-screen handling is spread across onCreateDialog, showImmersive, onStart and
 * onResume.
 */
package com.garsavex.solitaire.popups;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.garsavex.solitaire.GameActivityLand;
import com.garsavex.solitaire.GameActivityPort;
import com.garsavex.solitaire.LobbyActivity;
import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.TimePicker;
import com.garsavex.solitaire.TrophyRoomActivity;
import com.garsavex.solitaire.dailychallenge.CalendarPagerAdapter;
import com.garsavex.solitaire.dailychallenge.DCCalendar;
import com.garsavex.solitaire.dailychallenge.DCDay;
import com.garsavex.solitaire.dailychallenge.DCGiftBar;
import com.garsavex.solitaire.dailychallenge.DCMonth;
import com.garsavex.solitaire.dailychallenge.DailyChallengeDBHelper;
import com.garsavex.solitaire.dailychallenge.DayButton;
import com.garsavex.solitaire.saves.GameSave;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.FlexibleBitmap;
import com.garsavex.solitaire.utils.Tools;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewDailyChallengePopup extends DialogFragment implements DayButton.OnDaySelectedListener {
    public Context context;
    private String chooseYourTimeNotif;
    private View closeButton;
    private LinearLayout notifLinear;
    private TextView monthAndYear;
    private TextView longestMonthAndYear;
    private DCGiftBar mGiftBar;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Day of month (1-based) picked in the calendar; -1 means none. The play button does nothing
     * while it is -1, and it is used as array index daySelected-1.
     */
    private int daySelected = -1;
    private ImageView gameTypeIcon;
    private TextView gameTypeText;
    private ImageView nbCardsIcon;
    private TextView nbCardsText;
    private ImageView finishedIcon;
    private TextView finishedText;
    private Button playButton;
    private TextView percentageText;
    private Realm realm;
    private LinearLayout dcDetailsLayout;
    private RelativeLayout popupDailyChallengeLayout;
    private LinearLayout popupDailyChallengeLinear;
    /**
     * Static so that setNotifHour can reach the label of the popup whose view currently exists; it
     * is assigned in onCreateView and nulled in onDestroyView.
     */
    private static TextView notifHour;
    private ImageView notifButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        Log.d("ProblemePopup", "onCreateDialog");

        // requestFeature must run before the dialog receives its content, which happens later when
        // the fragment's view is attached, so it is done here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The window starts non-focusable so that showing it does not make the system bars
        // reappear; onStart and showImmersive copy the activity's UI flags and then clear this
        // flag so the dialog can take input.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        dialog.setCancelable(true);

        return dialog;
    }

    /**
     * Alternative to a plain show() for callers in immersive mode. executePendingTransactions
     * commits the show synchronously, so getDialog() and getActivity() are non-null on the next
     * lines.
     */
    public void showImmersive(Activity activity) {
        Log.d("ProblemePopup", "showImmersive");
        show(activity.getFragmentManager(), null);
        getFragmentManager().executePendingTransactions();
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        Log.d("ProblemePopup", "show");
        super.show(manager, tag);

    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        Log.d("ProblemePopup", "showInt");
        return super.show(transaction, tag);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.popup_daily_challenge, container, false);
        Log.d("ProblemePopup", "onCreateView");

        // Every DailyChallengeDBHelper call and the query in updateBottomPart use this instance,
        // so it must be open before any of them run and stay open until onDestroyView.
        realm = Realm.getDefaultInstance();

        final Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based (January is 0). The same index is used as the pager page,
        // the calendar tag suffix "month"+n, and the month part of the "dailyChallenge" extra.
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);

        Log.d("year", ""+year);

        // Only month index 11 of the current year is checked. If it is missing, the whole year is
        // created before the pager and the queries below read from it.
        if(!DailyChallengeDBHelper.monthExists(realm, year, 11)){
            DailyChallengeDBHelper.createYear(context, realm, year);
        }

        // Custom Fonts
        Typeface ruda_black = CustomFontsLoader.getTypeFace(getActivity(), CustomFontsLoader.CustomFont.RUDA_BLACK);
        Typeface ruda_bold = CustomFontsLoader.getTypeFace(getActivity(), CustomFontsLoader.CustomFont.RUDA_BOLD);

        // Close button
        closeButton = view.findViewById(R.id.popup_daily_challenge_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        // Calendar
        LinearLayout layout = view.findViewById(R.id.dc_calendar);
        mPager = view.findViewById(R.id.popup_dc_view_pager);
        // One pager page per month of the current year; arrowScroll and pageSelectedMethod assume
        // page positions 0 to 11.
        mPagerAdapter = new CalendarPagerAdapter(NewDailyChallengePopup.this, year, month);
        mPager.setAdapter(mPagerAdapter);
        ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("Calendar", "We are scrolling. Position = "+position+" positionOffset = "+positionOffset+" positionOffsetPixels = "+positionOffsetPixels);
                Log.d("Calendar", "We are scrolling. This month is "+month);
            }

            @Override
            public void onPageSelected(int position) {
                // Each page change resets the header, clears the details panel and refreshes the
                // neighbouring calendars through pageSelectedMethod.
                pageSelectedMethod(position, year);
            }

        };
        mPager.setOnPageChangeListener(viewPagerPageChangeListener);

        // GiftBar
        mGiftBar = new DCGiftBar(context);
        layout.addView(mGiftBar);

        gameTypeIcon = view.findViewById(R.id.dc_game_detail_gametype_icn);
        gameTypeText = view.findViewById(R.id.dc_game_detail_gametype_text);
        nbCardsIcon = view.findViewById(R.id.dc_game_detail_nbcard_icn);
        nbCardsText = view.findViewById(R.id.dc_game_detail_nbcard_text);
        finishedIcon = view.findViewById(R.id.dc_game_detail_solved_icn);

        // Finished
        finishedText = view.findViewById(R.id.dc_game_detail_solved_text);
        percentageText = view.findViewById(R.id.popup_dc_percentage_won);
        playButton = view.findViewById(R.id.popup_dc_play_button);
        // Disabled until updateBottomPart shows an unfinished day.
        playButton.setEnabled(false);
        dcDetailsLayout = view.findViewById(R.id.dc_details_layout);
        popupDailyChallengeLayout = view.findViewById(R.id.popup_daily_challenge_layout);
        popupDailyChallengeLinear = view.findViewById(R.id.popup_daily_challenge_linear);

        monthAndYear = view.findViewById(R.id.popup_dc_month_and_year);

        setMonthAndYearText(year, month);

        longestMonthAndYear = view.findViewById(R.id.popup_dc_longest_month_and_year);
        setLongestMonthAndYearText();

        ((TextView) view.findViewById(R.id.dc_game_detail_gametype_text)).setTypeface(ruda_bold);
        ((TextView) view.findViewById(R.id.dc_game_detail_nbcard_text)).setTypeface(ruda_bold);
        ((TextView) view.findViewById(R.id.dc_game_detail_solved_text)).setTypeface(ruda_bold);
        ((TextView) view.findViewById(R.id.popup_dc_percentage_won)).setTypeface(ruda_bold);

        monthAndYear.setTypeface(ruda_black);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("getDay", "clickPlay");
                // The month comes from the pager's current page, not from the day button, so the
                // selected day is paired with whatever month is shown.
                if(daySelected != -1){
                    // A begun day resumes from its saved GameSave with loadGame=true. Otherwise a
                    // fresh game starts from the DCDay's gameId with loadGame=false. Mode and card
                    // count come from the save in the first case and from the day in the second.
                    if(getStartedDays(year, mPager.getCurrentItem())[daySelected-1]){
                        Log.d("getDay", "va au bon endroit");
                        GameSave gameSave = DailyChallengeDBHelper.readSave(realm, year, mPager.getCurrentItem(), daySelected);
                        // The game activity class is chosen to match the current orientation.
                        // getContext() here returns the context stored in onAttach.
                        Class orientationClass = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? GameActivityLand.class : GameActivityPort.class;

                        Intent intent = new Intent(context, orientationClass);
                        intent.putExtra("modeChoice", gameSave.getVegas() ? 'V' : 'N');
                        intent.putExtra("cardChoice", gameSave.getOneCard() ? 1 : 3);
                        intent.putExtra("loadGame", true);
                        // Identifies the challenge as "year/monthIndex/day" with a zero-based
                        // month; for example, the third day of January becomes "Y/0/3".
                        intent.putExtra("dailyChallenge", ""+year+"/"+mPager.getCurrentItem()+"/"+daySelected);
                        // Cancelling before starting the activity also triggers onCancel, which
                        // resets the lobby flag.
                        getDialog().cancel();
                        context.startActivity(intent);
                    }
                    else{
                        DCDay day = DailyChallengeDBHelper.getDay(realm, year, mPager.getCurrentItem(), daySelected);
                        Log.d("getDay", "dayisnull?"+(day==null));
                        if(day != null){
                            Class orientationClass = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? GameActivityLand.class : GameActivityPort.class;

                            Intent intent = new Intent(context, orientationClass);
                            intent.putExtra("modeChoice", day.isVegas() ? 'V' : 'N');
                            intent.putExtra("cardChoice", day.isOneCard() ? 1 : 3);
                            intent.putExtra("loadGame", false);
                            intent.putExtra("gameID", day.getGameId());
                            intent.putExtra("dailyChallenge", ""+year+"/"+mPager.getCurrentItem()+"/"+daySelected);
                            getDialog().cancel();

                            // Set only on the fresh-game path; the resume path above leaves it
                            // untouched.
                            MainActivity.isFirstPlay = true;

                            //Custom  Events Builder
                            AppsFlyerLib.getInstance().logEvent(context, "game_start", null);


                            context.startActivity(intent);
                        }
                    }
                }
            }
        });

        playButton.setTypeface(ruda_black);

        // Initial star count for the current month; later months are loaded by pageSelectedMethod.
        mGiftBar.refreshNbStars(realm, year, month);

        //Trophies
        View btnTrophies = view.findViewById(R.id.popup_dc_btn_trophies);
        btnTrophies.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToTrophyRoom();
            }
        });
        TextView trophiesLabel = view.findViewById(R.id.popup_dc_btn_trophies_label);
        trophiesLabel.setTypeface(ruda_black);

        // Arrows
        View rightArrow = view.findViewById(R.id.popup_dc_right_arrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // arrowScroll moves the pager by one page in that direction; it stops at page 0 or
                // page 11.
                mPager.arrowScroll(View.FOCUS_RIGHT);
            }
        });
        View leftArrow = view.findViewById(R.id.popup_dc_left_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.arrowScroll(View.FOCUS_LEFT);
            }
        });

        // Starts with the empty state: panel hidden, play disabled and the "please select" prompt
        // shown.
        updateBottomPart(-1, 0, 0);


        // Last Game
        SharedPreferences preferences = context.getSharedPreferences("last_dc_game", Context.MODE_PRIVATE);
        final int pref_month = preferences.getInt("month", 0);
        final int pref_day = preferences.getInt("day", 0);
        final boolean returnFromDc = preferences.getBoolean("returnFromDc", false);

        // After returning from a challenge, the pager opens on the saved month instead of the
        // current one.
        if(returnFromDc){
            Log.d("mPager", Boolean.toString(returnFromDc)+" Month "+Integer.toString(pref_month));
            mPager.setCurrentItem(pref_month);
            // Page 0 is already the pager's current item after setAdapter, so setCurrentItem(0)
            // does not fire onPageSelected; the header, panel and stars are updated by hand
            // instead.
            if(pref_month == 0){
                pageSelectedMethod(pref_month, year);
            }
        }
        else{
            Log.d("mPager", Boolean.toString(returnFromDc)+" Month "+Integer.toString(month));
            mPager.setCurrentItem(month);
        }

        // Calendar pages are only findable by tag once the pager has been laid out, so the
        // automatic day selection waits for the first layout pass.
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // These fields are read when the listener is created, which happens before the
            // preferences are reset in onGlobalLayout.
            SharedPreferences preferences = context.getSharedPreferences("last_dc_game", Context.MODE_PRIVATE);
            int vMonth = preferences.getInt("month", 0);
            int vDay = preferences.getInt("day", 0);
            boolean dcToContinue = preferences.getBoolean("returnFromDc", false);

            public void onGlobalLayout() {
                // The listener removes itself on the first call, so the automatic selection
                // happens only once. removeGlobalOnLayoutListener is the pre-Jelly Bean name of
                // the same method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                DCCalendar currentCalendar;
                boolean[] finishedDays;
                if(dcToContinue){
                    currentCalendar = mPager.findViewWithTag("month"+vMonth);
                    finishedDays = getFinishedDays(year, vMonth);
                }
                else{
                    currentCalendar = mPager.findViewWithTag("month"+month);
                    finishedDays = getFinishedDays(year, month);
                }
                int today = calendar.get(Calendar.DAY_OF_MONTH);

                // If the target month page has not been created yet, nothing is selected and the
                // panel stays in its empty state.
                if(currentCalendar != null){
                    Log.d("PrimoSelecto","calendar not null");

                    if(dcToContinue){
                        // A saved day is reopened only if the month and day are valid and that day
                        // is not finished. Only in that case are the preferences cleared;
                        // otherwise they stay as stored.
                        if(vMonth >= 0 && vDay > 0 && !finishedDays[vDay - 1]){
                            Log.d("PrimoSelecto","There is a previous party to continue");

                            currentCalendar.refreshCalendarButtons(vMonth, vDay);
                            updateBottomPart(vDay, vMonth, year);

                            // Zeroes the saved position and the return flag so the next opening
                            // falls back to today.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("month", 0);
                            editor.putInt("day", 0);
                            editor.putInt("year", 0);
                            editor.putBoolean("returnFromDc", false);
                            editor.commit();
                        }
                    }
                    else{
                        // If today is finished, the first earlier unfinished day of the current
                        // month is selected instead. For example, with today = 5, days 1 to 3
                        // finished and day 4 open, the loop picks day 4. If every earlier day is
                        // finished, nothing is selected.
                        if(finishedDays[today-1]){
                            for(int i = 0; i < today-1; i++){
                                if(!finishedDays[i]){
                                    currentCalendar.refreshCalendarButtons(month, i+1);
                                    updateBottomPart(i+1, month, year);
                                    Log.d("PrimoSelecto","found an available day"+(i+1));
                                    return ;
                                }
                            }
                        }
                        else{
                            Log.d("PrimoSelecto","Today's good");
                            currentCalendar.refreshCalendarButtons(month, today);
                            updateBottomPart(today, month, year);
                        }
                    }
                }
            }
        });

        // Notif Hour

        notifLinear = view.findViewById(R.id.choiceNotifHour);
        notifHour = view.findViewById(R.id.hourNotifValue);

        // The stored value is formatted only as a time of day, in the device's short time style.
        long notifHourValue = context.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE).getLong("NotificationTime", 0L);

        Log.d("notifManager", "On est dans DailyChallenge Popup et hour vaut " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(notifHourValue));

        String dateValue = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(notifHourValue);

        // The resource string carries a literal "%d" that is replaced by text, rather than a
        // format argument.
        String notifHourText = getResources().getString(R.string.NOTIF_ALERT_MESSAGE).replace("%d", dateValue);

        notifHour.setTypeface(ruda_bold);

        notifHour.setText(notifHourText);


        //Select Button

        notifButton = view.findViewById(R.id.btn_notif_dc);

        notifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PopupDialog
                DialogFragment timePicker = new TimePicker();
                // The notify button and the label itself open the same time picker.
                timePicker.show(getFragmentManager(), "datePicker");

            }
        });

        notifHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment timePicker = new TimePicker();
                timePicker.show(getFragmentManager(), "datePicker");
            }
        });

        // Deferred until layout, because the background size depends on measured view sizes.
        setRepeatedBackground();

        // Both the fragment and its dialog are marked cancelable; onResume repeats the same two
        // calls.
        setCancelable(true);
        getDialog().setCancelable(true);

        return view;
    }

    /**
     * Before the first layout pass the layout's width and the linear layout's height are still
     * zero, so the background is built in a one-time layout listener.
     */
    private void setRepeatedBackground() {
        // GlobalLayout Listener
        ViewTreeObserver vto = popupDailyChallengeLayout.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                final RelativeLayout layout = popupDailyChallengeLayout;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                final Bitmap background = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.bg_popup_1);

                // The rectangle is given in dp (18, 22, 270, 128) and converted to pixels for this
                // screen, then passed with the decoded bg_popup_1 bitmap.
                final FlexibleBitmap fb = new FlexibleBitmap(background, new Rect((int) Tools.convertDpToPixel(18, context), (int) Tools.convertDpToPixel(22, context), (int) Tools
                        .convertDpToPixel(270, context),
                        (int) Tools.convertDpToPixel(128,context)), false);

                LinearLayout linear = popupDailyChallengeLinear;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The bitmap is requested at the outer layout's width and the inner linear
                    // layout's height. setBackground exists only from Jelly Bean on; older
                    // versions use setBackgroundDrawable.
                    layout.setBackground(new BitmapDrawable(context.getResources(), fb.get(layout.getWidth(), linear.getHeight())));
                } else {
                    layout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), fb.get(layout.getWidth(), linear.getHeight())));
                }

            }
        });
    }

    @Override
    public void onDaySelected(int month, int day) {
        Log.d("OnDaySelected", "month: "+month+" day: "+day);
        daySelected = day;
        // All twelve month tags are tried, because the pager keeps several pages alive at once.
        // Pages that do not currently exist return null and are skipped, so every visible calendar
        // shows the same selection.
        for(int i = 0; i < 12; i++){
            DCCalendar currentCalendar = mPager.findViewWithTag("month"+i);
            if(currentCalendar != null){
                currentCalendar.refreshCalendarButtons(month, day);
            }
        }

        Calendar cal = Calendar.getInstance();
        Log.d("Year", ""+cal.get(Calendar.YEAR));

        // The year is read again from the clock here, whereas the play button uses the year
        // captured in onCreateView.
        updateBottomPart(day, month, cal.get(Calendar.YEAR));
    }

    /**
     * Returns one flag per day, read as index day-1 by the play button.
     */
    public boolean[] getStartedDays(int year, int month){
        return DailyChallengeDBHelper.areDaysBegun(realm, year, month);
    }

    public boolean[] getFinishedDays(int year, int month){
        return DailyChallengeDBHelper.areDaysFinished(realm, year, month);
    }

    /**
     * A day of -1 shows the empty state and ignores month and year. Otherwise day must be 1-based
     * and the month record must exist, because dcMonth and the day index are used without null or
     * range checks.
     */
    private void updateBottomPart(int day, int month, int year){
        if(day == -1){
            dcDetailsLayout.setVisibility(View.INVISIBLE);
            playButton.setEnabled(false);
            playButton.setAlpha(0.5f);
            percentageText.setText(getString(R.string.PleaseSelectDailyChallenge));
        }
        else{
            dcDetailsLayout.setVisibility(View.VISIBLE);
            Log.d("dcMultiple", "updateBottomPart problem: d: "+day+"/m: "+month+"/y: "+year);
            // Months are keyed by the string year + "-" + zero-based month; January of year Y is
            // stored as "Y-0".
            DCMonth dcMonth = realm.where(DCMonth.class).equalTo("value", year + "-" + month).findFirst();
            Log.d("RealmResults", "" + realm.where(DCMonth.class).findFirst().getValue());
            DCDay dcDay = dcMonth.getDays().get(day-1);

            // A finished day keeps the play button disabled and shows the solved star; any other
            // day enables the button.
            if(dcDay.isFinished()){
                playButton.setEnabled(false);
                playButton.setAlpha(0.5f);
                finishedIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icn_star_solved));
                finishedText.setText(getActivity().getResources().getString(R.string.GameFinished));
            }
            else {
                playButton.setEnabled(true);
                playButton.setAlpha(1);
                finishedIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icn_star_unsolved));
                finishedText.setText(getActivity().getResources().getString(R.string.GameUnfinished));
            }

            // A begun day shows "Continue", matching the play button's resume path.
            if(dcDay.isBegun()){
                playButton.setText(R.string.ButtonContinue);
            }
            else{
                playButton.setText(R.string.MenuButtonPlay);
            }

            if(dcDay.isVegas()){
                gameTypeIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icn_vegas_dc));
                gameTypeText.setText(R.string.Vegas);
            }
            else{
                gameTypeIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icn_time_dc));
                gameTypeText.setText(R.string.Normal);
            }

            if(dcDay.isOneCard()){
                nbCardsIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icn_1_dc));
                nbCardsText.setText(R.string.OneCard);
            }
            else{
                nbCardsIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icn_3_dc));
                nbCardsText.setText(R.string.ThreeCards);
            }

            // The resource string holds a literal "%i" placeholder that is replaced with the day's
            // win percentage.
            percentageText.setText(getActivity().getString(R.string.DailyWonpercent).replace("%i", ""+dcDay.getWinPercentage()));
        }
    }

    /**
     * Cancelling first also runs onCancel before the trophy room starts.
     */
    public void goToTrophyRoom(){
        Intent intent = new Intent(context, TrophyRoomActivity.class);
        getDialog().cancel();
        context.startActivity(intent);
    }

    /**
     * Writes to the static label of the popup whose view is shown; with none shown there is
     * nothing to update.
     */
    public static void setNotifHour(long time){
        // The text is built from the application context, so it can be built even when no popup
        // view exists.
        String setNotifHourValue = SolitaireApplication.getContext().getResources().getString(R.string.NOTIF_ALERT_MESSAGE).replace("%d", SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(time));
        if(notifHour != null)
            notifHour.setText(setNotifHourValue);
    }

    @Override
    public Context getContext(){
        return context;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("ProblemePopup", "onAttach");

        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity context) {
        Log.d("ProblemePopup", "onAttach");

        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ProblemePopup", "onStart");

        Dialog dialog = getDialog();
        // In landscape the dialog is fixed at 480 dp wide, with a wrap-content height.
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (dialog != null)){
            int width = (int)Tools.convertDpToPixel(480, context);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Copies the activity's current system UI flags onto the dialog and then makes the window
        // focusable again, completing the sequence started in onCreateDialog.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ProblemePopup", "onResume");

        setSystemUiVisibilityMode();
        // The window dims what is behind it to 30%.
        getDialog().getWindow().setDimAmount(0.3f);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.empty);

        // Whenever the system bars come back, for example after an edge swipe, the immersive flags
        // are applied again.
        getDialog().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-apply immersive mode whenever the system bars change
                        setSystemUiVisibilityMode();
                    }
                });
        setCancelable(true);
        getDialog().setCancelable(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with onCreateView, which opens the instance and sets the label.
        realm.close();
        notifHour = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Log.d("popupDC", "on est dans onCancel");
        // Every close path here, including the close button, play, trophies and the back key, goes
        // through cancel, so this flag is reset on each of them.
        LobbyActivity.setIsAlreadyCalled(false);
    }

    // Hides the system bars (sticky immersive full screen)
    protected View setSystemUiVisibilityMode() {
        int visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decorView = getDialog().getWindow().getDecorView();
        visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(visibility);
        return decorView;
    }

    private void setMonthAndYearText(int year, int month){
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month; day 1
        // is used because only the month and year are printed.
        monthAndYear.setText(sdf.format(new Date(year-1900, month, 1)));
        String text = monthAndYear.getText().toString();
        // Upper-cases the first character, since some locales print month names in lower case.
        // This assumes the formatted text is non-empty.
        text = text.substring(0, 1).toUpperCase() + text.substring(1);
        Log.d("TEXT", text);
        monthAndYear.setText(text);
    }

    /**
     * Formats all twelve months with the Date year offset 0 and keeps the longest string; with
     * strict ">" the first of equally long names wins. The result goes into the
     * longestMonthAndYear view.
     */
    private void setLongestMonthAndYearText(){
        String longestSoFar = "";
        int lengthSoFar = -1;

        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

        for(int i = 0; i < 12; i++){
            longestMonthAndYear.setText(sdf.format(new Date(0, i, 1)));

            String s = longestMonthAndYear.getText().toString();
            if(s.length() > lengthSoFar){
                lengthSoFar = s.length();
                longestSoFar = s;
            }
        }

        longestSoFar = longestSoFar.substring(0, 1).toUpperCase() + longestSoFar.substring(1);
        Log.d("LONGEST", longestSoFar);
        longestMonthAndYear.setText(longestSoFar);
    }

    /**
     * Re-renders the neighbouring calendar pages, resets the header to the new month, and returns
     * the panel to its empty state. daySelected keeps its old value, but the play button stays
     * disabled until a day is picked again.
     */
    private void pageSelectedMethod(int position, int year){
        if(position > 0){
            DCCalendar pastCalendar = mPager.findViewWithTag("month"+(position-1));
            Log.d("returnFromDc","We are at position "+Integer.toString(position));
            if(pastCalendar != null){
                // Both neighbours are refreshed with the new position as the month and 1 as the
                // day.
                pastCalendar.refreshCalendarButtons(position, 1);

            }
        }
        if(position < 11){
            DCCalendar nextCalendar = mPager.findViewWithTag("month"+(position+1));
            if(nextCalendar != null){
                nextCalendar.refreshCalendarButtons(position, 1);
                Log.d("returnFromDc","We are at position "+Integer.toString(position));
            }
        }
        setMonthAndYearText(year, position);
        updateBottomPart(-1, 0, 0);
        if(realm != null && mGiftBar != null){
            mGiftBar.refreshNbStars(realm, year, position);
        }
    }
}
