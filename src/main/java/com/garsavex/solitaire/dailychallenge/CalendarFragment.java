/*
 * Shows one month of the daily-challenge calendar by placing a DCCalendar into the fragment's
 * layout. The owner must call setDate and passPopup before the view is created, because
 * onCreateView reads those fields.
 */
package com.garsavex.solitaire.dailychallenge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.popups.NewDailyChallengePopup;

public class CalendarFragment extends Fragment {

    private int month;
    private int year;
    private NewDailyChallengePopup popup;
    private DCCalendar mCalendar;

    public CalendarFragment() {
    }

    /**
     * The month is 0-based, as it is passed straight to GregorianCalendar; if setDate is never
     * called, both fields are 0.
     */
    public void setDate(int year, int month) {
        this.year = year;
        this.month = month;
    }

    /**
     * Must be set before onCreateView: the DCCalendar constructor calls popup.getContext(), so a
     * null popup fails there.
     */
    public void passPopup(NewDailyChallengePopup popup) {
        this.popup = popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get layout
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_calendar, container, false);
        RelativeLayout fragmentBoxLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_calendar_layout);

        // Create calendar view and add to box layout
        mCalendar = new DCCalendar(popup, month, year);
        fragmentBoxLayout.addView(mCalendar);
        fragmentBoxLayout.bringChildToFront(mCalendar);

        return rootView;
    }


}
