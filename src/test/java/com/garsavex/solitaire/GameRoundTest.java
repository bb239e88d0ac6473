package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.solitaire.game.Action;
import com.garsavex.solitaire.game.BoardColumn;
import com.garsavex.solitaire.game.Card;
import com.garsavex.solitaire.game.CardView;
import com.garsavex.solitaire.game.GameManager;
import com.garsavex.solitaire.options.OptionLine;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.popups.LostGamePopup;
import com.garsavex.solitaire.popups.NewRatePopup;
import com.garsavex.solitaire.popups.WonGamePopup;
import com.garsavex.solitaire.saves.FileManager;
import com.garsavex.solitaire.saves.GameSave;
import com.garsavex.solitaire.stats.StatsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/** Hint and lost popup (J6), fast finish and win (J7), new game and restart (J8), save and resume (J9), statistics (J12). */
@RunWith(RobolectricTestRunner.class)
public class GameRoundTest {

	private ActivityController<LobbyActivity> lobby;

	@Before
	public void freshProcess() {
		// As in a new process (earlier tests in this JVM may have changed them); frames come only as the clock
		// advances, so animations take their time.
		MainActivity.isFirstPlay = true;
		MainActivity.restartFirstMove = false;
		MainActivity.timerStopByLostPopup = false;
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void hintShowsAMoveAndCostsTenTimesTheMultiplier() {
		startLobby();
		save(";;;21/0,11/1;;;", "31", "", "0;0;0;0", 500, 2, 600000);
		MainActivity game = play(true).get();
		CardView ace = view(game, top(game, 3));
		Point from = ace.getFrom();
		Point foundation = game.getGameManager().getIgpo().getStackPoints()[0];

		game.findViewById(R.id.ingame_button_hint).performClick();
		assertTrue(game.isInterfaceLocked());
		run(300);
		assertEquals(foundation.x, ace.getTranslationX(), 1);
		assertEquals(foundation.y, ace.getTranslationY(), 1);
		run(500);
		assertEquals(from.x, ace.getTranslationX(), 1);
		assertEquals(from.y, ace.getTranslationY(), 1);
		assertFalse(game.isInterfaceLocked());
		assertEquals("480", ((TextView) game.findViewById(R.id.score_amount)).getText().toString());
		assertEquals(";;;21/0,11/1;;;", game.getGameManager().getBoard().getState());
	}

	/** The last move leaves nothing to play: the lost popup opens; continue, then hint brings it back; restart deals game 1 again. */
	@Test
	public void noMoveLeftOpensTheLostPopupWhoseRestartDealsTheSameGameAgain() {
		startLobby();
		save(LOSING_BOARD, "", "44", "0;0;0;0", 300, 1, 60000);
		ActivityController<GameActivityPort> controller = play(true);
		MainActivity game = controller.get();
		tap(view(game, game.getGameManager().getHeap().getUsableVisibleCard()));
		run(400);
		assertEquals("12/0,51/1,44/1", game.getGameManager().getBoard().getState().split(";")[0]);
		Dialog lost = ShadowDialog.getLatestDialog();
		assertTrue(lost instanceof LostGamePopup);
		click(lost, R.id.popup_lost_game_btn_continue);
		assertFalse(lost.isShowing());
		assertFalse(game.isFinishing());

		game.findViewById(R.id.ingame_button_hint).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotEquals(lost, again);
		assertTrue(again instanceof LostGamePopup);
		click(again, R.id.popup_lost_game_btn_restart);
		assertTrue(game.isFinishing());
		MainActivity restarted = open(game).get();
		assertEquals(1, restarted.getGameManager().getGameId());
		assertTrue(restarted.getGameManager().getBoard().getState().startsWith("133/1;104/0,113/1;"));
		assertEquals(24, restarted.getGameManager().getHeapCount());
	}

	/** Leaving while the lost popup is open saves the time played, not the time since the device started. */
	@Test
	public void leavingAtTheLostPopupSavesThePlayedTime() {
		startLobby();
		AppStart.idle(600000);
		save(LOSING_BOARD, "", "44", "0;0;0;0", 300, 1, 0);
		ActivityController<GameActivityPort> game = play(true);
		tap(view(game.get(), game.get().getGameManager().getHeap().getUsableVisibleCard()));
		run(400);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LostGamePopup);
		game.pause().stop();
		long time = FileManager.readSave(game.get(), false, true).getTime();
		assertTrue("saved time " + time, time >= 400 && time < 1000);
	}

	/** Draw 3: the stock's third card plays, so hint shows the stock instead of the lost popup. */
	@Test
	public void drawThreeHintFindsTheThirdCardOfTheStock() {
		MainActivity game = drawThreeHintShowsTheStock("44;92;93", "");
		tap(view(game, game.getGameManager().getHeap().getHeapDeck().get(2)));
		run(400);
		tap(view(game, game.getGameManager().getHeap().getUsableVisibleCard()));
		run(400);
		assertEquals("12/0,51/1,44/1", game.getGameManager().getBoard().getState().split(";")[0]);
	}

	/** Draw 3: the next pass deals the waste from its bottom, then the stock, so its first three bring the ace up. */
	@Test
	public void drawThreeHintLooksAtTheNextPassInTheOrderItIsDealt() {
		MainActivity game = drawThreeHintShowsTheStock("104;132", "124;24;11;114");
		CardView stock = view(game, game.getGameManager().getHeap().getHeapDeck().get(1));
		float x = stock.getX() + stock.getWidth() / 2f, y = stock.getY() + stock.getHeight() / 2f;
		for (int draw = 0; draw < 3; draw++) { // draw, recycle, draw: Q 2 A with the ace on top
			tapAt((ViewGroup) stock.getParent(), x, y);
			run(600);
		}
		tap(view(game, game.getGameManager().getHeap().getUsableVisibleCard()));
		run(400);
		assertTrue(game.getGameManager().getStack().getState().contains("11"));
	}

	/** A draw-3 save of the losing board with that stock and waste; hint must show the stock's top card, with no lost popup. */
	private MainActivity drawThreeHintShowsTheStock(String deck, String waste) {
		startLobby();
		lobby.get().findViewById(R.id.lobby_switch_cards).performClick();
		FileManager.writeSave(lobby.get(), new GameSave(LOSING_BOARD, deck, waste, "0;0;0;0", 1, 300, 0, 1, 60000,
				false, false, 0, 0, 0, -1, new ArrayList<Action>()));
		MainActivity game = play(true).get();
		Dialog before = ShadowDialog.getLatestDialog();
		CardView stock = view(game, game.getGameManager().getHeap().getHeapDeck().get(game.getGameManager().getHeap().getHeapDeckCount() - 1));
		game.findViewById(R.id.ingame_button_hint).performClick();
		run(160);
		assertTrue(stock.getScaleX() > 1);
		assertEquals(before, ShadowDialog.getLatestDialog());
		run(600);
		return game;
	}

	/** Dragging the last movable card to its place opens the lost popup as a tap does. */
	@Test
	public void droppingTheLastMovableCardOpensTheLostPopup() {
		startLobby();
		save(LOSING_BOARD, "", "44", "0;0;0;0", 300, 1, 60000);
		MainActivity game = play(true).get();
		CardView four = view(game, game.getGameManager().getHeap().getUsableVisibleCard());
		CardView five = view(game, top(game, 0));
		drag(four, five.getX() + five.getWidth() / 2f, five.getY() + five.getHeight() / 2f);
		assertEquals("12/0,51/1,44/1", game.getGameManager().getBoard().getState().split(";")[0]);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LostGamePopup);
	}

	/** Dragging a column's last card onto its foundation, with nothing left to play after it, opens the lost popup too. */
	@Test
	public void droppingAColumnsLastCardOnItsFoundationOpensTheLostPopup() {
		startLobby();
		save("51/1;22/0,71/1;32/0,81/1;42/0,91/1;52/0,101/1;62/0,53/1;72/0,63/1", "", "", "41;0;0;0", 300, 1, 60000);
		MainActivity game = play(true).get();
		CardView five = view(game, top(game, 0));
		Point hearts = game.getGameManager().getIgpo().getStackPoints()[0];
		drag(five, hearts.x + five.getWidth() / 2f, hearts.y + five.getHeight() / 2f);
		assertEquals("51", game.getGameManager().getStack().getState().split(";")[0]);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LostGamePopup);
	}

	/** Hint with no move left: the lost popup's new game deals a fresh game. */
	@Test
	public void lostPopupNewGameDealsAFreshGame() {
		startLobby();
		save(LOSING_BOARD, "", "", "0;0;0;0", 300, 1, 60000);
		MainActivity game = play(true).get();
		game.findViewById(R.id.ingame_button_hint).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.popup_lost_game_btn_newgame);
		assertTrue(game.isFinishing());
		MainActivity fresh = open(game).get();
		assertTrue(fresh.getIntent().getBooleanExtra("newGame", false));
		assertEquals(24, fresh.getGameManager().getHeapCount());
		assertEquals(0, fresh.getGameManager().getScoreManager().getScore());
	}

	/** Last cards: a tap finishes the game by itself, the win is counted, the animation is skipped for good, the won popup shares and deals on. */
	@Test
	public void fastFinishWinsCountsTheGameAndShowsTheWinAnimationAndPopup() {
		startLobby();
		MainActivity game = win(1).get();
		assertTrue(game.getGameManager().checkIfWon());
		assertFalse(game.findViewById(R.id.ingame_button_new_game).isEnabled());
		SharedPreferences stats = game.getSharedPreferences("stats_N_1", Context.MODE_PRIVATE);
		assertEquals(1, stats.getInt("allGames", 0));
		assertEquals(1, stats.getInt("allWonGames", 0));
		assertEquals(game.getGameManager().getScoreManager().getScore(), stats.getInt("bestScore", 0));
		assertFalse(FileManager.hasSave(game, false, true));

		assertNotNull(game.findViewById(R.id.won_game_layout));
		skip(game, R.id.won_game_button_skip_forever);
		assertTrue(Options.areAnimSkipped());
		assertTrue(game.getSharedPreferences("rules", Context.MODE_PRIVATE).getString("settings", "").contains("\"skipAnims\":true"));

		Dialog won = wonPopup();
		ShadowLog.clear();
		click(won, R.id.popup_won_game_btn_facebook);
		assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("score of " + game.getGameManager().getScoreManager().getScore()));
		click(won, R.id.popup_won_game_btn_newgame);
		assertTrue(game.isFinishing());
		MainActivity next = open(game).get();
		assertEquals(2, next.getGameManager().getMultiplier());
		assertEquals(1, stats.getInt("allGames", 0));
	}

	/** Skip ends the animation once; restart from the won popup deals the same game, counted once. */
	@Test
	public void wonPopupRestartDealsTheSameGameWithoutCountingItTwice() {
		startLobby();
		MainActivity game = win(3).get();
		skip(game, R.id.won_game_button_skip);
		assertFalse(Options.areAnimSkipped());
		click(wonPopup(), R.id.popup_won_game_btn_restart);
		MainActivity again = open(game).get();
		assertEquals(1, again.getGameManager().getGameId());
		assertEquals(3, again.getGameManager().getMultiplier());
		assertTrue(again.getGameManager().getBoard().getState().startsWith("133/1;104/0,113/1;"));
		SharedPreferences stats = game.getSharedPreferences("stats_N_1", Context.MODE_PRIVATE);
		assertEquals(1, stats.getInt("allGames", 0));
		assertEquals(1, stats.getInt("allWonGames", 0));
	}

	/** Restart asks first (no keeps the game), then deals the same game unsaved; new game asks, then deals another. */
	@Test
	public void restartAndNewGameButtonsAskThenDealAgain() {
		startLobby();
		ActivityController<GameActivityPort> first = play(null);
		MainActivity game = first.get();
		GameManager dealt = game.getGameManager();
		String board = dealt.getBoard().getState(), deck = dealt.getHeap().getDeckState();
		tap(view(game, dealt.getHeap().getHeapDeck().get(dealt.getHeapCount() - 1)));
		run(400);
		assertEquals("1", ((TextView) game.findViewById(R.id.moves_amount)).getText().toString());

		game.findViewById(R.id.ingame_button_restart).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.popup_classic_minor_button);
		assertFalse(game.isFinishing());
		game.findViewById(R.id.ingame_button_restart).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.popup_classic_main_button);
		assertTrue(game.isFinishing());
		first.pause().stop().destroy();
		assertFalse(FileManager.hasSave(game, false, true));
		MainActivity restarted = open(game).get();
		assertEquals(dealt.getGameId(), restarted.getGameManager().getGameId());
		assertEquals(board, restarted.getGameManager().getBoard().getState());
		assertEquals(deck, restarted.getGameManager().getHeap().getDeckState());
		assertEquals("0", ((TextView) restarted.findViewById(R.id.moves_amount)).getText().toString());

		restarted.findViewById(R.id.ingame_button_new_game).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ClassicPopup);
		click(ShadowDialog.getLatestDialog(), R.id.popup_classic_main_button);
		assertTrue(restarted.isFinishing());
		MainActivity next = open(restarted).get();
		assertEquals(-1, next.getIntent().getIntExtra("gameID", 0));
		assertTrue(next.getIntent().getBooleanExtra("newGame", false));
		assertEquals(24, next.getGameManager().getHeapCount());
		assertEquals(0, next.getGameManager().getHistory().getActions().size());
	}

	/** Leaving saves the game; Play asks, and continue brings back board, score, moves, time and history. */
	@Test
	public void leavingSavesTheGameAndContinueRestoresIt() {
		startLobby();
		save(LOSING_BOARD, "31;41", "", "0;0;0;0", 700, 1, 100000);
		ActivityController<GameActivityPort> first = play(true);
		MainActivity game = first.get();
		tap(view(game, game.getGameManager().getHeap().getHeapDeck().get(1)));
		run(400);
		AppStart.idle(4600);
		leave(first);

		MainActivity resumed = play(true).get();
		GameManager restored = resumed.getGameManager();
		assertEquals(LOSING_BOARD, restored.getBoard().getState());
		assertEquals("31", restored.getHeap().getDeckState());
		assertEquals("41", restored.getHeap().getVisibleState());
		assertEquals("700", ((TextView) resumed.findViewById(R.id.score_amount)).getText().toString());
		assertEquals("1", ((TextView) resumed.findViewById(R.id.moves_amount)).getText().toString());
		assertEquals("01:45", ((TextView) resumed.findViewById(R.id.time_amount)).getText().toString());
		resumed.findViewById(R.id.ingame_button_undo).performClick();
		run(400);
		assertEquals("31;41", restored.getHeap().getDeckState());
		assertEquals("", restored.getHeap().getVisibleState());
	}

	/** Refusing to continue counts the saved game as played, erases it and deals a new one. */
	@Test
	public void refusingTheSavedGameCountsItAndErasesIt() {
		startLobby();
		save(LOSING_BOARD, "31;41", "", "0;0;0;0", 300, 1, 60000);
		lobby.get().findViewById(R.id.lobby_play_button).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.popup_classic_minor_button);
		assertFalse(FileManager.hasSave(lobby.get(), false, true));
		SharedPreferences stats = lobby.get().getSharedPreferences("stats_N_1", Context.MODE_PRIVATE);
		assertEquals(1, stats.getInt("allGames", 0));
		assertEquals(0, stats.getInt("allWonGames", 0));
		assertEquals(60000, stats.getLong("gameTime", 0));
		MainActivity fresh = open(lobby.get()).get();
		assertEquals(24, fresh.getGameManager().getHeapCount());
		assertEquals(0, fresh.getGameManager().getHistory().getActions().size());
	}

	/** A won normal 1-card game and a refused Vegas 3-card save show on their pages of the statistics screen. */
	@Test
	public void statisticsScreenShowsThePlayedGamesOnTheirPages() {
		startLobby();
		ActivityController<GameActivityPort> won = win(1);
		int score = won.get().getGameManager().getScoreManager().getScore();
		skip(won.get(), R.id.won_game_button_skip);
		click(wonPopup(), R.id.popup_won_game_btn_menu);
		assertTrue(won.get().isFinishing());
		won.pause().stop().destroy();
		lobby.resume();

		lobby.get().findViewById(R.id.lobby_switch_mode).performClick();
		lobby.get().findViewById(R.id.lobby_switch_cards).performClick();
		FileManager.writeSave(lobby.get(), new GameSave(LOSING_BOARD, "", "", "0;0;0;0", 7, -30, 4, 1, 90000,
				true, false, 0, 0, 0, 2, new ArrayList<Action>()));
		lobby.get().findViewById(R.id.lobby_play_button).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.popup_classic_minor_button);
		shadowOf(lobby.get()).getNextStartedActivity();

		lobby.get().findViewById(R.id.lobby_options_button).performClick();
		Activity options = Robolectric.buildActivity(OptionsActivity.class, shadowOf(lobby.get()).getNextStartedActivity()).setup().get();
		View row = withText(options.getWindow().getDecorView(), options.getString(R.string.layout_statistics));
		while (!(row instanceof OptionLine))
			row = (View) row.getParent();
		row.performClick();
		Intent intent = shadowOf(options).getNextStartedActivity();
		assertEquals(StatsActivity.class.getName(), intent.getComponent().getClassName());
		StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
		run(200);

		assertEquals("Normal - 1 card", text(stats, null, R.id.stats_page_title));
		assertEquals("1 (100%)", text(stats, page(stats, 0), R.id.stats_won_count));
		assertEquals(String.valueOf(score), text(stats, page(stats, 0), R.id.stats_best_score_count));
		for (int p = 1; p <= 3; p++) {
			stats.findViewById(R.id.stats_arrow_right).performClick();
			run(500);
			assertEquals(p == 3 ? View.GONE : View.VISIBLE, page(stats, p).findViewById(R.id.stats_overlay_no_game).getVisibility());
		}
		assertEquals("Vegas - 3 cards", text(stats, null, R.id.stats_page_title));
		View vegas = page(stats, 3);
		assertEquals("0 (0%)", text(stats, vegas, R.id.stats_won_count));
		assertEquals("1 (100%)", text(stats, vegas, R.id.stats_loss_count));
		assertEquals("-30", text(stats, vegas.findViewById(R.id.stats_row_vegas_score), R.id.stat_row_value));
	}

	/** The older save's statistics ("ScoreManagerSave") are imported at start, each from its own key. */
	@Test
	public void statisticsOfTheOlderSaveComeInFromTheirOwnKeys() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("ScoreManagerSave", Context.MODE_PRIVATE).edit().putInt("TotalGamesNormalThreeCards", 40)
				.putLong("TotalTimeThreeCards", 3600000).putLong("BestTimeThreeCards", 185000)
				.putLong("TotalTimeVegasOneCard", 7200000).putLong("BestTimeVegasOneCard", 95000)
				.putLong("TotalTimeVegasThreeCards", 5400000).putLong("BestTimeVegasThreeCards", 120000)
				.putInt("BestMoveNormalThreeCards", 88).putInt("WorstMoveNormalThreeCards", 212)
				.putInt("BestScoreNormalThreeCards", 4100).putInt("WorstScoreNormalThreeCards", 350).commit();
		new StatsManager(app); // as SolitaireApplication does at start
		SharedPreferences three = app.getSharedPreferences("stats_N_3", Context.MODE_PRIVATE);
		assertEquals(3600000, three.getLong("gameTime", 0));
		assertEquals(185000, three.getLong("bestTime", 0));
		assertEquals(88, three.getInt("bestMoves", 0));
		assertEquals(212, three.getInt("worstMoves", 0));
		assertEquals(7200000, app.getSharedPreferences("stats_V_1", Context.MODE_PRIVATE).getLong("gameTime", 0));
		assertEquals(5400000, app.getSharedPreferences("stats_V_3", Context.MODE_PRIVATE).getLong("gameTime", 0));
	}

	/** The older save's modes with no win leave no best time or moves, so the first win sets them. */
	@Test
	public void aWinAfterTheOlderSaveWithNoWinSetsTheBestTimeAndMoves() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("ScoreManagerSave", Context.MODE_PRIVATE).edit().putInt("TotalGamesNormalOneCard", 5).commit();
		new StatsManager(app);
		startLobby();
		MainActivity game = win(1).get();
		skip(game, R.id.won_game_button_skip);
		SharedPreferences stats = game.getSharedPreferences("stats_N_1", Context.MODE_PRIVATE);
		assertEquals(6, stats.getInt("allGames", 0));
		assertTrue(stats.getLong("bestTime", 0) >= 120000);
		assertTrue(stats.getInt("bestMoves", 0) > 0);
	}

	// ---- helpers: the app as a user drives it ----

	private static View page(StatsActivity stats, int position) {
		return stats.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.stats_container + ":" + position).getView();
	}

	private static String text(Activity activity, View in, int id) {
		return ((TextView) (in == null ? activity.findViewById(id) : in.findViewById(id))).getText().toString();
	}

	private static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** After a first win the rate popup comes first; closing it shows the won popup. */
	private static Dialog wonPopup() {
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof NewRatePopup);
		click(rate, R.id.popup_rate_new_btn_close);
		Dialog won = ShadowDialog.getLatestDialog();
		assertTrue(won instanceof WonGamePopup);
		return won;
	}

	/** WonAnimation draws on a java.util.Timer thread, which posts its end to the main looper. */
	private static void waitForTimer() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		AppStart.idle(20);
	}

	/** Red cards face up on face-down ones: only the black four in the waste can still move. */
	private static final String LOSING_BOARD = "12/0,51/1;22/0,61/1;32/0,71/1;42/0,81/1;52/0,91/1;62/0,53/1;72/0,63/1";

	private LobbyActivity startLobby() {
		SplashscreenActivity splash = AppStart.splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		AppStart.idle(1000);
		lobby = Robolectric.buildActivity(LobbyActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		AppStart.idle(100);
		Dialog features = ShadowDialog.getLatestDialog();
		if (features != null)
			features.dismiss();
		return lobby.get();
	}

	/** Play in the lobby; with a save, answers its "continue?" popup. */
	private ActivityController<GameActivityPort> play(Boolean continueSave) {
		lobby.get().findViewById(R.id.lobby_play_button).performClick();
		if (continueSave != null)
			click(ShadowDialog.getLatestDialog(), continueSave ? R.id.popup_classic_main_button : R.id.popup_classic_minor_button);
		lobby.pause();
		return open(lobby.get());
	}

	/** The game screen that {@code from} started last. */
	private static ActivityController<GameActivityPort> open(Activity from) {
		ActivityController<GameActivityPort> game = AppStart.open(from, GameActivityPort.class);
		run(500);
		return game;
	}

	/** Back from the game to the lobby, as Android runs it. */
	private void leave(ActivityController<GameActivityPort> game) {
		game.get().onBackPressed();
		assertTrue(game.get().isFinishing());
		game.pause().stop().destroy();
		lobby.resume();
	}

	/** Lets time pass frame by frame, so that animations run as on a device. */
	private static void run(long millis) {
		for (long t = 0; t < millis; t += 16)
			AppStart.idle(16);
	}

	/** A normal draw-1 save of game 1, as the game screen writes it when left. */
	private static void save(String board, String deck, String waste, String stacks, int score, int multiplier, long time) {
		FileManager.writeSave(RuntimeEnvironment.getApplication(), new GameSave(board, deck, waste, stacks, 1, score, 0, multiplier, time,
				false, true, 0, 0, 0, -1, new ArrayList<Action>()));
	}

	/** Continues a save where all but two spades are on the foundations and taps the queen: the game finishes by itself. */
	private ActivityController<GameActivityPort> win(int multiplier) {
		save("124/1;134/1;;;;;", "", "", "131;132;133;114", 1000, multiplier, 120000);
		ActivityController<GameActivityPort> game = play(true);
		tap(view(game.get(), top(game.get(), 0)));
		run(800);
		return game;
	}

	/** Skip (or never again) on the win animation, then wait until its timer thread has ended it. */
	private static void skip(MainActivity game, int button) {
		game.findViewById(button).performClick();
		for (int i = 0; i < 250 && game.findViewById(R.id.won_game_layout) != null; i++)
			waitForTimer();
		assertNull(game.findViewById(R.id.won_game_layout));
	}

	private static void click(Dialog dialog, int id) {
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		AppStart.idle(100);
	}

	private static Card top(MainActivity game, int column) {
		BoardColumn c = game.getGameManager().getBoard().getColumns()[column];
		return c.get(c.size() - 1);
	}

	private static CardView view(MainActivity game, Card card) {
		ViewGroup layer = (ViewGroup) game.findViewById(R.id.activity_main);
		for (int i = 0; i < layer.getChildCount(); i++)
			if (layer.getChildAt(i) instanceof CardView && ((CardView) layer.getChildAt(i)).getCard() == card)
				return (CardView) layer.getChildAt(i);
		throw new AssertionError("no view for " + card.getString(true));
	}

	/** A finger down and up on the card, on the board layer, less than 10 dp apart. */
	private static void tap(CardView card) {
		tapAt((ViewGroup) card.getParent(), card.getX() + card.getWidth() / 2f, card.getY() + card.getHeight() / 2f);
	}

	/** A finger from the card's middle to (toX, toY) on the board layer, in ten steps. */
	private static void drag(CardView card, float toX, float toY) {
		ViewGroup layer = (ViewGroup) card.getParent();
		float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, toY, 0));
		run(400);
	}

	private static void tapAt(ViewGroup layer, float x, float y) {
		long t = SystemClock.uptimeMillis();
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x + 2, y, 0));
	}
}
