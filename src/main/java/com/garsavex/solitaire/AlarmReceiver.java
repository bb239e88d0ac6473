/*
 * On each alarm broadcast, creates the "reminders" channel where needed, reads the NOTIF_ID and
 * NOTIF_DAYS extras and posts at most one notification. The first, second and third reminder ids
 * from NotifManager share a text chosen by day count, the daily id gets the daily challenge text,
 * and any other id posts nothing. Tapping either kind of notification opens SplashscreenActivity
 * with the same NOTIF_ID, so that screen can tell which notification started it.
 */
package com.garsavex.solitaire;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garsavex.solitaire.notifications.NotifManager;

/**
 * BroadcastReceiver responsible of notifications.
 */

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	/**
	 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
	 * The method firrst gets the NotificationManager and the NOTIF_ID and NOTIF_DAYS from
	 * the intent. Then, it logs the start opf the broadcast and inflates the rigth notification according to the NOTIF_ID
	 * @param context Context object in which the method is call.
	 * @param intent Intent object to broadcast
	 */
	public void onReceive(Context context, Intent intent) {

		// This manager is also used at the end of each branch to post the built notification.
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 8 a notification is only shown on a channel the app has made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel("reminders", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// A missing NOTIF_ID gives 0, which posts only if one of NotifManager's ids is 0; a
		// missing NOTIF_DAYS gives 15, which selects the first reminder text.
		int notifID = intent.getIntExtra("NOTIF_ID", 0);
		int notifDays = intent.getIntExtra("NOTIF_DAYS", 15);
		intent.getStringExtra("INTENT_NAME");

        Log.d("notifManager", "Vous avez reçu une notif venant de " + intent.getFlags());
        Log.d("notifManager", "FLAG_ACTIVITY_NEW_TASK vaut " + Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("notifManager", "notifID vaut " + notifID);

		if (notifID == NotifManager.firstNotifID || notifID == NotifManager.secondNotifID || notifID == NotifManager.thirdNotifID) {
            Log.d("notifManager", "On est dans AlarmReceiver et notifID != dailyNotifID");
			String notifText = "";

			// 30 picks NOTIF_2 and 60 picks NOTIF_3; 15 and every other value, for example 45,
			// fall to NOTIF_1.
			switch (notifDays) {
				case 15 :
				default :
					notifText = context.getString(R.string.NOTIF_1);
					break;
				case 30 :
					notifText = context.getString(R.string.NOTIF_2);
					break;
				case 60 :
					notifText = context.getString(R.string.NOTIF_3);
					break;
			}

			// Starting an activity from outside an activity context needs FLAG_ACTIVITY_NEW_TASK.
			Intent _resultIntent = new Intent(context, SplashscreenActivity.class);
			_resultIntent.putExtra("NOTIF_ID", notifID);
			_resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			int resultPendingFlags = 0;
			// From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is given;
			// earlier versions use FLAG_UPDATE_CURRENT so a newer intent's extras replace those of
			// a pending one with the same request code.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				resultPendingFlags = PendingIntent.FLAG_MUTABLE;
			} else {
				resultPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			}

			// Using notifID as the request code keeps a separate PendingIntent per notification
			// id, so two ids don't overwrite each other's extras.
			PendingIntent _resultPending = PendingIntent.getActivity(context, notifID, _resultIntent, resultPendingFlags);

			Notification notification;

			// From Lollipop the compat builder posts on the "reminders" channel with an opaque
			// accent colour; older versions use the platform builder without channel or colour.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notification = new NotificationCompat.Builder(context, "reminders")
						.setContentTitle("Solitaire")
						.setContentText(notifText)
						.setColor(Color.argb(255,  31, 113, 57))
						.setSmallIcon(R.drawable.ic_stat_icon_android2)
						.setContentIntent(_resultPending)
						.setAutoCancel(true)
						.getNotification();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification = new Notification.Builder(context)
						.setContentTitle("Solitaire")
						.setContentText(notifText)
						.setSmallIcon(R.drawable.ic_stat_icon_android2)
						.setContentIntent(_resultPending)
						.setAutoCancel(true)
						.build();
			} else {
				// Below Jelly Bean the platform builder offers getNotification() rather than
				// build().
				notification = new Notification.Builder(context)
						.setContentTitle("Solitaire")
						.setContentText(notifText)
						.setSmallIcon(R.drawable.ic_stat_icon_android2)
						.setContentIntent(_resultPending)
						.setAutoCancel(true)
						.getNotification();
			}

			// Posting under notifID replaces a notification with the same id that is still shown.
			notificationManager.notify(notifID, notification);
		} else if (notifID == NotifManager.dailyNotifID) {
            // The daily challenge has a single fixed text, so NOTIF_DAYS is not consulted here.
            Log.d("notifManager", "On est dans AlarmReceiver et notifID = dailyNotifID");

			String notifText = context.getResources().getString(R.string.DailyChallengeNotif);

			Intent _resultIntent = new Intent(context, SplashscreenActivity.class);
			_resultIntent.putExtra("NOTIF_ID", notifID);
			_resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			int resultPendingFlags = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				resultPendingFlags = PendingIntent.FLAG_MUTABLE;
			} else {
				resultPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			}

			// Same request code and flag scheme as the reminder branch, keyed by the daily id.
			PendingIntent _resultPending = PendingIntent.getActivity(context, notifID, _resultIntent, resultPendingFlags);

			Notification notification;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notification = new NotificationCompat.Builder(context, "reminders")
						.setContentTitle("Solitaire")
						.setContentText(notifText)
						.setColor(Color.argb(255,  31, 113, 57))
						.setSmallIcon(R.drawable.ic_stat_icon_android2)
						.setContentIntent(_resultPending)
						.setAutoCancel(true)
						.getNotification();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification = new Notification.Builder(context)
						.setContentTitle("Solitaire")
						.setContentText(notifText)
						.setSmallIcon(R.drawable.ic_stat_icon_android2)
						.setContentIntent(_resultPending)
						.setAutoCancel(true)
						.build();
			} else {
				notification = new Notification.Builder(context)
						.setContentTitle("Solitaire")
						.setContentText(notifText)
						.setSmallIcon(R.drawable.ic_stat_icon_android2)
						.setContentIntent(_resultPending)
						.setAutoCancel(true)
						.getNotification();
			}

			// The daily id is also the notification id, so each new daily alarm replaces the
			// previous daily notification.
			notificationManager.notify(notifID, notification);
		}
	}
}
