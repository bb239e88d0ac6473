/*
 * Receives the daily challenge alarm, prepares a builder whose content intent opens
 * SplashscreenActivity, then posts the notification held in SolitaireApplication.dailyNotification
 * under NotifManager's daily id.
 */
package com.garsavex.solitaire;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.garsavex.solitaire.notifications.NotifManager;

public class DailyChallengeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Send the notification
        long when = System.currentTimeMillis();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_icon_android2)
                        .setContentTitle("Solitaire")
                        .setAutoCancel(true)
                        .setWhen(when)
                        .setContentText("TestDailyTest");

        Intent i = new Intent(context, SplashscreenActivity.class);
        // IS_NOTIF marks the launch as coming from a notification.
        i.putExtra("IS_NOTIF", true);

        int dailyPendingFlag = 0;

        // Android 12 and later require an explicit mutability flag; older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dailyPendingFlag = PendingIntent.FLAG_MUTABLE;
        }

        // The request code is the current time cast to int, so each alarm gets its own
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, dailyPendingFlag);

        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NotifManager.dailyNotifID, SolitaireApplication.dailyNotification);
    }
}
