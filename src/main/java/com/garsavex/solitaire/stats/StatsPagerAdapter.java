/*
 * Supplies the four stats pages, one per scoring and draw mode, with titles in the same order as
 * StatsPage's pageID mapping.
 */
package com.garsavex.solitaire.stats;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garsavex.solitaire.R;

public class StatsPagerAdapter extends FragmentPagerAdapter {

    private Context ctx;

    public StatsPagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        this.ctx = ctx;
    }

    @Override
    public Fragment getItem(int position) {
        // Adds 1 because StatsPage takes a 1-based section number and subtracts 1.
        return StatsPage.newInstance(position+1);
    }

    @Override
    public int getCount() {
        // Fixed at four, one page per mode file.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources resources = ctx.getResources();
        switch (position) {
            case 0:
                return resources.getString(R.string.Normal) + " - " + resources.getString(R.string.OneCard);
            case 1:
                return resources.getString(R.string.Normal) + " - " + resources.getString(R.string.ThreeCards);
            case 2:
                return resources.getString(R.string.Vegas) + " - " + resources.getString(R.string.OneCard);
            case 3:
                return resources.getString(R.string.Vegas) + " - " + resources.getString(R.string.ThreeCards);
        }
        // Positions outside 0 to 3 get no title.
        return null;
    }
}
