/*
 * Checks the Play Games sign-in held by the application's API client: the options row signs out
 * and back in, the leaderboards row follows that state, a win submits its score, and a signed-out
 * state is kept, so no score is sent and the next lobby stays unconnected. Calls that leave no
 * visible trace are checked through the lines WonGame.logs returns for a tag.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: Play Games sign-in from the lobby and the options, leaderboards, scores and player stats. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesServicesTest {

	@Test
	public void signOutAndBackInFromTheOptions() {
		LobbyActivity lobby = AppStart.lobby();
		SolitaireApplication app = (SolitaireApplication) lobby.getApplication();
		assertTrue(app.getGoogleApiClient().isConnected());
		// Read with default 0, so the player stats must have been written at start.
		assertEquals(-100, lobby.getSharedPreferences("playerStats", Context.MODE_PRIVATE).getInt("churnProbability", 0));

		lobby.findViewById(R.id.lobby_options_button).performClick();
		OptionsActivity options = AppStart.next(lobby, OptionsActivity.class);
		View leaderboards = options.findViewById(R.id.opt_line_leaderboards);
		View playGames = options.findViewById(R.id.opt_line_playstore);
		assertEquals(View.VISIBLE, leaderboards.getVisibility());
		assertEquals("Sign out", title(playGames));
		leaderboards.performClick();
		// With no leaderboard screen to open, the click only logs.
		assertTrue(WonGame.logs("Leaderboards").contains("getAllLeaderboardsIntent: no leaderboard screen"));

		playGames.performClick();
		assertFalse(app.getGoogleApiClient().isConnected());
		assertEquals(View.GONE, leaderboards.getVisibility());
		assertEquals(options.getString(R.string.OptionGameCenterTitle), title(playGames));
		// The sign-out is recorded here, and the third test shows the next lobby honours it.
		assertFalse(app.shouldGoogleSignIn());

		playGames.performClick();
		// Reconnecting completes on the looper.
		AppStart.idle(100);
		assertTrue(app.getGoogleApiClient().isConnected());
		assertEquals(View.VISIBLE, leaderboards.getVisibility());
		assertEquals("Sign out", title(playGames));
		assertTrue(app.shouldGoogleSignIn());
	}

	@Test
	public void aWinSendsItsScoreToTheLeaderboard() {
		MainActivity game = WonGame.win(AppStart.lobby());
		int score = game.getGameManager().getScoreManager().getScore();
		assertTrue(WonGame.logs("Leaderboards").contains("submitScore leaderboard_normal_1 " + score));
	}

	@Test
	public void signedOutNoScoreIsSentNorIsTheNextStartConnected() {
		LobbyActivity lobby = AppStart.lobby();
		SolitaireApplication app = (SolitaireApplication) lobby.getApplication();
		lobby.findViewById(R.id.lobby_options_button).performClick();
		AppStart.next(lobby, OptionsActivity.class).findViewById(R.id.opt_line_playstore).performClick();

		// Records a won game straight through the stats manager, without playing one.
		app.getStatsManager().countGame(app, true, false, true, 150, 60000, 80, 0, false);
		assertTrue(WonGame.logs("Leaderboards").isEmpty());
		// A new lobby must not reconnect after the stored sign-out.
		AppStart.lobby();
		assertFalse(app.getGoogleApiClient().isConnected());
	}

	private static String title(View line) {
		return ((TextView) line.findViewById(R.id.option_line_title)).getText().toString();
	}
}
