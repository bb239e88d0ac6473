/*
 * Robolectric tests of the consent popup, the start of mediation and AdsManager's decisions,
 * driven through AppStart and checked through AppLovin logs and the "ads_algo" prefs. Consent
 * tests first call newProcess, so the lobby asks again. Config tests start a local server on a
 * fresh temporary folder, with or without config.json, and stop it in a finally block.
 * crossPromoAt checks that showSomething returns false, then reads time_since_last_ad. Tests move
 * time by editing first_app_opening and time_since_last_ad.
 */
package com.garsavex.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garsavex.solitaire.ads.AdsManager;
import com.garsavex.solitaire.popups.WonGamePopup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StandInServer;

/** J18: the consent popup for users in Europe, mediation with the MAX stand-in, and AdsManager's config rules. */
@RunWith(RobolectricTestRunner.class)
public class AdsDecisionsTest {

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used to move first_app_opening back by whole
	 * days.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Gives each test its own empty folder for the server to serve, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	@Config(qualifiers = "fr-rFR")
	public void aUserInEuropeIsAskedOnceAndMediationStartsAfterYes() throws Exception {
		// The asked-once flag is static, so without this reset an earlier test's lobby could keep
		// the popup from showing.
		newProcess();
		LobbyActivity lobby = AppStart.lobby();
		DialogFragment consent = (DialogFragment) lobby.getFragmentManager().findFragmentByTag("fragment_gdpr");
		assertNotNull(consent);
		// Before any answer, mediation has not been initialised.
		assertFalse(WonGame.logs("AppLovinSdk").contains("initialized (no ad network)"));
		AdsManager.showSomething(lobby, AdsManager.PlacementId.WON_GAME);
		// Asking for an ad before consent does not record a first opening.
		assertFalse(ads(lobby).contains("first_app_opening"));

		((AlertDialog) consent.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the queued prefs write and mediation start run before the checks.
		AppStart.idle(100);
		assertTrue(lobby.getSharedPreferences("user_consent", Context.MODE_PRIVATE).getBoolean("hasGivenConsent", false));
		assertTrue(WonGame.logs("AppLovinSdk").contains("user consent true"));
		assertTrue(WonGame.logs("AppLovinSdk").contains("initialized (no ad network)"));
		assertTrue(WonGame.logs("MaxInterstitialAd").contains("loadAd YOUR_MAX_AD_UNIT_ID: no fill"));

		// A new process with a stored yes must not ask again.
		newProcess();
		assertNull(AppStart.lobby().getFragmentManager().findFragmentByTag("fragment_gdpr"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void noConsentKeepsMediationAndAdsOff() throws Exception {
		newProcess();
		LobbyActivity lobby = AppStart.lobby();
		DialogFragment consent = (DialogFragment) lobby.getFragmentManager().findFragmentByTag("fragment_gdpr");
		((AlertDialog) consent.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppStart.idle(100);

		SharedPreferences answer = lobby.getSharedPreferences("user_consent", Context.MODE_PRIVATE);
		// The stored answer must be present; with true as the default, false can only come from
		// the saved no.
		assertTrue(answer.contains("hasGivenConsent"));
		assertFalse(answer.getBoolean("hasGivenConsent", true));
		// No AppLovin log at all means mediation never started after the no.
		assertTrue(WonGame.logs("AppLovinSdk").isEmpty());
		AdsManager.showSomething(lobby, AdsManager.PlacementId.WON_GAME);
		assertFalse(ads(lobby).contains("first_app_opening"));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void turningTheScreenWhileAskedKeepsMediationOff() throws Exception {
		newProcess();
		SplashscreenActivity splash = AppStart.splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		AppStart.idle(1000);
		// Recreating the lobby while the popup is up must not start mediation on the way.
		AppStart.open(splash, LobbyActivity.class).recreate();
		AppStart.idle(100);
		assertTrue(WonGame.logs("AppLovinSdk").isEmpty());
	}

	@Test
	public void withTheBuiltInConfigAWinFallsBackToTheCrossPromoFromTheSecondDay() throws Exception {
		// No config.json is served, so the app keeps its built-in config.
		StandInServer server = serve(null);
		try {
			LobbyActivity lobby = AppStart.lobby();
			// Without a European locale, no consent is asked and mediation starts at once.
			assertNull(lobby.getFragmentManager().findFragmentByTag("fragment_gdpr"));
			assertTrue(WonGame.logs("AppLovinSdk").contains("initialized (no ad network)"));
			// A count of 1 makes the coming win a repeat win rather than a first one.
			lobby.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE).edit().putInt("victory_count", 1).commit();

			SharedPreferences ads = ads(lobby);
			// On the first day the built-in config asks for nothing, so the time stays 0.
			assertEquals(0, crossPromoAt(lobby));
			ads.edit().putLong("first_app_opening", ads.getLong("first_app_opening", 0) - DAY).commit();

			long before = new Date().getTime();
			// One day after first opening, the win asks for the cross-promo and stamps the time,
			// then shows WonGamePopup.
			WonGame.win(lobby);
			assertTrue(ads.getLong("time_since_last_ad", 0) >= before);
			assertTrue(ShadowDialog.getLatestDialog() instanceof WonGamePopup);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aServedConfigRulesGamesPlayedFrequencyAndDays() throws Exception {
		// Config with game_end on, one game needed, 60000 ms between ads, and day entries enabled
		// then disabled.
		StandInServer server = serve("{\"Ads\":{\"default\":{\"game_end\":true,\"min_played\":1,"
				+ "\"frequences\":{\"default\":60000,\"days\":[{\"enabled\":true},{\"enabled\":false}]}}}}");
		try {
			LobbyActivity lobby = AppStart.lobby();
			SolitaireApplication app = (SolitaireApplication) lobby.getApplication();
			CountDownLatch loaded = new CountDownLatch(1);
			// The callback counts down the latch; idling runs main-thread work, then the test
			// waits up to 10 s for the download.
			app.getConfigManager().download(app, loaded::countDown);
			AppStart.idle(10);
			assertTrue(loaded.await(10, TimeUnit.SECONDS));
			SharedPreferences ads = ads(lobby);

			assertEquals(0, crossPromoAt(lobby));
			// Records one played game, reaching min_played 1.
			app.getStatsManager().countGame(app, false, true, true, 500, 60000, 90, 0, false);
			long shown = crossPromoAt(lobby);
			assertTrue(shown > 0);
			// A second ask within 60000 ms leaves the stamp unchanged.
			assertEquals(shown, crossPromoAt(lobby));
			// Putting the last ad 61000 ms back exceeds the 60000 ms gap, so the next ask stamps
			// anew at or after shown.
			ads.edit().putLong("time_since_last_ad", shown - 61000).commit();
			assertTrue(crossPromoAt(lobby) >= shown);

			long now = new Date().getTime();
			// One day back, the disabled second day entry is expected to block the ad; two days
			// back it is expected to show again.
			ads.edit().putLong("first_app_opening", now - DAY).putLong("time_since_last_ad", 0).commit();
			assertEquals(0, crossPromoAt(lobby));
			ads.edit().putLong("first_app_opening", now - 2 * DAY).commit();
			assertTrue(crossPromoAt(lobby) > 0);
		} finally {
			server.stop();
		}
	}

	/** The app's server, with this config (none: the app keeps its built-in one). */
	private StandInServer serve(String config) throws Exception {
		File www = folder.newFolder();
		if (config != null)
			Files.write(new File(www, "config.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
		return StandInServer.start(StandInServer.DEFAULT_PORT, www);
	}

	/** When the cross-promo was last asked for at the won-game placement (no interstitial ever fills here). */
	private static long crossPromoAt(LobbyActivity lobby) {
		// No interstitial ever fills here, so showSomething returns false and only the stamp can
		// change.
		assertFalse(AdsManager.showSomething(lobby, AdsManager.PlacementId.WON_GAME));
		return ads(lobby).getLong("time_since_last_ad", 0);
	}

	private static SharedPreferences ads(Context context) {
		return context.getSharedPreferences("ads_algo", Context.MODE_PRIVATE);
	}

	/** The lobby asks for consent once a process: a new process forgets that it asked. */
	private static void newProcess() throws Exception {
		// The field is static, so setBoolean takes null as its instance.
		Field asked = LobbyActivity.class.getDeclaredField("isGDPRPopupActive");
		asked.setAccessible(true);
		asked.setBoolean(null, false);
	}
}
