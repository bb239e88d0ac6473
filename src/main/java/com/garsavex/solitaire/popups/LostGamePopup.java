/*
 * Shows the dialog offered when a game is lost: it fills in the score, styles the title,
 * description and buttons with the Ruda fonts, and wires each button to a Runnable set by the
 * caller, followed by dismiss(). The caller constructs it with the score and flags, then sets the
 * new-game, start-again and continue behaviours before a button is pressed; an unset behaviour is
 * skipped and the dialog still closes. The backgrounds for the layout and the menu button are
 * built only after the first layout pass, because they are sized from measured view dimensions.
 * The menu button is shown only in a daily challenge, where it logs an analytics event and
 * finishes the host activity.
 */
package com.garsavex.solitaire.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.FlexibleBitmap;
import com.garsavex.solitaire.utils.MyChronometer;
import com.garsavex.solitaire.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class LostGamePopup extends Popup {
	/**
	 * Actions run by the matching button just before the dialog dismisses; each may stay null, in
	 * which case the button only closes the dialog.
	 */
	private Runnable newGameBehaviour;
	private Runnable startAgainBehaviour;
	private Runnable continueBehaviour;

	/**
	 * The constructor casts its context to MainActivity, so the popup must be created from a
	 * MainActivity or the cast throws ClassCastException; it is used for the daily-challenge check
	 * and to finish the activity from the menu button.
	 */
	private MainActivity activityRef;

	public LostGamePopup(Context context, int score, boolean noMoreMoves, MyChronometer clock, boolean stoppedBecauseOfPopup) {
		super(context);
		activityRef = (MainActivity) context;
		// The layout must be set before init, because init finds its views with findViewById,
		// which returns null until a content view exists.
		setContentView(R.layout.popup_lost_game);

		init(score, noMoreMoves);

		// Records the caller's flag in a static field of MainActivity, so it outlives this dialog
		// instance.
		MainActivity.timerStopByLostPopup = stoppedBecauseOfPopup;

		setRepeatedBackground();
		// The back key cannot cancel the dialog, so leaving it always goes through one of the
		// buttons.
		this.setCancelable(false);
	}

	/**
	 * The score text is made by replacing the %i token in the LostGameScore string; with score
	 * 350, "Score: %i" would read "Score: 350".
	 */
	private void init(int score, boolean noMoreMoves) {
		((TextView) findViewById(R.id.popup_lost_game_score)).setText(getContext().getString(R.string.LostGameScore).replace("%i", String.valueOf(score)));

		Typeface typefaceBlack = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);
		Typeface typefaceBold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
		((TextView) findViewById(R.id.popup_lost_game_title)).setTypeface(typefaceBlack);
		((TextView) findViewById(R.id.popup_lost_game_description)).setTypeface(typefaceBold);
		((TextView) findViewById(R.id.popup_lost_game_score)).setTypeface(typefaceBlack);
		
		// With no moves left, new game is removed from the layout, and restart takes its place as
		// the main choice with the large black background and opaque white text.
		if (noMoreMoves) {
			findViewById(R.id.popup_lost_game_btn_newgame).setVisibility(View.GONE);
			((Button) findViewById(R.id.popup_lost_game_btn_restart)).setBackgroundResource(R.drawable.button_large_black);
			((Button) findViewById(R.id.popup_lost_game_btn_restart)).setTextColor(0xFFFFFFFF);
		} else {
			((Button) findViewById(R.id.popup_lost_game_btn_newgame)).setTypeface(typefaceBlack);
		}
		((Button) findViewById(R.id.popup_lost_game_btn_restart)).setTypeface(typefaceBlack);
		((Button) findViewById(R.id.popup_lost_game_btn_continue)).setTypeface(typefaceBlack);
		
		findViewById(R.id.popup_lost_game_btn_newgame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static flag is set before newGame runs the behaviour, so the behaviour
				// already sees it as true.
				MainActivity.isFirstPlay = true;
				newGame();
			}
		});
		findViewById(R.id.popup_lost_game_btn_restart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.isFirstPlay = true;
				startAgain();
			}
		});
		findViewById(R.id.popup_lost_game_btn_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue sets this static flag and then runs continueBehaviour through close().
				MainActivity.restartFirstMove = true;
				close();
			}
		});

		final Button menuBtn = (Button)findViewById(R.id.popup_lost_game_btn_menu);
		// Only a daily challenge gets a menu button; otherwise it is hidden.
		if (activityRef.isDailyChallenge()) {
			menuBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					final Button btn = (Button)findViewById(R.id.popup_lost_game_btn_menu);
					// The view can be absent by the time layout fires, so the listener does
					// nothing in that case.
					if (btn == null) return;

					// The listener is removed on its first call, so the background is built once.
					// The old method name is used below API 16 (Jelly Bean), where
					// removeOnGlobalLayoutListener does not exist.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						btn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						btn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					// Measured sizes are valid only after layout, which is why this work waits for
					// the callback.
					int width = btn.getMeasuredWidth();
					int height = btn.getMeasuredHeight();

					setRepeatBtnBackground(btn, width, height);
				}
			});
			menuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, String> menuBtnClickParams = new HashMap<String, String>();
					menuBtnClickParams.put("action", "menu");
					FlurryManager.logEvent("popup_lose_click", menuBtnClickParams, false);

					MainActivity.restartFirstMove = true;
					handleClickMenu();
				}
			});
		} else {
			// GONE also removes the button's space from the layout, not just its drawing.
			menuBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Waits for the first layout pass, then builds the popup background at the real size: width
	 * from the outer RelativeLayout and height from the inner LinearLayout, so the image follows
	 * the content height.
	 */
	private void setRepeatedBackground() {
		final RelativeLayout rl = (RelativeLayout)findViewById(R.id.popup_lost_game_layout);
		rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final RelativeLayout rl = (RelativeLayout)findViewById(R.id.popup_lost_game_layout);

				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					rl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				Bitmap bg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_popup_2);
				// The rectangle is given in dp and converted to pixels, so it scales with screen
				// density.
				FlexibleBitmap flexiBg = new FlexibleBitmap(bg, new Rect((int) Tools.convertDpToPixel(18.0F, getContext()), (int) Tools.convertDpToPixel(22.0F, getContext()), (int) Tools.convertDpToPixel(270.0F, getContext()), (int) Tools.convertDpToPixel(128.0F, getContext())), false);

				LinearLayout ll = (LinearLayout)findViewById(R.id.popup_lost_game_linear);

				// setBackground exists only from API 16; older versions fall back to
				// setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					rl.setBackground(new BitmapDrawable(getContext().getResources(), flexiBg.get(rl.getWidth(), ll.getHeight())) );
				} else {
					rl.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), flexiBg.get(rl.getWidth(), ll.getHeight())) );
				}
			}
		});
	}

	private void setRepeatBtnBackground(View v, int width, int height)
	{
		// A zero size means the button was not laid out (for example when hidden), so no bitmap is
		// built.
		if (width == 0 || height == 0)
			return;

		Bitmap btnNormal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_share);
		FlexibleBitmap flexiBgNormal = new FlexibleBitmap(btnNormal, new Rect((int) Tools.convertDpToPixel(4.0F, getContext()), (int) Tools.convertDpToPixel(4.0F, getContext()), (int) Tools.convertDpToPixel(28.0F, getContext()), (int) Tools.convertDpToPixel(28.0F, getContext())), false);
		Bitmap btnNormalBitmap = flexiBgNormal.get(width, height);

		Bitmap btnHover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_share_hover);
		FlexibleBitmap flexiBgHover = new FlexibleBitmap(btnHover, new Rect((int) Tools.convertDpToPixel(4.0F, getContext()), (int) Tools.convertDpToPixel(4.0F, getContext()), (int) Tools.convertDpToPixel(28.0F, getContext()), (int) Tools.convertDpToPixel(28.0F, getContext())), false);
		Bitmap btnHoverBitmap = flexiBgHover.get(width, height);

		StateListDrawable states = new StateListDrawable();
		// A StateListDrawable uses the first state that matches, so the empty state set, which
		// matches everything, must come last or the hover image would never show.
		states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(btnHoverBitmap));
		states.addState(new int[]{android.R.attr.state_focused}, new BitmapDrawable(btnHoverBitmap));
		states.addState(new int[]{}, new BitmapDrawable(btnNormalBitmap));

		v.setBackgroundDrawable(states);
	}

	public void setNewGameBehaviour(Runnable behaviour) {
		newGameBehaviour = behaviour;
	}

	public void setStartAgainBehaviour(Runnable behaviour) {
		startAgainBehaviour = behaviour;
	}

	public void setContinueBehaviour(Runnable behaviour) {
		continueBehaviour = behaviour;
	}

	/**
	 * Each button handler runs its behaviour first and dismisses afterwards, so the behaviour runs
	 * while the dialog is still showing.
	 */
	private void newGame() {
		if (newGameBehaviour != null)
			newGameBehaviour.run();

		dismiss();
	}

	private void startAgain() {
		if (startAgainBehaviour != null)
			startAgainBehaviour.run();

		dismiss();
	}

	private void close() {
		if (continueBehaviour != null)
			continueBehaviour.run();

		dismiss();
	}

	private void handleClickMenu() {
		// Dismisses before finishing, so the dialog's window is not still attached when the
		// activity goes away.
		dismiss();

		// Close game's activity
		try {
			activityRef.finish();
			// Called right after finish(), so the slide animations apply to this activity's exit.
			activityRef.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
		catch (Exception e) {
			// A failure is only logged; the dialog is already gone, so the player stays in the
			// game screen.
			Log.e("important", "Could not quit game's activity from popup's menu button", e);
		}
	}
}
