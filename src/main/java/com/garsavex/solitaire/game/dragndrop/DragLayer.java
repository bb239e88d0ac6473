/*
 * Lets the player drag a card view or a group view across the screen and then settles it.
 * startDragging records the view, brings it to the front and locks the interface. While
 * mIsDragging is set, onInterceptTouchEvent claims the touch stream, so onTouchEvent moves the
 * view through doDrag on each ACTION_MOVE. On release, stopDragging asks the game manager for a
 * destination and animates a card there or back to its origin, or hands a group view to the
 * activity. After that, the game is checked for a quick finish or a win.
 */
package com.garsavex.solitaire.game.dragndrop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.game.Card;
import com.garsavex.solitaire.game.CardView;

public class DragLayer extends RelativeLayout {

    // The view that is being dragged
    private View mDragView;

    // Boolean to remember if we are dragging or not
    private boolean mIsDragging;

    /**
     * yDifference holds the y passed to startDragging and keeps the grab height fixed during the
     * drag; the start position and translation are captured when the drag begins.
     */
    private int mStartX, mStartY, yDifference, mStartTranslationX, mStartTranslationY;
    private float mLastMotionX;
    private float mLastMotionY;


    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startDragging(View v, float x, float y) {
        ((MainActivity) getContext()).startChrono();
        if (MainActivity.isFirstPlay) {
            MainActivity.isFirstPlay = false;
        }
        mStartX = (int) v.getX();
        mStartY = (int) v.getY();
        mStartTranslationX = (int) v.getTranslationX();
        mStartTranslationY = (int) v.getTranslationY();

        mDragView = v;
        // Raising the view within its parent keeps it drawn above the other cards while it moves.
        mDragView.getParent().bringChildToFront(mDragView);

        mDragView.getParent().requestLayout();
        this.yDifference = (int) y;
        mIsDragging = true;
        ((MainActivity)getContext()).lockInterface();
    }

    /**
     * Centres the view horizontally under the touch x and keeps the vertical grab offset, so a
     * 100-pixel-wide view grabbed at y 40 and moved to (300, 500) sits at x 250, y 460.
     */
    void doDrag(int xM, int yM) {
        View view = mDragView;
        view.setY(yM - yDifference);
        view.setX(xM - mDragView.getWidth() / 2);
    }

    protected void stopDragging(final float x, final float y) {
        if (mIsDragging) {
            // Cleared first because ACTION_UP can reach both onInterceptTouchEvent and
            // onTouchEvent; the second call then does nothing.
            mIsDragging = false;
            // Once the drop has settled, a game that can be auto-completed is finished quickly;
            // only otherwise is a win checked and handled.
            Runnable runAfter = new Runnable() {
                @Override
                public void run() {
                    if (((MainActivity) getContext()).getGameManager().checkIfFinishable()) {
                        ((MainActivity) getContext()).getGameManager().fastFinish();
                    } else if (((MainActivity) getContext()).getGameManager().checkIfWon()) {
                        ((MainActivity) getContext()).getGameManager().handleWonGame();
                    }
                }
            };

            if (mDragView instanceof CardView) {
                ((CardView)mDragView).reveal();
                Card card = ((CardView) mDragView).getCard();
                Point point = ((MainActivity) getContext()).getGameManager().getDestinationPoint(x, y,
                        card, ((CardView) mDragView).getFrom(), false, false, false);
                // A null point means no legal target under the drop, so the card animates back to
                // where it came from; the lost check is requested only when the heap is empty.
                if (point != null) {
                    this.goThere(point, ((MainActivity) getContext()).getGameManager().getHeapCount() == 0,
                            runAfter);
                } else {
                    this.goThere(((CardView) mDragView).getFrom(), false, runAfter);
                }
            } else if (mDragView instanceof RelativeLayout) {
                ((MainActivity) getContext()).stopDraggingRelativeLayout((RelativeLayout) mDragView, x, y);
                // Group drops get no animation here, so the finish and win checks run at once.
                runAfter.run();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopDragging(x, y);
                break;
        }

        // Returning true while a drag is running takes the following events away from child views
        // and sends them to onTouchEvent.
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag running, touches are handled as in a normal RelativeLayout.
        if (!mIsDragging) return super.onTouchEvent(ev);

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                doDrag((int) x, (int) y);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDragging(x, y);
        }
        return true;
    }

    /**
     * Animates translation, not x and y, toward the point over 200 ms on both axes. Only the y
     * animator has a listener; the two animators share a duration, so its end marks the end of the
     * move. The listener then may show the lost popup, unlocks the interface and runs endListener
     * when it is not null.
     */
    public void goThere(Point point, final boolean checkLost, final Runnable endListener) {
        ObjectAnimator xObject = ObjectAnimator.ofFloat(mDragView, "translationX", point.x);
        xObject.setDuration(200);
        xObject.setInterpolator(new AccelerateInterpolator());
        final ObjectAnimator yObject = ObjectAnimator.ofFloat(mDragView, "translationY", point.y);
        yObject.setDuration(200);
        yObject.setInterpolator(new AccelerateInterpolator());
        yObject.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (checkLost) {
                    ((MainActivity) getContext()).tryLostPopup(false, false);
                }
                ((MainActivity)mDragView.getContext()).unlockInterface();
                if (endListener != null) {
                    endListener.run();
                }
            }
        });
        xObject.start();
        yObject.start();
    }
}
