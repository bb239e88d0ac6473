package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.solitaire.game.Card;
import com.garsavex.solitaire.game.CardView;
import com.garsavex.solitaire.game.Deck;
import com.garsavex.solitaire.game.GameManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

/**
 * The game screen as the lobby opens it: the deal (J3), play by taps and drags (J4) and undo (J5).
 * Deals 107 and 141 of assets/deals.db are replayed through the "gameID" extra, as a restart does.
 * Pile codes: 0 stock, 1 waste, 3..6 foundations, 7..13 columns; cards by their deal code
 * (value then suit 1 ♥ 2 ♣ 3 ♦ 4 ♠, "14" is the ace of spades).
 */
@RunWith(RobolectricTestRunner.class)
public class KlondikeGameTest {

	private MainActivity game;
	private ViewGroup layer;

	/** The statics a new process starts with, whatever tests ran before in this JVM. */
	@Before
	public void freshProcess() {
		MainActivity.isFirstPlay = true;
		MainActivity.restartFirstMove = false;
		MainActivity.timerStopByLostPopup = false;
		LobbyActivity.setIsAlreadyCalled(false);
	}

	@Test
	public void playDealsTheChosenModeFromTheDatabase() throws Exception {
		play(true, true, -1);
		GameManager manager = game.getGameManager();
		assertTrue(manager.getVegas());
		assertEquals(3, manager.getNbCardsType());
		SQLiteDatabase deals = SQLiteDatabase.openDatabase(game.getDatabasePath("deals.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor row = deals.rawQuery("SELECT deck, cards, mode, percent FROM games WHERE id = ?", new String[] {"" + manager.getGameId()});
		assertTrue(row.moveToFirst());
		assertEquals(3, row.getInt(1));
		assertEquals("vegas", row.getString(2));
		JSONObject range = ((SolitaireApplication) game.getApplication()).getConfigManager().getProfile()
				.getJSONObject("Games").getJSONObject("settings").getJSONObject("vegas_3").getJSONObject("default");
		assertTrue(row.getFloat(3) >= range.getInt("min") && row.getFloat(3) <= range.getInt("max"));
		String[] deck = row.getString(0).split(";");
		deals.close();

		assertEquals(52, cards().size());
		int k = 0;
		for (int column = 0; column < 7; column++) {
			float y = -1;
			for (int i = 0; i <= column; i++) {
				CardView card = card(deck[k++]);
				assertEquals(pile(7 + column).x, card.getTranslationX(), 0);
				assertTrue(card.getTranslationY() > y);
				y = card.getTranslationY();
				assertEquals(i == column, card.isRevealed());
			}
		}
		for (; k < 52; k++) {
			assertAt(card(deck[k]), pile(0));
			assertFalse(card(deck[k]).isRevealed());
		}
		assertToolbar("-52", "0");
		assertEquals("00:00", text(R.id.time_amount));
	}

	/** A configured completion range that holds no deal of the mode still deals one of that mode. */
	@Test
	public void aRangeWithNoDealOfTheModeStillDealsOne() throws Exception {
		((SolitaireApplication) RuntimeEnvironment.getApplication()).getConfigManager().getProfile().getJSONObject("Games")
				.getJSONObject("settings").getJSONObject("normal_3").getJSONObject("default").put("min", 96).put("max", 100);
		play(false, true, -1);
		assertEquals(3, game.getGameManager().getNbCardsType());
		assertEquals(52, cards().size());
	}

	/** A card's saved form with its reveal flag reads back as the same card, for a one-digit value too. */
	@Test
	public void aCardReadsBackItsOwnStringWithTheRevealFlag() {
		Card three = new Card(new Card(3, Card.HEART, true).getString(true), true);
		assertEquals(3, three.getValue());
		assertEquals(Card.HEART, three.getColor());
	}

	/** A deck with no list yet is empty, as its string says. */
	@Test
	public void aDeckWithoutItsListGivesAnEmptyString() {
		assertEquals("", new Deck().getString());
	}

	/** Clearing a card marked with a view that it no longer holds leaves it without one. */
	@Test
	public void clearingACardWhoseViewIsGoneLeavesItWithout() {
		Card card = new Card(3, Card.HEART, true);
		card.setCardView(null);
		card.clearCard();
		assertFalse(card.hasAView());
	}

	@Test
	public void tapsAndDragsMoveCardsWithScoreAndSounds() {
		play(false, false, 107);
		ShadowSoundPool sounds = shadowOf(((SolitaireApplication) game.getApplication()).getSoundManager().pool);
		tap(card("14")); // A♠ up, 7♠ turned, 10 × 100 in the first seconds
		assertAt(card("14"), pile(3));
		assertTrue(card("74").isRevealed());
		assertToolbar("1000", "1");
		assertTrue(sounds.wasResourcePlayed(R.raw.sound_reload));
		assertTrue(sounds.wasResourcePlayed(R.raw.sound_flip));

		drag(card("92"), 9); // 9♣ onto 10♥
		assertOn(card("92"), card("101"));
		drag(card("101"), 12); // the run 10♥ 9♣ onto J♠, 3♦ turned: 5 × 100
		assertOn(card("101"), card("114"));
		assertOn(card("92"), card("101"));
		assertTrue(card("33").isRevealed());
		assertToolbar("1500", "3");
		drag(card("132"), 7); // K♣ to the emptied column, 10♠ turned
		assertAt(card("132"), pile(7));
		assertToolbar("2000", "4");

		sounds.clearPlayed();
		tap(card("73")); // the stock gives 7♦, then Q♥, which a tap sends onto K♣
		assertAt(card("73"), pile(1));
		assertTrue(card("73").isRevealed());
		assertTrue(sounds.wasResourcePlayed(R.raw.sound_heap));
		tapAt(pile(0));
		tap(card("121"));
		assertOn(card("121"), card("132"));
		assertAt(card("73"), pile(1));
		assertToolbar("2500", "7");
		assertTrue(sounds.wasResourcePlayed(R.raw.sound_stocked));
	}

	@Test
	public void dropsAgainstTheRulesGoBack() {
		play(false, false, 141);
		tap(card("14")); // A♠ up
		refused(card("62"), 4); // 6♣ on an empty foundation
		refused(card("22"), 3); // 2♣ on A♠
		drag(card("11"), 10); // A♥ onto 2♠, 5♣ turned
		assertOn(card("11"), card("24"));
		refused(card("52"), 8); // 5♣ on 6♣
		refused(card("52"), 7); // 5♣ on J♦
		drag(card("113"), 12); // J♦ onto Q♣ empties the first column
		refused(card("62"), 7); // 6♣ in the empty column
		refused(card("24"), 3); // the run 2♠ A♥ on A♠
		assertOn(card("11"), card("24"));
		drag(card("11"), 4);
		assertAt(card("11"), pile(4));
		drag(card("24"), 3);
		assertAt(card("24"), pile(3));
		assertEquals("5", text(R.id.moves_amount));
	}

	@Test
	public void theStockDealsOneOrThreeAndIsDealtAgainAsTheModeAllows() {
		assertEquals(3, redeals(false, false));
		assertEquals(R.drawable.placeholder_arrows, stockSpot());
		assertEquals(0, redeals(true, false));
		assertEquals(R.drawable.placeholder_cross, stockSpot());
		assertEquals(2, redeals(true, true));
		assertEquals(R.drawable.placeholder_cross, stockSpot());
	}

	@Test
	public void normalPointsShrinkWithTimeAndVegasPaysFivePerFoundationCard() {
		play(false, false, 107);
		tap(card("14"));
		assertToolbar("1000", "1");
		AppStart.idle(10_000);
		for (int i = 0; i < 5; i++)
			tapAt(pile(0));
		tap(card("13")); // the fifth card of the stock, A♦, up: 10 × 98 ten seconds later
		assertToolbar("1980", "7");

		play(true, false, 107);
		tap(card("14"));
		assertToolbar("-47", "1");
		drag(card("92"), 9);
		assertToolbar("-47", "2");
		for (int i = 0; i < 5; i++)
			tapAt(pile(0));
		tap(card("13"));
		assertToolbar("-42", "8");
	}

	@Test
	public void undoPutsTheLastMoveBack() {
		play(false, false, 107);
		ShadowSoundPool sounds = shadowOf(((SolitaireApplication) game.getApplication()).getSoundManager().pool);
		Point ace = at(card("14"));
		tap(card("14"));
		undo();
		assertAt(card("14"), ace);
		assertFalse(card("74").isRevealed());
		assertToolbar("0", "1");
		assertTrue(sounds.wasResourcePlayed(R.raw.sound_undo));

		tap(card("14"));
		drag(card("92"), 9);
		Point ten = at(card("101")), nine = at(card("92"));
		drag(card("101"), 12);
		assertToolbar("1500", "4");
		undo(); // costs 10 × 100 and no move
		assertAt(card("101"), ten);
		assertAt(card("92"), nine);
		assertFalse(card("33").isRevealed());
		assertToolbar("500", "4");

		tapAt(pile(0));
		undo();
		assertAt(card("73"), pile(0));
		assertFalse(card("73").isRevealed());
	}

	@Test
	public void vegasUndoTakesBackFoundationPointsAndGivesTheRedealBack() {
		play(true, true, 107);
		Point nine = at(card("92"));
		tap(card("14"));
		undo();
		assertToolbar("-52", "1");
		drag(card("92"), 9);
		undo();
		assertAt(card("92"), nine);
		assertToolbar("-52", "2");

		for (int i = 0; i < 2 * 9; i++)
			tapAt(pile(0)); // the stock played through and dealt again twice: no third time
		assertEquals(R.drawable.placeholder_cross, stockSpot());
		undo();
		assertEquals(R.drawable.placeholder_arrows, stockSpot());
		assertAt(card("61"), pile(1));
		assertTrue(card("61").isRevealed());
		tapAt(pile(0));
		assertAt(card("73"), pile(0));
		assertEquals(R.drawable.placeholder_cross, stockSpot());
	}

	/** Plays the whole stock up to three times by tapping its spot; returns how often it was dealt again. */
	private int redeals(boolean vegas, boolean threeCards) {
		play(vegas, threeCards, 107);
		if (threeCards) {
			tapAt(pile(0));
			assertAt(card("81"), pile(1));
			assertTrue(card("121").getTranslationX() < pile(1).x && card("73").getTranslationX() < card("121").getTranslationX());
			assertTrue(card("81").isDraggable() && !card("121").isDraggable());
			undo();
		}
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < (threeCards ? 8 : 24); i++)
				tapAt(pile(0));
			assertAt(card("61"), pile(1));
			tapAt(pile(0));
			if (!at(card("61")).equals(pile(0)))
				return round;
			assertFalse(card("73").isRevealed());
		}
		return 3;
	}

	/** The lobby with its switches set, Play, then the game screen it asks for (on the given deal unless -1). */
	private void play(boolean vegas, boolean threeCards, int dealId) {
		LobbyActivity lobby = AppStart.lobby();
		CompoundButton mode = lobby.findViewById(R.id.lobby_switch_mode), cards = lobby.findViewById(R.id.lobby_switch_cards);
		if (mode.isChecked() != vegas)
			mode.performClick();
		if (cards.isChecked() != threeCards)
			cards.performClick();
		lobby.findViewById(R.id.lobby_play_button).performClick();
		Intent intent = shadowOf(lobby).getNextStartedActivity();
		if (dealId >= 0)
			intent.putExtra("gameID", dealId);
		game = Robolectric.buildActivity(GameActivityPort.class, intent).setup().get();
		AppStart.idle(100);
		layer = game.findViewById(R.id.activity_main);
	}

	private List<CardView> cards() {
		List<CardView> cards = new ArrayList<>();
		collect(layer, cards);
		return cards;
	}

	private static void collect(ViewGroup group, List<CardView> cards) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof CardView)
				cards.add((CardView) child);
			else if (child instanceof ViewGroup)
				collect((ViewGroup) child, cards);
		}
	}

	private CardView card(String code) {
		Card wanted = new Card(code, false);
		for (CardView view : cards())
			if (view.getCard().getValue() == wanted.getValue() && view.getCard().getColor() == wanted.getColor())
				return view;
		throw new AssertionError("no card " + code);
	}

	private Point pile(int code) {
		return game.getGameManager().getIgpo().getPointForInt(code);
	}

	private static Point at(View view) {
		return new Point((int) view.getTranslationX(), (int) view.getTranslationY());
	}

	private static void assertAt(View view, Point where) {
		assertEquals(where, at(view));
	}

	private static void assertOn(CardView card, CardView under) {
		assertEquals(under.getTranslationX(), card.getTranslationX(), 0);
		assertTrue(card.getTranslationY() > under.getTranslationY());
		assertTrue(card.isRevealed());
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private void assertToolbar(String score, String moves) {
		assertEquals(score, text(R.id.score_amount));
		assertEquals(moves, text(R.id.moves_amount));
	}

	private int stockSpot() {
		return shadowOf(((ImageView) game.findViewById(R.id.heap_deck_back)).getDrawable()).getCreatedFromResId();
	}

	private void undo() {
		game.findViewById(R.id.ingame_button_undo).performClick();
		AppStart.idle(300);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		layer.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tapAt(Point spot) {
		touch(MotionEvent.ACTION_DOWN, spot.x + 20, spot.y + 5);
		touch(MotionEvent.ACTION_UP, spot.x + 20, spot.y + 5);
		AppStart.idle(300);
	}

	/** A tap on the card's top edge, the part a card lying on it leaves visible. */
	private void tap(CardView card) {
		tapAt(at(card));
	}

	/** Drags the card (with the cards lying on it) by its top edge and lets it go over the pile. */
	private void drag(CardView card, int code) {
		Point from = at(card), to = pile(code);
		touch(MotionEvent.ACTION_DOWN, from.x + 20, from.y + 5);
		touch(MotionEvent.ACTION_MOVE, from.x + 40, from.y + 25);
		touch(MotionEvent.ACTION_MOVE, to.x + 20, to.y + 30);
		touch(MotionEvent.ACTION_UP, to.x + 20, to.y + 30);
		AppStart.idle(300);
	}

	private void refused(CardView card, int code) {
		Point from = at(card);
		String moves = text(R.id.moves_amount);
		drag(card, code);
		assertAt(card, from);
		assertEquals(moves, text(R.id.moves_amount));
	}
}
