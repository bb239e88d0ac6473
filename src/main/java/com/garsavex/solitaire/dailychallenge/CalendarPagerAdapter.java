package com.garsavex.solitaire.dailychallenge;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.garsavex.solitaire.popups.NewDailyChallengePopup;

/**
 * One page per month, from January up to the given month of a single year.
 */
public class CalendarPagerAdapter extends PagerAdapter {
    /**
     * Static, so all adapter instances share the count set by the most recent constructor.
     */
    private static int NUM_PAGES = 12;

    private NewDailyChallengePopup mContext;
    private int year;

    public CalendarPagerAdapter(NewDailyChallengePopup context, int year, int month) {
        // month is 0-based, so month 4 gives 5 pages, January to May.
        super();
        mContext = context;

        // Update number of pages
        NUM_PAGES = month + 1;
        this.year = year;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The page position is the 0-based month.
        DCCalendar mCalendar = new DCCalendar(mContext, position, year);
        // The tag holds the month, for example "month3" for April.
        mCalendar.setTag("month" + position);
        collection.addView(mCalendar);
        return mCalendar;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
