/*
 * Supplies a ViewPager with one DCCalendar per month, from January up to the month given to the
 * constructor, all in the same year.
 */
package com.garsavex.solitaire.dailychallenge;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.garsavex.solitaire.popups.NewDailyChallengePopup;

public class CalendarPagerAdapter extends PagerAdapter {
    /**
     * Static, so every adapter instance shares it, and each new adapter overwrites the count for
     * all of them.
     */
    private static int NUM_PAGES = 12;

    private NewDailyChallengePopup popup;
    private int year;

    public CalendarPagerAdapter(NewDailyChallengePopup popup, int year, int month) {
        super();
        this.popup = popup;

        // Update number of pages
        NUM_PAGES = month + 1;
        this.year = year;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The page position is used directly as the 0-based month; the tag lets callers find the
        // page with findViewWithTag.
        DCCalendar calendar = new DCCalendar(popup, position, year);
        calendar.setTag("month" + position);
        collection.addView(calendar);
        return calendar;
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
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, so identity is enough.
        return view == object;
    }
}
