/*
 * Runs the lobby screen. onCreate builds the buttons and mode switches, restores native ads kept
 * in a retained fragment across rotations, and shows either a one-time new-features popup or a
 * server message popup. It then attaches to the Google Play games client and starts ad mediation
 * only once consent exists. Other screens set static flags through the static setters, and
 * onResume reads them to chain a gift popup into the daily-challenge popup. Play checks for a
 * saved game for the chosen mode and draw count before starting the landscape or portrait game
 * activity, and the ad listener callbacks reload interstitials and show the app-start placement.
 */
package com.garsavex.solitaire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire.ads.AdsManager;
import com.garsavex.solitaire.ads.NativeRetainedFragment;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.configuration.MmsManager;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.popups.GDPRFragmentPopup;
import com.garsavex.solitaire.popups.GiftWinPopup;
import com.garsavex.solitaire.popups.NewDailyChallengePopup;
import com.garsavex.solitaire.popups.NewFeaturesPopup;
import com.garsavex.solitaire.saves.FileManager;
import com.garsavex.solitaire.saves.GameSave;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.Tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class LobbyActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,MaxAdListener {

	/**
	 * Session interval for the app-start ad: at 1 every session count qualifies, at 3 only
	 * sessions 3, 6, 9 and so on, and 0 or less disables it through the guard in onCreate.
	 */
	private static int numberOfSessionsPerAd = 1;
	public static int numberNewsInApparence;

	/**
	 * Static so the value survives this activity being recreated; forceShowDCPopup sets it and
	 * onResume consumes it.
	 */
	private static boolean hasToShowDCPopup = false;
	/**
	 * While true, the play, options and appearance buttons do nothing because a daily-challenge
	 * popup is pending or open; it also stops a second tap on the daily-challenge button from
	 * opening another popup.
	 */
	private static boolean isAlreadyCalled = false;
	/**
	 * -1 means no gift. setType and setId must both be called for onResume to show the gift popup
	 * ahead of the daily-challenge one.
	 */
	private static int typeFromGiftPopup = -1;
	private static int idFromGiftPopup = -1;
	private static String giftName = "";
	/**
	 * True while the gift popup is up, so onResume does not stack another popup; its continue or
	 * try-it-out listener clears it.
	 */
	private static boolean isShowingGiftWinPopup = false;

	/**
	 * Static so a rotation while the consent popup is open does not open it a second time.
	 */
	private static boolean isGDPRPopupActive = false;

	/**
	 * Press area captured on ACTION_DOWN, grown by 8dp on every side; a MOVE outside it restores
	 * full opacity. appearanceRect works the same way.
	 */
	private Rect dailyChallengeRect;
	private Rect appearanceRect;

	public NewThingCircle circleAppearance;
	public NewThingCircle circleDC;
	private SwitchCompat modeSwitch;
	private SwitchCompat cardsSwitch;
	/**
	 * Package-visible because CrossPromoAddRunnable adds its views to it directly.
	 */
	LinearLayout crossPromoLayout;
	private MmsManager mmsManager;
	/**
	 * Sign-in error text set in onActivityResult and shown, then cleared, in onPostResume; null
	 * means nothing is pending.
	 */
	private String errorDialogToBeShown = null;
	private GiftWinPopup giftWinPopup;
	/**
	 * Stops goToGame from acting on a double tap; onResume resets it, and so does cancelling the
	 * continue-game popup.
	 */
	private boolean playClicked = false;
	private GoogleApiClient client;
	/**
	 * Keeps the downloaded native ads across configuration changes and is looked up by
	 * TAG_RETAINED_FRAGMENT.
	 */
	private NativeRetainedFragment mRetainedFragment;
	/**
	 * System.nanoTime() taken when a native ad request starts, used to log how long the download
	 * took.
	 */
	private float timeStartLookingForAds;

	private static final String TAG_RETAINED_FRAGMENT = "NativeRetainedFragment";

	/**
	 * onCreate lowers this to 3 in landscape.
	 */
	private int maximumCrosspromoNumber = 4;
	private Runnable initCrosspromoRunnable = null;

    /**
     * Null until native ads arrive or are restored from the retained fragment; initCrossPromo
     * requests ads only while this is null.
     */
    private ArrayList<GPCPKit.GPCPNativeAd> ads = null;

	/**
	 * Static: once it is false, the onCreate test cannot turn it back on, so later lobby creations
	 * in the same process skip the app-start ad.
	 */
	private static boolean hasToShowStartAppAd = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reapplies the immersive flags whenever the system bars change visibility, for example
		// after the user swipes them in.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {//On gere meme le cas si le joueur utilisait les boutons soft du systeme virtuel
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            setSystemUiVisibilityMode();
        }
    	});
	    setContentView(R.layout.activity_lobby);

	    // initViews must run before onResume, which reads circleAppearance and circleDC;
	    // initSwitches then loads the last mode and draw choices.
	    initViews();
	    initSwitches();

	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		    maximumCrosspromoNumber = 3;

		SolitaireApplication.SetActivity(this);

		FragmentManager fm = getSupportFragmentManager();
		mRetainedFragment = (NativeRetainedFragment) fm.findFragmentByTag(TAG_RETAINED_FRAGMENT);

		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (mRetainedFragment == null) {
			mRetainedFragment = new NativeRetainedFragment();
			// A new fragment holds no ads yet, so ads stays null and a later initCrossPromo call
			// would request them.
			fm.beginTransaction().add(mRetainedFragment, TAG_RETAINED_FRAGMENT).commit();
		} else {
			// Restores ads downloaded before the rotation so they need not be fetched again.
			ads = mRetainedFragment.getAds();
		}

		setSystemUiVisibilityMode();

	    FlurryManager.logPage("lobby");

	    //check for Analytics
	    Intent intent = getIntent();
	    // A notification can open the lobby with an "analytics" extra, whose value is logged as
	    // the days parameter of notification_open.
	    if (intent != null) {
		    if (intent.hasExtra("analytics")) {
			    Bundle extras = getIntent().getExtras();
			    if (extras.getString("analytics") != null) {
				    Map<String, String> params = new HashMap<>();
				    params.put("days", intent.getExtras().getString("analytics"));
				    FlurryManager.logEvent("notification_open", params, false);
			    }
		    }
	    }

	    SharedPreferences statsPref = getSharedPreferences("stats_global", MODE_PRIVATE);

	    SharedPreferences datePref = getSharedPreferences("lastDayPlayed", MODE_PRIVATE);
	    SharedPreferences.Editor dateEditor = datePref.edit();

		// On the first launch there is no stored date, so it is seeded with now; otherwise
		// getNumberDCNotPlayed would count days from the epoch.
		if (datePref.getLong("date", 0) == 0) {
			dateEditor.putLong("date", new Date(System.currentTimeMillis()).getTime());
			dateEditor.commit();
		}
	    // On the first launch the new-features popup takes the place of the server message popup,
	    // and the saved flag keeps it from showing again.
	    if (!statsPref.getBoolean("hasSeenNewFeatures", false)) {
	    	NewFeaturesPopup newFeaturesPopup = new NewFeaturesPopup(this);
		    newFeaturesPopup.show();
		    SharedPreferences.Editor editor = statsPref.edit();
		    editor.putBoolean("hasSeenNewFeatures", true);
		    editor.apply();
	    } else {
		    mmsManager = new MmsManager();
		    // MmsManager calls back on its own thread and drops the message when the call returns:
		    // the popup is made and shown on the UI thread while that thread waits.
		    final FutureTask<Void> showMms = new FutureTask<>(new Runnable() {

			    final LobbyActivity that = LobbyActivity.this;

			    public void run() {
				    // getPopup may return null; the FutureTask still completes, which releases the
				    // callback thread waiting in get().
				    ClassicPopup popup = mmsManager.getPopup(that);
				    // wasn't good to create
				    if (popup == null)
					    return;
				    // Read before showing so that the main button opens the message's link with
				    // ACTION_VIEW in a new task.
				    final String actionURL = mmsManager.getActionURL();
				    popup.setMainBehaviour(new Runnable() {

					    public void run() {
						    // Utilisation de l'intent "View" pour ouvrir le lien http
						    Intent intent = new Intent(Intent.ACTION_VIEW);
						    intent.setData(Uri.parse(actionURL));
						    // Activation du nouveau drapeau pour l'activite;
						    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    // Demarrage de l'activite
						    LobbyActivity.this.startActivity(intent);
					    }
				    });
				    popup.show();
			    }
		    }, null);
		    // If the popup code throws, get() rethrows it on the callback thread, where it is
		    // logged and not propagated.
		    mmsManager.loadMMS(this, new Runnable() {
			    public void run() {
				    runOnUiThread(showMms);
				    try {
					    showMms.get();
				    } catch (Exception e) {
					    Log.e("mms", "Could not show the MMS", e);
				    }
			    }
		    });
	    }

			// Reuses the application's client when one exists and registers this activity for its
			// callbacks; otherwise it asks the application to create one, passing this activity.
			GoogleApiClient apiClient = ((SolitaireApplication) getApplication()).getGoogleApiClient();

			client = apiClient;

			if (apiClient == null) {
				client = ((SolitaireApplication) getApplication()).createGoogleApi(this);
			} else {
				apiClient.registerConnectionCallbacks(this);
				apiClient.registerConnectionFailedListener(this);
			}

			int numSession = ((SolitaireApplication) getApplication()).getStatsManager().getAllTimeSessionNumber(this);

		// The flag can only stay true here, never become true again, so the app-start ad waits for
		// onAdLoaded at most once per process after a qualifying session.
		if (hasToShowStartAppAd && (numberOfSessionsPerAd > 0) && ((numSession % numberOfSessionsPerAd) == 0)) {
			Log.d("Session", "has to Show ad cause numSession: " + numSession + " and nsPa: " + numberOfSessionsPerAd);
			hasToShowStartAppAd = true;
		} else {
			hasToShowStartAppAd = false;
		}

			Log.d("gdpr", "isGDPRPopupActive = " + isGDPRPopupActive);

			// Mediation is not started here for a European user who has not consented, whether the
			// consent popup opens now or was opened earlier in this process (a rotation): its yes
			// starts mediation. The Runnable returned by InitializeAdsMediation runs synchronously.
			if (!AdsManager.hasUserConsent(this) && !isGDPRPopupActive) {
				GDPRFragmentPopup popupGDPR = new GDPRFragmentPopup();
				popupGDPR.show(getFragmentManager(), "fragment_gdpr");
				isGDPRPopupActive = true;
			} else if (AdsManager.hasUserConsent(this)) {
				Log.d("MaxMediationDebugger", "GDPR not display");
				AdsManager.InitializeAdsMediation(this, this).run();
			}

			// Requested whatever the consent state.
			AdsManager.LoadInterstitial();
	}

	@Override
	protected void onStart() {
	    // Connects only when the application wants sign-in and the client is neither connecting
	    // nor connected, so repeated onStart calls do not start overlapping connections.
	    super.onStart();
	    // Connect the client.
	    if (((SolitaireApplication) getApplication()).shouldGoogleSignIn())
		    if (!client.isConnecting() && !client.isConnected()) {
			    client.connect();
		    }
	}

	/**
	 * Binds the lobby buttons, their pressed look and the new-item badges.
	 */
	private void initViews() {
		Typeface rudaBoldFont = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);
		Typeface rudaBlackFont = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BLACK);

		Button playButton = findViewById(R.id.lobby_play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAlreadyCalled) {
					Log.d("popupDC", "popupDailyChallenge will show so we don't show Game");
				} else {
					goToGame();
				}
			}
		});

		Button optionsButton = findViewById(R.id.lobby_options_button);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAlreadyCalled) {
					Log.d("popupDC", "popupDailyChallenge will show so we don't show Options");
				} else {
					goToOptions();
				}
			}
		});

		TextView optionsLabel = findViewById(R.id.lobby_options_label);
		optionsLabel.setTypeface(rudaBoldFont);

		final TextView appearanceLabel = findViewById(R.id.lobby_label_appearance);
		final Button appearanceButton = findViewById(R.id.lobby_appearance_button);
		appearanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAlreadyCalled) {
					Log.d("popupDC", "popupDailyChallenge will show so we don't show Appareance");
				} else {
					goToAppearance();
				}
			}
		});

		// Dims the label and button to half opacity while pressed and returns false, so the click
		// listener still receives the tap.
		appearanceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						// Touch coordinates are relative to the button, so adding its left and top
						// gives parent coordinates matching appearanceRect; for example, a button
						// at left 100 touched at x 20 tests x 120.
						if (!appearanceRect.contains(v.getLeft() + (int) (event.getX()), v.getTop() + (int) (event.getY()))) {
							appearanceLabel.setAlpha(1.0f);
							appearanceButton.setAlpha(1.0f);
						}
						break;
					case MotionEvent.ACTION_BUTTON_PRESS:
					case MotionEvent.ACTION_DOWN:
						appearanceLabel.setAlpha(0.5f);
						appearanceButton.setAlpha(0.5f);

						// The 8dp margin lets a finger drift a little before the pressed look is
						// dropped.
						appearanceRect = new Rect(v.getLeft() - (int) Tools.convertDpToPixel(8, LobbyActivity.this),
								v.getTop() - (int) Tools.convertDpToPixel(8, LobbyActivity.this),
								v.getRight() + (int) Tools.convertDpToPixel(8, LobbyActivity.this),
								v.getBottom() + (int) Tools.convertDpToPixel(8, LobbyActivity.this));
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_BUTTON_RELEASE:
						appearanceLabel.setAlpha(1.0f);
						appearanceButton.setAlpha(1.0f);
						break;
				}
				return false;
			}
		});

		AppearanceActivity.updatePastille(this, false);

		RelativeLayout layout = findViewById(R.id.layout_for_circle);
		circleAppearance = new NewThingCircle(this, null);
		circleAppearance.newInit(true, appearanceButton.getId(), layout);
		circleAppearance.setElevationPastille(6.0f);
		circleAppearance.setVisibilityCircle(AppearanceActivity.getNumberForLobby());

		final TextView dailychallengeLabel = findViewById(R.id.lobby_daily_challenge);
		dailychallengeLabel.setTypeface(rudaBoldFont);
		final Button dailyChallengeButton = findViewById(R.id.lobby_daily_challenge_button);
		RelativeLayout layoutDC = findViewById(R.id.layout_for_dc);
		circleDC = new NewThingCircle(this, null);
		circleDC.newInit(true, dailyChallengeButton.getId(), layoutDC);
		circleDC.setElevationPastille(6.0f);
		// The badge value is the number of whole days since the daily challenge was last opened.
		circleDC.setVisibilityCircle(getNumberDCNotPlayed(this));

		dailyChallengeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Check if the new circle has to appear or not
				boolean check = checkDate(circleDC);

				// A value other than 0 means days have passed: the badge is cleared and now is
				// stored as the last day played, so the count restarts at 0. On both paths the
				// popup opens only while isAlreadyCalled is false.
				if (!check) {
					circleDC.setVisibilityCircle(0);

					SharedPreferences datePref = getSharedPreferences("lastDayPlayed", MODE_PRIVATE);
					SharedPreferences.Editor dateEditor = datePref.edit();
					dateEditor.putLong("date", new Date(System.currentTimeMillis()).getTime());
					dateEditor.commit();
					if (!isAlreadyCalled) {
						isAlreadyCalled = true;

						NewDailyChallengePopup newDailyChallengePopup = new NewDailyChallengePopup();
						newDailyChallengePopup.showImmersive(LobbyActivity.this);
					}
				} else {
					if (!isAlreadyCalled) {
						isAlreadyCalled = true;
						NewDailyChallengePopup newDailyChallengePopup = new NewDailyChallengePopup();
						newDailyChallengePopup.showImmersive(LobbyActivity.this);
					}
				}
			}
		});

		final TextView dailyChallengeDate = findViewById(R.id.lobby_daily_challenge_date);
		// Today's day of the month, for example 7 on the 7th.
		dailyChallengeDate.setText("" + (Calendar.getInstance().get(Calendar.DATE)));
		dailyChallengeDate.setTypeface(rudaBlackFont);


		dailyChallengeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						if (!dailyChallengeRect.contains(v.getLeft() + (int) (event.getX()), v.getTop() + (int) (event.getY()))) {
							dailychallengeLabel.setAlpha(1.0f);
							dailyChallengeButton.setAlpha(1.0f);
							dailyChallengeDate.setAlpha(1.0f);
						}
						break;
					case MotionEvent.ACTION_BUTTON_PRESS:
					case MotionEvent.ACTION_DOWN:
						dailychallengeLabel.setAlpha(0.5f);
						dailyChallengeButton.setAlpha(0.5f);
						dailyChallengeDate.setAlpha(0.5f);

						dailyChallengeRect = new Rect(v.getLeft() - (int) Tools.convertDpToPixel(8, LobbyActivity.this),
								v.getTop() - (int) Tools.convertDpToPixel(8, LobbyActivity.this),
								v.getRight() + (int) Tools.convertDpToPixel(8, LobbyActivity.this),
								v.getBottom() + (int) Tools.convertDpToPixel(8, LobbyActivity.this));
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_BUTTON_RELEASE:
						dailychallengeLabel.setAlpha(1.0f);
						dailyChallengeButton.setAlpha(1.0f);
						dailyChallengeDate.setAlpha(1.0f);
						break;
				}
				return false;
			}
		});

        int layoutOrientation = getResources().getConfiguration().orientation;

	    //Buttons
	    playButton.setTypeface(rudaBlackFont);

	    TextView reset = findViewById(R.id.lobby_label_appearance);
	    reset.setTypeface(rudaBoldFont);

        //Switches
        TextView normal = findViewById(R.id.lobby_label_normal);
        normal.setTypeface(rudaBoldFont);
        TextView vegas = findViewById(R.id.lobby_label_vegas);
        vegas.setTypeface(rudaBoldFont);
        TextView oneCard = findViewById(R.id.lobby_label_one_card);
        oneCard.setTypeface(rudaBoldFont);
        TextView threeCards = findViewById(R.id.lobby_label_three_cards);
        threeCards.setTypeface(rudaBoldFont);
    }

    /**
     * Restores the last mode (checked means Vegas) and draw count (checked means three cards) from
     * last_game; memorizeSwitches writes the same keys.
     */
    private void initSwitches() {
        modeSwitch = findViewById(R.id.lobby_switch_mode);
        cardsSwitch = findViewById(R.id.lobby_switch_cards);
		SharedPreferences switchPreferences = getSharedPreferences("last_game", MODE_PRIVATE);
		modeSwitch.setChecked(switchPreferences.getBoolean("vegas", false));
        cardsSwitch.setChecked(switchPreferences.getBoolean("threeCards", false));
    }

    /**
     * Saved with apply() just before a game starts, so the next lobby shows the same choices.
     */
    private void memorizeSwitches() {
        SharedPreferences switchPreferences = getSharedPreferences("last_game", MODE_PRIVATE);
		SharedPreferences.Editor editor = switchPreferences.edit();
		editor.putBoolean("vegas", modeSwitch.isChecked());
        editor.putBoolean("threeCards", cardsSwitch.isChecked());
        editor.apply();
    }

	/**
	 * Requests 4 native ads for the home-screen placement unless ads are already held. On success
	 * it logs the timing, stores the ads in the retained fragment and runs initCrosspromoRunnable.
	 * On a null list it waits waitingTime + 1 seconds and then starts a GPCPKitWaiter with that
	 * larger value.
	 */
	private void initCrossPromo(final int waitingTime) {
		if(ads == null) {
			timeStartLookingForAds = System.nanoTime();

			GPCPKit.nativeAd(4, ((SolitaireApplication) getApplication()).getGPCPPlacement(AdsManager.PlacementId.HOME_SCREEN), new GPCPKit.GPCPNativeDelegate() {
				public void onEverythingDownloaded(ArrayList<GPCPKit.GPCPNativeAd> nativeAdsList) {
					if (nativeAdsList != null) {
						DecimalFormat df = new DecimalFormat("#.##");
						// Nanoseconds to seconds: 2,500,000,000 ns gives 2.5, which the #.##
						// format logs as "2.5".
						float timeElapsed = (System.nanoTime() - timeStartLookingForAds) / 1000000000f;
						Map<String, String> params = new HashMap<>();
						params.put("time", "" + df.format(timeElapsed));
						params.put("number_of_ads", "" + nativeAdsList.size());
						FlurryManager.logEvent("native_ads_ready", params, false);
						ads = nativeAdsList;

						mRetainedFragment.setAds(ads);

						initCrosspromoRunnable.run();
					} else {
						// if ad didn't come?
						// Wait (waitingTime + 1) seconds, then start the waiter.
						LobbyActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The Handler is created on the UI thread, so the delayed task
								// runs there; with waitingTime 2 the delay is 3000 ms.
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										new GPCPKitWaiter(waitingTime + 1).execute();
									}
								}, (waitingTime + 1) * 1000);
							}
						});
					}
				}
			});
		} else {
			doTheGraphicNativeStuff();
		}
	}


	/**
	 * Background task carrying the retry delay; its doInBackground logs that delay.
	 */
	private class GPCPKitWaiter extends AsyncTask<Void, Void, Void> {
		private int waitingTime;

		public GPCPKitWaiter(int _waitingTime) {
			waitingTime = _waitingTime;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Log.d("GPCPKitWaiter", "goes inside, wT: " + waitingTime);
			return null;
		}
	}

    private void goToOptions() {
	    startActivity(new Intent(LobbyActivity.this, OptionsActivity.class));
    }

    /**
     * FileManager takes a one-card flag, hence every call passes !threeCards. playClicked stays
     * true until the popup is cancelled or onResume runs.
     */
    private void goToGame() {
		if (!playClicked) {
			playClicked = true;
			boolean vegas = modeSwitch.isChecked();
			boolean threeCards = cardsSwitch.isChecked();

			// A save exists for this mode and draw count, so the user is asked whether to continue
			// it (Yes) or start over (No).
			if (FileManager.hasSave(LobbyActivity.this, vegas, !threeCards)) {
				ClassicPopup popup = new ClassicPopup(this, getString(R.string.MessagePopupContinueGame), null, getString(R.string.Yes), getString(R.string.Non));
				popup.setMainBehaviour(new Runnable() {
					public void run() {
						memorizeSwitches();
						Class cl;
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							cl = GameActivityLand.class;
						else
							cl = GameActivityPort.class;

						Intent game = new Intent(LobbyActivity.this, cl);
						// The mode is passed as a char, 'V' for Vegas and 'N' for normal, and the
						// draw count as 3 or 1.
						game.putExtra("modeChoice", vegas ? 'V' : 'N');
						game.putExtra("cardChoice", threeCards ? 3 : 1);


						// Checked again when Yes is tapped, so loadGame is true only if the save
						// still exists at that moment.
						game.putExtra("loadGame", FileManager.hasSave(LobbyActivity.this, vegas, !threeCards));
						startActivity(game);
					}
				});
				popup.setMinorBehaviour(new Runnable() {
					public void run() {
						memorizeSwitches();
						// Starting over: the abandoned save is recorded with the stats manager
						// before it is erased.
						GameSave save = FileManager.readSave(LobbyActivity.this, vegas, !threeCards);
						if (save != null)
							saveStatsToManager(save);
						FileManager.eraseSave(LobbyActivity.this, vegas, !threeCards);
						Class cl;
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							cl = GameActivityLand.class;
						else
							cl = GameActivityPort.class;
						Intent game = new Intent(LobbyActivity.this, cl);
						game.putExtra("modeChoice", vegas ? 'V' : 'N');
						game.putExtra("cardChoice", threeCards ? 3 : 1);
						// game_start is logged with AppsFlyer on this start-over path, and not
						// when continuing a save or when no save exists.
						AppsFlyerLib.getInstance().logEvent(LobbyActivity.this, "game_start", null);
						startActivity(game);
						Log.d("RetardedBug", "finishes SecondaryBehavior");
					}
				});
				popup.setCancelBehaviour(new Runnable() {
					public void run() {
						// Cancelling clears playClicked so that Play works again without leaving
						// the lobby.
						playClicked = false;
					}
				});
				popup.show();
			} else {
				memorizeSwitches();
				Class cl;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					cl = GameActivityLand.class;
				else
					cl = GameActivityPort.class;
				Intent game = new Intent(LobbyActivity.this, cl);
				game.putExtra("modeChoice", vegas ? 'V' : 'N');
				game.putExtra("cardChoice", threeCards ? 3 : 1);

				game.putExtra("loadGame", FileManager.hasSave(LobbyActivity.this, vegas, !threeCards));

				startActivity(game);
			}
		}
    }

	private void goToAppearance() {
		startActivity(new Intent(LobbyActivity.this, AppearanceActivity.class));
	}

    /**
     * Each time the lobby returns to the front, the Play guard is cleared, immersive mode is
     * reapplied and both badges are refreshed. After forceShowDCPopup it shows the daily-challenge
     * popup directly, or first a gift popup whose continue button opens it.
     */
    @Override
    protected void onResume() {
	    super.onResume();
		Log.d("RetardedBug", "passe dans Lobby onResume");
		playClicked = false;
		setSystemUiVisibilityMode();

		Log.d("pastille", "Dans onResume avant setVisibilityCircle et getNumberLobby() vaut " + AppearanceActivity.getNumberForLobby());
		circleAppearance.setVisibilityCircle(AppearanceActivity.getNumberForLobby());

		circleDC.setVisibilityCircle(getNumberDCNotPlayed(LobbyActivity.this));

		if (hasToShowDCPopup && !isShowingGiftWinPopup) {
			// If the gift type or id is still -1 there is no gift, so the daily challenge is shown
			// now and both flags are cleared.
			if ((typeFromGiftPopup == -1) || (idFromGiftPopup == -1)) {
				NewDailyChallengePopup newDailyChallengePopup = new NewDailyChallengePopup();
				newDailyChallengePopup.showImmersive(this);
				hasToShowDCPopup = false;
				isAlreadyCalled = false;
			} else {
				// Set before showing, so a resume while the gift popup is open does not start a
				// second chain.
				isShowingGiftWinPopup = true;
				giftWinPopup = GiftWinPopup.createPopup(typeFromGiftPopup, idFromGiftPopup, giftName);
				giftWinPopup.showImmersive(this);

				Runnable continueRunnable = new Runnable() {
					@Override
					public void run() {
						NewDailyChallengePopup newDailyChallengePopup = new NewDailyChallengePopup();
						newDailyChallengePopup.showImmersive(LobbyActivity.this);
						isShowingGiftWinPopup = false;
						hasToShowDCPopup = false;
					}
				};

				// Try it out leaves hasToShowDCPopup true, and type and id are reset below, so the
				// next onResume shows the daily-challenge popup by itself.
				Runnable tryItOutRunnable = new Runnable() {
					@Override
					public void run() {
						isShowingGiftWinPopup = false;
						Log.d("pastille", "On est dans le tryItOutRunnable");
						circleAppearance.setVisibilityCircle(AppearanceActivity.getNumberForLobby());
					}
				};

				giftWinPopup.setContinueListener(continueRunnable);
				giftWinPopup.setTryItOutListener(tryItOutRunnable);

				// Cleared so the same gift is not shown again; giftName is left as it is until the
				// next setGiftName.
				typeFromGiftPopup = -1;
				idFromGiftPopup = -1;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The buttons read No then Yes, so the minor behaviour, tied to Yes, is the one that
		// quits.
		ClassicPopup quitPopup = new ClassicPopup(LobbyActivity.this, getString(R.string.Quit_game), null, getString(R.string.Non), getString(R.string.Yes));
		quitPopup.setMinorBehaviour(new Runnable() {
			public void run() {
				closeApp();
			}
		});
		quitPopup.invertCancelBehaviour();
		quitPopup.show();
	}

	/**
	 * Called from onCreate, onResume and the system UI listener so the lobby returns to full
	 * screen.
	 */
	private View setSystemUiVisibilityMode() {
    	View mDecorView = getWindow().getDecorView();

		// Fullscreen with hidden navigation bar in sticky immersive mode.
		mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
		return mDecorView;
	}

	private void closeApp() {
		finish();
	}

    private void doTheGraphicNativeStuff(){

    }

	/**
	 * Each successful load resets the retry counter. The first load after a qualifying onCreate
	 * shows the APP_START placement, and clearing the flag keeps it from showing again.
	 */
	@Override
	public void onAdLoaded(MaxAd ad) {
		AdsManager.ResetRetryAttempt();
		if(hasToShowStartAppAd){
			AdsManager.showSomething(LobbyActivity.this, AdsManager.PlacementId.APP_START);
			hasToShowStartAppAd = false;
		}
	}

	@Override
	public void onAdDisplayed(MaxAd ad) {

	}

	/**
	 * A closed ad triggers loading the next interstitial, as does a failed display below.
	 */
	@Override
	public void onAdHidden(MaxAd ad) {
		AdsManager.LoadInterstitial();
	}

	@Override
	public void onAdClicked(MaxAd ad) {

	}

	@Override
	public void onAdLoadFailed(String adUnitId, MaxError error) {
		// A failed load goes to AdsManager's retry handling; the counter is reset on the next
		// successful load.
		AdsManager.RetryAttempt();
	}

	@Override
	public void onAdDisplayFailed(MaxAd ad, MaxError error) {
		AdsManager.LoadInterstitial();
	}

    @Override
    protected void onStop() {
        super.onStop();
		Log.d("RetardedBug", "passe dans Lobby onStop");

        // Detaches this activity from the shared client so a stopped lobby receives no callbacks;
        // a failure is logged and not rethrown.
        GoogleApiClient apiClient = ((SolitaireApplication) getApplication()).getGoogleApiClient();
	    if (apiClient != null) {
            // Deconnection de l'instance
	        try {
		        apiClient.unregisterConnectionCallbacks(this);
		        apiClient.unregisterConnectionFailedListener(this);
	        } catch (Exception e) {
		        Log.e("important", "Could not unregister Lobby", e);
	        }
        }
    }

	/**
	 * Records sign-in in the application, then loads the Play Games player stats.
	 */
	public void onConnected(Bundle connectionHint) {
        // Connected to Google Play services!
		Log.d("important", "[Lobby] Google Play API onConnected :)");
		((SolitaireApplication) getApplication()).setGoogleSignIn(true);
		createPlayerStats();
    }

	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("important", "[Lobby] Google Play API onConnectionFailed " + connectionResult.getErrorCode() + " : " + connectionResult.getErrorMessage());
        // 9001 is the request code that onActivityResult checks to reconnect once the user
        // resolves the failure.
        Tools.resolveConnectionFailure(this, ((SolitaireApplication) getApplication()).getGoogleApiClient(), connectionResult, 9001, getString(R.string.NoConnectionToGC));
		((SolitaireApplication) getApplication()).setGoogleSignIn(false);
    }

	/**
	 * Reconnects the application's client straight away.
	 */
	public void onConnectionSuspended(int cause) {
		Log.d("important", "[Lobby] Google Play API onConnectionSuspended " + cause);
        ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("important", "Lobby onActivityResult " + requestCode + " : " + resultCode);

        // Result of the resolution started with code 9001: OK reconnects, and any other result
        // chooses an error message and turns sign-in off.
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
            } else {
                // Bring up an error dialog to alert the user that sign-in
                // failed.
                String message = getString(R.string.NoConnectionToGC);

				// Result codes not listed here keep the generic no-connection message.
				switch (resultCode) {
					case 10002: // sign-in failed
						message = getString(R.string.sign_in_failed);
						break;
					case 10003: // license check failed
						message = getString(R.string.license_failed);
						break;
					case 10004: // app misconfigured
						message = getString(R.string.app_misconfigured);
						break;
				}
                // the dialog has to be shown in the postResume cause else the setImmersiveMode will think the dialog is fatal
                errorDialogToBeShown = message;

                ((SolitaireApplication) getApplication()).setGoogleSignIn(false);
            }
        }
    }

	@Override
	protected void onPostResume() {
		// Cleared after showing so that a later resume does not show the same error again.
		if (errorDialogToBeShown != null) {
			Tools.makeSimpleDialog(LobbyActivity.this, errorDialogToBeShown).show();
            errorDialogToBeShown = null;
		}
		super.onPostResume();
	}

	/**
	 * Records the save's mode, draw type, score, time, moves and smart moves with the stats
	 * manager; a null save records nothing.
	 */
	public void saveStatsToManager(GameSave save) {
		if (save != null) {
			((SolitaireApplication) getApplicationContext()).getStatsManager().countGame(this, save.getVegas(), save.getOneCard(), false, save.getScore(), save.getTime(), save.getMoves(), save.getSmartMoves(), false);
		}
	}

    /**
     * Loads Play Games player stats without forcing a reload. On success it stores them in the
     * application and saves churn probability and session percentile in playerStats; a failed
     * status is only logged.
     */
    public void createPlayerStats() {
        Games.Stats.loadPlayerStats(((SolitaireApplication) getApplicationContext()).getGoogleApiClient(), false).setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
            @Override
            public void onResult(Stats.LoadPlayerStatsResult loadPlayerStatsResult) {
                Status status = loadPlayerStatsResult.getStatus();
                if (status.isSuccess()) {

                    //Set the churn and sessionPercentile probability
                    PlayerStats mPlayerStats = loadPlayerStatsResult.getPlayerStats();
                    if (mPlayerStats != null) {

						((SolitaireApplication) getApplicationContext()).setPlayerStats(mPlayerStats);

                        SharedPreferences preferences = getSharedPreferences("playerStats", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Fractions become whole percentages by truncation: a churn probability of
                        // 0.237 is stored as 23.
                        editor.putInt("churnProbability", (int) (100 * mPlayerStats.getChurnProbability()));
                        editor.putInt("sessionPercentile", (int) (100 * mPlayerStats.getSessionPercentile()));
                        editor.apply();

                        Log.d("PlayerStats", "putting churn : " + (int) (100 * mPlayerStats.getChurnProbability()) + " and sessPerc: " + (int) (100 * mPlayerStats.getSessionPercentile()));
                    }

                } else {
                    Log.d("playerStats", "Failed to fetch Stats Data status: " + status.getStatusMessage());
                }
            }
        });
    }

	/**
	 * Called before forceShowDCPopup to queue a gift popup; onResume resets type and id to -1
	 * after using them.
	 */
	public static void setType(int type) {
		typeFromGiftPopup = type;
	}

	public static void setId(int id) {
		idFromGiftPopup = id;
	}
	public static void setGiftName(String name) {
		giftName = name;
	}

	/**
	 * Queues the daily-challenge popup for the next onResume and blocks the lobby buttons until
	 * then.
	 */
	public static void forceShowDCPopup() {
		hasToShowDCPopup = true;
		isAlreadyCalled = true;
	}

	/**
	 * Whole days since the stored date, by integer division of the millisecond gap by 86,400,000;
	 * for example, 36 hours gives 1. A missing date defaults to now and gives 0. intValueExact
	 * throws ArithmeticException when the count does not fit in an int.
	 */
	public int getNumberDCNotPlayed(Context context) {
		SharedPreferences datePref = context.getSharedPreferences("lastDayPlayed", Context.MODE_PRIVATE);
		long dateMemorized = datePref.getLong("date", new Date(System.currentTimeMillis()).getTime());
		long currentDate = new Date(System.currentTimeMillis()).getTime();
		long dateDifference = (currentDate - dateMemorized) / 86400000;

		Log.d("pastille", "Dans getNumberDCNotPlayed() vaut " + dateDifference);
		return (new BigDecimal(dateDifference)).intValueExact();
	}

	/**
	 * The daily-challenge click handler leaves the stored date alone when this returns true and
	 * resets it when this returns false.
	 */
	public boolean checkDate(NewThingCircle circle) {
		//Get the date to know if the circle has to been shown
		if (circle.getValue() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Setting it to false re-enables the lobby buttons and lets the daily-challenge button open a
	 * popup again.
	 */
	public static void setIsAlreadyCalled(boolean called) {
		isAlreadyCalled = called;
		Log.d("popupDC", "quand on sort de setIsAlreadyCalled, il vaut " + isAlreadyCalled);
	}
}
