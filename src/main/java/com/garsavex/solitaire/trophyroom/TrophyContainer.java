/*
 * Builds one month's card for the trophy room: the month name, the number of finished daily
 * challenges against the month's day count, and a cup and frame image chosen from that number. The
 * constructor reads three string attributes from XML and passes them to init, which inflates the
 * layout, sets fonts and labels, then calls chooseContainer. chooseContainer compares the month
 * with today's month and either greys out a month that has not started or counts finished games
 * through the Realm instance of the hosting activity and hands the count to chooseTrophyState. The
 * view only works inside a TrophyRoomActivity, since it casts its context to that class.
 */
package com.garsavex.solitaire.trophyroom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.TrophyRoomActivity;
import com.garsavex.solitaire.dailychallenge.DailyChallengeDBHelper;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TrophyContainer extends LinearLayout {

    /**
     * Replaced in init with the current year before any lookup uses it, so every count and day
     * total refers to the current year.
     */
    private int year = 2017;
    private LayoutInflater inflater;

    public TrophyContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflater = LayoutInflater.from(context);
        // The attributes are read by index in the order of the TrophyContainer styleable; the
        // value at index 1 is parsed as a number later, so it must be present and numeric.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TrophyContainer, 0, 0);
        try {
            String month = a.getString(1);
            String trophies = a.getString(2);
            String polaris = a.getString(0);
            init(month, trophies, polaris);
        } finally {
            // Recycled in finally so the TypedArray is returned even when init throws, for example
            // a NumberFormatException on a missing or non-numeric month.
            a.recycle();
        }
    }

    private void init(String mois, String trophies, String polaris) {
        inflater.inflate(R.layout.trophy_container, this, true);
        year = Calendar.getInstance().get(Calendar.YEAR);
        Typeface tp = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        TextView etMonth = (TextView) findViewById(R.id.month_label);
        // Converts the 1-based month to the 0-based index getMonth expects, e.g. "3" gives 2,
        // shown as March in the default locale; Integer.decode reads a leading zero as octal, so
        // "09" would throw.
        etMonth.setText(getMonth(Integer.decode(mois) - 1));
        etMonth.setTypeface(tp);
        TextView et = (TextView) findViewById(R.id.number_trophy_label);
        // Shows the attribute text first; chooseContainer overwrites it with the database count
        // for any month that has already started.
        et.setText(trophies);
        et.setTypeface(tp);
        chooseContainer(mois, trophies);
        TextView tmp = (TextView) findViewById(R.id.max_days_label);
        tmp.setTypeface(tp);
        tmp = (TextView) findViewById(R.id.slash_label);
        tmp.setTypeface(tp);
        tmp = (TextView) findViewById(R.id.max_days_label);
        // The denominator is the day count of the month in the current year, looked up with the
        // 0-based month index.
        tmp.setText(Integer.toString(DailyChallengeDBHelper.getNumberOfDayForMonth(year, Integer.parseInt(mois)-1)));
    }

    private void chooseContainer(String mois, String trophies) {
        // The cast throws ClassCastException if this view is inflated outside TrophyRoomActivity,
        // since the activity's realm is read directly.
        DailyChallengeDBHelper.areDaysFinished(((TrophyRoomActivity) getContext()).realm, year, Integer.parseInt(mois));
        Date dt = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String curDate = df.format(dt);
        // Takes the current month from the formatted "yyyy-MM-dd" text and compares it with the
        // card's month; subtracting 1 from both leaves the comparison unchanged. Today in March
        // with mois "5" gives 2 < 4, so the month is treated as not started. The year is not
        // compared.
        if(Integer.parseInt(curDate.split("-")[1])-1 < Integer.parseInt(mois)-1){
            // le mois n'a pas encore commencé
            TextView tmp = (TextView) findViewById(R.id.month_label);
            tmp.setTextColor(ContextCompat.getColor(getContext(), R.color.grayLabel));
            ImageView iv = (ImageView) findViewById(R.id.container_state);
            iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.container_trophy_empty, null));

            // A month that has not started shows only the grey label and empty frame, with no
            // trophy row.
            findViewById(R.id.bottom_trophy_container).setVisibility(View.GONE);
            findViewById(R.id.trophy_state).setVisibility(View.GONE);
        }else {
            TextView tv = (TextView) findViewById(R.id.number_trophy_label);
            // The count is fetched with the 0-based month and replaces the XML trophy text.
            int scores = (DailyChallengeDBHelper.getFinishedGames(((TrophyRoomActivity) getContext()).realm, year, Integer.parseInt(mois) -1));
            tv.setText(Integer.toString(scores));
            chooseTrophyState(mois, scores);
        }

    }

    /**
     * Picks the cup by count: 0 shows no cup and keeps the default frame, 1 to 10 bronze, 11 to 20
     * silver, 21 up to one less than the month's days gold, and exactly the day count a special
     * gold cup. For a 31-day month, 30 gives gold and 31 the special cup; a count outside these
     * ranges leaves the inflated images unchanged.
     */
    private void chooseTrophyState(String mois, int scores) {

        if(scores == 0){
            ImageView iv = (ImageView) findViewById(R.id.trophy_state);
            Drawable dd = ResourcesCompat.getDrawable(getResources(), R.drawable.cup_none, null);
            iv.setImageDrawable(dd);
        }else if(scores >= 1  && scores <= 10){
            ImageView iv = (ImageView) findViewById(R.id.trophy_state);
            Drawable dd = ResourcesCompat.getDrawable(getResources(), R.drawable.cup_bronze, null);
            iv.setImageDrawable(dd);
            iv = (ImageView) findViewById(R.id.container_state);
            iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.container_trophy_bronze, null));
        }else if(scores >= 11  && scores <= 20){
            ImageView iv = (ImageView) findViewById(R.id.trophy_state);
            Drawable dd = ResourcesCompat.getDrawable(getResources(), R.drawable.cup_silver, null);
            iv.setImageDrawable(dd);
            iv = (ImageView) findViewById(R.id.container_state);
            iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.container_trophy_silver, null));
        }else if(scores >= 21  && scores <= DailyChallengeDBHelper.getNumberOfDayForMonth(year, Integer.parseInt(mois)-1)-1){
            ImageView iv = (ImageView) findViewById(R.id.trophy_state);
            Drawable dd = ResourcesCompat.getDrawable(getResources(), R.drawable.cup_gold, null);
            iv.setImageDrawable(dd);
            iv = (ImageView) findViewById(R.id.container_state);
            iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.container_trophy_gold, null));
        }else if(scores == DailyChallengeDBHelper.getNumberOfDayForMonth(year, Integer.parseInt(mois)-1)){
            ImageView iv = (ImageView) findViewById(R.id.trophy_state);
            Drawable dd = ResourcesCompat.getDrawable(getResources(), R.drawable.cup_gold_extra, null);
            iv.setImageDrawable(dd);
            // Replaces the cup's XML layout params with wrap-content, a 10 dp top margin and
            // horizontal centering, only for the full-month cup.
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, (int)Tools.convertDpToPixel(10,getContext()), 0, 0);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iv.setLayoutParams(p);
            iv = (ImageView) findViewById(R.id.container_state);
            iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.container_trophy_gold, null));
        }
    }

    /**
     * Maps "1" to "12" to French month names; any other text falls back to "Janvier".
     */
    private String intToMonth(String mois){
        switch (mois){
            case "1":
                return "Janvier";
            case "2":
                return "Février";
            case "3":
                return "Mars";
            case "4":
                return "Avril";
            case "5":
                return "Mai";
            case "6":
                return "Juin";
            case "7":
                return "Juillet";
            case "8":
                return "Août";
            case "9":
                return "Septembre";
            case "10":
                return "Octobre";
            case "11":
                return "Novembre";
            case "12":
                return "Décembre";
            default:
                return "Janvier";
        }
    }


    /**
     * Uses the Date(year, month, day) constructor, where year 0 means 1900; only the month
     * matters, formatted as the full name in the default locale with its first letter upper-cased,
     * e.g. 0 becomes "Janvier" from "janvier" under a French locale.
     */
    private String getMonth(int month) {
        String tmpMonth = new SimpleDateFormat("MMMM", Locale.getDefault()).format(new Date(0, month, 1));
        tmpMonth = tmpMonth.substring(0, 1).toUpperCase() + tmpMonth.substring(1);
        Log.d("TEXT", tmpMonth);
        return tmpMonth;
    }

}
