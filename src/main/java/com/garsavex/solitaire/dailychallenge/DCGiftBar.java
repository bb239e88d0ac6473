/*
 * Shows a month's daily-challenge progress as a finished/total star counter, a progress bar, two
 * small gift icons and one big gift icon. init inflates the layout, caches its views and applies
 * the bold font. refreshNbStars then reads the finished-game count for a year and month, fills the
 * counter, passes the percentage to setProgress, and moves the two white marker bars to that
 * month's 10-star and 20-star points. setProgress picks filled or empty art for each gift.
 */
package com.garsavex.solitaire.dailychallenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.utils.CustomFontsLoader;

import io.realm.Realm;

public class DCGiftBar extends RelativeLayout{

    private LayoutInflater mInflater;
    private TextView starsTextView;
    private View firstWhiteBar;
    private View secondWhiteBar;
    private ProgressBar mProgressBar;
    private ImageView firstGift;
    private ImageView secondGift;
    private ImageView finalGift;
    /**
     * Left-margin fractions of the parent width for the markers at 10 and 20 finished days; for a
     * 30-day month they are 10/30 ≈ 0.333 and 20/30 ≈ 0.667.
     */
    private float percentage10;
    private float percentage20;
    private int year;
    private int month;


    public DCGiftBar(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Must run before any other method, since every later call uses the views found here; the
     * layout is attached directly to this view.
     */
    public void init(){
        mInflater.inflate( R.layout.daily_challenge_gift_bar, this, true );
        starsTextView = (TextView) findViewById(R.id.dc_gift_bar_nb_stars);
        firstWhiteBar = findViewById(R.id.dc_gift_bar_first_gift_bar);
        secondWhiteBar = findViewById(R.id.dc_gift_bar_second_gift_bar);
        finalGift = (ImageView) findViewById(R.id.dc_big_gift);
        Typeface typeFace = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        starsTextView.setTypeface(typeFace);

        // Markers are placed as a fraction of the month's length so each white bar lines up with
        // the point of the progress bar where 10 or 20 stars are reached.
        float nb_days = DailyChallengeDBHelper.getNumberOfDayForMonth(year, month);
        percentage10 = 10f / nb_days;
        percentage20 = 20f / nb_days;

        // The cast holds only if the white bars sit in a PercentRelativeLayout; setLayoutParams is
        // called again so the changed percent gets laid out.
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) firstWhiteBar.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
        info.leftMarginPercent = percentage10;
        firstWhiteBar.setLayoutParams(params);

        PercentRelativeLayout.LayoutParams params2 = (PercentRelativeLayout.LayoutParams) secondWhiteBar.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info2 = params2.getPercentLayoutInfo();
        info2.leftMarginPercent = percentage20;
        secondWhiteBar.setLayoutParams(params2);

        mProgressBar = (ProgressBar) findViewById(R.id.dc_gift_bar_bar_green);
        firstGift = (ImageView) findViewById(R.id.dc_gift_bar_small_gift_first);
        secondGift = (ImageView) findViewById(R.id.dc_gift_bar_small_gift_second);
        TextView firstGiftText = (TextView) findViewById(R.id.dc_gift_bar_first_gift_text);
        firstGiftText.setTypeface(typeFace);
        TextView secondGiftText = (TextView) findViewById(R.id.dc_gift_bar_second_gift_text);
        secondGiftText.setTypeface(typeFace);
    }

    /**
     * Recomputes counter, progress and marker positions from the given year and month, so it can
     * be called for any month.
     */
    public void refreshNbStars(Realm db, int year, int month){
        int nbStars = DailyChallengeDBHelper.getFinishedGames(db, year, month);
        int nbDays = DailyChallengeDBHelper.getNumberOfDayForMonth(year, month);
        String text = nbStars + "/" + nbDays;
        starsTextView.setText(text);

        // Float division then truncation: 15 of 30 gives 50 and 30 of 31 gives 96, so 100 is
        // reached only when every day of the month is finished.
        int percentage = (int) ((nbStars * 100f) / nbDays);

        setProgress(percentage, nbStars);

        float nb_days = DailyChallengeDBHelper.getNumberOfDayForMonth(year, month);
        percentage10 = 10f / nb_days;
        percentage20 = 20f / nb_days;

        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) firstWhiteBar.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
        info.leftMarginPercent = percentage10;
        firstWhiteBar.setLayoutParams(params);

        PercentRelativeLayout.LayoutParams params2 = (PercentRelativeLayout.LayoutParams) secondWhiteBar.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info2 = params2.getPercentLayoutInfo();
        info2.leftMarginPercent = percentage20;
        secondWhiteBar.setLayoutParams(params2);
    }

    /**
     * Gift art follows star thresholds, not the percentage: under 10 stars nothing is lit, 10 to
     * 19 lights the first gift, 20 or more lights both small gifts, and the big gift needs
     * percentage exactly 100. For example 25 of 31 lights both small gifts and leaves the big one
     * empty.
     */
    public void setProgress(int percentage, int nbStars){
        mProgressBar.setProgress(percentage);

        if(nbStars < 10){
            turnFirstBarOff();
            turnSecondBarOff();
            turnBigGiftOff();
        }else if(nbStars < 20){
            turnFirstBarOn();
            turnSecondBarOff();
            turnBigGiftOff();
        }else if(percentage != 100){
            turnFirstBarOn();
            turnSecondBarOn();
            turnBigGiftOff();
        }else{
            turnFirstBarOn();
            turnSecondBarOn();
            turnBigGiftOn();
        }

    }

    /**
     * Each turn method decodes its drawable into a new bitmap on every call; the On variants use
     * filled art, the Off variants empty art.
     */
    public void turnFirstBarOn(){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.gift_small);
        firstGift.setImageBitmap(bitmap);
    }

    public void turnSecondBarOn(){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.gift_small);
        secondGift.setImageBitmap(bitmap);
    }

    public void turnBigGiftOn(){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.gift);
        finalGift.setImageBitmap(bitmap);
    }

    public void turnFirstBarOff(){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.gift_small_empty);
        firstGift.setImageBitmap(bitmap);
    }

    public void turnSecondBarOff(){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.gift_small_empty);
        secondGift.setImageBitmap(bitmap);
    }

    public void turnBigGiftOff(){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.gift_empty);
        finalGift.setImageBitmap(bitmap);
    }

}
