/*
 * Drives the options screen opened from a lobby, tapping switches with real touch events so they
 * behave as under a finger. The tests check that the expert and winning switches ask through a
 * popup that can be accepted, refused or backed out of. They also check that the settings are
 * written as a JSON string to preferences and reach a new game, and that the Vegas reset asks
 * before clearing the scores and saves of both Vegas modes. A screen built without any lobby must
 * survive a tap on the Play Games row. openOptions and tapSwitch are the shared steps, and
 * tapSwitch runs the looper so popups and listeners settle before the asserts.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.solitaire.options.OptionLine;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.popups.OptionDetailPopup;
import com.garsavex.solitaire.saves.FileManager;
import com.garsavex.solitaire.stats.StatsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsJobTest {

	@Test
	public void switchedOptionsAreKeptAndAppliedToTheGame() throws Exception {
		LobbyActivity lobby = AppStart.lobby();
		// The controller is kept so the screen can be paused, stopped and destroyed before the
		// stored settings are read.
		ActivityController<OptionsActivity> controller = openOptions(lobby);
		OptionsActivity options = controller.get();

		// Expert asks first and is accepted; winning asks too and is refused, so only expert ends
		// checked.
		tapSwitch(options, R.id.opt_line_expert);
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_option_detail_accept).performClick();
		tapSwitch(options, R.id.opt_line_winning);
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_option_detail_refuse).performClick();
		// These five flip with no popup; the JSON below shows relax and skipanim on, and music,
		// sound and hand off.
		tapSwitch(options, R.id.opt_line_relax);
		tapSwitch(options, R.id.opt_line_music);
		tapSwitch(options, R.id.opt_line_sound);
		tapSwitch(options, R.id.opt_line_hand);
		tapSwitch(options, R.id.opt_line_skipanim);
		assertTrue(switchOf(options, R.id.opt_line_expert).isChecked());
		assertFalse(switchOf(options, R.id.opt_line_winning).isChecked());
		options.onBackPressed();
		controller.pause().stop().destroy();

		// The default "" makes the JSONObject constructor throw, so the test fails if nothing was
		// stored.
		String stored = options.getSharedPreferences("rules", Context.MODE_PRIVATE).getString("settings", "");
		assertEquals("{\"expertMode\":true,\"relaxMode\":true,\"winningHands\":false,\"music\":false,\"sounds\":false,\"rightHanded\":false,\"skipAnims\":true}",
				new JSONObject(stored).toString());
		// Changing the in-memory options and then calling load shows that load brings back the
		// stored values, which the game checks below depend on.
		Options.enableExpertMode(false);
		Options.enableRelaxMode(false);
		Options.enableRightHanded(true);
		Options.load(options);

		lobby.findViewById(R.id.lobby_play_button).performClick();
		MainActivity game = AppStart.next(lobby, GameActivityPort.class);
		// Runs two seconds of queued and delayed tasks, so the game's views are laid out before
		// their visibility and position are read.
		AppStart.idle(2000);
		assertEquals(View.INVISIBLE, game.findViewById(R.id.ingame_button_undo).getVisibility());
		assertEquals(View.INVISIBLE, game.findViewById(R.id.ingame_button_hint).getVisibility());
		assertEquals(View.INVISIBLE, ((View) game.findViewById(R.id.time_amount).getParent()).getVisibility());
		assertEquals(View.INVISIBLE, ((View) game.findViewById(R.id.moves_amount).getParent()).getVisibility());
		// With rightHanded stored false, the deck sits to the left of the first column, compared
		// by on-screen x.
		assertTrue(left(game.findViewById(R.id.heap_deck)) < left(game.findViewById(R.id.column_stack_1)));
	}

	@Test
	public void confirmationPopupsRefuseOnBackAndSwitchingOffAsksNothing() {
		LobbyActivity lobby = AppStart.lobby();
		OptionsActivity options = openOptions(lobby).get();

		tapSwitch(options, R.id.opt_line_winning);
		OptionDetailPopup winning = (OptionDetailPopup) ShadowDialog.getLatestDialog();
		// Back on the popup counts as a refusal: both the switch and the option stay off.
		winning.onBackPressed();
		AppStart.idle(100);
		assertFalse(switchOf(options, R.id.opt_line_winning).isChecked());
		assertFalse(Options.isWinningHandsEnabled());

		tapSwitch(options, R.id.opt_line_expert);
		OptionDetailPopup expert = (OptionDetailPopup) ShadowDialog.getLatestDialog();
		expert.findViewById(R.id.popup_option_detail_accept).performClick();
		assertTrue(Options.isExpertModeEnabled());
		// Switching expert off asks nothing, so the latest dialog is still the popup that was
		// accepted.
		tapSwitch(options, R.id.opt_line_expert);
		assertFalse(Options.isExpertModeEnabled());
		assertFalse(switchOf(options, R.id.opt_line_expert).isChecked());
		assertEquals(expert, ShadowDialog.getLatestDialog());
	}

	@Test
	public void vegasResetAsksFirstAndPrivacyAndVersionAreShown() {
		LobbyActivity lobby = AppStart.lobby();
		StatsManager stats = ((SolitaireApplication) lobby.getApplication()).getStatsManager();
		// Seeds both Vegas files, one card and three cards, with a running score of -52 and a
		// save, plus a normal one-card save that the reset must leave in place.
		for (boolean oneCard : new boolean[] {true, false}) {
			stats.getModeFile(lobby, true, oneCard).edit().putInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, -52).commit();
			FileManager.writeToFile("{}", lobby, oneCard ? "vegas1Save" : "vegas3Save");
		}
		FileManager.writeToFile("{}", lobby, "normal1Save");
		OptionsActivity options = openOptions(lobby).get();

		assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) options.findViewById(R.id.version_textview)).getText().toString());
		// The privacy row starts a VIEW intent for the policy page.
		options.findViewById(R.id.opt_privacy_policy).performClick();
		Intent privacy = shadowOf(options).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("https://legal.example/privacypolicy/", privacy.getDataString());

		options.findViewById(R.id.opt_reinit_vegas).performClick();
		// Answering the first reset with the minor button leaves the score and the save untouched.
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_minor_button).performClick();
		assertEquals(-52, stats.getModeFile(lobby, true, true).getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 0));
		assertTrue(FileManager.hasSave(lobby, true, true));

		options.findViewById(R.id.opt_reinit_vegas).performClick();
		ClassicPopup ask = (ClassicPopup) ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.popup_classic_main_button).performClick();
		for (boolean oneCard : new boolean[] {true, false}) {
			// Read with default -1, so the test fails unless the key is written as 0, not merely
			// removed.
			assertEquals(0, stats.getModeFile(lobby, true, oneCard).getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, -1));
			assertFalse(FileManager.hasSave(lobby, true, oneCard));
		}
		// The normal save survives, so the reset touches the Vegas files only.
		assertTrue(FileManager.hasSave(lobby, false, true));
	}

	/** A switch set by the code, not by a finger and not let through by the flag, goes back. */
	@Test
	public void aSwitchSetWithoutATapGoesBack() {
		OptionsActivity options = openOptions(AppStart.lobby()).get();
		((OptionLine) options.findViewById(R.id.opt_line_relax)).setSwitch(true);
		((OptionLine) options.findViewById(R.id.opt_line_music)).setSwitch(false);
		assertFalse(switchOf(options, R.id.opt_line_relax).isChecked());
		assertTrue(switchOf(options, R.id.opt_line_music).isChecked());
	}

	/** Android restores a stopped process on this screen, with no lobby that made the Play Games client. */
	@Test
	public void thePlayGamesRowOnARestoredScreenDoesNotCrash() {
		// Built directly, so no lobby ran before it and none made the Play Games client.
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		options.findViewById(R.id.opt_line_playstore).performClick();
		// Not finishing means the screen kept running after the click.
		assertFalse(options.isFinishing());
	}

	private static ActivityController<OptionsActivity> openOptions(LobbyActivity lobby) {
		// Cleared before each opening so the options click is not held back by a pending daily
		// challenge popup.
		LobbyActivity.setIsAlreadyCalled(false);
		lobby.findViewById(R.id.lobby_options_button).performClick();
		return AppStart.open(lobby, OptionsActivity.class);
	}

	private static CompoundButton switchOf(OptionsActivity options, int row) {
		// Each row holds its own switch under the shared id option_line_switch.
		return options.findViewById(row).findViewById(R.id.option_line_switch);
	}

	/** A finger's tap on the row's switch (pressed, released, clicked). */
	private static void tapSwitch(OptionsActivity options, int row) {
		View view = switchOf(options, row);
		long now = SystemClock.uptimeMillis();
		// The centre point keeps both events inside the view's bounds, so the down and up pair
		// counts as a click.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events share the down time; the up comes 50 ms later, as a short tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the click's listeners run and any popup show before the caller looks for it.
		AppStart.idle(500);
	}

	private static int left(View view) {
		// getLocationOnScreen fills x then y, so index 0 is the left edge.
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at[0];
	}
}
