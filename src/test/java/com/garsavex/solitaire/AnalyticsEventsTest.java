/*
 * Drives the app from the splash screen to the lobby, then plays on to a win or declines a saved
 * game, and reads the call lists that WonGame.logs gives for the two analytics libraries. The
 * first test checks the order of events in one log and the exact AppsFlyer list. The second checks
 * that declining to continue still logs a game start.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** J23: the lobby page, game start and win reach Flurry and AppsFlyer (their stand-ins log them). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

	@Test
	public void lobbyGameAndWinAreLogged() {
		LobbyActivity lobby = AppStart.lobby();
		// The preset count of 4 makes this win the fifth, which the 5_games entry expected below
		// depends on.
		lobby.getSharedPreferences("VictoryAfterAppsFlyer", Context.MODE_PRIVATE).edit().putInt("victory_count", 4).commit();
		WonGame.win(lobby);

		List<String> flurry = WonGame.logs("FlurryAgent");
		// at marks where the next search starts, so each event must come after the one before it,
		// with other events allowed in between; e.g. page_lobby at index 0 and game_start at 3
		// move at to 1, then to 4.
		int at = 0;
		for (String event : Arrays.asList("logEvent page_lobby (timed)", "logEvent game_start {mode=normal, cards=1card}",
				"endTimedEvent page_lobby", "logEvent page_game {mode=normal, cards=1card} (timed)",
				"logEvent game_played {mode=normal, cards=1card}", "logEvent game_won {mode=normal, cards=1card}")) {
			int found = flurry.subList(at, flurry.size()).indexOf(event);
			assertTrue(event + " after the events before it in " + flurry, found >= 0);
			at += found + 1;
		}
		// Unlike the Flurry order check, the AppsFlyer list must match exactly, with nothing else
		// logged.
		assertEquals(Arrays.asList("logEvent af_level_achieved", "logEvent 5_games"), WonGame.logs("AppsFlyer"));
	}

	@Test
	public void refusingToContinueStartsANewGameForAppsFlyer() {
		LobbyActivity lobby = AppStart.lobby();
		WonGame.save(lobby);
		lobby.findViewById(R.id.lobby_play_button).performClick();
		// The minor button of the latest dialog declines the saved game, and AppsFlyer must
		// already show game_start before the game activity is built.
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_minor_button).performClick();
		assertEquals(Arrays.asList("logEvent game_start"), WonGame.logs("AppsFlyer"));
		// Flurry's game_start is checked only after the game activity has been started from the
		// lobby's last intent.
		AppStart.next(lobby, GameActivityPort.class);
		assertTrue(WonGame.logs("FlurryAgent").contains("logEvent game_start {mode=normal, cards=1card}"));
	}
}
