/*
 * Schedules the app's reminder notifications as AlarmManager broadcasts: checkNotifs sets three
 * one-shot alarms 15, 30 and 60 days from now, then the repeating daily alarm. The daily time is
 * kept both in the "NotificationTime" long of the "OptionsPreferencesFile" preferences and in the
 * static notificationTime. sendDailyNotif loads that time, setHourNotification rolls it forward
 * and saves it, and setNewHourForNotification reads it when it arms the alarm. A NotifManager must
 * be constructed before the static methods run, since they save through the static preferences
 * that the constructor sets.
 */
package com.garsavex.solitaire.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.garsavex.solitaire.utils.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
Schedules the reminder notifications (after 15, 30 and 60 days) and the daily notification.
 */
public class NotifManager {

    public static final int dailyNotifID = 81249;
    public static final int firstNotifID = 42688;
    /**
     * Shared by the static methods: setNewHourForNotification reads it, so it must first be loaded
     * by sendDailyNotif or stored by setHourNotification.
     */
    public static long notificationTime;
    /**
     * Only the constructor assigns it, and setHourNotification uses it to save, so calling the
     * static methods before any NotifManager exists leaves it null.
     */
    public static SharedPreferences preferences;
    public static final int secondNotifID = 91782;
    public static final int thirdNotifID = 16350;
    private Context context;

    public NotifManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE);
    }

    /**
     * Each call schedules every alarm again from the current moment. Every PendingIntent uses its
     * notification ID as request code, and AlarmManager replaces an alarm whose PendingIntent
     * matches, so calling this on each launch keeps pushing the 15/30/60-day reminders back.
     */
    public void checkNotifs(Context context) {
        Log.d("notifManager", "On est au d\u00e9but dans sendDailyNotif");
        sendNotif(context, 15);
        sendNotif(context, 30);
        sendNotif(context, 60);
        sendDailyNotif(context);
    }

    // Schedules a single notification the given number of days from now
    private void sendNotif(Context context, int days) {
        // Only 30 and 60 get their own IDs; any other value, including 15, falls back to
        // firstNotifID, so two such values would share one alarm slot.
        int notifId;
        if (days != 30) {
            if (days != 60) {
                notifId = firstNotifID;
            } else {
                notifId = thirdNotifID;
            }
        } else {
            notifId = secondNotifID;
        }
        // The result fits in an int for these inputs: 60 days gives 60 × 86,400 = 5,184,000
        // seconds.
        int seconds = days * 24 * 60 * 60;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("NOTIF_ID", notifId);
        intent.putExtra("NOTIF_DAYS", days);
        // The request code equals notifId, so a later call overwrites the same reminder instead of
        // adding another.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, notifId, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, seconds);
        // One-shot alarm; RTC_WAKEUP fires at a wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
    }

    // Schedules the daily notification, at the saved time or at 18h by default
    private void sendDailyNotif(Context context) {
        Log.d("notifManager", "On est au d\u00e9but dans sendDailyNotif");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("notifManager", "On est dans sendDailyNotif() et notifID vaut " + dailyNotifID);
        intent.putExtra("NOTIF_ID", dailyNotifID);
        intent.putExtra("INTENT_NAME", "notifFromDailyNotif");
        PendingIntent.getBroadcast(context, dailyNotifID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Today at 18:00 local time is the default used when no time has been saved yet.
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date dataHour = calendar.getTime();

        notificationTime = context.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE)
                .getLong("NotificationTime", dataHour.getTime());

        Log.d("notifManager", "On est dans sendDailyNotif et notificationTime vaut "
                + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(notificationTime)));
        Log.d("notifManager", "On est dans sendDailyNotif et dataHour.getTime() vaut "
                + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(dataHour.getTime())));
        Log.d("notifManager", "On est dans sendDailyNotif et calendar.getTimeInMillis() vaut "
                + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(calendar.getTimeInMillis())));
        Log.d("notifManager2", "On est dans sendDailyNotif() et notificationTime vaut " + Tools.formatTime(notificationTime));
        Log.d("notifManager2", "On est dans sendDailyNotif() et System.currentTimeMillis() vaut "
                + Tools.formatTime(System.currentTimeMillis()));

        // A saved time in the past, such as yesterday's 18:00, is rolled forward by whole days
        // inside setNewHourForNotification. A time still in the future is saved as it is and used
        // directly.
        if (notificationTime < System.currentTimeMillis()) {
            setNewHourForNotification(context, true, calendar);
        } else {
            setHourNotification(notificationTime, calendar);
            setNewHourForNotification(context, false, calendar);
        }
    }

    // Moves the notification time forward by whole days until it is in the future, then saves it
    public static void setHourNotification(long notificationTime, Calendar calendar) {
        Log.d("notifManager", "On est dans notifManager et notificationTime vaut "
                + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(NotifManager.notificationTime)));
        Log.d("notifManager", "On est dans notifManager et currentTimeMillies vaut "
                + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(System.currentTimeMillis())));
        Log.d("notifManager", "On est dans notifManager et notificationTime vaut "
                + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(notificationTime)));

        // Example: the saved time is 08:00 three days ago and it is now 10:00 today. Four
        // additions of 86,400,000 ms reach tomorrow 08:00, because today 08:00 is still earlier
        // than now.
        while (notificationTime < System.currentTimeMillis()) {
            notificationTime += AlarmManager.INTERVAL_DAY;
            Log.d("notifManager", "On est dans le while et notificationTime vaut "
                    + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(NotifManager.notificationTime)));
        }

        // The rolled value goes back into both the static field and preferences; apply() saves
        // asynchronously.
        NotifManager.notificationTime = notificationTime;
        calendar.setTimeInMillis(notificationTime);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("NotificationTime", NotifManager.notificationTime);
        editor.apply();
    }

    // Sets the repeating daily alarm; when dayAfter is true the time is first moved into the future
    public static void setNewHourForNotification(Context context, boolean dayAfter, Calendar calendar) {
        Log.d("notifManager", "On est dans setNewHourNotification");
        Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("notifManager", "On est dans setNewHourForNotification() apr\u00e8s \u00eatre sorti du TimePicker");
        intent.putExtra("NOTIF_ID", dailyNotifID);
        intent.putExtra("INTENT_NAME", "notifFromDailyNotif");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, dailyNotifID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // When dayAfter is false this value is used unchanged, so the caller must already have
        // stored a future time in notificationTime.
        long time = NotifManager.notificationTime;
        Log.d("notifManager", "dayAfter vaut " + dayAfter);
        if (dayAfter) {
            while (time < System.currentTimeMillis()) {
                time += AlarmManager.INTERVAL_DAY;
            }
            // Saves the rolled time and moves calendar to it. The time is already in the future
            // here, so the loop in setHourNotification does not run again.
            setHourNotification(time, calendar);
        }
        // It uses the same request code, dailyNotifID, so it replaces any earlier daily alarm.
        // Because the repeat is inexact, the system may shift each delivery to batch it with other
        // alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, broadcast);
    }
}
