/*
 * Starts the app once through AppStart.lobby() and checks three results of start-up: a lobby
 * exists, four alarms are scheduled, and the latest dialog is the new-features popup.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.garsavex.solitaire.popups.NewFeaturesPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashArmsTheRemindersAndOpensTheLobbyWithTheNewFeatures() {
		LobbyActivity lobby = AppStart.lobby();
		assertNotNull(lobby);
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertEquals(4, shadowOf(alarms).getScheduledAlarms().size());
		Dialog popup = ShadowDialog.getLatestDialog();
		// instanceof is false for null, so a start that shows no dialog at all also fails here.
		assertTrue(popup instanceof NewFeaturesPopup);
	}
}
