/*
 * Dialog that lets the user pick the daily notification time, starting at the current hour and
 * minute and following the device's 12- or 24-hour setting. A chosen time becomes today's date at
 * that hour and minute with seconds zeroed. It is passed as milliseconds to NotifManager and
 * NewDailyChallengePopup, along with whether today's daily challenge is finished. The Cancel
 * button sets mIgnoreTimeSet so that onTimeSet changes nothing.
 */
package com.garsavex.solitaire;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TextView;

import com.garsavex.solitaire.dailychallenge.DailyChallengeDBHelper;
import com.garsavex.solitaire.notifications.NotifManager;
import com.garsavex.solitaire.popups.NewDailyChallengePopup;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;

public class TimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Set by the Cancel button and never cleared, so once it is set, every later onTimeSet call on
     * this instance does nothing.
     */
    private boolean mIgnoreTimeSet = false;
    private TextView notifHour;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), -1,
                this, hour,
                minutes, DateFormat.is24HourFormat(getActivity()));

        // A proper "Cancel" button
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getActivity().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before cancel so that an onTimeSet call arriving
                        // afterwards is ignored.
                        mIgnoreTimeSet = true;
                        dialog.cancel();
                    }
                });

        // The back button and taps outside the dialog also close it without saving.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


    @Override
    public void onTimeSet(android.widget.TimePicker view,
                          int hourOfDay,
                          int minute) {

        // Keeps today's date and replaces only the hour and minute; picking 08:30 gives today at
        // 08:30:00, with the current milliseconds left unchanged.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        Date hour = cal.getTime();
        Realm realm = Realm.getDefaultInstance();

        if (hour != null && !mIgnoreTimeSet) {
            Calendar now = Calendar.getInstance();
            // areDaysFinished returns one flag per day of the month, indexed from 0, so the 15th
            // reads element 14.
            boolean todayFinished = DailyChallengeDBHelper.areDaysFinished(realm,
                    now.get(Calendar.YEAR), now.get(Calendar.MONTH))[now.get(Calendar.DAY_OF_MONTH) - 1];
            Log.d("notifManager", Integer.toString(now.get(Calendar.DAY_OF_MONTH)));
            NotifManager.setHourNotification(hour.getTime(), now);
            NotifManager.setNewHourForNotification(view.getContext(),
                    todayFinished, now);

            NewDailyChallengePopup.setNotifHour(hour.getTime());
        }
        // The Realm opened above is closed whether or not the time was applied.
        realm.close();


    }

}
