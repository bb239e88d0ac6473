package com.garsavex.gpcpkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.solitaire.AppStart;
import com.garsavex.solitaire.GameActivityPort;
import com.garsavex.solitaire.LobbyActivity;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.options.Options;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/** J19: the kit started with the app caches the stand-in server's catalogue and shows it at a game's end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CrossPromotionTest {

	private static StandInServer server;

	/** Up before the app starts, with the kit as a new process has it (Robolectric keeps its singletons between tests). */
	@BeforeClass
	public static void serverAndNewProcess() throws IOException {
		server = StandInServer.start(18080, new File("stubs/server/www"));
		newProcess();
	}

	/** Each test's app starts the kit anew, as in a new process. */
	@After
	public void newProcessForTheNextTest() {
		newProcess();
	}

	private static void newProcess() {
		GPCPKit.shared = new GPCPKit();
		PlacementManager.instance = new PlacementManager();
		FileManager.instance = new FileManager();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void gameEndsWithoutInterstitialShowTheCachedPromotionsInTurnWhichOpenTheStore() throws Exception {
		LobbyActivity lobby = AppStart.lobby();
		SolitaireApplication app = (SolitaireApplication) lobby.getApplication();
		File cache = new File(app.getFilesDir(), "media/media/gpcp/media");
		File icons = new File(app.getFilesDir(), "media/logo_/gpcp/media");
		runDownloadJobsUntil(app, () -> cache.list() != null && cache.list().length == 4 && icons.list() != null && icons.list().length == 2);
		// The downloaded config lets ads show from the first day (the built-in one does not).
		AtomicBoolean configLoaded = new AtomicBoolean();
		AsyncTask.execute(() -> configLoaded.set(true));
		AppStart.until(configLoaded::get);

		// A player who has won before (a first win asks for a rating instead) and skips the win animation.
		app.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE).edit().putInt("victory_count", 1).commit();
		Options.skipAnimsForever(app, true);
		lobby.findViewById(com.garsavex.solitaire.R.id.lobby_play_button).performClick();
		GameActivityPort game = AppStart.next(lobby, GameActivityPort.class);
		String first = promotionAtTheEnd(game, cache);

		ShadowDialog.getLatestDialog().findViewById(com.garsavex.solitaire.R.id.popup_won_game_btn_newgame).performClick();
		String second = promotionAtTheEnd(AppStart.next(game, GameActivityPort.class), cache);
		assertEquals(new HashSet<>(Arrays.asList("spider", "freecell")), new HashSet<>(Arrays.asList(first, second)));
		AppStart.until(() -> server.received("/gpcp/track").stream().filter(form -> form.get("event").equals("click")).count() == 2);
	}

	/** A picture the server lacks fails to download (the chain ends on it); the kit's next catalogue load queues it again. */
	@Test
	public void aFailedDownloadIsQueuedAgainByTheNextCatalogueLoad() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File cache = new File(app.getFilesDir(), "media/media/gpcp/media");
		File icons = new File(app.getFilesDir(), "media/logo_/gpcp/media");
		runDownloadJobsUntil(app, () -> cache.list() != null && cache.list().length == 4 && icons.list() != null && icons.list().length == 2);
		URL missing = new URL("http://127.0.0.1:18080/gpcp/media/missing_portrait.png");
		PlacementManager.instance.setElements(null, new ArrayList<>(Collections.singletonList(new PlacementElementInterstitial(3, "gameend",
				new Ad("com.example.missing", "Missing", new URL("http://127.0.0.1:18080/gpcp/media/spider_icon.png"), 4, 1),
				new PlacementElementInterstitial.Media(missing, null, PlacementElementInterstitial.MediaType.image),
				PlacementElementInterstitial.FullScreenLayout.FULLSCREEN))));
		runDownloadJobsUntil(app, () -> missing.toString().equals(FileManager.instance.getCurrentUrl()));

		// The kit loads its catalogue again (as at each start) until the failure is in: the picture is queued again.
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		AppStart.until(() -> {
			GPCPKit.reload();
			return !scheduler.getAllPendingJobs().isEmpty();
		});
	}

	/** An ad the system opens again before anything is cached shows the bundled picture; a shake (debug dialog) then shows nothing. */
	@Test
	public void shakingAnAdWithNoElementShowsNoDialog() {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(GPCPAdFullscreenActivity.class, new Intent(app, GPCPAdFullscreenActivity.class)).setup().get().onShake();
		Robolectric.buildActivity(GPCPAdCustomActivity.class, new Intent(app, GPCPAdCustomActivity.class).putExtra("type", "embed")).setup().get().onShake();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Back from the store page, the sliding ad neither slides in again nor locks its close button anew. */
	@Test
	public void adBackFromTheStoreKeepsItsCloseButtonUnlocked() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPCPAdCustomActivity.class).putExtra("type", "embed");
		ActivityController<GPCPAdCustomActivity> ad = Robolectric.buildActivity(GPCPAdCustomActivity.class, intent).setup();
		AppStart.idle(8000);
		ad.pause().stop().restart().start().resume();
		ad.get().findViewById(R.id.gpcpkit_custom_adview_close_layout).performClick();
		assertTrue(ad.get().isFinishing());
	}

	/** Turned mid-countdown, the app page counts on from where it was, with no second countdown. */
	@Test
	public void appPageTurnedMidCountdownCountsOn() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPCPAdCustomActivity.class).putExtra("type", "app_page");
		ActivityController<GPCPAdCustomActivity> ad = Robolectric.buildActivity(GPCPAdCustomActivity.class, intent).setup();
		AppStart.idle(3500); // the countdown shows 3
		ad.recreate();
		AppStart.idle(10);
		assertEquals("3", ((TextView) ad.get().findViewById(R.id.gpcpkit_custom_adview_close_countdown_text)).getText().toString());
	}

	/** Wins the game; the kit's activity shows the promoted app's cached picture, opens its store page and closes. */
	private static String promotionAtTheEnd(GameActivityPort game, File cache) {
		game.getGameManager().handleWonGame();
		boolean fullscreen = shadowOf(game).peekNextStartedActivity().getComponent().getClassName().equals(GPCPAdFullscreenActivity.class.getName());
		Class<? extends Activity> kind = fullscreen ? GPCPAdFullscreenActivity.class : GPCPAdCustomActivity.class;
		Activity ad = AppStart.next(game, kind);
		String name = fullscreen ? "spider" : "freecell";
		ImageView image = ad.findViewById(fullscreen ? R.id.gpcpkit_adview_imageview : R.id.gpcpkit_custom_adview_image);
		assertEquals(new File(cache, name + "_portrait.png").getAbsolutePath(),
				shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());
		if (!fullscreen) // the app page shows the promoted app's icon too
			assertEquals(new File(ad.getFilesDir(), "media/logo_/gpcp/media/freecell_icon.png").getAbsolutePath(), shadowOf(((BitmapDrawable)
					((ImageView) ad.findViewById(R.id.gpcpkit_custom_adview_icon)).getDrawable()).getBitmap()).getCreatedFromPath());

		ad.findViewById(fullscreen ? R.id.gpcpkit_adview_imageview : R.id.gpcpkit_custom_adview_download_button).performClick();
		Intent store = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example." + name, store.getDataString());

		View close = ad.findViewById(fullscreen ? R.id.gpcpkit_adview_close_layout : R.id.gpcpkit_custom_adview_close_layout);
		close.performClick();
		assertFalse(ad.isFinishing());
		AppStart.idle(8000);
		close.performClick();
		assertTrue(ad.isFinishing());
		assertFalse(game.isFinishing());
		return name;
	}

	/** The host runs each scheduled download job in turn (Robolectric only keeps them pending). */
	private static void runDownloadJobsUntil(Context context, BooleanSupplier done) throws InterruptedException {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		DownloadJobService service = Robolectric.setupService(DownloadJobService.class);
		AppStart.until(() -> {
			for (JobInfo job : scheduler.getAllPendingJobs())
				if (job.getService().getClassName().equals(DownloadJobService.class.getName())) {
					scheduler.cancel(job.getId());
					service.onStartJob(null);
				}
			return done.getAsBoolean();
		});
	}
}
