/*
 * Exercises the daily challenge from the lobby. It covers the calendar popup and its month paging,
 * playing and continuing today's deal, winning it for a star and a gift, the stars surviving a new
 * application start, and the trophy room count. Other days are marked won directly in Realm
 * through DailyChallengeDBHelper, and today's save is written there too. Lobby, game and trophy
 * activities are driven through their controllers: the lobby is paused while another activity runs
 * and restarted on return. Popups are found as added fragments or as the latest dialog.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.solitaire.appearance.AppearanceDictionnary.DesignType;
import com.garsavex.solitaire.dailychallenge.DCCalendar;
import com.garsavex.solitaire.dailychallenge.DailyChallengeDBHelper;
import com.garsavex.solitaire.dailychallenge.DayButton;
import com.garsavex.solitaire.game.Action;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.popups.GiftWinPopup;
import com.garsavex.solitaire.popups.NewDailyChallengePopup;
import com.garsavex.solitaire.popups.NewRatePopup;
import com.garsavex.solitaire.popups.WonGamePopup;
import com.garsavex.solitaire.saves.GameSave;
import com.garsavex.solitaire.trophyroom.TrophyContainer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

/** J13: the daily challenge calendar, its deals, stars, gifts and trophy room. */
@RunWith(RobolectricTestRunner.class)
public class DailyChallengeTest {

	/**
	 * The date fields come from the clock when the test instance is built; month is zero-based as
	 * Calendar gives it, and days is the current month's length, e.g. 30 for April.
	 */
	private final Calendar today = Calendar.getInstance();
	private final int year = today.get(Calendar.YEAR);
	private final int month = today.get(Calendar.MONTH);
	private final int day = today.get(Calendar.DAY_OF_MONTH);
	private final int days = today.getActualMaximum(Calendar.DAY_OF_MONTH);

	/**
	 * Static lobby state outlives one test's activities, so it is reset before each test, and
	 * touch mode is set as on a device that is being tapped.
	 */
	@Before
	public void noPopupPending() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		LobbyActivity.setIsAlreadyCalled(false);
		ReflectionHelpers.setStaticField(LobbyActivity.class, "hasToShowDCPopup", false);
		ReflectionHelpers.setStaticField(LobbyActivity.class, "isShowingGiftWinPopup", false);
		LobbyActivity.setType(-1);
	}

	@Test
	public void calendarPlaysTodaysDealAndContinuesItAfterLeaving() {
		ActivityController<LobbyActivity> lobby = lobby();
		View popup = openCalendar(lobby.get());
		assertEquals(monthName(month), text(popup, R.id.popup_dc_month_and_year));
		// No day won yet gives 0 stars out of the month's day count.
		assertEquals("0/" + days, text(popup, R.id.dc_gift_bar_nb_stars));
		assertTrue(dayButton(popup, month, day).selected);
		assertEquals("Play", text(popup, R.id.popup_dc_play_button));

		popup.findViewById(R.id.popup_dc_left_arrow).performClick();
		AppStart.idle(1000);
		// Math.max keeps month 0 at 0: in January the left arrow is taken not to move the page, so
		// today stays selected, which is why play is expected enabled only when month is 0.
		int shown = Math.max(month - 1, 0);
		assertEquals(monthName(shown), text(popup, R.id.popup_dc_month_and_year));
		assertEquals("0/" + DailyChallengeDBHelper.getNumberOfDayForMonth(year, shown), text(popup, R.id.dc_gift_bar_nb_stars));
		assertEquals("a new page clears the choice", month == 0, popup.findViewById(R.id.popup_dc_play_button).isEnabled());
		popup.findViewById(R.id.popup_dc_right_arrow).performClick();
		AppStart.idle(1000);
		// Back on the current month, today is picked again before playing.
		dayButton(popup, month, day).performClick();
		popup.findViewById(R.id.popup_dc_play_button).performClick();

		ActivityController<GameActivityPort> game = next(lobby, GameActivityPort.class);
		// Today's deal id is read from Realm, and the game must carry it both in its intent and in
		// its manager.
		int gameId = DailyChallengeDBHelper.getDay(Realm.getDefaultInstance(), year, month, day).getGameId();
		assertEquals(gameId, game.getIntent().getIntExtra("gameID", -1));
		// The dailyChallenge extra uses the zero-based month, e.g. year/0/day for a day in
		// January.
		assertEquals(year + "/" + month + "/" + day, game.getIntent().getStringExtra("dailyChallenge"));
		assertEquals(gameId, game.get().getGameManager().getGameId());
		// The board state string is kept to compare with the game that Continue reloads.
		String board = game.get().getGameManager().getBoard().getState();

		// Leaving mid-game keeps the progress, so the calendar then offers Continue and the new
		// game opens with loadGame set.
		leave(game, lobby);
		popup = calendar(lobby.get());
		assertTrue(dayButton(popup, month, day).selected);
		assertEquals("Continue", text(popup, R.id.popup_dc_play_button));
		popup.findViewById(R.id.popup_dc_play_button).performClick();
		game = next(lobby, GameActivityPort.class);
		assertTrue(game.getIntent().getBooleanExtra("loadGame", false));
		assertEquals(board, game.get().getGameManager().getBoard().getState());
	}

	@Test
	public void tenthWonDayGetsItsStarAndASmallGiftKeptAcrossStarts() {
		ActivityController<LobbyActivity> lobby = lobby();
		// Nine other days won plus today make ten stars, which must give one of the three small
		// gift types.
		prepareMonth(9);
		winToday(lobby);

		GiftWinPopup gift = gift(lobby.get());
		int type = gift.getArguments().getInt(GiftWinPopup.ARG_TYPE);
		assertTrue("small gift", type == GiftWinPopup.TYPE_BOARD_COLOR || type == GiftWinPopup.TYPE_BOARD_PATTERN || type == GiftWinPopup.TYPE_SOUND);
		// The gift's name must be stored as unlocked in the reward_unlocked preferences.
		assertTrue(lobby.get().getSharedPreferences("reward_unlocked", 0).getBoolean(gift.getArguments().getString(GiftWinPopup.ARG_NAME), false));
		gift.getView().findViewById(R.id.popup_won_gift_continue_button).performClick();
		AppStart.idle(500);
		View popup = calendar(lobby.get());
		assertStarred(popup, 10);
		popup.findViewById(R.id.popup_daily_challenge_btn_close).performClick();

		// The lobby is destroyed and a new Application is created on the same base context, so the
		// ten stars must come from storage, not memory.
		lobby.pause().stop().destroy();
		newAppStart();
		lobby = lobby();
		popup = openCalendar(lobby.get());
		assertStarred(popup, 10);

		popup.findViewById(R.id.popup_dc_btn_trophies).performClick();
		TrophyRoomActivity trophies = next(lobby, TrophyRoomActivity.class).get();
		List<TrophyContainer> months = new ArrayList<>();
		collect(trophies.getWindow().getDecorView(), TrophyContainer.class, months);
		// TrophyContainers are collected in view order, and the one at index month is taken as the
		// current month's.
		assertEquals("10", text(months.get(month), R.id.number_trophy_label));
		assertEquals("" + days, text(months.get(month), R.id.max_days_label));
	}

	@Test
	public void lastDayOfTheMonthGivesABigGiftToTryOut() {
		ActivityController<LobbyActivity> lobby = lobby();
		// With days - 1 other days won, today's win completes the month and must give a back or
		// front card gift.
		prepareMonth(days - 1);
		winToday(lobby);

		GiftWinPopup gift = gift(lobby.get());
		int type = gift.getArguments().getInt(GiftWinPopup.ARG_TYPE);
		String name = gift.getArguments().getString(GiftWinPopup.ARG_NAME);
		assertTrue("big gift", type == GiftWinPopup.TYPE_BACK_CARD || type == GiftWinPopup.TYPE_FRONT_CARD);
		// The try button must apply the gift's design to the live appearance profile and remove
		// the gift popup.
		gift.getView().findViewById(R.id.popup_won_gift_try_button).performClick();
		AppStart.idle(500);
		DesignType design = type == GiftWinPopup.TYPE_BACK_CARD ? DesignType.CARD_BACK : DesignType.CARD_FRONT;
		assertEquals(name, ((SolitaireApplication) lobby.get().getApplication()).getChosenAppearance().getChoice(design));
		assertFalse(gift.isAdded());
		// Pausing and resuming the lobby must bring the calendar back; it is closed so nothing
		// stays open.
		lobby.pause().resume();
		calendar(lobby.get()).findViewById(R.id.popup_daily_challenge_btn_close).performClick();
		AppStart.idle(500);
	}

	@Test
	public void aSoundAskedOfGiftsWithoutOneGivesNone() throws Exception {
		// A list holding only a colour gift makes giveSound look for a sound among gifts that have
		// none, and it must return null.
		Gift color = new Gift();
		color.setType("color");
		FutureTask<Gift> sound = new FutureTask<>(() -> GiftManager.giveSound(new ArrayList<>(List.of(color)), RuntimeEnvironment.getApplication()));
		Thread thread = new Thread(sound);
		// A daemon thread with a 5 s limit makes a giveSound that never returns fail by timeout
		// instead of hanging the run.
		thread.setDaemon(true);
		thread.start();
		assertNull(sound.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void threeGiftsShowTheSideGiftsToo() {
		// Three drawables are passed, and the left side gift's image must then hold a drawable.
		GiftWinPopup gift = GiftWinPopup.createPopup(GiftWinPopup.TYPE_BOARD_PATTERN, new int[] {R.drawable.background_pattern_cats,
				R.drawable.background_pattern_dune, R.drawable.background_pattern_floral});
		gift.showImmersive(lobby().get());
		ViewGroup left = gift.getView().findViewById(R.id.popup_win_gift_left_gift_layout);
		assertNotNull(((ImageView) left.getChildAt(0)).getDrawable());
	}

	/** Today's deal left one move before its end, and {@code finished} other days of the month won. */
	private void prepareMonth(int finished) {
		Realm realm = Realm.getDefaultInstance();
		DailyChallengeDBHelper.createYear(RuntimeEnvironment.getApplication(), realm, year);
		// d starts at 1 and skips today, counting finished down until that many days are won; e.g.
		// finished 9 with day 5 wins days 1 to 4 and 6 to 10.
		for (int d = 1; finished > 0; d++)
			if (d != day) {
				DailyChallengeDBHelper.winSave(realm, year, month, d);
				finished--;
			}
		DailyChallengeDBHelper.writeSave(realm, year, month, day, new GameSave("134/1;;;;;;", "", "", "131;132;133;124",
				1, 0, 51, 1, 60000L, false, true, 0, 0, 0, -1, new ArrayList<Action>()));
	}

	/** Continues today's deal from the calendar, plays its last card, skips the animation, goes back to the lobby. */
	private void winToday(ActivityController<LobbyActivity> lobby) {
		View popup = openCalendar(lobby.get());
		popup.findViewById(R.id.popup_dc_play_button).performClick();
		ActivityController<GameActivityPort> game = next(lobby, GameActivityPort.class);
		// Animations are skipped so the move and the win dialog complete within the idle.
		Options.skipAnims(true);
		// A down and up touch pair is dispatched on the first card of column 0, which must be the
		// move that wins.
		tap(game.get().getGameManager().getBoard().getColumns()[0].get(0).getView());
		AppStart.idle(1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A rate popup may come before the won popup; closing it makes the won popup the latest
		// dialog.
		if (dialog instanceof NewRatePopup) {
			dialog.findViewById(R.id.popup_rate_new_btn_close).performClick();
			AppStart.idle(500);
			dialog = ShadowDialog.getLatestDialog();
		}
		assertTrue(dialog instanceof WonGamePopup);
		// The menu button must finish the game, after which the game is ended and the lobby
		// brought back to the front.
		dialog.findViewById(R.id.popup_won_game_btn_menu).performClick();
		assertTrue(game.get().isFinishing());
		game.pause().stop().destroy();
		lobby.restart().resume();
		AppStart.idle(1000);
	}

	private void assertStarred(View popup, int stars) {
		assertEquals(DayButton.FINISHED, dayButton(popup, month, day).getState());
		// A finished day shows no number, so its text is empty.
		assertEquals("", dayButton(popup, month, day).getText().toString());
		assertEquals(stars + "/" + days, text(popup, R.id.dc_gift_bar_nb_stars));
	}

	/** A new process: a new Application reads what the last one stored. */
	private static void newAppStart() {
		// attach is called through reflection to give the new Application the current base
		// context, so onCreate reads the same stored data.
		Application app = new SolitaireApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
	}

	private static ActivityController<LobbyActivity> lobby() {
		SplashscreenActivity splash = AppStart.splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		AppStart.idle(1000);
		ActivityController<LobbyActivity> lobby = start(splash, LobbyActivity.class);
		// A features dialog may show when the lobby opens, and it is dismissed so it does not
		// cover the lobby's buttons.
		Dialog features = ShadowDialog.getLatestDialog();
		if (features != null)
			features.dismiss();
		return lobby;
	}

	private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
		ActivityController<T> controller = AppStart.open(from, type);
		// Together with the 100 ms idle in AppStart.open, this lets the new activity run for one
		// second.
		AppStart.idle(900);
		return controller;
	}

	private static <T extends Activity> ActivityController<T> next(ActivityController<LobbyActivity> lobby, Class<T> type) {
		// The lobby is paused and stopped first, as when another activity covers it, so its later
		// restart and resume run in lifecycle order.
		lobby.pause().stop();
		return start(lobby.get(), type);
	}

	/** Back from the game to the lobby, which comes to the front again. */
	private static void leave(ActivityController<? extends MainActivity> game, ActivityController<LobbyActivity> lobby) {
		game.get().onBackPressed();
		game.pause().stop().destroy();
		lobby.restart().resume();
		AppStart.idle(1000);
	}

	private static View openCalendar(LobbyActivity lobby) {
		lobby.findViewById(R.id.lobby_daily_challenge_button).performClick();
		AppStart.idle(1000);
		return calendar(lobby);
	}

	private static View calendar(Activity activity) {
		return shown(activity, NewDailyChallengePopup.class).getView();
	}

	private static GiftWinPopup gift(Activity activity) {
		return shown(activity, GiftWinPopup.class);
	}

	/**
	 * The last added fragment of the type is kept, so a removed popup still listed by the manager
	 * is ignored.
	 */
	private static <T extends Fragment> T shown(Activity activity, Class<T> type) {
		T found = null;
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (type.isInstance(fragment) && fragment.isAdded())
				found = type.cast(fragment);
		assertNotNull(type.getSimpleName() + " shown", found);
		return found;
	}

	private static DayButton dayButton(View popup, int month, int day) {
		List<DayButton> buttons = new ArrayList<>();
		// Each month page in the pager carries the tag "month" plus its zero-based month, and only
		// that page's buttons are searched.
		collect(popup.findViewById(R.id.popup_dc_view_pager).findViewWithTag("month" + month), DayButton.class, buttons);
		for (DayButton button : buttons)
			if (button.getDay() == day)
				return button;
		throw new AssertionError("no day " + day);
	}

	private static <T> void collect(View view, Class<T> type, List<T> into) {
		// A matching view is not searched further, so matches nested inside it are not collected.
		if (type.isInstance(view))
			into.add(type.cast(view));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, into);
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// A down at time t and an up 50 ms later, both at (5, 5) inside the view, make a short
		// tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private String monthName(int month) {
		Calendar first = Calendar.getInstance();
		first.set(year, month, 1);
		String name = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(first.getTime());
		// SimpleDateFormat can give a lowercase month name in some locales, so the first letter is
		// raised to match the header.
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
