/*
 * Tests the rating popups and the RateAlgorithm that decides on which wins to ask. After a win,
 * two NewRatePopup steps lead either to the store page, opened for a result, or to the contact
 * screen. The gold card back is saved only after a rating, through the thanks popup that follows
 * the store's result. Store launches are read back from the intents Robolectric recorded, and the
 * rate state lives in the OptionsPreferencesFile preferences.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garsavex.solitaire.options.RateAlgorithm;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.popups.NewRatePopup;
import com.garsavex.solitaire.popups.RatePopup;
import com.garsavex.solitaire.popups.ThanksForRatePopup;
import com.garsavex.solitaire.popups.WonGamePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J15: the rating popups after a win and for the rate-locked card back. */
@RunWith(RobolectricTestRunner.class)
public class RatePopupsTest {

	@Test
	public void aFirstWinAsksForARatingAndYesOpensTheStorePage() {
		// The first win asks, so the latest dialog after the win is the rating question.
		MainActivity game = WonGame.win(AppStart.lobby());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof NewRatePopup);
		ask.findViewById(R.id.popup_rate_new_btn_yes).performClick();
		// The first yes opens a second, separate popup instead of going straight to the store.
		Dialog like = ShadowDialog.getLatestDialog();
		assertTrue(like instanceof NewRatePopup);
		assertNotSame(ask, like);
		like.findViewById(R.id.popup_rate_new_btn_yes).performClick();

		// The store opens for a result with request code 1234, the player is marked as having
		// rated, and the won-game popup is on top again.
		ShadowActivity.IntentForResult store = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1234, store.requestCode);
		assertEquals("market://details?id=com.garsavex.solitaire", store.intent.getDataString());
		assertTrue(((SolitaireApplication) game.getApplication()).isKind());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WonGamePopup);
	}

	@Test
	public void withNoStoreAppYesLeavesTheRatingUndoneAndTheGameOpen() {
		MainActivity game = WonGame.win(AppStart.lobby());
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_yes).performClick();
		// With checkActivities on, Robolectric throws when no activity can handle the intent, so
		// the store launch fails.
		shadowOf(game.getApplication()).checkActivities(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_yes).performClick();
		assertFalse(((SolitaireApplication) game.getApplication()).isKind());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WonGamePopup);
	}

	@Test
	public void noLeadsToTheContactFormAndIsKept() {
		MainActivity game = WonGame.win(AppStart.lobby());
		// No then yes opens the contact screen and stores refused_rate.
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_no).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_yes).performClick();

		Intent contact = shadowOf(game).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
		assertTrue(rates(game).getBoolean("refused_rate", false));
		assertFalse(((SolitaireApplication) game.getApplication()).isKind());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WonGamePopup);
	}

	@Test
	public void theGoldBackAsksForARatingThenTheThanksGiveIt() {
		AppearanceActivity appearance = saveTheGoldBack();

		// Saving the gold back opens the rating popup instead of storing the back.
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RatePopup);
		rate.findViewById(R.id.popup_rate_btn_rate).performClick();
		ShadowActivity.IntentForResult store = shadowOf(appearance).getNextStartedActivityForResult();
		assertEquals("market://details?id=com.garsavex.solitaire", store.intent.getDataString());
		// Nothing is saved before the store's result comes back.
		assertFalse(appearance.getSharedPreferences("full_appearance", Context.MODE_PRIVATE).getString("cardBack", "").equals("gold"));
		appearance.findViewById(R.id.appearance_tab_background).performClick();
		// The premium pattern is picked to show that the thanks save only the gold back with the
		// pattern 'none'.
		appearance.findViewById(R.id.thumbnail_pattern_felin).performClick(); // premium, left unsaved

		// RESULT_CANCELED is enough to show the thanks, so the grant does not depend on the
		// store's answer.
		shadowOf(appearance).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertTrue(thanks instanceof ThanksForRatePopup);
		thanks.findViewById(R.id.popup_thanks_rate_button).performClick();
		assertEquals("gold", appearance.getSharedPreferences("full_appearance", Context.MODE_PRIVATE).getString("cardBack", ""));
		assertEquals("none", appearance.getSharedPreferences("full_appearance", Context.MODE_PRIVATE).getString("backPattern", ""));
		assertTrue(((SolitaireApplication) appearance.getApplication()).hasBeenThanked());
		appearance.findViewById(R.id.thumbnail_pattern_none).performClick();

		// Rated: the gold back now saves without asking again, and the thanks come once only.
		appearance.findViewById(R.id.action_save_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ClassicPopup);
		// hasBeenThanked is already set, so a second store result brings no thanks popup.
		shadowOf(appearance).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ThanksForRatePopup);
	}

	@Test
	public void withNoStoreAppTheGoldBackStaysUnrated() {
		AppearanceActivity appearance = saveTheGoldBack();
		// As in the win test, the store launch fails, so the player is not marked as having rated.
		shadowOf(appearance.getApplication()).checkActivities(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_btn_rate).performClick();
		assertFalse(((SolitaireApplication) appearance.getApplication()).isKind());
	}

	@Test
	public void winsAskAtTheFirstFifthAndEighthThenThreeTimesTwoDaysApart() {
		Context context = RuntimeEnvironment.getApplication();
		RateAlgorithm rate = new RateAlgorithm();
		StringBuilder asked = new StringBuilder();
		// Ten wins on fresh preferences ask only at wins 1, 5 and 8.
		for (int win = 1; win <= 10; win++)
			if (rate.handleWonGame(context))
				asked.append(win).append(' ');
		assertEquals("1 5 8 ", asked.toString());

		SharedPreferences prefs = rates(context);
		for (int auto = 0; auto < 3; auto++) {
			// Each round backdates rate_last_show by three days in seconds, hence the division by
			// 1000; the next win asks and the win right after does not.
			prefs.edit().putLong("rate_last_show", System.currentTimeMillis() / 1000L - 3 * 24 * 3600).apply();
			assertTrue(rate.handleWonGame(context));
			assertFalse(rate.handleWonGame(context));
		}

		// Preferences are cleared first, so the next win would ask as the first win did, yet a
		// refusal or a done rating stops it.
		prefs.edit().clear().apply();
		rate.handleRefusedRate(context);
		assertFalse(rate.handleWonGame(context));
		prefs.edit().clear().apply();
		rate.handleDoneRate(context);
		assertFalse(rate.handleWonGame(context));
	}

	private static SharedPreferences rates(Context context) {
		return context.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE);
	}

	/** The Appearance screen from the lobby, with the rate-locked gold back chosen and saved. */
	private static AppearanceActivity saveTheGoldBack() {
		LobbyActivity lobby = AppStart.lobby();
		lobby.findViewById(R.id.lobby_appearance_button).performClick();
		AppearanceActivity appearance = AppStart.next(lobby, AppearanceActivity.class);
		appearance.findViewById(R.id.thumbnail_back_gold).performClick();
		appearance.findViewById(R.id.action_save_button).performClick();
		return appearance;
	}
}
