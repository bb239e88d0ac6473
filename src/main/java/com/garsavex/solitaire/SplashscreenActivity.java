/*
 * Opens from a launch or a notification. It turns the intent's NOTIF_ID into an analytics label,
 * has the notification manager check notifications, then after one second starts the lobby,
 * passing the label as the "analytics" extra, and finishes itself.
 */
package com.garsavex.solitaire;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.garsavex.solitaire.notifications.NotifManager;
import com.safedk.android.utils.Logger;

public class SplashscreenActivity extends AppCompatActivity {

	private String notifAnalyticsString = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {

			// A missing NOTIF_ID reads as 0 and maps to ndx 0.
			int notifId = getIntent().getExtras().getInt("NOTIF_ID", 0);
			// Map the notification id to its analytics label; unknown ids count as "daily"
			int ndx = 0;
			switch (notifId) {
				case NotifManager.firstNotifID: ndx = 1; break;
				case NotifManager.secondNotifID: ndx = 2; break;
				case NotifManager.thirdNotifID: ndx = 3; break;
			}

			if (ndx >= 0) {
				// ndx 1, 2 and 3 give "15", "30" and "60"; ndx 0 gives "daily".
				notifAnalyticsString=String.valueOf(
						ndx==1?15:(ndx==2?30:(ndx==3?60:"daily"))
				);
			}
		}

		// Notifications
		((SolitaireApplication)getApplication()).getNotificationManager().checkNotifs(this);

		
		// The 1000 ms delay keeps the splash visible. finish() keeps Back from returning to it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), LobbyActivity.class);
				if (notifAnalyticsString != null) {

					intent.putExtra("analytics", notifAnalyticsString);
				}
				startActivityLogged(SplashscreenActivity.this, intent);
				finish();
			}
		}, 1000);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	private static void startActivityLogged(SplashscreenActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/garsavex/solitaire/SplashscreenActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

}
