/*
 * Plays the win celebration: the 52 foundation cards leave their piles one at a time and bounce
 * across the screen, each frame's drawing staying on a shared bitmap. The constructor snapshots
 * each card's face into an AnimatedCard, inflates an overlay with skip buttons and starts the
 * timers. One timer task advances the motion every 16 ms on the timer thread and draws into the
 * off-screen buffer, while another posts a refresh to the handler that shows that buffer on the
 * ImageView. The run ends when the count of cards still in play reaches zero, either as cards
 * leave the screen sideways or at once when a skip button is pressed; end() then tears down and
 * runs endListener on the UI thread.
 */
package com.garsavex.solitaire.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.SoundManager;
import com.garsavex.solitaire.utils.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WonAnimation {

    private Activity activity;
    /**
     * Bound to the looper of the thread that runs the constructor; refresh is posted through it.
     */
    private Handler handler;

    private Timer timer;

    private AnimatedCard[] cards;
    private Point[] stackPoints;

    private int cardW, cardH;
    private int limitX, limitY;
    /**
     * Pixels per dp; the speeds, gravity and sound threshold are multiplied by it so motion looks
     * alike across screen densities.
     */
    private float ratio;

    // Movement
    private float minXSpeed = 1;
    private float maxXSpeed = 6;
    private float minYSpeed = 1;
    private float maxYSpeed = 3;
    /**
     * On every bounce a card keeps a fixed random share of its vertical speed, drawn once from
     * this range.
     */
    private float minRebond = 0.6f;
    private float maxRebond = 0.8f;
    private float gravity = 0.5f;

    /**
     * An int, so scaling by ratio truncates toward zero, e.g. ratio 2.625 gives -5.
     */
    private int minSpeedForSound = -2;

    // Frame counting
    static final int step = 60;
    private long frames;
    /**
     * Cards still in play; set to 0 by either skip button, decremented as cards leave, and checked
     * at each frame start to trigger end().
     */
    private volatile int toBeFinished;

    /**
     * Set by either skip button so the last card leaving does not log an automatic end.
     */
    private boolean endedManually = false;

    // Rendering
    private ImageView surface;
    private Bitmap buffer;
    private Canvas canvas;
    private Runnable endListener;

    private Runnable refresh;

    // Sounds
    private SoundManager sounds;

    public WonAnimation(Context context, Stack stack, boolean isXPositive, Runnable endListener) {
        this.endListener = endListener;

        frames = 0;
        toBeFinished = 52;

        activity = (Activity)context;

        ratio = Tools.convertDpToPixel(1.0f, context);

        handler = new Handler();

        gravity *= ratio; minXSpeed *= ratio; maxXSpeed *= ratio; minYSpeed *= ratio; maxYSpeed *= ratio;

        this.minSpeedForSound *= ratio;

        cards = new AnimatedCard[52];
        stackPoints = new Point[4];

        StackSpot[] spots = stack.getSpots();

        ViewGroup content = ((ViewGroup) activity.getWindow().getDecorView());
        RelativeLayout main = (RelativeLayout) content.findViewById(R.id.activity_main_layout);
        LayoutInflater.from(context).inflate(R.layout.animation_won_game, main, true);

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            // new pleasant way to get real metrics
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        // Card size is read from the first card of the second pile, which must exist.
        cardW = spots[1].get(0).getView().getWidth();
        cardH = spots[1].get(0).getView().getHeight();

        limitX = size.x;
        // Lowest y a card's top may reach, letting it sink 2 dp past the screen bottom; e.g.
        // height 1920, card height 200 and ratio 3 give 1726.
        limitY = size.y - cardH + (int)Tools.convertDpToPixel(2, context);

        // Horizontal direction: -1 when isXPositive, else 1, flipped again in landscape, so
        // isXPositive in landscape gives 1.
        int beginSpeed = 1;
        if(isXPositive) {
            beginSpeed = -1;
        }

        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                beginSpeed *= -1;
        }

        Point[] stackPositions = ((MainActivity)context).getGameManager().getIgpo().getStackPoints();
        // Expects each of the four piles to hold 13 cards, filling all 52 slots at j * 13 + k,
        // since onEveryFrame reads every slot.
        for (int j = 0; j < spots.length; j++) {
            for (int k = 0; k < spots[j].size(); k++) {
                if (k == 0) {
                    int[] coordinates = { 0, 0 }; // [0] = x, [1] = y
                    spots[j].get(k).getView().getLocationOnScreen(coordinates);

                    // Set at the first card and reused for the rest, so all cards of one pile
                    // start from one point: x from the stored stack point, y from the bottom
                    // card's screen location.
                    stackPoints[j] = new Point(stackPositions[j].x, coordinates[1]);
                }
                // from stack slot, create an animated card and set its initial speed
                AnimatedCard animatedCard = new AnimatedCard(spots[j].get(k), stackPoints[j]);
                // Speed magnitude is uniform between the scaled minimum and maximum, and about 15%
                // of cards are reversed so a few fly the other way.
                float xs = beginSpeed * (float)(minXSpeed + Math.random() * (maxXSpeed - minXSpeed));
                if (Math.random() <= 0.15f) {
                    xs *= -1;
                }

                // A negative y speed makes each card rise first before gravity pulls it down.
                animatedCard.setInitialSpeed(xs, -1 * (float)(minYSpeed + Math.random() * (maxYSpeed - minYSpeed)));
                cards[j * 13 + k] = animatedCard;
            }
        }

        timer = new Timer();

        Button cancel = (Button)activity.findViewById(R.id.won_game_button_skip);
        cancel.setTypeface(CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.RUDA_BLACK));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("end", "skip");
                FlurryManager.logEvent("game_end_animation_end", params, false);

                endedManually = true;
                // Locked like the other updates of the counter; the next frame sees zero and calls
                // end().
                synchronized (WonAnimation.this) { toBeFinished = 0; }
            }
        });

        Button noMore = (Button)activity.findViewById(R.id.won_game_button_skip_forever);
        noMore.setTypeface(CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.RUDA_BLACK));
        noMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopForever();
            }
        });

        surface = (ImageView)activity.findViewById(R.id.won_game_surface);
        surface.setBackgroundColor(Color.TRANSPARENT);

        // The buffer matches the full real screen size, so coordinates drawn into it are screen
        // pixels.
        buffer = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);

        refresh = new Runnable() {
            @Override
            public void run() {
                // end() clears surface and buffer from the timer thread while refreshes may still
                // be queued, hence the null check.
                if (surface != null && buffer != null) {
                    surface.setImageBitmap(buffer);
                }
            }
        };

        activateTimer();

        sounds = ((SolitaireApplication)context.getApplicationContext()).getSoundManager();

        FlurryManager.logEvent("game_end_animation_start", false);
    }

    /**
     * Stops both tasks while frames and card state are kept, so activateTimer resumes where the
     * run stopped.
     */
    public void pauseTimer() {
        timer.cancel();
        timer.purge();
        timer = null;
    }

    public void activateTimer() {
        // A timer still running (the constructor's, or one not paused) is stopped before its
        // replacement, so its thread ends.
        if (timer != null)
            timer.cancel();
        // activate timer
        timer = new Timer();
        // Frames run at a fixed rate of about one per 16 ms; the second task reposts the buffer
        // every 10 ms with fixed delay, whether or not a frame drew anything.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onEveryFrame();
            }
        }, 0, 16);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.post(refresh);
                }
            }
        }, 0, 10);
    }

    private void onEveryFrame() {
        if (toBeFinished <= 0) {
            end();
            return;
        }

        // Every {@code WonAnimation#step} frames, one more card starts falling,
        // until all 52 cards have been released (frames <= 51 * step)
        if (frames % step == 0) {
            if (frames <= 51 * step) {
                cards[getCardID(frames)].animating = true;
            }
        }

        // Locking UI during the first frames of the animation
        if (frames < 5) {
            ((MainActivity)activity).lockInterface();
        }

        // Counting happens after the release check, so frame 0 releases the first card before any
        // card has moved.
        frames++;

        boolean atLeastOneChanged = false;

        for (int i = 0; i < cards.length; i++) {
            if (cards[i].animating) {
                if (cards[i].fall()) {

                    // The canvas is never cleared, so each drawn position stays visible and cards
                    // leave trails.
                    canvas.drawBitmap(cards[i].view, cards[i].x, cards[i].y, null);
                    atLeastOneChanged = true;
                }
            }
        }

    }

    // Calculates which of the 52 cards should get animating at each {@param frame}
    private int getCardID(long frame) {
        // Frame 0 gives 51, frame 60 gives 38, 120 gives 25 and 180 gives 12, the top cards of
        // piles four to one; frame 240 gives 50, and so on down the piles, with frames 2880, 2940
        // and 3000 giving 39, 26 and 13. Frame 3060 would map to 51 again, hence the special case
        // returning card 0.
        if (frame == 51 * step) {
            return 0;
        }
        long startID = 51;
        return (int)(startID - (((frame * 13) / step) % 51L));
    }

    private void end() {
        // Make sure that the animation has stopped
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Immediately make sure that bitmap and its canvas are no longer updated
        cards = null;
        stackPoints = null;
        canvas = null;
        surface = null;
        buffer = null;
        sounds = null;
        refresh = null;

        // Post the animation end (converting it to a Runnable) and provide a new Handler to do the
        // job in case it's null
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the overlay touches views, so the work is sent to the UI thread and posted from
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (handler == null) {
                    handler = new Handler();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((RelativeLayout)activity.findViewById(R.id.activity_main_layout)).removeView(
                                activity.findViewById(R.id.won_game_layout)
                        );

                        // Clearing references to let them be GC'ed
                        activity = null;
                        handler = null;

                        // endListener runs last, after the overlay is gone.
                        if (endListener != null) {
                            endListener.run();
                        }
                    }
                });
            }
        });
    }

    private void stopForever() {
        // Stores the choice to skip future animations, then ends this one the same way as the skip
        // button.
        Options.skipAnimsForever(activity, true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("end", "dont_show_again");
        FlurryManager.logEvent("game_end_animation_end", params, false);

        endedManually = true;
        synchronized (this) { toBeFinished = 0; }
    }

    ///////////////////////////////////////////////////////
    // an inner class representing the animated cards ; //
    /////////////////////////////////////////////////////

    private class AnimatedCard {
        /**
         * Position in buffer pixels as ints; x += speedX narrows the float sum, so fractional
         * motion is dropped each frame.
         */
        public int x, y;
        private float speedX, speedY;
        public Bitmap view;
        public boolean animating;

        private String ID;

        private float rebond;

        public AnimatedCard(Card c, Point from) {
            ID = "" + c.getValue() + c.getColor();
            // The face is captured once as a bitmap; suicide() recycles it.
            view = Tools.getBitmapFromView(c.getView().getFrontLayout());

            x = from.x;
            y = from.y;

            animating = false;

            rebond = (float)(minRebond + Math.random() * (maxRebond - minRebond));
        }

        // Refreshes the position of the card and returns whether the change is valid to be drawn
        // (valid = card's position remains inside the view).
        public boolean fall() {

            // Gravity is added before moving, so a card launched at -2 with gravity 0.5 first
            // moves by -1.5.
            speedY += gravity;

            x += speedX;
            // Leaving past either side ends the card; leaving through the bottom cannot happen
            // since y is clamped at limitY.
            if (x >= limitX || x <= -cardW) {
                suicide();
                return false;
            } else {
                y += speedY;

                if (y >= limitY) {
                    y = limitY;
                    // A bounce reverses and damps vertical speed, e.g. 10 with rebond 0.7 becomes
                    // -7; the jump sound plays only while the rebound is stronger than
                    // minSpeedForSound.
                    speedY *= -1 * rebond;

                    if (speedY < minSpeedForSound) {
                        sounds.playSound(SoundManager.GameSound.JUMP);
                    }
                }

                return true;
            }
        }

        // Sets the initial speed for the animation on X and Y axis
        public void setInitialSpeed(float x, float y) {
            speedX = x;
            speedY = y;
        }

        @Override
        public String toString() {
            return ID + " [" + x + "x" + y + "] ; [" + speedX + "x" + speedY + "] " + animating;
        }

        private void suicide() {
            animating = false;
            // Decremented under the lock shared with the skip buttons; the frame after the count
            // reaches zero calls end().
            synchronized (WonAnimation.this) { toBeFinished--; }
            view.recycle();
            view = null;

            // Only an automatic finish logs here; the skip buttons log their own end event.
            if (toBeFinished <= 0 && !endedManually) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("end", "auto");
                FlurryManager.logEvent("game_end_animation_end", params, false);
            }
        }
    }
}
