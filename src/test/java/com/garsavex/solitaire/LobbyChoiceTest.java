/*
 * Checks that the lobby's mode and cards switches go into the game's start intent and are shown
 * again by the next lobby, and that Play in landscape opens the landscape game with one-card,
 * non-Vegas defaults. Each test builds a lobby through AppStart, clicks views by id, then reads
 * the intent Robolectric recorded or the game that was opened.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyChoiceTest {

	/** As in a new process: no daily challenge popup pending from an earlier test holds Play back. */
	@Before
	public void freshProcess() {
		// The flag is static, so without this reset it would carry over between tests run in one
		// process.
		LobbyActivity.setIsAlreadyCalled(false);
	}

	@Test
	public void playStartsTheGameWithTheSwitchesAndTheNextLobbyShowsThem() {
		LobbyActivity lobby = AppStart.lobby();
		// A fresh install starts with both switches off, so one tap on mode gives mode 'V' with 1
		// card.
		assertSwitches(lobby, false, false);
		lobby.findViewById(R.id.lobby_switch_mode).performClick();
		assertPlayStarts(lobby, GameActivityPort.class, 'V', 1);

		// A new lobby reads back the last Play: mode on, cards off; tapping both then gives 'N'
		// with 3 cards.
		lobby = AppStart.lobby();
		assertSwitches(lobby, true, false);
		lobby.findViewById(R.id.lobby_switch_mode).performClick();
		lobby.findViewById(R.id.lobby_switch_cards).performClick();
		assertPlayStarts(lobby, GameActivityPort.class, 'N', 3);

		// The third lobby shows the second Play's choice: mode off, three cards on.
		assertSwitches(AppStart.lobby(), false, true);
	}

	@Test
	public void inLandscapePlayOpensTheLandscapeGame() {
		RuntimeEnvironment.setQualifiers("+land");
		LobbyActivity lobby = AppStart.lobby();
		lobby.findViewById(R.id.lobby_play_button).performClick();
		MainActivity game = AppStart.next(lobby, GameActivityLand.class);
		assertFalse(game.getGameManager().getVegas());
		assertEquals(1, game.getGameManager().getNbCardsType());
		// A new one-card game starts with 24 cards in the heap.
		assertEquals(24, game.getGameManager().getHeapCount());
	}

	private static void assertSwitches(LobbyActivity lobby, boolean vegas, boolean threeCards) {
		assertEquals(vegas, ((CompoundButton) lobby.findViewById(R.id.lobby_switch_mode)).isChecked());
		assertEquals(threeCards, ((CompoundButton) lobby.findViewById(R.id.lobby_switch_cards)).isChecked());
	}

	/**
	 * Only the next started activity is read, so each call must follow exactly one Play click; the
	 * defaults '?' and 0 make a missing extra fail the equality, and the default true for loadGame
	 * makes a missing extra fail too.
	 */
	private static void assertPlayStarts(LobbyActivity lobby, Class<?> screen, char mode, int cards) {
		lobby.findViewById(R.id.lobby_play_button).performClick();
		Intent game = shadowOf(lobby).getNextStartedActivity();
		assertEquals(screen.getName(), game.getComponent().getClassName());
		assertEquals(mode, game.getCharExtra("modeChoice", '?'));
		assertEquals(cards, game.getIntExtra("cardChoice", 0));
		assertTrue(game.hasExtra("loadGame"));
		assertFalse(game.getBooleanExtra("loadGame", true));
	}
}
