/*
 * Tests the reminders the app arms on start-up: three one-shot wake-up alarms 15, 30 and 60 days
 * ahead, and one alarm repeating daily from 18:00 local time. Each alarm is fired through
 * Robolectric's AlarmManager shadow. The notification it posts is followed through its content
 * intent into SplashscreenActivity, whose next activity must carry the matching analytics label.
 * alarms() keys every scheduled alarm by the NOTIF_ID extra of its broadcast, so the tests look
 * alarms up by id and re-read them after each change. The last test moves the default time zone so
 * the clock reads near noon, and zoneAsItWas restores it after every test.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.garsavex.solitaire.popups.NewDailyChallengePopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** J14: the reminder alarms, their notifications, and the reminder time chosen in the calendar. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void noPopupPending() {
		// The flag is static, so it is cleared before every test instead of depending on what an
		// earlier test in the same run left behind.
		LobbyActivity.setIsAlreadyCalled(false);
	}

	@After
	public void zoneAsItWas() {
		// TimeZone.setDefault changes the whole JVM, so the zone read when the test object was
		// built is put back, even when a test fails.
		TimeZone.setDefault(zone);
	}

	@Test
	public void splashArmsRemindersWhoseNotificationsOpenTheSplash() {
		// Read before start-up, so every trigger computed during lobby() is at or after now; the
		// 60000 ms tolerances below allow one minute of delay.
		long now = System.currentTimeMillis();
		AppStart.lobby();
		Map<Integer, ScheduledAlarm> alarms = alarms();
		// Three one-shot alarms plus the daily one under 81249.
		assertEquals(4, alarms.size());
		int[] ids = {42688, 91782, 16350};
		int[] days = {15, 30, 60};
		for (int i = 0; i < 3; i++) {
			ScheduledAlarm alarm = alarms.get(ids[i]);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// For the first id, 15 * INTERVAL_DAY = 1,296,000,000 ms, so the trigger must lie
			// within a minute of now plus that.
			assertTrue(Math.abs(alarm.triggerAtTime - now - days[i] * AlarmManager.INTERVAL_DAY) < 60000);
		}
		ScheduledAlarm daily = alarms.get(81249);
		assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
		// The daily alarm is armed for its next occurrence: after now and no more than one day,
		// plus a minute, ahead.
		assertTrue(daily.triggerAtTime > now && daily.triggerAtTime <= now + AlarmManager.INTERVAL_DAY + 60000);
		// Formatted in the default zone, so this checks 18:00 local time with seconds and
		// milliseconds at zero.
		assertEquals("18:00:00.000", new SimpleDateFormat("HH:mm:ss.SSS").format(daily.triggerAtTime));

		String[] texts = {app.getString(R.string.NOTIF_1), app.getString(R.string.NOTIF_2), app.getString(R.string.NOTIF_3), app.getString(R.string.DailyChallengeNotif)};
		String[] labels = {"15", "30", "60", "daily"};
		int[] all = {42688, 91782, 16350, 81249};
		// Index i pairs each id with its expected text and analytics label, from 42688 with
		// NOTIF_1 and "15" up to 81249 with DailyChallengeNotif and "daily".
		for (int i = 0; i < 4; i++) {
			// Firing delivers the alarm's broadcast, and the idle lets the receiver post the
			// notification under the same id before it is read back.
			shadowOf(alarmManager()).fireAlarm(alarms().get(all[i]));
			AppStart.idle(100);
			Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(all[i]);
			assertNotNull("notification " + all[i], notification);
			assertEquals(texts[i], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

			// The saved intent is the one the PendingIntent was made from, so it can be replayed
			// into a splash screen here.
			Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
			SplashscreenActivity splash = AppStart.splash(opened);
			AppStart.idle(1000);
			// The splash must pass the reminder's label on as the "analytics" extra of the
			// activity it starts.
			assertEquals(labels[i], shadowOf(splash).getNextStartedActivity().getStringExtra("analytics"));
		}
	}

	@Test
	public void remindersArePostedOnAChannelOfTheApp() {
		AppStart.lobby();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One one-shot reminder and the daily one.
		for (int id : new int[]{42688, 81249}) {
			shadowOf(alarmManager()).fireAlarm(alarms().get(id));
			AppStart.idle(100);
			String channel = shadowOf(manager).getNotification(id).getChannelId();
			assertNotNull("channel of " + id, channel);
			// getNotificationChannel gives null for a channel the app never created, so this
			// checks that the channel exists, not just that an id was set.
			assertNotNull(manager.getNotificationChannel(channel));
		}
	}

	@Test
	public void reminderTimeChosenInTheCalendarMovesTheDailyAlarm() throws Exception {
		// A player whose clock says about noon, before the daily alarm's 18 h of the day.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset is ((11 - h) * 60 + 30) minutes, where h is the UTC hour, so local time is
		// 11:30 plus the UTC minutes. For example, at 14:10 UTC the offset is -150 minutes and the
		// clock reads 11:40.
		TimeZone.setDefault(new SimpleTimeZone(((11 - hour) * 60 + 30) * 60000, "noon"));
		LobbyActivity lobby = AppStart.lobby();
		// Any dialog opened by start-up is dismissed first, so the click reaches the lobby's daily
		// challenge button.
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();
		lobby.findViewById(R.id.lobby_daily_challenge_button).performClick();
		AppStart.idle(1000);
		// shown() fails the test if the popup fragment was not added.
		NewDailyChallengePopup popup = shown(lobby, NewDailyChallengePopup.class);
		// Before any time is chosen, the popup tells the time the daily alarm is armed for.
		assertEquals(app.getString(R.string.NOTIF_ALERT_MESSAGE).replace("%d", SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(alarms().get(81249).triggerAtTime)),
				((TextView) popup.getView().findViewById(R.id.hourNotifValue)).getText().toString());
		// This button opens the TimePicker fragment, whose dialog is a TimePickerDialog.
		popup.getView().findViewById(R.id.btn_notif_dc).performClick();
		AppStart.idle(500);
		TimePickerDialog picker = (TimePickerDialog) shown(lobby, TimePicker.class).getDialog();

		// Near noon, one hour ago is still today and already past (10:40 at 11:40, for example),
		// so the chosen time must roll over to tomorrow.
		Calendar hourAgo = Calendar.getInstance();
		hourAgo.add(Calendar.HOUR_OF_DAY, -1);
		picker.updateTime(hourAgo.get(Calendar.HOUR_OF_DAY), hourAgo.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle(500);

		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.HOUR_OF_DAY, hourAgo.get(Calendar.HOUR_OF_DAY));
		expected.set(Calendar.MINUTE, hourAgo.get(Calendar.MINUTE));
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		// A time of day that has already passed today is expected to be armed for the same time
		// tomorrow.
		if (expected.getTimeInMillis() < System.currentTimeMillis())
			expected.add(Calendar.DAY_OF_MONTH, 1);
		// The file and key under which the app stores the chosen reminder time; the result is 0 if
		// nothing was stored.
		long stored = lobby.getSharedPreferences("OptionsPreferencesFile", 0).getLong("NotificationTime", 0);
		// Whole seconds are compared, so a stored value that differs only in its milliseconds
		// still matches.
		assertEquals(expected.getTimeInMillis() / 1000, stored / 1000);
		ScheduledAlarm daily = alarms().get(81249);
		// The daily alarm is re-armed at exactly the stored time and keeps its one-day interval.
		assertEquals(stored, daily.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
		String label = ((TextView) popup.getView().findViewById(R.id.hourNotifValue)).getText().toString();
		// The popup's label is refreshed to the new time, in the locale's short time format.
		assertEquals(app.getString(R.string.NOTIF_ALERT_MESSAGE).replace("%d", SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(stored)), label);
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The scheduled alarms by the NOTIF_ID their broadcast carries; a re-armed id keeps its last alarm. */
	private Map<Integer, ScheduledAlarm> alarms() {
		// An alarm whose broadcast has no NOTIF_ID extra is filed under 0.
		Map<Integer, ScheduledAlarm> alarms = new HashMap<>();
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms())
			alarms.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("NOTIF_ID", 0), alarm);
		return alarms;
	}

	/**
	 * Returns the first fragment of the given type that is added to the activity; otherwise it
	 * fails the test with an AssertionError naming the type.
	 */
	private static <T extends Fragment> T shown(android.app.Activity activity, Class<T> type) {
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (type.isInstance(fragment) && fragment.isAdded())
				return type.cast(fragment);
		throw new AssertionError(type.getSimpleName() + " not shown");
	}
}
