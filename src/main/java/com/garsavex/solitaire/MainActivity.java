/*
 * Runs a single solitaire game screen. onCreate reads the mode choices from the launching Intent
 * and builds a GameManager from a daily-challenge save, a file save, a replayed game ID or a
 * freshly chosen deal. Board slot positions reach GameManager only after the first layout pass,
 * and toolbar views only after the toolbar's own layout pass. Card moves are ObjectAnimator
 * translations: dragged or tapped stacks are wrapped in a temporary RelativeLayout, then sent back
 * to the board card by card, and the end of the last card's animation clears the interface lock
 * that gates buttons, heap taps and back navigation. onPause saves the game, new game and restart
 * relaunch this activity through a rewritten Intent, and interstitial ad callbacks pick a
 * placement from flags set during creation.
 */
package com.garsavex.solitaire;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.garsavex.solitaire.ads.AdsManager;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.AppearanceProfile;
import com.garsavex.solitaire.dailychallenge.DailyChallengeDBHelper;
import com.garsavex.solitaire.databank.GameChooser;
import com.garsavex.solitaire.game.Card;
import com.garsavex.solitaire.game.CardView;
import com.garsavex.solitaire.game.GameManager;
import com.garsavex.solitaire.game.InGamePositionsObject;
import com.garsavex.solitaire.game.dragndrop.DragLayer;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.popups.ClassicPopup;
import com.garsavex.solitaire.popups.LostGamePopup;
import com.garsavex.solitaire.saves.FileManager;
import com.garsavex.solitaire.saves.GameSave;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.MyChronometer;
import com.garsavex.solitaire.utils.Tools;
import com.safedk.android.utils.Logger;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

// Activity hosting a game

public class MainActivity extends AppCompatActivity  implements MaxAdListener {

    /**
     * Default length in milliseconds of card move animations; the slow variants of goThere use 250
     * instead.
     */
    public static final int ANIM_DURATION = 200;
    /**
     * Static, so it is shared across every instance of this activity. It is set back to true by
     * resumeChrono and by each relaunch, and it is read by getTimerMs while the timer is stopped.
     */
    public static boolean isFirstPlay = true;
    /**
     * Static flag set when resumeChrono finds the timer stopped. Back navigation, pauseChrono, a
     * won game and both relaunch paths clear it. While it is true, getTimerMs computes elapsed
     * time from the chronometer base instead of returning the game's begin time.
     */
    public static boolean restartFirstMove = false;
    /**
     * Static; the continue, new-game and restart paths all reset it to false, and here it is only
     * read for logging.
     */
    public static boolean timerStopByLostPopup = false;
    /**
     * Value of elapsedRealtime when pauseChrono last stopped the timer, or -1 when no pause is
     * pending. startChrono and resumeChrono move the chronometer base forward by the paused gap so
     * the paused time is not counted.
     */
    public long timeWhenStopped = -1;
    /**
     * The three toolbar text views are created in fillToolbar, so they stay null until the
     * toolbar's first layout pass has run.
     */
    public TextView movesAmount,animScoreAmount,scoreFactor;
    public MaxAdListener interstitialAd;
    public TextView scoreAmount;
    /**
     * Created in fillToolbar; every chrono method checks it for null because it does not exist
     * during onCreate.
     */
    public MyChronometer timer;
    GameManager gameManager;
    /**
     * Opened in onCreate, closed in every onPause and reopened in onResume, so it is only usable
     * between those calls.
     */
    public Realm realm;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    BroadcastReceiver testReceiver;

    RelativeLayout heapDeck;
    ImageView heapDeckView;

    RelativeLayout mLayout;
    /**
     * Starts true so that taps arriving while onCreate is still wiring views are ignored. onCreate
     * clears it at the end, lockInterface sets it before animated moves, and the animation end
     * callbacks clear it again.
     */
    boolean isInterfaceLocked = true;
    boolean isLandscape;
    /**
     * Once true, automatic loss checks (those with main false) return at once; the hint button
     * passes main true and still runs its check.
     */
    boolean hasPromptedLossPopup = false;
    /**
     * Set only when the first layout pass has given board positions to GameManager. startNewGame
     * and restartThisGame refuse to run until then and clear it, so a second tap cannot launch two
     * activities.
     */
    boolean scene_ready = false;
    /**
     * Set in onCreate for a replayed deal and consumed by the first onAdLoaded, which shows the
     * NEW_GAME placement.
     */
    boolean mustShowRestartAd = false;
    /**
     * Set in onCreate when the Intent carries newGame true and the new-game branch ran; it is
     * consumed in the same way as the restart flag.
     */
    boolean mustShowNewGameAd = false;
    /**
     * Set whenever an interstitial is requested, so the next successful load (triggered when that
     * ad is hidden) does not show another ad; that next load clears it again.
     */
    boolean comesFromAd = false;
    /**
     * Set by the new-game and restart confirmations so that the onPause triggered by finish() does
     * not write a save for the game being abandoned.
     */
    boolean doNotSave = false;
    /**
     * Set by resumeChrono when it finds the timer stopped. startChrono then keeps the accumulated
     * time and clears it, and fillToolbar uses it to choose which multiplier getter to show.
     */
    boolean returnFromPause = false;
    /**
     * Set by the lost popup's continue action so that the next startChrono keeps the accumulated
     * time, just as it does after a pause.
     */
    boolean chooseContinue =false;

    /**
     * True whenever the Intent has a dailyChallenge key, even when its value is an empty string.
     */
    private boolean dailyChallenge;
    /**
     * The three date parts stay -1 unless the dailyChallenge extra holds a year/month/day string.
     * Together they are the key for the Realm save and for the last_dc_game preferences.
     */
    public int dcDay;
    public int dcYear;
    public int dcMonth;
    /**
     * Set by onRestart and never cleared in this instance, so after the activity comes back from
     * the background onAdLoaded will not show the GAME_START placement.
     */
    private boolean comesFromRestart = false;

    /**
     * Applies the appearance profile chosen in the application. The background colour comes from
     * the dictionary string and goes through Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse. The pattern drawable is looked up by
     * name.
     */
    void customizeAppearance()
    {
        AppearanceProfile currentProfile = ((SolitaireApplication) getApplication()).getChosenAppearance();

        String selectedBackgroundColor = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.BACKGROUND_COLOR,
                currentProfile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));

        findViewById(R.id.main_background).setBackgroundColor(Color.parseColor(selectedBackgroundColor));

        // The grain overlay is hidden only for background choices whose name contains "retro"; for
        // other choices it keeps its layout visibility.
        if(currentProfile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR).contains("retro"))
        {
            findViewById(R.id.ingame_grain).setVisibility(View.INVISIBLE);
        }

        String selectedBackgroundPattern = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN,
                currentProfile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));

        // When the dictionary has no pattern for the choice, the layout's own background stays on
        // ingame_pattern.
        if(selectedBackgroundPattern != null)
        {
            int patternResourceId = Tools.getResId(this, selectedBackgroundPattern, "drawable");
            findViewById(R.id.ingame_pattern).setBackgroundResource(patternResourceId);
        }
    }

    /**
     * Each successful load shows at most one interstitial, checked in this order: the restart ad,
     * the new-game ad, then the game-start ad when no ad has just been shown and the activity has
     * not returned from the background. Otherwise it only clears comesFromAd. Example: a new game
     * launched with newGame true shows NEW_GAME and sets comesFromAd; onAdHidden reloads, and that
     * load reaches the last branch, so no second ad appears.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        // A successful load resets the retry state kept by AdsManager before any ad is requested.
        AdsManager.ResetRetryAttempt();

        if (mustShowRestartAd) {
            Log.d("MaxMediationDebugger", "adsNEWGAME");
            // comesFromAd is set before the ad is shown, because hiding the ad triggers a reload
            // whose onAdLoaded must fall through to the last branch.
            comesFromAd = true;
            AdsManager.showSomething(this, AdsManager.PlacementId.NEW_GAME);
            mustShowRestartAd = false;
        } else if (mustShowNewGameAd) {
            Log.d("MaxMediationDebugger", "adsNEWGAME2");
            comesFromAd = true;
            AdsManager.showSomething(this, AdsManager.PlacementId.NEW_GAME);
            mustShowNewGameAd = false;
        } else if (!comesFromAd && !comesFromRestart) {
            Log.d("MaxMediationDebugger", "adsGAMESTART");
            comesFromAd = true;
            AdsManager.showSomething(this, AdsManager.PlacementId.GAME_START);
        } else {
            Log.d("MaxMediationDebugger", "rien");
            comesFromAd = false;
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // No flags change on failure, so a pending restart or new-game ad stays pending until a
        // later load succeeds.
        AdsManager.RetryAttempt();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Reloading after a display failure or after the ad is closed lets the next onAdLoaded run
        // the placement decision again.
        AdsManager.LoadInterstitial();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        AdsManager.LoadInterstitial();
    }

    /**
     * Order matters here. The layout and its one-shot layout listener are set up first, the ad
     * listener is registered before the first load, then the Intent is read and GameManager is
     * built, and only after that are the views wired and the interface unlocked. The layout
     * listener runs after onCreate returns, so it sees the GameManager assigned below.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive fullscreen flags are reapplied each time the system bars change visibility, so
        // bars revealed by a swipe hide again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });

        overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);

        SolitaireApplication.SetActivity(this);

        setContentView(R.layout.activity_main);

        RelativeLayout main_content_package = (RelativeLayout) findViewById(R.id.main_content_package);
        // The right-handed option selects content_main; otherwise the mirrored left-handed layout
        // is inflated.
        int content_main_to_use = (Options.isRightHandedEnabled()) ? R.layout.content_main : R.layout.content_main_left;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DragLayer dragLayer = (DragLayer) inflater.inflate(content_main_to_use, (ViewGroup) findViewById(R.id.activity_main));
        dragLayer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        main_content_package.addView(dragLayer);

        mLayout = (RelativeLayout) findViewById(R.id.activity_main);

        // Board slot positions can only be measured after layout. The listener removes itself so
        // it runs once, hands an InGamePositionsObject built from mLayout to GameManager, and only
        // then marks the scene ready for relaunches.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // removeGlobalOnLayoutListener is the older name of the same call, used below API
                // 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                Rect rectgle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

                int[] pos = new int[2];
                mLayout.getLocationOnScreen(pos);

                InGamePositionsObject igpo = new InGamePositionsObject(mLayout);

                gameManager.updateWithPoints(igpo);

                scene_ready = true;
            }
        });
        // The activity becomes the MAX listener before the first load, so that load's result
        // reaches onAdLoaded here.
        AdsManager.SetMAXListenerToActivity(this, this);
        AdsManager.LoadInterstitial();

        Intent inputIntent = getIntent();
        if (inputIntent == null) {
            Log.e("error", "No data passed to MainActivity, can't create a game!");
            return;
        }

        // The Realm instance is needed both for reading a daily-challenge save below and for
        // writing it in onPause.
        realm = Realm.getDefaultInstance();

        char modeChoice;
        int cardChoice, multiplier = 1;
        Bundle intentData = inputIntent.getExtras();

        // Gets mode choices

        modeChoice = intentData.getChar("modeChoice");
        // Only 'V' selects Vegas. A missing extra reads as char 0 and gives normal mode.
        boolean vegas = (modeChoice == 'V');
        cardChoice = intentData.getInt("cardChoice");

        // Any value other than 1, including the 0 read when the key is absent, is treated as not
        // one-card.
        boolean oneCard = (cardChoice == 1);

        // The multiplier stays 1 unless the caller supplied one; startNewGame and restartThisGame
        // always supply it.
        if (intentData.containsKey("multiplier")) {
            multiplier = intentData.getInt("multiplier");
        }

        // containsKey rather than the value decides daily-challenge mode, so an empty date string
        // still marks a daily challenge with all three date parts left at -1.
        dailyChallenge = intentData.containsKey("dailyChallenge");
        dcYear = -1;
        dcMonth = -1;
        dcDay = -1;
        if (dailyChallenge) {
            String dcInformation = intentData.getString("dailyChallenge");
            // The string is split on "/" into year, month and day, in that order. Integer.decode
            // reads a leading 0 as octal, so parts must be written without leading zeros;
            // restartThisGame builds the string from ints, which never have them.
            if (!dcInformation.equals(""))
            {
                dcYear = Integer.decode(dcInformation.split("/")[0]);
                Log.d("dcYear", ""+ dcYear);
                dcMonth = Integer.decode(dcInformation.split("/")[1]);
                dcDay = Integer.decode(dcInformation.split("/")[2]);
            }
        }

        // A gameID of 0 or more replays that exact deal; startNewGame writes -1, so its relaunch
        // falls through to the new-game branch.
        if (intentData.containsKey("gameID") && intentData.getInt("gameID") >= 0) // RestartThisGame relaunches a MainActivity without any save information
        {
            // Restarting a previously played game
            String chosenGame = GameChooser.getThisGame(this, intentData.getInt("gameID"));
            gameManager = new GameManager(this, chosenGame, vegas, oneCard, multiplier, dailyChallenge);
            // A replayed deal always asks for the restart interstitial on the first ad load.
            mustShowRestartAd = true;
        }
        else if (intentData.containsKey("loadGame") && intentData.getBoolean("loadGame")) {
            // Daily-challenge saves are read from Realm by date. When none is found, a
            // daily-challenge deal is chosen and started from scratch.
            if (dailyChallenge) {
                GameSave gameSave = DailyChallengeDBHelper.readSave(realm, dcYear, dcMonth, dcDay);
                if (gameSave != null) {
                    Log.d("gameSave", "gameSave not null");
                    // The boolean passed with a save matches dailyChallenge in both load branches:
                    // true here and false for file saves.
                    gameManager = new GameManager(this, gameSave, true);
                } else {
                    // We didn't find a save for the current daily challenge, so we launch a new game.
                    Log.d("gameSave", "gameSave null");
                    String chosenGame = GameChooser.chooseGame(this, vegas, oneCard, dailyChallenge);
                    gameManager = new GameManager(this, chosenGame, vegas, oneCard, multiplier, dailyChallenge);
                }
            } else {
                // File saves are read by Vegas and one-card mode, so each of the four mode
                // combinations keeps its own save.
                GameSave gameSave = FileManager.readSave(this, vegas, oneCard);
                if (gameSave != null) {
                    // Continuing a previously played game
                    gameManager = new GameManager(this, gameSave, false);
                } else{
                    // User wants to load game of particular mode, but no file was found for that mode
                    String chosenGame = GameChooser.chooseGame(this, vegas, oneCard, false);
                    gameManager = new GameManager(this, chosenGame, vegas, oneCard, multiplier, false);
                    // The newGame extra is written only by startNewGame; it requests the NEW_GAME
                    // interstitial for the fresh deal.
                    if(inputIntent.hasExtra("newGame") && inputIntent.getBooleanExtra("newGame", false))
                    {
                        mustShowNewGameAd = true;
                    }
                }
            }
        } else {
            // New game
            String chosenGame = GameChooser.chooseGame(this, vegas, oneCard, false);
            gameManager = new GameManager(this, chosenGame, vegas, oneCard, multiplier, false);
            if(inputIntent.hasExtra("newGame") && inputIntent.getBooleanExtra("newGame", false))
            {
                mustShowNewGameAd = true;
            }
        }

        // Reset for each game so the automatic loss check can prompt once in this game.
        hasPromptedLossPopup = false;

        heapDeck = (RelativeLayout) findViewById(R.id.heap_deck);
        heapDeckView = (ImageView) findViewById(R.id.heap_deck_back);

        // A heap tap acts only when the heap is empty and the interface is unlocked, putting every
        // card back in the heap; while cards remain, this listener does nothing.
        heapDeck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInterfaceLocked) return;
                if (gameManager.getHeapCount() == 0) {
                    gameManager.putBackEverythingInHeap();
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Toolbar back is ignored while an animation holds the lock and once the game is won.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInterfaceLocked)  return;
                if(gameManager.checkIfWon()) return;
                onBackPressed();
            }
        });

        // initToolbar only schedules fillToolbar for the toolbar's first layout pass, so score,
        // moves and timer views do not exist yet when initViews runs.
        initToolbar(toolbar);
        initViews();
        customizeAppearance();

        setSystemUiVisibilityMode();

        // Unlocked only after every listener is attached, so no earlier tap can reach a half-built
        // screen.
        isInterfaceLocked = false;

        // Music starts only when the option is on and the profile's music choice resolves to a
        // resource name in the dictionary.
        if (Options.isMusicEnabled())
        {
            AppearanceProfile currentProfile = ((SolitaireApplication)getApplication()).getChosenAppearance();
            String musicName = currentProfile.getChoice(AppearanceDictionnary.DesignType.MUSIC);

            String musicDictionnaryResourceID = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.MUSIC, musicName);

            if(musicDictionnaryResourceID != null)
            {
                ((SolitaireApplication)getApplication()).getSoundManager().startMusic(this, musicDictionnaryResourceID);
            }
        }

        // The share dialog used by shareFacebook is created here, last in onCreate, after the SDK
        // is initialized.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
    }

    /**
     * Hides the toolbar's navigation button by matching its class name, because the button is only
     * reachable as a toolbar child. INVISIBLE keeps its space, so the custom toolbar columns do
     * not shift.
     */
    public void lockToolbarBack()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int toolbarChildNumber = toolbar.getChildCount();
        for(int i = 0; i<toolbarChildNumber;i++)
        {
            if(toolbar.getChildAt(i).getClass().toString().contains("AppCompatImageButton"))
            {
                toolbar.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected  void onDestroy()
    {
        super.onDestroy();
    }

    public GameManager getGameManager() {
        return gameManager;
    }

    /**
     * Wires the four bottom buttons. Their order and visibility depend on the handedness,
     * expert-mode and daily-challenge options.
     */
    protected void initViews()
    {
        LinearLayout hint = (LinearLayout) findViewById(R.id.ingame_button_hint);
        LinearLayout undo = (LinearLayout) findViewById(R.id.ingame_button_undo);

        LinearLayout restart = (LinearLayout) findViewById(R.id.ingame_button_restart);
        LinearLayout new_game = (LinearLayout) findViewById(R.id.ingame_button_new_game);

        LinearLayout parent = (LinearLayout) undo.getParent();
        Typeface rudaBoldFont = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);

        TextView new_game_text = (TextView) findViewById(R.id.ingame_label_new_game);
        new_game_text.setTypeface(rudaBoldFont);
        TextView restart_text = (TextView) findViewById(R.id.ingame_label_restart);
        restart_text.setTypeface(rudaBoldFont);
        TextView undo_text = (TextView) findViewById(R.id.ingame_label_undo);
        undo_text.setTypeface(rudaBoldFont);
        TextView hint_text = (TextView) findViewById(R.id.ingame_label_hint);
        hint_text.setTypeface(rudaBoldFont);

        // Each removeView and addView pair moves that button to the end of the row. After the
        // three pairs, undo, restart and new game sit last in that order, with the hint button
        // ahead of them.
        if (!Options.isRightHandedEnabled()) {
            parent.removeView(undo);
            parent.addView(undo);

            parent.removeView(restart);
            parent.addView(restart);

            parent.removeView(new_game);
            parent.addView(new_game);
        }

        // Expert mode makes undo and hint invisible, which keeps their space, and moves hint to
        // the first slot for right-handed play or the last slot for left-handed play.
        if (Options.isExpertModeEnabled()) {
            undo.setVisibility(View.INVISIBLE);
            hint.setVisibility(View.INVISIBLE);

            if (Options.isRightHandedEnabled()) {
                parent.removeView(hint);
                parent.addView(hint, 0);
            }else {
                parent.removeView(hint);
                parent.addView(hint);
            }
        }

        // Daily challenges drop the new-game button (GONE frees its space). On ten-inch tablets
        // the bottom bar also gets 20 dp side margins and 6 dp top and bottom margins.
        if (dailyChallenge) {
            new_game.setVisibility(View.GONE);
            if (Tools.isTabletTen()) {
                Log.d("inTablet","We are in the samsung Tab");
                LinearLayout.LayoutParams layoutParams1 =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                float dp20 = Tools.convertDpToPixel(20, this);
                float dp6 = Tools.convertDpToPixel(6, this);
                layoutParams1.setMargins((int) dp20,(int) dp6,(int) dp20,(int) dp6);
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ingame_bottom_buttons);
                linearLayout.setLayoutParams(layoutParams1);
            }
        }

        undo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (gameManager == null || isInterfaceLocked) return;
                // An empty history means there is nothing to undo, so GameManager is not called.
                if (gameManager.getHistory().isEmpty ()) return;
                gameManager.undo();
            }
        });

        hint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (gameManager == null || isInterfaceLocked) return;
                // main true bypasses the once-per-game guard and force true is passed to the hint
                // call, so each tap either shows a hint or, when no move exists, opens the lost
                // popup.
                tryLostPopup(true,true);
            }
        });

        new_game.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClassicPopup popup = new ClassicPopup (MainActivity.this, getString(R.string.TitlePopupNewGame),
                        null, getString(R.string.Yes), getString(R.string.Non));
                popup.setCancelBehaviour(null);
                popup.setMainBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        // doNotSave is set before the relaunch so the onPause caused by finish()
                        // skips saving the game being left.
                        doNotSave = true;
                        startNewGame();
                    }
                });
                popup.show();
            }
        });

        restart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClassicPopup popup = new ClassicPopup (MainActivity.this, getString(R.string.TitlePopupNewGame),
                        null, getString(R.string.Yes), getString(R.string.Non));
                popup.setCancelBehaviour(null);
                popup.setMainBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        doNotSave = true;
                        restartThisGame();
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * The card view is added to mLayout and placed with translationX and translationY rather than
     * layout params. This is why every goThere variant moves cards by animating those same two
     * properties.
     */
    public CardView createPhysicalCard (Point where, Card card, boolean visible)
    {
        CardView c = new CardView (this, card, visible, where);
        mLayout.addView(c);
        Log.d("CreationCard","x: " + (where.x - (c.getWidth() / 2)) + "/y: " + (where.y - (c.getHeight() / 2))+ " CARD WID: "+c.getWidth());
        c.setTranslationX(where.x);
        c.setTranslationY(where.y);
        c.invalidate();
        return c;
    }

    /**
     * Ignored while the interface is locked. Otherwise music stops, the first-move flag clears,
     * and the slide animation is played in reverse of the one in onCreate.
     */
    @Override
    public void onBackPressed() {
        if (isInterfaceLocked) return;

        ((SolitaireApplication)getApplication()).getSoundManager().stopMusic();

        restartFirstMove = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Wraps the card and every card chained after it through getNextCard into a new RelativeLayout
     * at the card's position, so a stack can be dragged as one view. The wrapper's height is then
     * set to the lowest child's Y plus that child's height. Example: three cards at Y 0, 60 and
     * 120 with a height of 200 give 320.
     */
    public RelativeLayout createRelativeLayout (CardView c)
    {
        RelativeLayout result = createRelativeLayout();
        result.setX(c.getX());
        result.setY(c.getY());

        RelativeLayout.LayoutParams rlp = createLayoutParams();

        // The card's current parent must be a DragLayer; this cast fails for any other parent.
        DragLayer mLayout = (DragLayer) c.getParent();
        mLayout.addView(result);
        addCardToRelativeLayout (result, rlp, c, 0);

        // Adjust the size of the relative layout afterwards. For this,
        //  I need to keep the high position among all children and
        //  the height of the card with maximum Y value.
        RelativeLayout.LayoutParams adjustLayout = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int maximumY = 0;
        int heightIfTheMax = 0;
        for (int i = 0; i < result.getChildCount(); i++)
        {
            // The comparison is strict and starts from 0, so a child lying exactly at Y 0 never
            // becomes the maximum.
            if (result.getChildAt(i).getY() > maximumY)
            {
                maximumY = (int) result.getChildAt(i).getY();
                heightIfTheMax = result.getChildAt(i).getHeight();
            }
        }
        adjustLayout.height = maximumY + heightIfTheMax;
        result.setLayoutParams(adjustLayout);
        result.requestLayout();

        return result;
    }

    RelativeLayout createRelativeLayout ()
    {
        return new RelativeLayout(this);
    }

    RelativeLayout.LayoutParams createLayoutParams ()
    {
        return  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Moves the card out of its current parent into rl at X 0 and the given Y, then recurses down
     * the getNextCard chain, adding one visible separation each step. Example: with a 60 px
     * separation the cards land at 0, 60, 120 and so on. All cards share the same layout params
     * object.
     */
    void addCardToRelativeLayout (RelativeLayout rl, RelativeLayout.LayoutParams rlp, CardView c, int y)
    {
        ((ViewGroup) c.getParent()).removeView(c);

        rl.addView(c);
        c.setLayoutParams(rlp);

        c.setX(0);
        c.setY(y);
        c.requestLayout();
        if (c.getNextCard() != null)
        {
            addCardToRelativeLayout (rl, rlp, c.getNextCard(), y + (int) getVisibleCardSeparation());
        }
    }

    /**
     * Called when a dragged stack is dropped at x, y. It finds the origin board column by matching
     * the first card's origin X against the board points. It records the move in the history only
     * when the target is a legal board column, then reparents each card back onto the board and
     * animates it either to its destination or back to where it came from.
     */
    public void stopDraggingRelativeLayout (RelativeLayout rl, float x, float y)
    {
        // Adjust history record first
        Card firstCard = ((CardView) rl.getChildAt(0)).getCard();
        // Stays -1 when no board point has the origin's X, and then no history entry is written.
        int selectedBoard = -1;
        boolean oneChildUp = false;
        for( int i = 0; i < gameManager.getIgpo().getBoardPoints().length; i++)
        {
            Point p = gameManager.getIgpo().getBoardPoints()[i];
            if (p.x == ((CardView) rl.getChildAt(0)).getFrom().x)
            {
                selectedBoard = i;
                // The check on the card below the moving stack is passed to the history record
                // with the move.
                oneChildUp = gameManager.getBoard().oneBeforeMovingCardsIsHidden(selectedBoard, firstCard);
                break;
            }
        }
        // Subtracting 7 turns the position index into a board column number, matching the 7 to 13
        // range that dispatchRelativeLayout treats as board slots. Example: index 9 gives column
        // 2, while a non-board index such as 3 gives -4, which is illegal.
        int destination = gameManager.getIgpo().getIntDestinationForXY(x, y, new Point (firstCard.getView().getWidth(), firstCard.getView().getHeight())) - 7;
        // Legal only for a board index from 0 to 6 that getDestinationPoint also accepts.
        boolean isLegal = destination >= 0 && destination < 7 &&
                getGameManager().getDestinationPoint(x, y, firstCard, ((CardView) rl.getChildAt(0)).getFrom(), true, false, true) != null;

        if (isLegal)
        {
            if(selectedBoard != -1 && destination != -1)
            {
                gameManager.getHistory().boardToBoard(selectedBoard, destination, oneChildUp, firstCard);
            }
            // Cards move to their actual destinations now, from the top of the relative layout to the bottom.
            for (int i = 0; rl.getChildCount() > 0; i++)
            {
                Card actualCard = ((CardView) rl.getChildAt(0)).getCard();
                Point actualDestination = getGameManager().getDestinationPoint(x, y, actualCard, ((CardView) rl.getChildAt(0)).getFrom(), true, false, false);

                CardView toMove = ((CardView) rl.getChildAt(0));
                // The card's offset inside the wrapper, added to the wrapper's own position so the
                // card stays on screen exactly where it was when it is reparented. Example:
                // wrapper at Y 500 and offset 120 place the card at 620.
                int yDiff = ((int) toMove.getY());
                Log.d("yDiffLayout",""+yDiff);
                ((RelativeLayout) toMove.getParent()).removeView(toMove);
                ((RelativeLayout) rl.getParent()).addView(toMove);

                toMove.setX(rl.getX());
                toMove.setY(rl.getY() + yDiff);

                // A card with no valid destination of its own returns to the stack it came from,
                // even when the move as a whole is legal.
                if (actualDestination == null)
                {
                    // Return card to boardStack of origin
                    if (rl.getChildCount() == 0)
                    {
                        // Last card to move from relative layout
                        goThere (toMove, toMove.getFrom(), new Runnable() {
                            @Override
                            public void run() {
                                unlockInterface();
                            }
                        }, 0, false);
                    }
                    else goThere (toMove, toMove.getFrom());
                }
                else
                {
                    if (rl.getChildCount() == 0)
                    {
                        // Last card to move from relative layout
                        goThere (toMove, actualDestination,  new Runnable() {
                            @Override
                            public void run() {
                                unlockInterface();
                            }
                        }, 0, false);
                    }
                    else goThere (toMove, actualDestination);
                }
            }
        }
        else
        {
            // Cards go back to their rightful place on screen, as there was not any move
            for (int i = 0; rl.getChildCount() > 0; i++)
            {
                CardView toMove = ((CardView) rl.getChildAt(0));
                int yDiff = ((int) toMove.getY());
                Log.d("yDiffLayout",""+yDiff);
                ((RelativeLayout) toMove.getParent()).removeView(toMove);
                ((RelativeLayout) rl.getParent()).addView(toMove);

                toMove.setX(rl.getX());
                toMove.setY(rl.getY() + yDiff);

                if (rl.getChildCount() == 0)
                {
                    // Last card to move from relative layout
                    goThere (toMove, toMove.getFrom(), new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, 0, false);
                }
                else goThere (toMove, toMove.getFrom());
            }
        }
    }

    /**
     * Sends a stack to the slot with the given position index. Only indexes 7 to 13, the board
     * columns, move cards; for any other index, or when getDestinationPoint returns null, each
     * card animates back to its origin. Every card gets the same start delay, so the cards move
     * together.
     */
    public void dispatchRelativeLayout (RelativeLayout rl, int _destination, int movedelay, boolean slow_animation )
    {
        int onBoard = 0;
        if (_destination >= 7 && _destination <= 13) onBoard = 1;
        boolean hint = true;
        while ( rl.getChildCount() > 0)
        {
            Card card = ((CardView) rl.getChildAt(0)).getCard();
            Point destination = gameManager.getIgpo().getPointForInt(_destination);
            // getDestinationPoint expects a drop position, so the slot point is shifted by half a
            // card. Example: slot (300, 800) with a 150 by 210 card gives (375, 905).
            float x = (destination.x + (card.getView().getWidth() / 2));
            float y = destination.y + (card.getView().getHeight() / 2);
            Point actualDestination = getGameManager().getDestinationPoint(x, y, card, ((CardView) rl.getChildAt(0)).getFrom(), true, hint, false);
            // Only the first card's lookup passes the hint flag as true; every later card passes
            // false.
            if(hint) hint = false;

            CardView cv = ((CardView) rl.getChildAt(0));
            int yDiff = ((int) cv.getY());
            Log.d("yDiffLayout",""+yDiff);
            ((RelativeLayout) cv.getParent()).removeView(cv);
            ((RelativeLayout) rl.getParent()).addView(cv);

            cv.setX(rl.getX());
            cv.setY(rl.getY() + yDiff);

            if (onBoard != 0 && actualDestination != null) {
                // Destination is a board stack: the cards move there
                if (rl.getChildCount() == 0) {
                    // Last card to move from relative layout
                    goThere (cv, actualDestination, new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, movedelay, slow_animation);
                }
                else goThere (cv, actualDestination, null, movedelay, slow_animation);
            }
            else
            {
                if (rl.getChildCount() == 0)
                {
                    // Last card to move from relative layout
                    goThere (cv, cv.getFrom(), new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, movedelay, slow_animation);
                }
                else goThere (cv, cv.getFrom(), null, movedelay, slow_animation);
            }
        }
    }

    /**
     * Moves the whole wrapper to turnPoint over 250 ms, then dispatches it with a 250 ms delay and
     * slow animations. Only the Y animator has the listener; it has the same duration as the X
     * animator, so the dispatch starts when both have finished.
     */
    public void roundTripAndDispatchLayout (RelativeLayout rl, Point turnPoint, int _destination)
    {

        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(rl, "translationX", turnPoint.x);
        moveAnimation.setDuration(250);
        moveAnimation.start();
        moveAnimation = ObjectAnimator.ofFloat(rl, "translationY", turnPoint.y);
        moveAnimation.setDuration(250);
        moveAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                dispatchRelativeLayout(rl, _destination, 250, true);
            }
        });
        moveAnimation.start();
    }

    // Moves the layout to the turn point, then sends the given card view to the given point and back
    //  before dispatching the layout.

    public void doubleRoundTripAndDispatch (RelativeLayout rl, Point firstTurnPoint, int firstDestination,
                               final CardView cardViewToStack, final Point whereToStack)
    {
        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(rl, "translationX", firstTurnPoint.x);
        moveAnimation.setDuration(250);
        moveAnimation.start();
        moveAnimation = ObjectAnimator.ofFloat(rl, "translationY", firstTurnPoint.y);
        moveAnimation.setDuration(250);
        moveAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The card goes to whereToStack and back to its origin before the stack is
                // dispatched, so the dispatch waits for both legs of that trip.
                goThereAndBack(cardViewToStack, whereToStack, new Runnable() {
                    @Override
                    public void run() {
                        dispatchRelativeLayout(rl, firstDestination, 250, true);
                    }
                });
            }
        });
        moveAnimation.start();
    }

    /**
     * Tap-to-move counterpart of stopDraggingRelativeLayout. It locks the interface, takes the
     * origin column from turnPoint's X, and looks up the target index at the centre of a card
     * placed at from. Each card then animates with the lost-checking goThere variant, whose end
     * always unlocks the interface.
     */
    public void moveRelativeLayoutAfterClick (RelativeLayout rl, Point from, Point turnPoint, boolean oneChildUp, final Runnable runnableLast)
    {
        // Adjust history record first
        Card firstCard = ((CardView) rl.getChildAt(0)).getCard();
        lockInterface();
        int selectedBoard = -1;
        for( int i = 0; i < gameManager.getIgpo().getBoardPoints().length; i++)
        {
            Point p = gameManager.getIgpo().getBoardPoints()[i];
            if (p.x == turnPoint.x)
            {
                selectedBoard = i;
                break;
            }
        }
        float x = from.x + (firstCard.getView().getWidth() / 2);
        float y = from.y + (firstCard.getView().getHeight() / 2);
        int destination = gameManager.getIgpo().getIntDestinationForXY(x, y, new Point (firstCard.getView().getWidth(), firstCard.getView().getHeight())) - 7;
        // History is written only when an origin column matched; the index check guards the same
        // as in the drag path.
        if (selectedBoard != -1 && destination != -1)
        {
            gameManager.getHistory().boardToBoard(selectedBoard, destination, oneChildUp, firstCard);
        }

        // Cards move to their actual destinations now, from the top of the relative layout to the bottom.
        for (int i = 0; rl.getChildCount() > 0; i++)
        {
            Card actualCard = ((CardView) rl.getChildAt(0)).getCard();
            // Every card is looked up at the same drop position x, y, so each card's destination
            // is worked out from one shared target.
            Point actualDestination = getGameManager().getDestinationPoint(x, y, actualCard, ((CardView) rl.getChildAt(0)).getFrom(), true, false, false);

            CardView toMove = ((CardView) rl.getChildAt(0));
            int yDiff = ((int) toMove.getY());
            ((RelativeLayout) toMove.getParent()).removeView(toMove);
            ((RelativeLayout) rl.getParent()).addView(toMove);

            toMove.setX(rl.getX());
            toMove.setY(rl.getY() + yDiff);

            if (actualDestination == null)
            {
                // Return card to boardStack of origin
                if (rl.getChildCount() == 0)
                {
                    // Last card to move from relative layout
                    goThere (toMove, toMove.getFrom(), rl.getChildCount() == 0, runnableLast);
                }
                else goThere (toMove, toMove.getFrom(), rl.getChildCount() == 0);
            }
            else
            {
                if (rl.getChildCount() == 0)
                {
                    // Last card to move from relative layout
                    goThere (toMove, actualDestination, rl.getChildCount() == 0, runnableLast);
                }
                else goThere (toMove, actualDestination, rl.getChildCount() == 0);
            }
        }
    }

    /**
     * Plain 200 ms move with the default interpolator. It has no callback and never touches the
     * interface lock.
     */
    public void goThere(CardView v, Point p)
    {
        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(v, "translationX", p.x);
        moveAnimation.setDuration(ANIM_DURATION);
        moveAnimation.start();
        moveAnimation = ObjectAnimator.ofFloat(v, "translationY", p.y);
        moveAnimation.setDuration(ANIM_DURATION);
        moveAnimation.start();
    }


// Animation to put card to initial place or near final destination
    public void goThere (final View v, final Point p, final Runnable runnable, int startDelay , boolean slow_animation)
    {
// Horizontal axis
        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(v, "translationX", p.x);
        // slow_animation picks 250 ms over ANIM_DURATION on both axes; the X and Y animators share
        // the start delay so they run in step.
        moveAnimation.setDuration(slow_animation ? 250 : ANIM_DURATION);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimation.setStartDelay(startDelay);
        moveAnimation.start();
// Vertical axis
        moveAnimation = ObjectAnimator.ofFloat(v, "translationY", p.y);
        moveAnimation.setDuration(!slow_animation ? ANIM_DURATION : 250);
        moveAnimation.setStartDelay(startDelay);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // The callback is attached to the Y animator only. It ends together with the X move
        // because both share duration and delay. A null runnable is allowed.
        moveAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (null != runnable) runnable.run();
            }
        });

        moveAnimation.start();
    }

    /**
     * Same as the boolean overload, but the caller gives the duration in milliseconds directly.
     */
    public void goThere (View v, Point p, Runnable runnable, int startDelay, int duration)
    {
// Horizontal axis
        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(v, "translationX", p.x);
        moveAnimation.setDuration(duration);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimation.setStartDelay(startDelay);
        moveAnimation.start();
// Vertical axis
        moveAnimation = ObjectAnimator.ofFloat(v, "translationY", p.y);
        moveAnimation.setDuration(duration);
        moveAnimation.setStartDelay(startDelay);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (null != runnable) runnable.run();
            }
        });
        moveAnimation.start();
    }

    /**
     * When the move ends, a lost check runs if requested and the heap is empty, through
     * tryLostPopup with main false, which is skipped once the popup has been shown. The interface
     * is then unlocked in every case.
     */
    public void goThere(final View v, final Point vector, final boolean checkLost)
    {
// Horizontal axis

        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(v, "translationX", vector.x);
        moveAnimation.setDuration(ANIM_DURATION);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimation.start();

// Vertical axis
        moveAnimation = ObjectAnimator.ofFloat(v, "translationY", vector.y);
        moveAnimation.setDuration(ANIM_DURATION);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (checkLost && gameManager.getHeapCount() == 0) tryLostPopup(false,false);
                unlockInterface();
            }
        });
        moveAnimation.start();
    }


    /**
     * Like the three-argument overload, but the runnable runs after the unlock, so it finds the
     * interface unlocked and may lock it again.
     */
    public void goThere (final View v, final Point vector, final boolean checkLost, final Runnable runnable)
    {
// Horizontal axis

        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(v, "translationX", vector.x);
        moveAnimation.setDuration(ANIM_DURATION);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimation.start();

// Vertical axis
        moveAnimation = ObjectAnimator.ofFloat(v, "translationY", vector.y);
        moveAnimation.setDuration(ANIM_DURATION);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (checkLost && gameManager.getHeapCount() == 0) tryLostPopup(false,false);
                unlockInterface();
                if (null != runnable) runnable.run();
            }
        });
        moveAnimation.start();

    }

    /**
     * Brings the card to the front so it draws above its siblings, moves it to p in 250 ms, waits
     * 200 ms, and returns it to its origin in 250 ms before running the runnable. The whole trip
     * takes about 700 ms.
     */
    public void goThereAndBack (final CardView cardView, final Point p, final Runnable runnable)
    {
        cardView.getParent().bringChildToFront(cardView);
        cardView.getParent().requestLayout();
        goThere(cardView, p, new Runnable() {
            @Override
            public void run() {
                goThere(cardView, cardView.getFrom(), runnable, 200, true);
            }
        }, 0, true);
    }

    void initToolbar(Toolbar toolbar)
    {
// To not interfere with fillToolbar, we hide any leftover textview in the toolbar.

        int nbChildren = toolbar.getChildCount();
        for(int i = 0; i < nbChildren; i++)
        {
            if(toolbar.getChildAt(i).getClass().toString().contains("AppCompatTextView"))
            {
                TextView toRemove = (TextView) toolbar.getChildAt(i);
                toRemove.setVisibility(View.GONE);
            }
        }

        // A full-size container with id custom_toolbar is added to the toolbar, and fillToolbar
        // runs only after its first layout, because column placement needs the toolbar's measured
        // width and the container's left edge.
        RelativeLayout layoutForContent = new RelativeLayout(MainActivity.this);
        layoutForContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutForContent.setId(R.id.custom_toolbar);

        layoutForContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout layout = (RelativeLayout) MainActivity.this.findViewById(R.id.custom_toolbar);
                // If the container cannot be found yet, the listener stays registered and tries
                // again on the next layout pass.
                if (layout == null) return;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Toolbar toolbar = (Toolbar) MainActivity.this.findViewById(R.id.toolbar);
                if (toolbar == null) return;

                fillToolbar(toolbar, layout);
            }
        });

        toolbar.addView(layoutForContent);
    }

    /**
     * Builds four toolbar columns, each one fifth of the toolbar wide, holding score, moves, the
     * animated score gain and time. It then hands those views to GameManager. Left margins are
     * measured from the container's left edge, which is why widthToolbarLeft is subtracted.
     */
    void fillToolbar(Toolbar toolbar, RelativeLayout customToolbar)
    {
        Typeface rudaBoldFont = CustomFontsLoader.getTypeFace(toolbar.getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        Typeface rudaBlackFont = CustomFontsLoader.getTypeFace(toolbar.getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);

        int widthToolbar = toolbar.getMeasuredWidth();
        int widthToolbarLeft = customToolbar.getLeft();
        // Example: toolbar 1000 px wide with the container starting at 100 gives 200 px columns.
        // Score gets margin (1000 - 200) / 2 - 100 = 300, moves 500 and time 700. The anim-score
        // column gets 100 on portrait phones, 140 on portrait tablets and 200 in landscape.
        int maxWidthTextParent = widthToolbar / 5;

        LinearLayout.LayoutParams layoutWrapContentWrapContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // SCORE ACTUEL
        {
            LinearLayout mainAutoLayouter = new LinearLayout(toolbar.getContext());
            RelativeLayout.LayoutParams mainLayouterParams = new RelativeLayout.LayoutParams(maxWidthTextParent, ViewGroup.LayoutParams.MATCH_PARENT);
            mainLayouterParams.leftMargin = (widthToolbar - maxWidthTextParent) / 2 - widthToolbarLeft;
            mainAutoLayouter.setGravity(Gravity.CENTER);
            mainAutoLayouter.setLayoutParams(mainLayouterParams);

            mainAutoLayouter.setOrientation(LinearLayout.VERTICAL);
            customToolbar.addView(mainAutoLayouter);

            // TextView 1 - "SCORE"
            scoreFactor = new TextView(MainActivity.this);
            scoreFactor.setLayoutParams(layoutWrapContentWrapContent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                scoreFactor.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
            scoreFactor.setTextColor(0xFFFFFFFF);
            scoreFactor.setId(R.id.score_factor);

            // Score label sizes by language: Italian uses 9 sp on every device, Spanish uses 7.5
            // sp on phones and 9 sp on tablets, and every other language uses 10 sp.
            if (Tools.getLanguage(this).equals("it")) {
                if (!Tools.isTablet()) {
                    scoreFactor.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(9, this));
                } else {
                    scoreFactor.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(9, this));
                }
            } else if (Tools.getLanguage(this).equals("es")) {
                if (!Tools.isTablet()) {
                    scoreFactor.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(7.5f, this));
                } else {
                    scoreFactor.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(9, this));
                }
            } else {
                scoreFactor.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(10, this));
            }

            scoreFactor.setTypeface(rudaBoldFont);
            // The x-multiplier suffix appears only outside Vegas and relax mode. The first build
            // asks for the multiplier at the game's begin time, and a rebuild after a pause asks
            // for the current one.
            if(!gameManager.getVegas() && !Options.isRelaxModeEnabled() ) {
                if(!returnFromPause) {
                    scoreFactor.setText(getString(R.string.ScoreKey) + " x" + gameManager.getScoreManager().getMultiplicator(gameManager.getBeginTime()));
                } else {
                    scoreFactor.setText(getString(R.string.ScoreKey) + " x" + gameManager.getScoreManager().getMultiplicator());
                }
            }else{
                scoreFactor.setText(getString(R.string.ScoreKey));
            }
            mainAutoLayouter.addView(scoreFactor);

            // TextView 2 - Current Score

            scoreAmount = new TextView(MainActivity.this);
            scoreAmount.setLayoutParams(layoutWrapContentWrapContent);
            scoreAmount.setTextColor(0xFFFFFFFF);
            scoreAmount.setId(R.id.score_amount);
            scoreAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(15, this));
            scoreAmount.setTypeface(rudaBlackFont);
            scoreAmount.setText("0");
            mainAutoLayouter.addView(scoreAmount);
        }

        // Kept outside its block so relax mode can hide the moves column later on.
        LinearLayout movesAutoLayouter;

        // NOMBRE DE COUPS
        {
            LinearLayout mainAutoLayouter = new LinearLayout(toolbar.getContext());
            RelativeLayout.LayoutParams mainLayouterParams = new RelativeLayout.LayoutParams(maxWidthTextParent, ViewGroup.LayoutParams.MATCH_PARENT);
            mainLayouterParams.leftMargin = (widthToolbar - maxWidthTextParent) / 2 - widthToolbarLeft + maxWidthTextParent;
            mainAutoLayouter.setGravity(Gravity.CENTER);
            mainAutoLayouter.setLayoutParams(mainLayouterParams);
            mainAutoLayouter.setOrientation(LinearLayout.VERTICAL);
            int currentOrientation = getResources().getConfiguration().orientation;
            boolean isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;


            customToolbar.addView(mainAutoLayouter);
            movesAutoLayouter = mainAutoLayouter;

            // TextView 1 - "MOVES"

            TextView moveTitle = new TextView(MainActivity.this);
            moveTitle.setLayoutParams(layoutWrapContentWrapContent);
            moveTitle.setTextColor(0xFFFFFFFF);
            // Dutch phones in portrait get an 8 sp moves label; every other case uses 10 sp.
            if(Tools.getLanguage(this).equals("nl") && !Tools.isTablet() && !isLandscape){
                moveTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(8, this));
            }else{
                moveTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(10, this));
            }
            moveTitle.setTypeface(rudaBoldFont);
            moveTitle.setText(getString(R.string.MOVES));
            mainAutoLayouter.addView(moveTitle);

            // TextView 2 - Current Move Amount

            movesAmount = new TextView(MainActivity.this);
            movesAmount.setLayoutParams(layoutWrapContentWrapContent);
            movesAmount.setTextColor(0xFFFFFFFF);
            movesAmount.setId(R.id.moves_amount);
            movesAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(15, this));
            movesAmount.setTypeface(rudaBlackFont);
            movesAmount.setText("0");
            mainAutoLayouter.addView(movesAmount);
        }

        // ANIM SCORE
        {
            LinearLayout mainAutoLayouter = new LinearLayout(toolbar.getContext());
            RelativeLayout.LayoutParams mainLayouterParams = new RelativeLayout.LayoutParams(maxWidthTextParent, ViewGroup.LayoutParams.MATCH_PARENT);
            int currentOrientation = getResources().getConfiguration().orientation;
            boolean isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
            // Placed relative to the score column
            int scoreLeftMargin = (widthToolbar - maxWidthTextParent) / 2 - widthToolbarLeft;

            // The anim-score column sits to the left of the score column. Its offset is half a
            // column in landscape, 0.8 of a column on portrait tablets, and a full column on
            // portrait phones.
            if(isLandscape) {
                mainLayouterParams.leftMargin = (int) (scoreLeftMargin - maxWidthTextParent * 0.5f);
            } else if(Tools.isTablet()) {
                mainLayouterParams.leftMargin = (int) (scoreLeftMargin - maxWidthTextParent * 0.8f);
            } else {
                mainLayouterParams.leftMargin = scoreLeftMargin - maxWidthTextParent;
            }
            mainAutoLayouter.setGravity(Gravity.CENTER);
            mainAutoLayouter.setLayoutParams(mainLayouterParams);
            mainAutoLayouter.setOrientation(LinearLayout.VERTICAL);
            customToolbar.addView(mainAutoLayouter);

            // TextView 1 - "l"

            TextView levelTitle = new TextView(MainActivity.this);
            levelTitle.setLayoutParams(layoutWrapContentWrapContent);
            levelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(10, this));
            levelTitle.setTypeface(rudaBoldFont);
            levelTitle.setText("l");
            levelTitle.setVisibility(View.INVISIBLE);
            mainAutoLayouter.addView(levelTitle);

            // TextView 2 - Anim Score

            animScoreAmount = new TextView(MainActivity.this);
            animScoreAmount.setLayoutParams(layoutWrapContentWrapContent);
            animScoreAmount.setTextColor(0xFFFFFFFF);
            animScoreAmount.setId(R.id.anim_score_amount);
            animScoreAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(15, this));
            animScoreAmount.setTypeface(rudaBlackFont);
            animScoreAmount.setText("0");
            // Starts hidden with "0"; GameManager receives it below and controls it from then on.
            animScoreAmount.setVisibility(View.INVISIBLE);
            mainAutoLayouter.addView(animScoreAmount);
        }

        // TEMPS
        {
            LinearLayout mainAutoLayouter = new LinearLayout(toolbar.getContext());
            RelativeLayout.LayoutParams mainLayouterParams = new RelativeLayout.LayoutParams(maxWidthTextParent, ViewGroup.LayoutParams.MATCH_PARENT);
            mainLayouterParams.leftMargin = (widthToolbar - maxWidthTextParent) / 2 - widthToolbarLeft + 2 * maxWidthTextParent;
            mainAutoLayouter.setGravity(Gravity.CENTER);
            mainAutoLayouter.setLayoutParams(mainLayouterParams);
            mainAutoLayouter.setOrientation(LinearLayout.VERTICAL);

            customToolbar.addView(mainAutoLayouter);

            // TextView 1 - "TEMPS"

            TextView timeTitle = new TextView(MainActivity.this);
            timeTitle.setLayoutParams(layoutWrapContentWrapContent);
            timeTitle.setTextColor(0xFFFFFFFF);
            timeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(10, this));
            timeTitle.setTypeface(rudaBoldFont);
            timeTitle.setText(getString(R.string.LabelTime));
            mainAutoLayouter.addView(timeTitle);

            // Chronometer - Time of game

            timer = new MyChronometer(MainActivity.this);
            // The base is set to now, so the timer reads zero until startChrono rebases it.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.setLayoutParams(layoutWrapContentWrapContent);
            timer.setTextColor(0xFFFFFFFF);
            timer.setId(R.id.time_amount);
            timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(15, this));
            timer.setTypeface(rudaBlackFont);
            // On each tick, outside Vegas and relax mode and while the label does not end in "x1",
            // the multiplier animation runs when elapsed milliseconds modulo 5000 are at most
            // 1000. Example: 10400 ms gives 400 and animates, while 12000 ms gives 2000 and does
            // not.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){
                                                   @Override
                                                   public void onChronometerTick(Chronometer chronometer)
                                                   {
                                                       if (gameManager != null) {
                                                           if (gameManager.getScoreManager() != null) {
                                                               if(!("" + scoreFactor.getText()).substring(scoreFactor.getText().length() - 2).equals("x1") ) {
                                                                   long timerMs = getTimerMs();
                                                                   long timeLimit = 1000;
                                                                   if (timerMs%5000 <= timeLimit && !gameManager.getVegas() && !Options.isRelaxModeEnabled()) {
                                                                       // UPDATE THE MULTIPLICATOR AFTER A CERTAIN AMOUNT OF TIME IN NON VEGAS MODE
                                                                       animateFactorText(gameManager.getScoreManager().getMultiplicator());
                                                                   }
                                                               }
                                                           }
                                                       }
                                                   }
                                               }
            );
            mainAutoLayouter.addView(timer);

            // ImageView represents Vegas icon

            ImageView vegasView = new ImageView(MainActivity.this);
            vegasView.setLayoutParams(layoutWrapContentWrapContent);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                vegasView.setImageDrawable(this.getResources().getDrawable(R.drawable.icn_vegas, this.getTheme()));
            }else {
                vegasView.setImageDrawable(this.getResources().getDrawable(R.drawable.icn_vegas));
            }
            mainAutoLayouter.addView(vegasView);
            // Vegas hides the time label and the timer and shows the Vegas icon; every other mode
            // removes the icon.
            if (gameManager != null && gameManager.getVegas()) {
                timeTitle.setVisibility(View.GONE);
                timer.setVisibility(View.GONE);
            } else {
                vegasView.setVisibility(View.GONE);
            }

            // Relax mode strips the multiplier from the score label and hides the time and moves
            // columns while keeping their space.
            if (Options.isRelaxModeEnabled()) {
                scoreFactor.setText(getString(R.string.ScoreKey));

                mainAutoLayouter.setVisibility(View.INVISIBLE);
                movesAutoLayouter.setVisibility(View.INVISIBLE);
            }
        }

        // Time information for GameManager
        gameManager.updateWithTextViews(scoreAmount, animScoreAmount, timer, movesAmount);
    }

    /**
     * Turns seconds into zero-padded mm:ss. Minutes are not capped at 59. Example: 754 gives
     * "12:34" and 3725 gives "62:05".
     */
    public String formatTime(int gTime)
    {
        String num = String.valueOf(gTime % 60);
        String sec;
        if (num.length() == 1) sec = "0" + num;
        else sec = num;
        num = String.valueOf(gTime / 60);
        String min;
        if (num.length() == 1) min = "0" + num;
        else min = num;
        return min + ":" + sec;
    }

    /**
     * Does nothing without a timer or while it is running. After a pause or a continue with a
     * recorded stop time, it shifts the base by the paused gap. Otherwise it sets the base so the
     * timer reads the game's begin time. Example: a begin time of 45000 gives base now - 45000,
     * and the timer shows 00:45.
     */
    public void startChrono()
    {
        if(timer == null) return;

        if(timer.isRunning()) return;

        long baseTime;

        if(returnFromPause || chooseContinue){
            Log.d("multiplicator_startCh","We are in startChrono. timeWhenStopped = " + Long.toString(timeWhenStopped));
            if(timeWhenStopped > 0){
                // Example: base 10000, stopped at 40000 (showing 30 s), restarted at 55000 gives
                // base 25000, so the display resumes at 30 s.
                baseTime = timer.getBase() + SystemClock.elapsedRealtime() - timeWhenStopped;
                Log.d("multiplicator_startCh","Condition 1");
            }  else{
                baseTime = SystemClock.elapsedRealtime() - gameManager.getBeginTime();
                Log.d("multiplicator_startCh","Condition 3");
            }
            // Both flags are cleared so the next start after a fresh stop is worked out from
            // scratch.
            returnFromPause = false;
            chooseContinue = false;
        } else {
            baseTime = SystemClock.elapsedRealtime() - gameManager.getBeginTime();
            Log.d("multiplicator_startCh","Condition 4");
        }

        Log.d("multiplicator_startCh","getTimerMs() = "+Long.toString(getTimerMs()));
        Log.d("multiplicator_startCh","basetime = " + Long.toString(baseTime));
        Log.d("multiplicator_startCh","getTimerMs()%5000 = "+Long.toString(getTimerMs()%5000));
        Log.d("multiplicator_startCh","On est dans startChrono() avant setBase(baseTime)");

        timer.setBase(baseTime);
        timer.start();
    }

    /**
     * Records the stop instant for the later base shift. With no timer, or a timer already
     * stopped, it returns and leaves timeWhenStopped as it was.
     */
    public void pauseChrono()
    {
        restartFirstMove = false;
        if(timer == null)
        {
            Log.d("timer_issue","We are in pauseChrono and timer == null");
            return;
        }
        if(!timer.isRunning())
        {
            Log.d("timer_issue","We are in pauseChrono and timer not running");
            return;
        }
        timeWhenStopped = SystemClock.elapsedRealtime();
        Log.d("timer_issue","We are in pauseChrono");
        timer.stop();
    }

    public void resumeChrono()
    {
        if(timer == null)
        {
            Log.d("multiplicator_resumeCh","We are in resumeChrono and timer == null");
            return;
        }
        // A stopped timer, such as one stopped by onPause, is not restarted here. The flags make
        // the next startChrono keep the accumulated time instead.
        if(!timer.isRunning()) {
            returnFromPause = true;
            isFirstPlay = true;
            restartFirstMove = true;
            Log.d("multiplicator_resumeCh","We are in resumeChrono and timer not running. returnFromPause = " + returnFromPause);
            return;
        }

        if (timeWhenStopped >= 0) {
            timer.setBase(timer.getBase() + SystemClock.elapsedRealtime() - timeWhenStopped);
            Log.d("multiplicator_resumeCh","We are in resumeChrono and TimeWhenStopped >= 0");
        }

        timer.start();
        Log.d("multiplicator_resumeCh","We are in resumeChrono and timer start again");
        timeWhenStopped = -1;
    }

    protected void onResume() {
        super.onResume();

        Log.d("GameLife", "onResume");
        Log.d("timer_issue", "onResume");

        // Returns before the timer, game, Realm and music are resumed when the isLandscape field
        // is set and the device is now in portrait.
        if (isLandscape && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("timer_issue", "onResume problem");
            return;
        }

        if (timer != null){
            Log.d("GameLife", "timer not null");
            resumeChrono();
        }

        if (gameManager != null) {
            gameManager.onResume();
        }

        // Reopened here when onPause has closed it; the first resume keeps the one from onCreate.
        if (realm.isClosed())
            realm = Realm.getDefaultInstance();

        ((SolitaireApplication)getApplication()).getSoundManager().resumeMusic();

        setSystemUiVisibilityMode();

        // Logs the page with mode and card type. A daily challenge reports as dailychallenge
        // before Vegas is checked.
        Map<String, String> params = new HashMap<>();
        params.put("mode", dailyChallenge ? "dailychallenge" : gameManager.getVegas() ? "vegas" : "normal");
        params.put("cards", gameManager.getNbCardsType() == 1 ? "1card" : "3cards");
        FlurryManager.logPage("game", params);

        Log.d("GameLife","oR, mustShowRestart: " + mustShowRestartAd + " / mustShowNewGame: " + mustShowNewGameAd + " / comes from Ad: " + comesFromAd);
    }

    /**
     * The save is written before realm.close below, because the daily-challenge save goes through
     * that Realm instance. A won game, or one abandoned through the new-game or restart
     * confirmation, is not saved.
     */
    protected void onPause() {
        if (gameManager != null) {
            gameManager.onPause();
            if (!gameManager.isWon() && !doNotSave) {
                if (dailyChallenge) {
                    DailyChallengeDBHelper.writeSave(realm, dcYear, dcMonth, dcDay, gameManager.generateGameSave ());
                    // The date of the last daily challenge and a returnFromDc flag are stored for
                    // the lobby; commit writes them synchronously before the activity goes away.
                    SharedPreferences preferences = getSharedPreferences("last_dc_game", MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("year", dcYear);
                    edit.putInt("month", dcMonth);
                    edit.putInt("day", dcDay);
                    edit.putBoolean("returnFromDc", true);
                    edit.commit();
                    LobbyActivity.forceShowDCPopup();
                } else {
                    FileManager.writeSave (this, gameManager.generateGameSave ());
                }
            }
        }

        if (timer != null) pauseChrono();
        Log.d("timer_issue", "onPause, time: " + timeWhenStopped);

        // Closed on every pause; onResume reopens it when it finds it closed.
        realm.close();

        ((SolitaireApplication)getApplication()).getSoundManager().pauseMusic();

        super.onPause();
    }

    protected void onStop() {
        Log.d("GameLife", "onStop");
        Log.d("Mopub", "onStop");
        super.onStop();
    }

    protected void onRestart() {
        Log.d("GameLife", "onRestart");
        // Marks this instance as returning from the background; see onAdLoaded.
        comesFromRestart = true;
        super.onRestart();
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and lays content out behind
     * them. It is called from onCreate, onResume and every system UI visibility change.
     */
    View setSystemUiVisibilityMode() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        return decorView;
    }

    /**
     * Scales the score label up over 400 ms, swaps in the new multiplier text at the peak, then
     * scales it back over 400 ms. The peak is 1.2 by default, 1.02 for Italian and Spanish
     * portrait phones and Spanish portrait tablets, and 1.1 for Dutch portrait phones. The shrink
     * branch below picks the animator that starts from the same peak.
     */
    void animateFactorText(final int multiplicator) {
        int currentOrientation = getResources().getConfiguration().orientation;
        boolean isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;

        ObjectAnimator scaleInXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1, 1.2f);
        scaleInXAnimator.setDuration(400);
        ObjectAnimator scaleInYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1, 1.2f);
        scaleInYAnimator.setDuration(400);

        final ObjectAnimator scaleOutXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1.2f, 1);
        scaleOutXAnimator.setDuration(400);
        final ObjectAnimator scaleOutYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1.2f, 1);
        scaleOutYAnimator.setDuration(400);

        final ObjectAnimator scaleOutXAnimatorNl = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1.1f, 1);
        scaleOutXAnimatorNl.setDuration(400);
        final ObjectAnimator scaleOutYAnimatorNl = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1.1f, 1);
        scaleOutYAnimatorNl.setDuration(400);

        final ObjectAnimator scaleOutXAnimatorEspIt = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1.02f, 1);
        scaleOutXAnimatorEspIt.setDuration(400);
        final ObjectAnimator scaleOutYAnimatorEspIt = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1.02f, 1);
        scaleOutYAnimatorEspIt.setDuration(400);

        if ((Tools.getLanguage(this).equals("it") || Tools.getLanguage(this).equals("es")) && !isLandscape) {
            if (!Tools.isTablet()) {
                scaleInXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1, 1.02f);
                scaleInXAnimator.setDuration(400);

                scaleInYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1, 1.02f);
                scaleInYAnimator.setDuration(400);

            }
        } else if (Tools.getLanguage(this).equals("nl") && !Tools.isTablet() && !isLandscape) {
            scaleInXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1, 1.1f);
            scaleInXAnimator.setDuration(400);

            scaleInYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1, 1.1f);
            scaleInYAnimator.setDuration(400);
        }

        if (Tools.getLanguage(this).equals("es") && !isLandscape && Tools.isTablet()) {
            scaleInXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1, 1.02f);
            scaleInXAnimator.setDuration(400);

            scaleInYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1, 1.02f);
            scaleInYAnimator.setDuration(400);
        }
        // The text change and the shrink hang on the Y scale-up only; it has the same 400 ms
        // duration as the X scale-up.
        scaleInYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scoreFactor.setText(getString(R.string.ScoreKey) + " x" + multiplicator);
                int currentOrientation = getResources().getConfiguration().orientation;
                boolean isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
                if ((Tools.getLanguage(MainActivity.this).equals("it") ||
                        Tools.getLanguage(MainActivity.this).equals("es")) && !isLandscape) {
                    if (!Tools.isTablet() || Tools.getLanguage(MainActivity.this).equals("es")) {
                        scaleOutXAnimatorEspIt.start();
                        scaleOutYAnimatorEspIt.start();
                    } else {
                        scaleOutXAnimator.start();
                        scaleOutYAnimator.start();
                    }
                } else if (Tools.getLanguage(MainActivity.this).equals("nl") && !Tools.isTablet() && !isLandscape) {
                    scaleOutXAnimatorNl.start();
                    scaleOutYAnimatorNl.start();
                } else {
                    scaleOutXAnimator.start();
                    scaleOutYAnimator.start();
                }
            }
        });

        scaleInXAnimator.start();
        scaleInYAnimator.start();
    }

    /**
     * While the timer runs, the result is now minus the chronometer base. While it is stopped and
     * the begin time is 0, the timer-based value is returned when a timer exists. With a nonzero
     * begin time, the timer-based value is returned only when restartFirstMove is set; otherwise
     * the begin time itself is returned.
     */
    public long getTimerMs()
    {
        if(timer !=null && timer.isRunning()){
            Log.d("multiplicator_getTime","timer not null or still running");
            return SystemClock.elapsedRealtime() - timer.getBase();
        }
        Log.d("multiplicator_getTime","Dans getTimerMs(), timer==null vaut " + (timer==null));
        if(timer!=null) Log.d("multiplicator_getTime","timer.isRunning() vaut " + timer.isRunning());
        if(gameManager.getBeginTime() == 0) {
            Log.d("multiplicator_getTime","gameManager.getBeginTime() vaut 0");
            Log.d("multiplicator_getTime","firstPlay vaut " + isFirstPlay);
            if(!isFirstPlay){
                Log.d("multiplicator_getTime","not first move and returnFromPause vaut " + restartFirstMove);
                if(restartFirstMove){
                    Log.d("multiplicator_getTime","beginTime()==0 and returnFromPause vaut " + restartFirstMove);
                    return SystemClock.elapsedRealtime() - timer.getBase();
                }
                else {
                    return SystemClock.elapsedRealtime() - timer.getBase();
                }
            } else {
                Log.d("multiplicator_getTime","si firstPlay vaut " + isFirstPlay);
                if(timer!=null) return SystemClock.elapsedRealtime() - timer.getBase();
            }
        } else {
            Log.d("multiplicator_getTime","beginTime > 0 and isFirstPlay vaut " + isFirstPlay);
            Log.d("multiplicator_getTime","beginTime > 0 and restartFirstMove vaut " + restartFirstMove);
            if(restartFirstMove) return SystemClock.elapsedRealtime() - timer.getBase();
        }
        Log.d("multiplicator_getTime","gameManager.getBeginTime() vaut " + gameManager.getBeginTime());
        return gameManager.getBeginTime();
    }

    public boolean isInterfaceLocked() {
        return isInterfaceLocked;
    }

    /**
     * Only the flag changes; the buttons stay enabled, unlike killInterface.
     */
    public void lockInterface() {
        isInterfaceLocked = true;
    }

    public void unlockInterface() {
        isInterfaceLocked = false;
    }

    /**
     * Disables the four bottom buttons; nothing in this activity enables them again.
     */
    public void killInterface() {
        findViewById(R.id.ingame_button_hint).setEnabled(false);
        findViewById(R.id.ingame_button_undo).setEnabled(false);
        findViewById(R.id.ingame_button_new_game).setEnabled(false);
        findViewById(R.id.ingame_button_restart).setEnabled(false);
    }

    /**
     * Each axis runs a chain of four 150 ms steps: up to 1.1, back to 1, up again and back again,
     * about 600 ms in all. The X and Y chains start together and stay in step. Single-value
     * ofFloat animates from the current scale.
     */
    public void heapDeckHintAnimation() {
        //hint animation for heap deck (we wait an animation finish to start the other one)
        final ObjectAnimator scaleUpXAnimator = ObjectAnimator.ofFloat(heapDeck, "scaleX", 1.1f);
        scaleUpXAnimator.setDuration(150);
        final ObjectAnimator scaleDownXAnimator = ObjectAnimator.ofFloat(heapDeck, "scaleX", 1);
        scaleDownXAnimator.setDuration(150);
        final ObjectAnimator scaleUpXAnimator2 = ObjectAnimator.ofFloat(heapDeck, "scaleX", 1.1f);
        scaleUpXAnimator2.setDuration(150);
        final ObjectAnimator scaleDownXAnimator2 = ObjectAnimator.ofFloat(heapDeck, "scaleX", 1);
        scaleDownXAnimator2.setDuration(150);
        scaleUpXAnimator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleDownXAnimator2.start();
            }
        });
        scaleDownXAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleUpXAnimator2.start();
            }
        });
        scaleUpXAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleDownXAnimator.start();
            }
        });
        scaleUpXAnimator.start();

        final ObjectAnimator scaleUpYAnimator = ObjectAnimator.ofFloat(heapDeck, "scaleY", 1.1f);
        scaleUpYAnimator.setDuration(150);
        final ObjectAnimator scaleDownYAnimator = ObjectAnimator.ofFloat(heapDeck, "scaleY", 1);
        scaleDownYAnimator.setDuration(150);
        final ObjectAnimator scaleUpYAnimator2 = ObjectAnimator.ofFloat(heapDeck, "scaleY", 1.1f);
        scaleUpYAnimator2.setDuration(150);
        final ObjectAnimator scaleDownYAnimator2 = ObjectAnimator.ofFloat(heapDeck, "scaleY", 1);
        scaleDownYAnimator2.setDuration(150);
        scaleUpYAnimator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleDownYAnimator2.start();
            }
        });
        scaleDownYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleUpYAnimator2.start();
            }
        });
        scaleUpYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleDownYAnimator.start();
            }
        });
        scaleUpYAnimator.start();
    }

    /**
     * Asks GameManager for a move. If a move exists or the game is won it returns, and a win is
     * handled first. Otherwise it marks the loss as prompted, pauses the timer and shows the lost
     * popup. Automatic checks (main false) stop after the first prompt.
     */
    public void tryLostPopup(boolean main, boolean force) {
        if (!main)
            if (hasPromptedLossPopup) return;
        boolean canMove = gameManager.hint(main, force);
        boolean isWon = gameManager.checkIfWon();
        if (canMove || isWon) {
            if (isWon) {
                restartFirstMove = false;
                gameManager.handleWonGame ();
            }
            return;
        }

        FlurryManager.logEvent("popup_lose_display", false);
        hasPromptedLossPopup = true;

        LostGamePopup popup = new LostGamePopup(this, gameManager.getScoreManager().getScore(), dailyChallenge,timer, true);
        Log.d("multiplicator","We are MainActivity after LostPopup et timerWhenStopped vaut " + timerStopByLostPopup);
        Log.d("multiplicator","On est avant LostGamePopup de TryLostPopup()");
        pauseChrono();
        popup.setContinueBehaviour(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "continue");
                FlurryManager.logEvent("popup_lose_click", params, false);
                // Continuing makes the next startChrono keep the time already played, just as
                // after a pause.
                if(!chooseContinue) chooseContinue =true;
                timerStopByLostPopup = false;
            }
        });
        popup.setNewGameBehaviour(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "new_game");
                FlurryManager.logEvent("popup_lose_click", params, false);
                startNewGame();
            }
        });
        popup.setStartAgainBehaviour(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "restart");
                FlurryManager.logEvent("popup_lose_click", params, false);
                restartThisGame();
            }
        });
        popup.show();
    }


    /**
     * Refuses until the board is measured, then clears scene_ready so it runs once. It rewrites
     * the current Intent so onCreate takes the new-game branch (loadGame false, gameID -1, newGame
     * true) and finishes before starting the relaunch. Stats are saved only when the multiplier is
     * 1.
     */
    public void startNewGame(int multiplicator){
        if (!scene_ready) return;
        scene_ready = false;

        Intent intent = getIntent();
        intent.putExtra("modeChoice", (gameManager.getVegas()) ? 'V' : 'N');
        intent.putExtra("cardChoice", gameManager.getNbCardsType());
        intent.putExtra("loadGame", false);
        intent.putExtra("gameID", -1);
        intent.putExtra("multiplier", multiplicator);
        intent.putExtra("newGame", true);

        if (multiplicator == 1) gameManager.saveStatsToManager();
        timerStopByLostPopup = false;
        isFirstPlay = true;
        restartFirstMove = false;
        finish();

        AppsFlyerLib.getInstance().logEvent(this, "game_start", null);
        startActivityLogged(this, intent);
    }

    /**
     * Plain new game, with multiplier 1, which also saves stats.
     */
    public void startNewGame(){
        startNewGame(1);
    }

    /**
     * Relaunches the same deal through gameID, which makes onCreate request the restart
     * interstitial. A daily challenge's date is re-encoded as year/month/day. Stats are saved only
     * for a game not yet won.
     */
    public void restartThisGame()
    {
        if (!scene_ready) return;
        scene_ready = false;

        Intent intent = getIntent();
        intent.putExtra("gameID",gameManager.getGameId());
        intent.putExtra("modeChoice", gameManager.getVegas() ? 'V' : 'N');
        intent.putExtra("cardChoice", gameManager.getNbCardsType());
        intent.putExtra("loadGame", false);
        if(dailyChallenge) {
            intent.putExtra("dailyChallenge",dcYear+"/"+dcMonth+"/"+dcDay);
        }
        intent.putExtra("multiplier", gameManager.getMultiplier());
        if (!gameManager.isWon()) gameManager.saveStatsToManager();
        timerStopByLostPopup = false;
        restartFirstMove = false;
        isFirstPlay = true;
        finish();

        AppsFlyerLib.getInstance().logEvent(this, "game_start", null);
        startActivityLogged(this, intent);
    }

    /**
     * Vertical offset between cards stacked in a drag wrapper, 20 dp converted by Tools;
     * addCardToRelativeLayout adds it once per card.
     */
    public float getVisibleCardSeparation() {
        return Tools.convertDpToDoublePixel(20, this);
    }

    /**
     * Shows the cross placeholder on the heap slot; API 21 and above use the theme-aware
     * getDrawable.
     */
    public void closeDeckHeapAppearance()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            heapDeckView.setImageDrawable(this.getResources().getDrawable(R.drawable.placeholder_cross, this.getTheme()));
        }else {
            heapDeckView.setImageDrawable(this.getResources().getDrawable(R.drawable.placeholder_cross));
        }
    }

    /**
     * Shows the arrows placeholder on the heap slot; the API branch is the same as in
     * closeDeckHeapAppearance.
     */
    public void openDeckHeapAppearance() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            heapDeckView.setImageDrawable(this.getResources().getDrawable(R.drawable.placeholder_arrows, this.getTheme()));
        }else {
            heapDeckView.setImageDrawable(this.getResources().getDrawable(R.drawable.placeholder_arrows));
        }
    }

    /**
     * Shares a link whose description includes the current score, and only when the dialog reports
     * it can show link content.
     */
    public void shareFacebook() {
        if(ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle("")
                    .setContentDescription(getString(R.string.FACEBOOK_DESC, gameManager.getScoreManager().getScore()))
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.garsavex.solitaire"))
                    .build();

            shareDialog.show(content);
        }
    }

    /**
     * Vegas is checked first, so daily challenges are told apart only in normal mode. Example: a
     * normal three-card daily challenge gives "Daily Challenge Normal 3 cards".
     */
    public String getAnalyticsGameName() {
        if (gameManager.getVegas()) {
            if (gameManager.getNbCardsType() == 1) {
                return "Game Vegas 1 card";
            } else {
                return "Game Vegas 3 cards";
            }
        } else {
            if (isDailyChallenge()) {
                return (gameManager.getNbCardsType() == 1) ? "Daily Challenge Normal 1 card" : "Daily Challenge Normal 3 cards";
            } else {
                return (gameManager.getNbCardsType()== 1) ? "Game Normal 1 card" : "Game Normal 3 cards";
            }
        }
    }

    public boolean isDailyChallenge() {
        return dailyChallenge;
    }

    public void setComesFromAd(boolean comesFromAd) {
        this.comesFromAd = true;
    }

    /**
     * Writes a fixed log line through Logger, then starts the activity; a null Intent is dropped
     * without starting anything.
     */
    public static void startActivityLogged(MainActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/garsavex/solitaire/MainActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
