/*
 * Wins a normal draw-1 game with WonGame and closes the first popup shown after the win. It then
 * checks that the dialog shown next is a WonGamePopup whose Facebook button logs one share under
 * the ShareDialog tag, with the game's final score in the description.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garsavex.solitaire.popups.WonGamePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J22: the won popup's share button shares the score as a Facebook link. */
@RunWith(RobolectricTestRunner.class)
public class ShareWonGameTest {

	@Test
	public void theWonPopupSharesTheScoreOnFacebook() {
		MainActivity game = WonGame.win(AppStart.lobby());
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_close).performClick();
		AppStart.idle(100);
		Dialog won = ShadowDialog.getLatestDialog();
		assertTrue(won instanceof WonGamePopup);
		won.findViewById(R.id.popup_won_game_btn_facebook).performClick();

		// The expected text is a one-element list, so exactly one share must have been logged.
		int score = game.getGameManager().getScoreManager().getScore();
		assertEquals("[share title=\"\" description=\"I just won a game of Solitaire with a score of " + score
				+ "!\" url=https://play.google.com/store/apps/details?id=com.garsavex.solitaire]", WonGame.logs("ShareDialog").toString());
	}
}
