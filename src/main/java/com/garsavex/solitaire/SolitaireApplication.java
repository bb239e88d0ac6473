/*
 * Sets up the game for the whole process. On create it loads options and storage, builds each
 * manager once, starts the config download, routes every updated purchase to the billing manager,
 * reads the premium and rating flags, and registers one kit placement per ad placement id before
 * starting the kit. Activities then reach the managers and flags through the getters. The change
 * and orientation flags live only in memory here, so they outlast single activities but not the
 * process.
 */
package com.garsavex.solitaire;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.gpcpkit.GPCPPlacement;
import com.garsavex.solitaire.ads.AdsManager;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.appearance.AppearanceProfile;
import com.garsavex.solitaire.configuration.ConfigManager;
import com.garsavex.solitaire.inapp.InappBillingManager;
import com.garsavex.solitaire.notifications.NotifManager;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.options.RateAlgorithm;
import com.garsavex.solitaire.stats.StatsManager;
import com.garsavex.solitaire.utils.SoundManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;

import java.util.HashMap;
import java.util.List;

import io.realm.Realm;

/**
 * Creates the app's managers once and hands them out; keeps the flags read from the preferences.
 */
public class SolitaireApplication extends Application {

	public static Notification dailyNotification;

	private static final int GPCP_APP_ID = 1;

	/**
	 * Set in onCreate, so it is null before the application is created.
	 */
	private static Context context;
	private static Activity currentActivity;

	private NotifManager notifManager;
	private StatsManager statsManager;
	private RateAlgorithm rateAlgorithm;
	private AppearanceProfile chosenAppearance;
	private ConfigManager configManager;
	private InappBillingManager inappBillingManager;
	private SoundManager soundManager;
	private GoogleApiClient googleApiClient;
	private PlayerStats playerStats;
	/**
	 * One kit placement per PlacementId. The map is filled in onCreate, so lookups before that
	 * return null.
	 */
	private final HashMap<AdsManager.PlacementId, GPCPPlacement> gpcpPlacements = new HashMap<>();

	private boolean premium;
	private boolean kind;
	private boolean thanked;
	/**
	 * Both change flags start true, meaning nothing has changed, and they change only through
	 * their setters.
	 */
	private boolean nothingChangedOptions = true;
	private boolean nothingChangedAppearance = true;
	private int previousOrientation;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		Options.load(this);
		// Realm.init must come before any Realm instance is used, so it runs before the managers
		// are built.
		Realm.init(this);
		FlurryManager.init(this, BuildConfig.DEBUG);
		new GiftList(this);

		notifManager = new NotifManager(this);
		statsManager = new StatsManager(this);
		rateAlgorithm = new RateAlgorithm();
		chosenAppearance = new AppearanceProfile();
		chosenAppearance.load(this);
		configManager = new ConfigManager();
		configManager.download(this, null);
		soundManager = new SoundManager();
		soundManager.loadSounds(this);
		// The billing library may report null purchases, for example on cancel or error, hence the
		// check. The listener reads the field when it fires, after this assignment has finished.
		inappBillingManager = new InappBillingManager(this, new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				if (purchases != null)
					for (Purchase purchase : purchases)
						inappBillingManager.handlePurchase(purchase);
			}
		});
		// refreshFlags reads rateAlgorithm, so it must come after that manager is built.
		refreshFlags();

		// Fullscreen placements first: GPCPAdFullscreenActivity falls back to the first placement.
		for (AdsManager.PlacementId pid : AdsManager.PlacementId.values()) {
			// A placement with a non-empty GP name is fullscreen; for example, an empty name gives
			// NATIVE.
			boolean fullscreen = !AdsManager.getGPPlacementName(pid).isEmpty();
			gpcpPlacements.put(pid, new GPCPPlacement(AdsManager.getGPPlacementName(pid),
					fullscreen ? GPCPPlacement.GPCPPlacementType.FULLSCREEN : GPCPPlacement.GPCPPlacementType.NATIVE));
		}
		// Placements are added grouped by type, in the enum's declaration order. Within one type
		// the order is the HashMap's, which is not defined.
		for (GPCPPlacement.GPCPPlacementType type : GPCPPlacement.GPCPPlacementType.values())
			for (GPCPPlacement placement : gpcpPlacements.values())
				if (placement.type == type)
					GPCPKit.addPlacement(placement);
		// Init runs after every placement has been added.
		GPCPKit.init(this, GPCP_APP_ID, null);
	}

	public static void SetActivity(Activity activity) {
		currentActivity = activity;
	}

	public static Context getContext() {
		return context;
	}

	public NotifManager getNotificationManager() {
		return notifManager;
	}

	public StatsManager getStatsManager() {
		return statsManager;
	}

	public RateAlgorithm getRateAlgorithm() {
		return rateAlgorithm;
	}

	public AppearanceProfile getChosenAppearance() {
		return chosenAppearance;
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public InappBillingManager getInappBillingManager() {
		return inappBillingManager;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public GoogleApiClient getGoogleApiClient() {
		return googleApiClient;
	}

	/**
	 * Builds a new client on each call and replaces the stored one; the given activity receives
	 * the connection callbacks.
	 */
	public GoogleApiClient createGoogleApi(LobbyActivity activity) {
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(activity)
				.addOnConnectionFailedListener(activity)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
		return googleApiClient;
	}

	public boolean shouldGoogleSignIn() {
		// Defaults to true when the option was never stored.
		return getSharedPreferences("OptionsPreferencesFile", MODE_PRIVATE).getBoolean("google_sign_in", true);
	}

	public void setGoogleSignIn(boolean signIn) {
		// apply writes to disk asynchronously, but later reads of the same preferences see the new
		// value at once.
		getSharedPreferences("OptionsPreferencesFile", MODE_PRIVATE).edit().putBoolean("google_sign_in", signIn).apply();
	}

	public void setPlayerStats(PlayerStats playerStats) {
		this.playerStats = playerStats;
	}

	public GPCPPlacement getGPCPPlacement(AdsManager.PlacementId pid) {
		return gpcpPlacements.get(pid);
	}

	public String getPlacementID(AdsManager.PlacementId pid) {
		// Throws NullPointerException if called before onCreate has filled the map.
		return gpcpPlacements.get(pid).name;
	}

	public boolean isPremium() {
		return premium;
	}

	public boolean isKind() {
		return kind;
	}

	public boolean hasBeenThanked() {
		return thanked;
	}

	public void refreshFlags() {
		// Premium defaults to false when the key was never written.
		premium = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE).getBoolean("PREMIUM_KEY", false);
		// The three flags are cached, so they change only when refreshFlags runs again.
		kind = rateAlgorithm.hasRate(this);
		thanked = rateAlgorithm.hasBeenThanked(this);
	}

	public boolean getNothingChangedOptions() {
		return nothingChangedOptions;
	}

	public void setNothingChangedOptions(boolean nothingChanged) {
		nothingChangedOptions = nothingChanged;
	}

	public boolean getNothingChangedAppearance() {
		return nothingChangedAppearance;
	}

	public void setNothingChangedAppearance(boolean nothingChanged) {
		nothingChangedAppearance = nothingChanged;
	}

	public int getPreviousOrientation() {
		return previousOrientation;
	}

	public void setPreviousOrientation(int orientation) {
		previousOrientation = orientation;
	}
}
