/*
 * Shows the dialog that ends a won solitaire game, in a regular layout or a daily challenge
 * layout, depending on which constructor runs. Each constructor sets the layout and the mode
 * fields, then calls init. init fills the result texts and wires the buttons; for a daily
 * challenge it also records the win and may award a gift through selectGift. Backgrounds that
 * depend on view sizes are built in one-shot global layout listeners, because views report zero
 * size until they are measured. The context must be a MainActivity, and most button handlers log
 * the click, run any caller-supplied behaviour, then dismiss or finish that activity.
 */
package com.garsavex.solitaire.popups;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire.AppearanceActivity;
import com.garsavex.solitaire.Event;
import com.garsavex.solitaire.Gift;
import com.garsavex.solitaire.GiftList;
import com.garsavex.solitaire.GiftManager;
import com.garsavex.solitaire.LobbyActivity;
import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.ads.AdsManager;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.AppearanceProfile;
import com.garsavex.solitaire.dailychallenge.DCGiftBar;
import com.garsavex.solitaire.dailychallenge.DailyChallengeDBHelper;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.stats.StatsManager;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.FlexibleBitmap;
import com.garsavex.solitaire.utils.Tools;

import io.realm.Realm;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WonGamePopup extends Popup {
	/**
	 * Set by the caller through setRestartBehaviour; when null, the restart button only logs the
	 * click and dismisses.
	 */
	private Runnable restartBehaviour;
	/**
	 * Set through setNewGameBehaviour and run only in regular mode; in daily challenge mode the
	 * new game button acts as the menu button instead.
	 */
	private Runnable newGameBehaviour;
	/**
	 * The MainActivity that hosts the dialog; the menu button finishes it and ad clicks are sent
	 * to it.
	 */
	private Activity activityRef;
	/**
	 * Chooses between the two branches of init and of handleClickNewGame, so it must be assigned
	 * before init runs.
	 */
	private boolean dailyChallenge;
	/**
	 * Date of the daily challenge, used only in daily challenge mode. month is passed to the Date
	 * constructor and to the daily challenge helpers unchanged.
	 */
	private int year;
	private int month;
	private int day;


	/** If background bitmap shall be repeated, which background resource? */
	private static final int BKG_ID_REPEAT = R.drawable.bg_popup_2;

	/** If background bitmap shall be repeated, source rect in background resource */
	private static final Rect BKG_SOURCE_RECT_REPEAT = new Rect (18, 22, 270, 128);

	/**
	 * Regular-game constructor; the cast below throws ClassCastException unless context is a
	 * MainActivity.
	 */
	public WonGamePopup (Context context, boolean vegas, boolean oneCard, long time, final int score, final int moves,
						 final int multiplier) {
		super (context);
		setContentView (R.layout.popup_won_game);
		activityRef = (MainActivity)context;
		// Must be set before init, which reads it to pick the regular branch.
		dailyChallenge = false;

		// Shows the next score multiplier, raised by one and capped at 4: 1 gives 2, 3 gives 4, 4
		// stays 4, and any value above 4 passes through unchanged.
		init (vegas, oneCard, time, score, moves, multiplier < 4 ? multiplier + 1 : multiplier);
		FlurryManager.logEvent("popup_win_display", false);
		// Logs the chosen appearance only while the application flag is false, then sets it true,
		// so later wins skip this event until the flag is cleared.
		if (!((SolitaireApplication) this.getContext().getApplicationContext()).getNothingChangedAppearance()) {
			((SolitaireApplication) this.getContext().getApplicationContext()).setNothingChangedAppearance(true);
			AppearanceProfile appearanceProfile = ((SolitaireApplication)this.getContext().getApplicationContext()).getChosenAppearance();
			String defaultMusic = appearanceProfile.getChoice(AppearanceDictionnary.DesignType.MUSIC);
			AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.MUSIC, defaultMusic);
			// Each key maps to the current choice for one design type, so the event carries the
			// whole appearance profile.
			Map<String, String> dict = new HashMap<String, String>();
			dict.put("card_back", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.CARD_BACK));
			dict.put("card_face", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.CARD_FRONT));
			dict.put("bg_color", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
			dict.put("bg_motif", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));
			dict.put("ambiant_sound", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.MUSIC));
			FlurryManager.logEvent("appearance_changed", dict, false);
		}

		// Only registers a listener; the background itself is built after the first layout pass.
		setRepeatedBackground();

		// Phones in landscape get a fixed width of 508 dp instead of the window's default width;
		// tablets keep the default in both orientations.
		if (!Tools.isTablet() && getContext ().getResources ().getConfiguration ().orientation ==
			Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape mode, limit the popup's size.
			final WindowManager.LayoutParams layoutParams = getWindow ().getAttributes ();
			layoutParams.width = (int)Tools.convertDpToPixel (508f, getContext ());
			getWindow ().setAttributes (layoutParams);
		}

		// The player must leave through one of the buttons, because back and outside touches
		// cannot dismiss the dialog.
		setCancelable(false);

	}

	/**
	 * Daily challenge constructor; it uses the daily challenge layout and stores the challenge
	 * date before init reads it.
	 */
	public WonGamePopup (Context context, boolean vegas, boolean oneCard, long time, final int score, final int moves,final int multiplier,final int year,final int month,final int day) {
		super (context);
		setContentView (R.layout.popup_won_dailychallenge);

		activityRef = (MainActivity)context;
		// Set before init so that init takes the daily challenge branch, which also saves the win
		// and may award a gift.
		dailyChallenge = true;
		this.year = year;
		this.month = month;
		this.day = day;
		// year, month and day are assigned above because init formats the date label and saves the
		// challenge from these fields.
		init (vegas, oneCard, time, score, moves, multiplier < 4 ? multiplier + 1 : multiplier);
		FlurryManager.logEvent("popup_win_display", false);
		if (!((SolitaireApplication) this.getContext().getApplicationContext()).getNothingChangedAppearance()) {
			((SolitaireApplication) this.getContext().getApplicationContext()).setNothingChangedAppearance(true);
			AppearanceProfile appearanceProfile = ((SolitaireApplication)this.getContext().getApplicationContext()).getChosenAppearance();
			String defaultMusic = appearanceProfile.getChoice(AppearanceDictionnary.DesignType.MUSIC);
			AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.MUSIC, defaultMusic);
			Map<String, String> dict = new HashMap<String, String>();
			dict.put("card_back", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.CARD_BACK));
			dict.put("card_face", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.CARD_FRONT));
			dict.put("bg_color", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
			dict.put("bg_motif", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));
			dict.put("ambiant_sound", appearanceProfile.getChoice(AppearanceDictionnary.DesignType.MUSIC));
			FlurryManager.logEvent("appearance_changed", dict, false);
		}
		// The preference event is sent when the options flag is false or the orientation differs
		// from the stored one. Both values are reset below, so the next win logs again only after
		// another change.
		if (!((SolitaireApplication) this.getContext().getApplicationContext()).getNothingChangedOptions() ||
			((SolitaireApplication) this.getContext().getApplicationContext()).getPreviousOrientation() != getContext().getResources().getConfiguration().orientation) {


				Map<String, String> dict = new HashMap<String, String>();

			if (!((SolitaireApplication) this.getContext().getApplicationContext()).getNothingChangedOptions()) {
				((SolitaireApplication) this.getContext().getApplicationContext()).setNothingChangedOptions(true);
			}

			if (((SolitaireApplication) this.getContext().getApplicationContext()).getPreviousOrientation() != getContext().getResources().getConfiguration().orientation) {
				((SolitaireApplication) this.getContext().getApplicationContext()).setPreviousOrientation(context.getResources().getConfiguration().orientation);
			}

			dict.put("expert_mode", Options.isExpertModeEnabled() + "");
			dict.put("relax_mode", Options.isRelaxModeEnabled() + "");
			// The key reports left-hand mode, so the right-handed option is negated: a
			// right-handed player is logged as "false".
			dict.put("lefthand_mode", !Options.isRightHandedEnabled() + "");
			dict.put("winningdeal_mode", Options.isWinningHandsEnabled() + "");
			dict.put("orientation_mode", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
			FlurryManager.logEvent("player_preference_changes", dict, false);
		}
		setRepeatedBackground();

		if (!Tools.isTablet() && getContext ().getResources ().getConfiguration ().orientation ==
			Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape mode, limit the popup's size.
			final WindowManager.LayoutParams layoutParams = getWindow ().getAttributes ();
			layoutParams.width = (int)Tools.convertDpToPixel (508f, getContext ());
			getWindow ().setAttributes (layoutParams);
		}
		// commit writes synchronously, so the month and the return flag are stored before the
		// dialog is shown.
		SharedPreferences.Editor editor = this.context.getSharedPreferences ("last_dc_game",
				Context.MODE_PRIVATE).edit ();
		editor.putInt ("month", month);
		editor.putInt ("day", 1);
		editor.putBoolean("returnFromDc", true);
		editor.commit ();
		Log.d("mPager", "Month : " + month + ", Day : " + (day + 1));
		setCancelable(false);

	}

	/**
	 * The deprecated Date constructor used for the challenge date is the reason for the warning
	 * suppression.
	 */
	@SuppressWarnings ("deprecation")
	private void init(boolean vegas, boolean oneCard, long time, final int score,
				  final int moves, final int multiplier){
		// The two typefaces are loaded once and shared by every text view styled below.
		final Typeface rudaBlackTypeFace = CustomFontsLoader.getTypeFace (getContext (),
				CustomFontsLoader.CustomFont.RUDA_BLACK);
		final Typeface rudaBoldTypeFace = CustomFontsLoader.getTypeFace (getContext (),
				CustomFontsLoader.CustomFont.RUDA_BOLD);
		if(!dailyChallenge){
			final StatsManager statsManager = ((SolitaireApplication)
					getContext ().getApplicationContext ()).getStatsManager ();
			// Best values come from the statistics file for this exact combination of Vegas and
			// one-card modes. A missing key reads as 0.
			final SharedPreferences modeFile = statsManager.getModeFile (getContext (), vegas, oneCard);

			final long bestTime = modeFile.getLong (StatsManager.BEST_GAME_TIME_KEY, 0L);
			final int bestScore = modeFile.getInt (StatsManager.BEST_SCORE_KEY, 0);
			final int bestMoves = modeFile.getInt (StatsManager.BEST_GAME_MOVES_KEY, 0);

			((TextView)findViewById (R.id.popup_won_game_time_best)).
					setText (Tools.formatTime (bestTime));
			((TextView)findViewById (R.id.popup_won_game_score_best)).
					setText (String.valueOf (bestScore));
			((TextView)findViewById (R.id.popup_won_game_moves_best)).
					setText (String.valueOf (bestMoves));
			// A star turns gold when this game ties or beats the stored best. With no stored best,
			// bestTime and bestMoves are 0, so only a time or move count of 0 qualifies, while any
			// score is at least 0 and earns the score star.
			if (time <= bestTime) {
				findViewById (R.id.popup_won_game_time_star).
						setBackgroundResource (R.drawable.icon_star_gold);
			}
			if (score >= bestScore) {
				findViewById (R.id.popup_won_game_score_star).
						setBackgroundResource (R.drawable.icon_star_gold);
			}
			if (moves <= bestMoves) {
				findViewById (R.id.popup_won_game_moves_star).
						setBackgroundResource (R.drawable.icon_star_gold);
			}
			((TextView)findViewById (R.id.popup_won_game_time_best)).
					setTypeface (rudaBlackTypeFace);
			((TextView)findViewById (R.id.popup_won_game_score_best)).
					setTypeface (rudaBlackTypeFace);
			((TextView)findViewById (R.id.popup_won_game_moves_best)).
					setTypeface (rudaBlackTypeFace);
			((TextView)findViewById (R.id.popup_won_game_label_challenge)).
					setTypeface (rudaBoldTypeFace);
			((TextView)findViewById (R.id.popup_won_game_btn_restart_label)).
					setTypeface (rudaBlackTypeFace);

			// Only the regular layout has a restart button, so its listener is wired in this
			// branch alone.
			findViewById (R.id.popup_won_game_btn_restart).
					setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					handleClickRestart ();
				}
			});
		}else{

			ImageView choosenGameTypeIcn = (ImageView)findViewById(R.id.dc_game_detail_gametype_icn);
			TextView choosenGameTypeText = (TextView)findViewById(R.id.dc_game_detail_gametype_text);
			choosenGameTypeText.setTypeface(rudaBoldTypeFace);

			ImageView choosenCardsIcn = (ImageView)findViewById(R.id.dc_game_detail_nbcard_icn);
			TextView choosenCardsText = (TextView)findViewById(R.id.dc_game_detail_nbcard_text);
			choosenCardsText.setTypeface(rudaBoldTypeFace);

			ImageView gameFinishedIcn = (ImageView)findViewById(R.id.dc_game_detail_solved_icn);
			TextView gameFinishedText = (TextView)findViewById(R.id.dc_game_detail_solved_text);
			gameFinishedText.setTypeface(rudaBoldTypeFace);

			TextView date = (TextView) findViewById(R.id.popup_won_dc_label_date);
			date.setTypeface(rudaBlackTypeFace);

            LinearLayout layoutBarGift = (LinearLayout)this.findViewById(R.id.popup_won_dc_layout_dc);
            // The gift progress bar is created in code and added to the placeholder layout;
            // refreshNbStars fills it further down.
            DCGiftBar barGift = new DCGiftBar (getContext ());
            layoutBarGift.addView(barGift);

			// The "d MMM yyyy" pattern uses the device locale for the month abbreviation.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

			TextView dateDay = (TextView) findViewById(R.id.popup_won_dc_label_date);
			// Date takes the year minus 1900 and a zero-based month, so month must already be
			// zero-based when the constructor receives it.
			dateDay.setText(getContext().getString(R.string.Challenge)+" "+sdf.format(new Date(year-1900,month,day)));

			// The icon and label show the game type (Vegas or normal timed) and then the draw
			// count (one or three cards).
			if(vegas){
				choosenGameTypeIcn.setImageBitmap (BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icn_vegas_dc));
				choosenGameTypeText.setText(R.string.Vegas);

			}else{
				choosenGameTypeIcn.setImageBitmap (BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icn_time_dc));
				choosenGameTypeText.setText(R.string.Normal);
			}

			if(oneCard){
				choosenCardsIcn.setImageBitmap (BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icn_1_dc));
				choosenCardsText.setText(R.string.OneCard);
			}else{
				choosenCardsIcn.setImageBitmap (BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icn_3_dc));
				choosenCardsText.setText(R.string.ThreeCards);
			}

			gameFinishedIcn.setImageBitmap (BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icn_star_solved));
			gameFinishedText.setText(getContext().getString(R.string.GameFinished));
			// Counts the stars earned in this challenge month from the activity's Realm database.
			barGift.refreshNbStars(((MainActivity)activityRef).realm,year,month);


			 // Stays "none" when no event is running; selectGift treats "none" as a request for
			 // gifts that belong to no event.
			 String nameEvent = "none";
			try {
				// The loop keeps overwriting nameEvent, so when several events are running the
				// last one in the file wins.
				for(Event event:new GiftManager(context.getAssets().open("cardback.xml")).getAllEventName()){
					if(event.isEventGoing())
					{
						nameEvent = event.getNameEvent();
					}
				}
				// Each GiftManager opens its own stream on the asset. If an open throws
				// IOException, the remaining steps are skipped and nameEvent keeps whatever it
				// held at that point, "none" if the first open failed.
				GiftManager.initSetEventName(GiftList.allBigGiftList,new GiftManager(context.getAssets().open("cardback.xml")).getRewardEvent());
				GiftManager.initSetEventName(GiftList.allSmallGiftList,new GiftManager(context.getAssets().open("cardback.xml")).getRewardEvent());
			} catch (IOException e) {
				e.printStackTrace();
			}


			// The win is recorded and any gift is awarded while the dialog is still being built,
			// before it is shown.
			saveDailyChallenge(context,((MainActivity)activityRef).realm,year,month,nameEvent);

		}
		((TextView)findViewById (R.id.popup_won_game_time_value)).
				setText (Tools.formatTime (time));
		((TextView)findViewById (R.id.popup_won_game_score_value)).
				setText (String.valueOf (score));
		((TextView)findViewById (R.id.popup_won_game_moves_value)).
				setText (String.valueOf (moves));
		((TextView)findViewById (R.id.popup_won_game_time_title)).
				setTypeface (rudaBlackTypeFace);
		((TextView)findViewById (R.id.popup_won_game_time_value)).
				setTypeface (rudaBlackTypeFace);
		((TextView)findViewById (R.id.popup_won_game_score_title)).
				setTypeface (rudaBlackTypeFace);
		((TextView)findViewById (R.id.popup_won_game_score_value)).
				setTypeface (rudaBlackTypeFace);
		((TextView)findViewById (R.id.popup_won_game_moves_title)).
				setTypeface (rudaBlackTypeFace);
		((TextView)findViewById (R.id.popup_won_game_moves_value)).
				setTypeface (rudaBlackTypeFace);
		((Button)findViewById (R.id.popup_won_game_btn_menu)).
				setTypeface (rudaBlackTypeFace);
		((TextView)findViewById(R.id.popup_won_game_btn_newgame_label)).
				setTypeface(rudaBlackTypeFace);
		// The menu, share and new game buttons are present in both layouts, so their listeners are
		// wired after the mode branches.
		findViewById (R.id.popup_won_game_btn_menu).
				setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				handleClickMenu ();
			}
		});
		findViewById(R.id.popup_won_game_btn_facebook).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleClickFacebook();
					}
				});
		findViewById (R.id.popup_won_game_btn_newgame).
				setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				handleClickNewGame ();
			}
		});

		setOnCancelListener (new DialogInterface.OnCancelListener () {
			@Override
			public void onCancel (DialogInterface arg0) {
			}
		});


		((Button)findViewById (R.id.popup_won_game_btn_menu)).getViewTreeObserver ().
				addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
			@Override
			public void onGlobalLayout () {
				final Button btnMenu = (Button)findViewById (R.id.popup_won_game_btn_menu);
				// The view can be missing if the dialog's content changed before layout ran; the
				// listener then returns without removing itself.
				if (btnMenu == null) return;

				// Before Jelly Bean the removal method carries the older, misspelled name; both
				// variants detach this listener so it runs only once.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					btnMenu.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
				} else {
					btnMenu.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
				}
				final int btnMenuWidth = btnMenu.getMeasuredWidth ();
				final int btnMenuHeight = btnMenu.getMeasuredHeight ();

				setRepeatBtnBackground (btnMenu, btnMenuWidth, btnMenuHeight);
			}
		});


		if(!dailyChallenge){
			// The restart button gets the same stretched background, but only on tablets or in
			// portrait; phones in landscape keep the layout's own background.
			if(Tools.isTablet() || getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				((LinearLayout)findViewById(R.id.popup_won_game_btn_restart)).getViewTreeObserver().
						addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								final LinearLayout btnRestart = (LinearLayout) findViewById(R.id.popup_won_game_btn_restart);
								if (btnRestart == null) return;

								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									btnRestart.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								} else {
									btnRestart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
								final int btnRestartWidth = btnRestart.getMeasuredWidth();
								final int btnRestartHeight = btnRestart.getMeasuredHeight();

								setRepeatBtnBackground(btnRestart, btnRestartWidth, btnRestartHeight);
							}
						});
			}


			final RelativeLayout nextMultiplier = (RelativeLayout) findViewById(R.id.popup_won_game_next_multiplier);
			// Assumes the first child of the multiplier container is its TextView.
			final TextView nextMultiplierTxt = (TextView) nextMultiplier.getChildAt(0);
			nextMultiplierTxt.setTypeface(rudaBlackTypeFace);
			// Swaps the literal "%1$d" placeholder for the number instead of calling
			// String.format. With multiplier 3 the placeholder becomes "3".
			nextMultiplierTxt.setText(getContext().getResources().getString(R.string.Score_mult).replace("%1$d", String.valueOf(multiplier)));

			// Vegas games do not use the multiplier, so its badge is hidden with INVISIBLE, which
			// keeps its space in the layout, instead of GONE.
			if (vegas) {
				nextMultiplier.setVisibility (View.INVISIBLE);
			} else {
				animateMultiplier(nextMultiplier);
			}
		}

		// Sets the shared static flag on MainActivity each time a win dialog is built.
		MainActivity.isFirstPlay = true;
	}

	/**
	 * Bobs the multiplier badge between 0 and 6 dp below its place, forever, easing in and out at
	 * each end.
	 */
	private void animateMultiplier(RelativeLayout nextMultiplier){

		final float startTransY = 0f;
		final float midTransY = Tools.convertDpToPixel (6f, getContext ());

		ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(nextMultiplier, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, startTransY, midTransY));

		objectAnimator.setInterpolator (new AccelerateDecelerateInterpolator ());
		objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		// REVERSE mode makes each repeat run back toward the start, so the badge moves down and up
		// instead of jumping back.
		objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);


		int nbMs = Tools.isTabletTen() ? 600 : 800;
		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setStartDelay (0);
		// The set's duration overrides the animator's own, so each half swing takes 600 ms on
		// ten-inch tablets and 800 ms elsewhere: a full down-and-up cycle on a phone lasts 1600
		// ms.
		animatorSet.setDuration (nbMs);
		animatorSet.play (objectAnimator);

		animatorSet.start();
	}

	private void showRandomPromo(){
		findViewById(R.id.popup_won_game_icon_crosspromo).setVisibility(View.VISIBLE);
		findViewById(R.id.popup_won_game_label_crosspromo).setVisibility(View.VISIBLE);

		findViewById(R.id.popup_won_game_btn_crosspromo).setVisibility(View.VISIBLE);

		GPCPKit.nativeAd(1, ((SolitaireApplication)getContext().getApplicationContext()).getGPCPPlacement(AdsManager.PlacementId.END_GAME), new GPCPKit.GPCPNativeDelegate() {
			@Override
			public void onEverythingDownloaded(final ArrayList<GPCPKit.GPCPNativeAd> nativeAds) {
				if (nativeAds != null && nativeAds.size() > 0) {
					((TextView)findViewById(R.id.popup_won_game_label_crosspromo)).setText(nativeAds.get(0).title);
					((ImageView)findViewById(R.id.popup_won_game_icon_crosspromo)).setImageBitmap(nativeAds.get(0).icon);
					findViewById(R.id.popup_won_game_btn_crosspromo).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							nativeAds.get(0).didClickElement(activityRef);
						}
					});
				}
			}
		});

	}

	/**
	 * Set the background of a button with the repeat method. Does nothing if width or height are 0.
	 */
	private void setRepeatBtnBackground (final View btnMenu, final int btnWidth, final int btnHeight) {
		// A zero size would leave nothing to stretch, so the button keeps its current background.
		if (btnWidth == 0 || btnHeight == 0) return;

		// Get bitmap for button in normal state...
		Bitmap bkgOutlineSrcNormal = BitmapFactory.decodeResource (getContext ().getResources (),
				R.drawable.btn_share);
		FlexibleBitmap flexiBmpNormal;
		// The 4 to 28 dp rect is converted to pixels and passed as the source rect of a
		// FlexibleBitmap, from which get builds a bitmap of the button's exact measured size.
		flexiBmpNormal = new FlexibleBitmap (bkgOutlineSrcNormal,
				new Rect ((int)Tools.convertDpToPixel (4, getContext ()), (int)Tools.convertDpToPixel (4, getContext ()),
						(int)Tools.convertDpToPixel (28, getContext ()), (int)Tools.convertDpToPixel (28, getContext ())), false);
		Bitmap bkgOutlineNormal = flexiBmpNormal.get (btnWidth, btnHeight);

		// ... and pressed state.
		Bitmap bkgOutlineSrcHover = BitmapFactory.decodeResource (getContext ().getResources (),
				R.drawable.btn_share_hover);
		FlexibleBitmap flexiBmpHover;
		flexiBmpHover = new FlexibleBitmap (bkgOutlineSrcHover,
				new Rect ((int)Tools.convertDpToPixel (4, getContext ()), (int)Tools.convertDpToPixel (4, getContext ()),
						(int)Tools.convertDpToPixel (28, getContext ()), (int)Tools.convertDpToPixel (28, getContext ())), false);
		Bitmap bkgOutlineHover = flexiBmpHover.get (btnWidth, btnHeight);

		// Create a state list for the button
		StateListDrawable stateListDrawable = new StateListDrawable ();
		// StateListDrawable picks the first matching state, so pressed and focused must come
		// before the empty state set, which matches everything and serves as the default.
		stateListDrawable.addState (new int[] {android.R.attr.state_pressed},
				new BitmapDrawable (bkgOutlineHover));
		stateListDrawable.addState (new int[] {android.R.attr.state_focused},
				new BitmapDrawable (bkgOutlineHover));
		// Without this catch-all entry the button would have no background in its normal state.
		stateListDrawable.addState (new int[] { }, new BitmapDrawable (bkgOutlineNormal));

		//set the state list as button's background
		btnMenu.setBackgroundDrawable (stateListDrawable);
	}

	/**
	 * Sets the background to repeated method. Takes care of if container layout width is known at
	 * initialization time or only after layout.
	 */
	private void setRepeatedBackground () {
		// We want automatically repeat horizontally but we need to wait for container layout to set
		// layout parameters - otherwise, getMeasuredWidth() will return 0.
		((RelativeLayout)findViewById (R.id.popup_won_game_layout)).getViewTreeObserver ().
				addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
			@Override
			public void onGlobalLayout () {
				// Reads the popup layout again instead of capturing it, so the listener uses the
				// current view when it fires.
				final RelativeLayout popupLayout = (RelativeLayout)findViewById (R.id.popup_won_game_layout);
				// Detaching first makes the costly bitmap build run once, not on every later
				// layout pass.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					popupLayout.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
				} else {
					popupLayout.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
				}

				// Now create the background and set it (needs to be like this because
				// we need container layout width know when creating the flexible bitmap).
				Bitmap bkgSrcRepeat =
						BitmapFactory.decodeResource (getContext ().getResources (), BKG_ID_REPEAT);

				FlexibleBitmap flexiBmpRepeat;
				// The constant source rect is stored in dp units and is converted to pixels here
				// before the FlexibleBitmap reads it.
				flexiBmpRepeat = new FlexibleBitmap (bkgSrcRepeat,
						new Rect ((int)Tools.convertDpToPixel (BKG_SOURCE_RECT_REPEAT.left, getContext ()),
								(int)Tools.convertDpToPixel (BKG_SOURCE_RECT_REPEAT.top, getContext ()),
								(int)Tools.convertDpToPixel (BKG_SOURCE_RECT_REPEAT.right, getContext ()),
								(int)Tools.convertDpToPixel (BKG_SOURCE_RECT_REPEAT.bottom, getContext ())),
						false);

				final LinearLayout intermediateLayout = (LinearLayout)findViewById (R.id.popup_won_game_linear);

				// setBackground exists only from Jelly Bean on; older releases use the deprecated
				// setBackgroundDrawable with the same bitmap.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// Get the layout's width. It might not be yet assigned (i.e. zero) if orientation
					// changed and this listener went waiting. If this happens, we just do nothing.
					if (popupLayout.getWidth () > 0 && popupLayout.getHeight () > 0) {
						final int width = popupLayout.getWidth ();
						// Width comes from the popup layout but height from the inner linear
						// layout, so the bitmap matches the content's height.
						popupLayout.setBackground (new BitmapDrawable(getContext().getResources (),
								flexiBmpRepeat.get (width, intermediateLayout.getHeight ())));
					}
				} else {
					// Get the layout's width. It might not be yet assigned (i.e. zero) if orientation
					// changed and this listener went waiting. If this happens, we just do nothing.
					if (popupLayout.getWidth () > 0 && popupLayout.getHeight () > 0) {
						final int width = popupLayout.getWidth ();
						popupLayout.setBackgroundDrawable (new BitmapDrawable (getContext ().getResources (),
								flexiBmpRepeat.get (width, intermediateLayout.getHeight ())));
					}
				}
			}
		});
	}

	/**
	 * Logs the click, closes the dialog, then finishes the hosting activity with a slide
	 * transition; a failure while finishing is logged, not thrown.
	 */
	private void handleClickMenu () {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("action", "menu");
		FlurryManager.logEvent("popup_win_click", dict, false);
		// The dialog is dismissed before the activity finishes, so it is gone while the slide
		// transition plays.
		dismiss ();
		try {
			activityRef.finish ();
			activityRef.overridePendingTransition (R.anim.slide_in_from_left,
					R.anim.slide_out_to_right);
		} catch (final Exception e) {
			Log.e ("important", "Could not quit game's activity from popup's menu button", e);
		}
	}

	/**
	 * Call before the player can press restart; the runnable is read only when the click happens.
	 */
	public void setRestartBehaviour (final Runnable restartBehaviour) {
		this.restartBehaviour = restartBehaviour;
	}

	public void setNewGameBehaviour (final Runnable newGameBehaviour) {
		this.newGameBehaviour = newGameBehaviour;
	}

	/**
	 * Unlike the other handlers, this one sends no analytics event and leaves the dialog open.
	 */
	private void handleClickFacebook(){
		MainActivity mainActivity = (MainActivity)context;
		mainActivity.shareFacebook();
	}
	/**
	 * The caller's runnable runs before dismiss, so it still sees the dialog as showing.
	 */
	private void handleClickRestart () {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("action", "restart");
		FlurryManager.logEvent("popup_win_click", dict, false);
		if (restartBehaviour != null) {
			restartBehaviour.run ();
		}
		dismiss ();
	}

	private void handleClickNewGame () {
		// In daily challenge mode this button acts as the menu button: it logs a "menu" action,
		// then calls handleClickMenu, which logs its own menu event and finishes the activity.
		if (dailyChallenge) {
			Map<String, String> dict = new HashMap<String, String>();
			dict.put("action", "menu");
			FlurryManager.logEvent("popup_win_click", dict, false);
			handleClickMenu();

		} else {
			Map<String, String> dict = new HashMap<String, String>();
			dict.put("action", "new_game");
			FlurryManager.logEvent("popup_win_click", dict, false);
			if (newGameBehaviour != null) {
				newGameBehaviour.run();
			}
			dismiss();
		}
	}

	/**
	 * Awards a gift based on how many games of this challenge month are finished: the 10th or the
	 * 20th win draws from the small gift list, and a win count equal to the month's number of days
	 * draws from the big list. In a 31-day month, 15 wins award nothing and 31 wins award a big
	 * gift.
	 */
	private void saveDailyChallenge(Context context, Realm realm,int year,int month, String event_name){
		SharedPreferences.Editor alreadyWinType = context.getSharedPreferences("typeAlreadyWin",Context.MODE_PRIVATE).edit();
		SharedPreferences newthing = context.getSharedPreferences("newThingCircle",Context.MODE_PRIVATE);
		SharedPreferences.Editor newthingEditor = newthing.edit();
		int finishedGame = DailyChallengeDBHelper.getFinishedGames(realm,year,month);

		// The day count is checked only when the count is neither 10 nor 20.
		if(finishedGame == 10 || finishedGame == 20){
			selectGift(GiftList.allSmallGiftList, context,event_name);
		}else if(finishedGame == DailyChallengeDBHelper.getNumberOfDayForMonth(year,month)){
			selectGift(GiftList.allBigGiftList, context,event_name);
		}
        // Updates the badge that marks new appearance items after every daily challenge win,
        // whether or not a gift was given.
        AppearanceActivity.updatePastille (context, true);
	}

	private void unlockAllGift(List<Gift> listGift, Context context, String event_name){
		SharedPreferences.Editor alreadyWinType = context.getSharedPreferences("typeAlreadyWin",Context.MODE_PRIVATE).edit();
		SharedPreferences newthing = context.getSharedPreferences("newThingCircle",Context.MODE_PRIVATE);
		SharedPreferences.Editor newthingEditor = newthing.edit();
		List<Gift> listGiftEvent = GiftManager.giftOnEvent(listGift,event_name);
		GiftManager.updateList(this.context,listGiftEvent);


		if(event_name.equals("none") || listGiftEvent.size()<1){
			List<Gift> giftWithoutEvent = GiftManager.giftWithoutEvent(listGift);
			GiftManager.updateList(this.context,giftWithoutEvent);

			while(giftWithoutEvent.size()>0)
			{
				Gift gift = GiftManager.giveRandomGift(giftWithoutEvent,context);

				if(gift != null){
					GiftManager.saveGift(context, gift.getName());
					if(gift.getType().equals("cardback")){
						LobbyActivity.setType(0);
						LobbyActivity.setId(Tools.getResId(context, AppearanceDictionnary.getCardBackAsset(gift.getName()), "drawable"));
						LobbyActivity.setGiftName(gift.getName());
						alreadyWinType.putBoolean("hasCardback",true);
						newthingEditor.putInt("new_cardback",newthing.getInt("new_cardback",0)+1);
					}
					else if(gift.getType().equals("pattern")){
						LobbyActivity.setType(2);
						LobbyActivity.setId(Tools.getResId(context, "thumbnail_pattern_" + gift.getName(), "drawable"));
						LobbyActivity.setGiftName(gift.getName());
						alreadyWinType.putBoolean("hasPattern",true);
						newthingEditor.putInt("new_background",newthing.getInt("new_background",0)+1);
					}
					else if(gift.getType().equals("color")){
						LobbyActivity.setType(1);
						LobbyActivity.setId(Tools.getResId(context, "win_color_" + gift.getName(), "drawable"));
						LobbyActivity.setGiftName(gift.getName());
						alreadyWinType.putBoolean("hasColor",true);
						newthingEditor.putInt("new_background",newthing.getInt("new_background",0)+1);
					}
					else if(gift.getType().equals("sound")){
						LobbyActivity.setType(4);
						LobbyActivity.setId(Tools.getResId(context, "thumbnail_" + gift.getName(), "drawable"));
						LobbyActivity.setGiftName(gift.getName());
						alreadyWinType.putBoolean("hasSound",true);
						newthingEditor.putInt("new_music",newthing.getInt("new_music",0)+1);
					}
					else if(gift.getType().equals("front")){
						LobbyActivity.setType(3);
						LobbyActivity.setId(Tools.getResId(context, "s_a_" + gift.getName(), "drawable"));
						LobbyActivity.setGiftName(gift.getName());
						alreadyWinType.putBoolean("hasFront",true);
						newthingEditor.putInt("new_front",newthing.getInt("new_front",0)+1);
					}

					alreadyWinType.commit();
					newthingEditor.commit();
				}
				GiftManager.updateList(this.context,giftWithoutEvent);}
		}else{
			GiftManager.giveRandomGift(listGiftEvent,context);
		}

	}

	/**
	 * Chooses one random gift from listGift and records it. Gifts tied to event_name are
	 * preferred. When event_name is "none" or no gift matches the event, only gifts with no event
	 * are drawn. The chosen gift is saved by name, handed to LobbyActivity as a type code,
	 * drawable id and name, and counted in the new-item totals.
	 */
	private void selectGift(List<Gift> listGift, Context context, String event_name){
		SharedPreferences.Editor alreadyWinType = context.getSharedPreferences("typeAlreadyWin",Context.MODE_PRIVATE).edit();
		SharedPreferences newthing = context.getSharedPreferences("newThingCircle",Context.MODE_PRIVATE);
		SharedPreferences.Editor newthingEditor = newthing.edit();
		List<Gift> listGiftEvent = GiftManager.giftOnEvent(listGift,event_name);
		// Both candidate lists go through updateList before the draw, with the dialog's own
		// context.
		GiftManager.updateList(this.context,listGiftEvent);
		Gift gift = null;
		// The fallback covers both "no running event" and "an event with no gifts in this list",
		// so a player can still win something during an event.
		if(event_name.equals("none") || listGiftEvent.size()<1){
			List<Gift> giftWithoutEvent = GiftManager.giftWithoutEvent(listGift);
			GiftManager.updateList(this.context,giftWithoutEvent);
			gift = GiftManager.giveRandomGift(giftWithoutEvent,context);
		}else{
			gift = GiftManager.giveRandomGift(listGiftEvent,context);
		}
		// A null gift means nothing could be drawn, and then no preference is written.
		if(gift != null){
			GiftManager.saveGift(context, gift.getName());
			// Type codes given to LobbyActivity: cardback is 0, color 1, pattern 2, front 3, sound
			// 4. The drawable id is resolved by name, each type with its own naming rule.
			if(gift.getType().equals("cardback")){
				LobbyActivity.setType(0);
				LobbyActivity.setId(Tools.getResId(context, AppearanceDictionnary.getCardBackAsset(gift.getName()), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasCardback",true);
				newthingEditor.putInt("new_cardback",newthing.getInt("new_cardback",0)+1);
				}
			else if(gift.getType().equals("pattern")){
				LobbyActivity.setType(2);
				LobbyActivity.setId(Tools.getResId(context, "thumbnail_pattern_" + gift.getName(), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasPattern",true);
				// Patterns and colors share the "new_background" counter, so winning one of each
				// raises it by 2.
				newthingEditor.putInt("new_background",newthing.getInt("new_background",0)+1);
				}
			else if(gift.getType().equals("color")){
				LobbyActivity.setType(1);
				LobbyActivity.setId(Tools.getResId(context, "win_color_" + gift.getName(), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasColor",true);
				newthingEditor.putInt("new_background",newthing.getInt("new_background",0)+1);
				}
			else if(gift.getType().equals("sound")){
				LobbyActivity.setType(4);
				LobbyActivity.setId(Tools.getResId(context, "thumbnail_" + gift.getName(), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasSound",true);
				newthingEditor.putInt("new_music",newthing.getInt("new_music",0)+1);
				}
			else if(gift.getType().equals("front")){
				LobbyActivity.setType(3);
				LobbyActivity.setId(Tools.getResId(context, "s_a_" + gift.getName(), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasFront",true);
				newthingEditor.putInt("new_front",newthing.getInt("new_front",0)+1);
			}

			// Both editors commit only when a gift was chosen, so the flags and counters change
			// together.
			alreadyWinType.commit();
			newthingEditor.commit();
		}
	}

	private void forTestFunction(String event_name,Context context){
		SharedPreferences.Editor alreadyWinType = context.getSharedPreferences("typeAlreadyWin",Context.MODE_PRIVATE).edit();
		SharedPreferences newthing = context.getSharedPreferences("newThingCircle",Context.MODE_PRIVATE);
		SharedPreferences.Editor newthingEditor = newthing.edit();
		List<Gift> listGift = GiftManager.giftOnEvent(GiftList.allSmallGiftList,event_name);
		if(listGift.size() == 0){
			listGift = GiftManager.giftOnEvent(GiftList.allBigGiftList,event_name);
		}
		GiftManager.updateList(this.context,listGift);
		Gift gift = null;
		if(event_name.equals("none") || listGift.size()<1){
			List<Gift> giftWithoutEvent = GiftManager.giftWithoutEvent(GiftList.allSmallGiftList);
			GiftManager.updateList(this.context,giftWithoutEvent);
			gift = GiftManager.giveRandomGift(giftWithoutEvent,context);
			Log.d("promo_backfill","On est dans forTestFunction");
		}else{
			gift = GiftManager.giveRandomGift(listGift,context);
		}
		if(gift != null){
			GiftManager.saveGift(context, gift.getName());
			if(gift.getType().equals("cardback")){
				LobbyActivity.setType(0);
				LobbyActivity.setId(Tools.getResId(context, AppearanceDictionnary.getCardBackAsset(gift.getName()), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasCardback",true);
				newthingEditor.putInt("new_cardback",newthing.getInt("new_cardback",0)+1);
			}
			else if(gift.getType().equals("pattern")){
				LobbyActivity.setType(2);
				LobbyActivity.setId(Tools.getResId(context, "thumbnail_pattern_" + gift.getName(), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasPattern",true);
				newthingEditor.putInt("new_background",newthing.getInt("new_background",0)+1);
			}
			else if(gift.getType().equals("color")){
				LobbyActivity.setType(1);
				LobbyActivity.setId(Tools.getResId(context, "win_color_" + gift.getName(), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasColor",true);
				newthingEditor.putInt("new_background",newthing.getInt("new_background",0)+1);
			}
			else if(gift.getType().equals("sound")){
				LobbyActivity.setType(4);
				LobbyActivity.setId(Tools.getResId(context, "thumbnail_" + gift.getName(), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasSound",true);
				newthingEditor.putInt("new_music",newthing.getInt("new_music",0)+1);
			}
			else if(gift.getType().equals("front")){
				LobbyActivity.setType(3);
				LobbyActivity.setId(Tools.getResId(context, "s_a_" + gift.getName(), "drawable"));
				LobbyActivity.setGiftName(gift.getName());
				alreadyWinType.putBoolean("hasFront",true);
				newthingEditor.putInt("new_front",newthing.getInt("new_front",0)+1);
			}
		}
		alreadyWinType.commit();
		newthingEditor.commit();
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap icon = null;
			try {
				icon = BitmapFactory.decodeStream(new URL(urldisplay).openStream());
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return icon;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			final int decPix = (int) Tools.convertDpToPixel(40f, getContext ());
			if (bmImage != null && result != null)
			bmImage.setImageBitmap(Tools.getResizedBitmap(result, decPix, decPix));
		}
	}

}
