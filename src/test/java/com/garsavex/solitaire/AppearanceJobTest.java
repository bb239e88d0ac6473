/*
 * Checks the appearance screen opened from the lobby: picking card backs, fronts, background
 * colour, pattern and music, saving through a popup, keeping choices across recreations, and
 * finding them in a new game. Locked designs must raise a premium or rate popup instead of saving.
 * Leaving with changes asks first, random picks must stay saveable, and music previews must be
 * released. The helpers tap thumbnails by their id name with the main looper idled around each
 * tap, recreate the activity under new qualifiers, and read the saved profile back through a fresh
 * AppearanceProfile.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.material.tabs.TabLayout;

import com.garsavex.solitaire.appearance.AppearanceDictionnary.DesignType;
import com.garsavex.solitaire.appearance.AppearanceProfile;
import com.garsavex.solitaire.game.CardView;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.popups.PremiumPopup;
import com.garsavex.solitaire.popups.RatePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppearanceJobTest {

	@Test
	public void chosenDesignIsSavedKeptThroughRotationsAndShownInTheGame() {
		LobbyActivity lobby = AppStart.lobby();
		// The controller is kept so rotate can recreate this same activity and the test can later
		// end its lifecycle.
		ActivityController<AppearanceActivity> controller = openAppearance(lobby);
		AppearanceActivity screen = controller.get();

		TabLayout categories = screen.findViewById(R.id.back_cards_categories_tabs);
		((ViewGroup) categories.getChildAt(0)).getChildAt(2).performClick();
		// The idle lets the tab switch and its scrolling finish before the scroll position of the
		// content is checked.
		AppStart.idle(1000);
		assertEquals(2, categories.getSelectedTabPosition());
		assertTrue(((ScrollView) screen.findViewById(R.id.appearance_content_scrollview_inner).getParent()).getScrollY() > 0);
		tap(screen, "thumbnail_back_burger");
		// getCreatedFromResId on the drawable's shadow tells which drawable resource built the
		// preview, here the chosen back.
		assertEquals(R.drawable.burger, shadowOf(((ImageView) screen.findViewById(R.id.appearance_preview_left_1)).getDrawable()).getCreatedFromResId());

		screen.findViewById(R.id.appearance_tab_front).performClick();
		tap(screen, "thumbnail_front_anglais");
		screen.findViewById(R.id.appearance_tab_background).performClick();
		tap(screen, "thumbnail_color_prussianblue");
		tap(screen, "thumbnail_pattern_dune");
		screen.findViewById(R.id.appearance_tab_music).performClick();
		// The shadow MediaPlayer needs media info for this resource URI, here a 5000 ms duration,
		// before it can prepare and start that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + screen.getPackageName() + "/" + R.raw.birds), new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is recorded, so the first is the preview and the
		// last one later is the in-game music.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		tap(screen, "thumbnail_sound_birds");
		assertEquals(R.raw.birds, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// Recreating under landscape qualifiers checks that the unsaved music choice still shows
		// its selection mark.
		screen = rotate(controller, "+land");
		assertEquals(View.VISIBLE, screen.findViewById(id(screen, "thumbnail_sound_birds")).findViewById(R.id.selection_check).getVisibility());
		screen.findViewById(R.id.action_save_button).performClick();
		Dialog saved = ShadowDialog.getLatestDialog();
		assertTrue(saved instanceof ClassicPopup);
		// Only after the main button of the ClassicPopup confirms the save is the profile read
		// back from storage.
		saved.findViewById(R.id.popup_classic_main_button).performClick();
		AppearanceProfile kept = stored(screen);
		// Joining the five choices into one string gives a single assertion whose failure shows
		// them all.
		assertEquals("burger anglais prussianblue dune birds", kept.getChoice(DesignType.CARD_BACK) + " " + kept.getChoice(DesignType.CARD_FRONT) + " "
				+ kept.getChoice(DesignType.BACKGROUND_COLOR) + " " + kept.getChoice(DesignType.BACKGROUND_PATTERN) + " " + kept.getChoice(DesignType.MUSIC));

		screen = rotate(controller, "+port");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// assertSame shows that going back opened no new dialog, since the choices are already
		// saved.
		assertSame(saved, ShadowDialog.getLatestDialog());
		// The appearance activity is ended so only the lobby and the game take part in the rest of
		// the test.
		controller.pause().stop().destroy();

		lobby.findViewById(R.id.lobby_play_button).performClick();
		MainActivity game = AppStart.next(lobby, GameActivityPort.class);
		// Two seconds of idle let the game lay out its cards and start its music before they are
		// checked.
		AppStart.idle(2000);
		assertEquals(0xFF37687D, ((ColorDrawable) game.findViewById(R.id.main_background).getBackground()).getColor());
		assertEquals(R.drawable.background_pattern_dune, shadowOf(game.findViewById(R.id.ingame_pattern).getBackground()).getCreatedFromResId());
		CardView card = firstCard(game.getWindow().getDecorView());
		assertEquals(R.drawable.burger, shadowOf(card.findViewById(R.id.card_back_layout).getBackground()).getCreatedFromResId());
		// The front is checked only by the suffix of its resource entry name, since the exact
		// front drawable depends on which card comes first.
		assertTrue(game.getResources().getResourceEntryName(shadowOf(card.findViewById(R.id.card_front_layout).getBackground()).getCreatedFromResId()).endsWith("_anglo"));
		// The last player created is taken as the game's music, because the preview player was
		// created earlier.
		ShadowMediaPlayer music = players.get(players.size() - 1);
		assertEquals(R.raw.birds, music.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
	}

	@Test
	public void lockedDesignsOpenThePremiumOrTheRatePopupInsteadOfSaving() {
		LobbyActivity lobby = AppStart.lobby();
		AppearanceActivity screen = openAppearance(lobby).get();

		// Saving with leopard chosen must open the PremiumPopup rather than the ClassicPopup of a
		// normal save.
		tap(screen, "thumbnail_back_leopard");
		screen.findViewById(R.id.action_save_button).performClick();
		Dialog premium = ShadowDialog.getLatestDialog();
		assertTrue(premium instanceof PremiumPopup);
		premium.findViewById(R.id.popup_premium_btn_close).performClick();
		// The idle lets the dismissal run before isShowing is checked.
		AppStart.idle(100);
		assertFalse(premium.isShowing());

		tap(screen, "thumbnail_back_gold");
		screen.findViewById(R.id.action_save_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RatePopup);
		// Neither locked back was saved, so storage still holds moderne, the back a fresh start
		// gives in these tests.
		assertEquals("moderne", stored(screen).getChoice(DesignType.CARD_BACK));

		// Leaving through the daily-challenge block drops the unsaved choice, as "No" does.
		ShadowDialog.getLatestDialog().dismiss();
		tap(screen, "thumbnail_back_leopard");
		screen.findViewById(R.id.bouton_crosspromoDC).performClick();
		assertTrue(screen.isFinishing());
		// This reads the application's in-memory profile, not storage, so it proves that leaving
		// also undid the unsaved leopard choice.
		assertEquals("moderne", ((SolitaireApplication) screen.getApplication()).getChosenAppearance().getChoice(DesignType.CARD_BACK));
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() {
		LobbyActivity lobby = AppStart.lobby();
		// The application's profile object is taken before the screen opens, and the asserts below
		// show the screen's save writes into this same object.
		AppearanceProfile chosen = ((SolitaireApplication) lobby.getApplication()).getChosenAppearance();
		AppearanceActivity screen = openAppearance(lobby).get();
		tap(screen, "thumbnail_back_dog");
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		// The minor button discards the change: both the in-memory and the stored back stay
		// moderne.
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_minor_button).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("moderne", chosen.getChoice(DesignType.CARD_BACK));
		assertEquals("moderne", stored(screen).getChoice(DesignType.CARD_BACK));

		screen = openAppearance(lobby).get();
		tap(screen, "thumbnail_back_dog");
		screen.onBackPressed();
		// The main button saves before leaving, so both the in-memory and the stored back become
		// dog.
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_main_button).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("dog", chosen.getChoice(DesignType.CARD_BACK));
		assertEquals("dog", stored(screen).getChoice(DesignType.CARD_BACK));
	}

	@Test
	public void randomPicksOnlyDesignsTheFreePlayerCanSave() {
		LobbyActivity lobby = AppStart.lobby();
		AppearanceProfile chosen = ((SolitaireApplication) lobby.getApplication()).getChosenAppearance();
		AppearanceActivity screen = openAppearance(lobby).get();
		Set<String> backs = new HashSet<>();
		// Each of the twenty rounds must end in the ClassicPopup of a successful save, never the
		// premium or rate popup, and over all rounds at least two different backs must appear.
		for (int i = 0; i < 20; i++) {
			screen.findViewById(R.id.appearance_random_button).performClick();
			// The back is read from the application's profile right after the random click, before
			// saving.
			backs.add(chosen.getChoice(DesignType.CARD_BACK));
			screen.findViewById(R.id.action_save_button).performClick();
			Dialog popup = ShadowDialog.getLatestDialog();
			assertTrue(popup.getClass().getSimpleName() + " after " + chosen.getChoices(), popup instanceof ClassicPopup);
			popup.findViewById(R.id.popup_classic_main_button).performClick();
		}
		assertTrue(backs.size() > 1);
		// After the last save, storage must hold exactly the in-memory choices.
		assertEquals(chosen.getChoices(), stored(screen).getChoices());
	}

	@Test
	public void aReplacedOrLeftMusicPreviewIsReleased() {
		AppearanceActivity screen = openAppearance(AppStart.lobby()).get();
		// Both sounds get media info so that either shadow player can prepare.
		for (int sound : new int[] {R.raw.birds, R.raw.piano})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + screen.getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		screen.findViewById(R.id.appearance_tab_music).performClick();
		tap(screen, "thumbnail_sound_birds");
		tap(screen, "thumbnail_sound_piano");
		// Choosing piano must have moved the birds player to END, and leaving the music tab must
		// do the same to the piano player.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		screen.findViewById(R.id.appearance_tab_front).performClick();
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	/**
	 * Loading into a new AppearanceProfile reads what is saved rather than the application's live
	 * profile.
	 */
	private static AppearanceProfile stored(Context context) {
		AppearanceProfile profile = new AppearanceProfile();
		profile.load(context);
		return profile;
	}

	private static ActivityController<AppearanceActivity> openAppearance(LobbyActivity lobby) {
		// The lobby's static flag is cleared before every click, because static state outlives a
		// single lobby and some tests open this screen twice.
		LobbyActivity.setIsAlreadyCalled(false);
		lobby.findViewById(R.id.lobby_appearance_button).performClick();
		return AppStart.open(lobby, AppearanceActivity.class);
	}

	/**
	 * Idling before the click lets earlier work settle, and idling after it lets the tap's effect
	 * run.
	 */
	private static void tap(AppearanceActivity screen, String thumbnail) {
		AppStart.idle(100);
		screen.findViewById(id(screen, thumbnail)).performClick();
		AppStart.idle(100);
	}

	private static AppearanceActivity rotate(ActivityController<AppearanceActivity> controller, String qualifiers) {
		// setQualifiers changes the configuration and recreate rebuilds the activity as a rotation
		// would, so callers must use the returned instance, not older references.
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller.recreate();
		AppStart.idle(500);
		return controller.get();
	}

	/**
	 * Turns a thumbnail's id name into its R.id value; getIdentifier returns 0 for an unknown
	 * name, and the findViewById that follows then finds nothing.
	 */
	private static int id(AppearanceActivity screen, String name) {
		return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
	}

	/**
	 * Searches depth first in child order and returns the first CardView found, or null when the
	 * tree holds none.
	 */
	private static CardView firstCard(View view) {
		if (view instanceof CardView)
			return (CardView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CardView card = firstCard(((ViewGroup) view).getChildAt(i));
				if (card != null)
					return card;
			}
		return null;
	}
}
