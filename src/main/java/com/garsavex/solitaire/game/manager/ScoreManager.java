/*
 * Keeps the current game's score under one of two schemes: a standard score scaled by elapsed
 * time, or a Vegas score stored per mode through StatsManager preferences. Each game-event method
 * picks the scheme from the vegas flag and applies a fixed amount, multiplied by a time-based
 * factor in standard mode. It then shows the new total and a signed delta with a short pop
 * animation. Text views arrive later through updateWithTextViews, so the display code tolerates
 * their absence. The Vegas total carries across games: it is loaded on construction, reduced by
 * the buy-in on reset, and written back on every change.
 */
package com.garsavex.solitaire.game.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.game.Action;
import com.garsavex.solitaire.stats.StatsManager;
import com.garsavex.solitaire.utils.MyChronometer;

public class ScoreManager {


    /**
     * Standard-mode base amounts, scaled by getMultiplicator; negative ones are penalties.
     */
    private static final int MOVE_TO_STACK = 10;
    private static final int MOVE_TO_BOARD = 5;
    private static final int STACK_TO_BOARD = -10;
    private static final int HINT = -10;
    private static final int UNDO = -10;
    /**
     * Vegas amounts are applied unscaled; a zero amount still saves but shows no animation.
     */
    private static final int VEGAS_MOVE_TO_STACK = 5;
    private static final int VEGAS_MOVE_TO_BOARD = 0;
    private static final int VEGAS_STACK_TO_BOARD = -5;
    private static final int VEGAS_HINT = 0;
    private static final int VEGAS_UNDO_STACK = -5;
    /**
     * Buy-in taken from the carried Vegas total when a Vegas game is reset.
     */
    private static final int VEGAS_BEGIN = -52;
    /**
     * Seconds of play per step of multiplier decay.
     */
    private static final int DELAY = 5;

    /**
     * score is used only in standard mode and vegasScore only in Vegas mode; getScore returns
     * whichever applies.
     */
    private int score, vegasScore, multiplicatorNormal;
    private boolean oneCardMode, vegas;


    private MyChronometer timer;

    private Context mContext;

    private ObjectAnimator alphaOutAnimator, scaleOutXAnimator, scaleOutYAnimator,
            scaleXAnimator, scaleYAnimator, alphaAnimator;

    private TextView scoreAmountTextView;
    private TextView scoreAnimTextView;


    public ScoreManager(Context context, int multiplicator, int score, boolean vegas, boolean oneCardMode, boolean reset) {
        this.mContext = context;
        this.score = score;
        this.multiplicatorNormal = multiplicator;
        this.vegas = vegas;
        this.oneCardMode = oneCardMode;

        loadVegasScore();
        // A stored Vegas total of 10 becomes -42 after the buy-in; without reset, the stored total
        // is kept unchanged.
        if (reset && vegas) {
            vegasScore = vegasScore + VEGAS_BEGIN;
            save();
        }
    }

    /**
     * Shows the total of the active scheme right away, since later updates happen only when a
     * change animates.
     */
    public void updateWithTextViews(TextView scoreTV, TextView scoreAnimTV, MyChronometer timer) {
        this.scoreAnimTextView = scoreAnimTV;
        this.scoreAmountTextView = scoreTV;
        this.timer = timer;
        if (vegas) {
            this.scoreAmountTextView.setText("" + vegasScore);
        } else {
            this.scoreAmountTextView.setText("" + score);
        }
    }

    public void moveHeapToStack() {
        if(vegas) {
            changeVegasScore(VEGAS_MOVE_TO_STACK);
            createScoreAnimation(VEGAS_MOVE_TO_STACK);
        } else {
            // With multiplicatorNormal 1 and 42 s on the timer, delay is 8 and the factor is 92,
            // so the move earns 920; after 500 s or more it earns 10.
            int scoreChange = MOVE_TO_STACK * getMultiplicator();
            score += scoreChange;
            // The standard score is floored at zero after a change.
            if (score < 0) score = 0;
            createScoreAnimation(scoreChange);
        }
    }

    public void moveBoardToStack() {
        if(vegas) {
            changeVegasScore(VEGAS_MOVE_TO_STACK);
            createScoreAnimation(VEGAS_MOVE_TO_STACK);
        } else {
            int scoreChange = MOVE_TO_STACK * getMultiplicator();
            score += scoreChange;
            createScoreAnimation(scoreChange);
        }
    }

    public void moveHeapToBoard() {
        if (vegas) {
            changeVegasScore(VEGAS_MOVE_TO_BOARD);
            createScoreAnimation(VEGAS_MOVE_TO_BOARD);
        } else {
            int scoreChange = MOVE_TO_BOARD * getMultiplicator();
            score += scoreChange;
            if (score < 0) score = 0;
            createScoreAnimation(scoreChange);
        }
    }

    public void moveBoardToBoard(boolean realMove) {
        // Board-to-board moves that are not real moves leave both scores untouched.
        if (realMove) {
            if (vegas) {
                changeVegasScore(VEGAS_MOVE_TO_BOARD);
                createScoreAnimation(VEGAS_MOVE_TO_BOARD);
            } else {
                int scoreChange = MOVE_TO_BOARD * getMultiplicator();
                score += scoreChange;
                if (score < 0) score = 0;
                createScoreAnimation(scoreChange);
            }
        }
    }

    public void moveStackToBoard() {
        if (vegas) {
            changeVegasScore(VEGAS_STACK_TO_BOARD);
            createScoreAnimation(VEGAS_STACK_TO_BOARD);
        } else {
            // The penalty is scaled like the rewards, so it is larger early in the game: -920 at
            // 42 s with a base factor of 1.
            int scoreChange = STACK_TO_BOARD * getMultiplicator();
            score += scoreChange;
            if (score < 0) score = 0;
            createScoreAnimation(scoreChange);
        }
    }

    public void undo(Action lastOne) {
        if (vegas) {
            // In Vegas, only undoing a move into the STACK1–STACK4 range from outside it costs
            // points, giving back the stack bonus; other undos are free.
            if (lastOne.getToWhich() >= Action.STACK1 && lastOne.getToWhich() <= Action.STACK4) {
                if (lastOne.getFromWhich() < Action.STACK1 || lastOne.getFromWhich() > Action.STACK4) {
                    changeVegasScore(VEGAS_UNDO_STACK);
                    createScoreAnimation(VEGAS_UNDO_STACK);
                }
            }
        } else {
            // In standard mode, every undo costs the scaled penalty, whatever the action was.
            int scoreChange = UNDO * getMultiplicator();
            score += scoreChange;
            if (score < 0) score = 0;
            createScoreAnimation(scoreChange);
        }
    }

    public void hint() {
        if (vegas) {
            // The zero change still saves, but createScoreAnimation returns early, so nothing is
            // shown.
            changeVegasScore(VEGAS_HINT);
            createScoreAnimation(VEGAS_HINT);
        } else {
            int scoreChange = HINT * getMultiplicator();
            score += scoreChange;
            if (score < 0) score = 0;
            createScoreAnimation(scoreChange);
        }
    }

    /**
     * Every Vegas change is written at once, so the stored total carried into later games stays
     * current.
     */
    private void changeVegasScore(int change) {
        vegasScore += change;
        save();
    }

    // The multiplier drops by one step every DELAY seconds of play, bottoming out at the base value
    public int getMultiplicator() {
        int delay = (int) (((MainActivity) mContext).getTimerMs() / 1000 / DELAY);
        return (delay >= 100) ? multiplicatorNormal : (100 - delay) * multiplicatorNormal;
    }

    /**
     * Same decay from a given elapsed time in milliseconds: 12,000 ms gives delay 2 and a factor
     * of 98 times the base.
     */
    public int getMultiplicator(long delayTime) {
        int delay = (int) (delayTime / 1000 / DELAY);
        return (delay >= 100) ? multiplicatorNormal : (100 - delay) * multiplicatorNormal;
    }

    /**
     * Negative changes already carry their minus sign, so only positive ones get a "+" prefix.
     */
    private void createScoreAnimation(int change) {
        if (change == 0)
            return;
        String prefix = change > 0 ? "+" : "";
        if (scoreAmountTextView != null) {
            if (vegas)
                scoreAmountTextView.setText("" + vegasScore);
            else
                scoreAmountTextView.setText("" + score);
        }
        if (scoreAnimTextView != null) {
            scoreAnimTextView.setText(prefix + change);
        }
        animateScoreAnim();
    }

    /**
     * Fades the delta label in and scales it from 0.8 to full size over 400 ms; the fade-in's end
     * listener then fades and shrinks it back out, and the label is hidden when the fade-out ends.
     */
    private void animateScoreAnim() {
        if (scoreAnimTextView != null) {
            // Restarts the pop when score events come quickly.
            cancelAnimateScoreAnim();
            alphaOutAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "alpha", 1f, 0f);
            alphaOutAnimator.setDuration(400);
            alphaOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (scoreAnimTextView != null )
                        scoreAnimTextView.setVisibility(View.INVISIBLE);
                }
            });

            scaleOutXAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "scaleX", 1f, 0.8f);
            scaleOutXAnimator.setDuration(400);
            scaleOutYAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "scaleY", 1f, 0.8f);
            scaleOutYAnimator.setDuration(400);

            scaleXAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "scaleX", 0.8f, 1f);
            scaleXAnimator.setDuration(400);
            scaleYAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "scaleY", 0.8f, 1f);
            scaleYAnimator.setDuration(400);

            alphaAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "alpha", 0f, 1f);
            alphaAnimator.setDuration(400);
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (alphaOutAnimator != null) alphaOutAnimator.start();
                    if (scaleOutXAnimator != null) scaleOutXAnimator.start();
                    if (scaleOutYAnimator != null) scaleOutYAnimator.start();
                }
            });

            alphaAnimator.start();
            scoreAnimTextView.setScaleX(0.8f);
            scoreAnimTextView.setScaleY(0.8f);
            scaleXAnimator.start();
            scaleYAnimator.start();
            // Set last because cancelling the previous fade-out fires its end listener, which
            // hides the label.
            scoreAnimTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancel also fires end listeners. The out animators are nulled before alphaAnimator is
     * cancelled, so its listener finds nothing to start.
     */
    private void cancelAnimateScoreAnim() {
        if (alphaOutAnimator != null) { alphaOutAnimator.cancel(); alphaOutAnimator = null; }
        if (scaleOutXAnimator != null) { scaleOutXAnimator.cancel(); scaleOutXAnimator = null; }
        if (scaleOutYAnimator != null) { scaleOutYAnimator.cancel(); scaleOutYAnimator = null; }
        if (scaleXAnimator != null) { scaleXAnimator.cancel(); scaleXAnimator = null; }
        if (scaleYAnimator != null) { scaleYAnimator.cancel(); scaleYAnimator = null; }
        if (alphaAnimator != null) { alphaAnimator.cancel(); alphaAnimator = null; }
    }

    public int getScore() {
        if (vegas) {
            return vegasScore;
        }
        return score;
    }


    /**
     * Writes only the Vegas total, under the preferences file for the current vegas and one-card
     * mode pair, with a synchronous commit.
     */
    public void save() {
        SharedPreferences.Editor editor = new StatsManager(mContext).getModeFile(mContext, vegas, oneCardMode).edit();
        editor.putInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, vegasScore);
        editor.commit();
    }

    /**
     * Defaults to 0 when nothing has been stored for this mode.
     */
    private void loadVegasScore() {
        vegasScore = new StatsManager(mContext).getModeFile(mContext, vegas, oneCardMode)
                .getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 0);
    }

}
