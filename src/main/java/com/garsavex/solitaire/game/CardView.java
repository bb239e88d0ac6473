/*
 * Draws one card as a RelativeLayout with a front and a back child layout; it shows one face by
 * hiding the other and writes the result back into the Card. Touches go through touchEvent. On a
 * draggable card, a movement past a small threshold hands this view, or a container built around
 * it and the cards after it, to the parent DragLayer. A tap instead asks the game manager, reached
 * through MainActivity, for a destination and animates there with goThere. Cards link downwards
 * through nextCard, which group moves and the no-move pulse follow. flip turns the card around its
 * Y axis and swaps faces halfway, falling back to a horizontal squash on old platforms or for
 * instant flips.
 */
package com.garsavex.solitaire.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.appearance.AppearanceDictionnary;
import com.garsavex.solitaire.appearance.AppearanceProfile;
import com.garsavex.solitaire.game.dragndrop.DragLayer;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.utils.SoundManager;
import com.garsavex.solitaire.utils.Tools;

public class CardView extends RelativeLayout
{
    private Card card;
    /**
     * Rest position of the card, passed to reactToClick as the place a tapped card leaves from;
     * setFrom replaces it.
     */
    private Point from;
    private RelativeLayout frontLayout;
    private RelativeLayout backLayout;
    private LayoutInflater inflater;

    private boolean isDraggable;

    /**
     * The card lying on top of this one further down its column. When it is set, taps and drags
     * move the whole linked run instead of this view alone.
     */
    private CardView nextCard;
    /**
     * Stays true from ACTION_DOWN until the finger travels past SCROLL_THRESHOLD, so ACTION_UP can
     * tell a tap from the end of a drag.
     */
    private boolean isOnClick;
    /**
     * 10 dp converted to pixels by Tools.convertDpToPixel in init.
     */
    private float SCROLL_THRESHOLD ;
    /**
     * Down position in this view's coordinates, passed to startDragging together with the dragged
     * view.
     */
    private float mDownX;
    private float mDownY;

    public CardView(Context context, Card card, boolean isDraggable, Point from) {
        super(context);
        inflater = LayoutInflater.from(context);
        init(card, isDraggable, from);
    }

    public CardView(Context context, AttributeSet attrs, Card card, boolean isDraggable, Point from) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init(card, isDraggable, from);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle, Card card, boolean isDraggable, Point from) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        init(card, isDraggable, from);
    }

    /**
     * card_view must be inflated before the findViewById calls, since both face layouts come from
     * it. The front drawable name is the suit letter, an underscore, then the value letter or
     * number, followed by the suffix of the chosen CARD_FRONT design. QUEEN of HEART gives "h_q"
     * plus that suffix, and 7 of CLUBS gives "c_7" plus it. The back drawable depends only on the
     * CARD_BACK design.
     */
    private void init(Card card, boolean isDraggable, Point from)
    {
        inflater.inflate(R.layout.card_view, this, true);
        SCROLL_THRESHOLD = Tools.convertDpToPixel(10, getContext());
        this.card = card;
        this.isDraggable = isDraggable;
        this.from = from;
        frontLayout = (RelativeLayout)findViewById(R.id.card_front_layout);
        backLayout = (RelativeLayout)findViewById(R.id.card_back_layout);

        String cardAppearance = "";
        String toPass ="";
        switch (card.getColor())
        {
            case Card.HEART:
                cardAppearance += "h";
                break;
            case Card.CLUBS:
                cardAppearance += "c";
                break;
            case Card.DIAMOND:
                cardAppearance += "d";
                break;
            case Card.SPADES:
                cardAppearance += "s";
                break;
        }
        cardAppearance += "_";

        switch(card.getValue())
        {
            case Card.ACE:
                cardAppearance += "a";
                break;
            case Card.JACK:
                cardAppearance += "j";
                break;
            case Card.QUEEN:
                cardAppearance += "q";
                break;
            case Card.KING:
                cardAppearance += "k";
                break;
            default:
                cardAppearance += card.getValue();
                break;
        }

        // The application object must be a SolitaireApplication, or this cast throws
        // ClassCastException.
        AppearanceProfile chosenAppearance = ((SolitaireApplication)getContext().getApplicationContext()).getChosenAppearance();

        toPass = cardAppearance + AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.CARD_FRONT, chosenAppearance.getChoice(AppearanceDictionnary.DesignType.CARD_FRONT));

        frontLayout.setBackgroundResource(Tools.getResId(getContext() ,toPass, "drawable"));

        toPass = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.CARD_BACK, chosenAppearance.getChoice(AppearanceDictionnary.DesignType.CARD_BACK));

        backLayout.setBackgroundResource(Tools.getResId(getContext(), toPass, "drawable"));

        // reveal swaps faces only when the front is GONE, so a card that is not revealed keeps the
        // visibilities that card_view declares.
        if(card.isRevealed())
        {
            reveal();
        }

        // Every touch on this view goes to touchEvent, and its return value decides whether the
        // event is consumed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchEvent(v, event);
            }
        });
    }

    /**
     * Swaps faces only when the front is hidden, so a second call changes no visibility. The
     * card's flag is set on every call.
     */
    public void reveal()
    {

        if(frontLayout.getVisibility() == View.GONE)
        {
            backLayout.setVisibility(View.GONE);
            frontLayout.setVisibility(View.VISIBLE);
            invalidate();
        }
        if(card != null)
        {
            card.setRevealed(true);
        }
    }

    /**
     * Mirror of reveal: the back is shown only if it was GONE, and the card's flag is cleared in
     * any case.
     */
    public void hide()
    {
        if(backLayout.getVisibility() == View.GONE)
        {
            frontLayout.setVisibility(View.GONE);
            backLayout.setVisibility(View.VISIBLE);
            invalidate();
        }
        if(card != null) {
            card.setRevealed(false);
        }
    }

    public RelativeLayout getFrontLayout() {
        return frontLayout;
    }

    public void setIsDraggable(boolean isDraggable) {
        this.isDraggable = isDraggable;
    }

    public boolean isDraggable() {
        return isDraggable;
    }

    public Card getCard() {
        return card;
    }

    public Point getFrom() {
        return from;
    }

    /**
     * These overloads fill in an AccelerateDecelerateInterpolator and no callback, and all of them
     * end in the five-argument form.
     */
    public void goThere(Point point, final boolean checkLost, final boolean lockedInterface)
    {
        goThere(point, checkLost, lockedInterface, new AccelerateDecelerateInterpolator(), null);
    }

    public void goThere(Point point, final boolean checkLost, final boolean lockedInterface, Runnable callBackAnimationExecuteAfterFinishing)
    {
        goThere(point, checkLost, lockedInterface, new AccelerateDecelerateInterpolator(), callBackAnimationExecuteAfterFinishing);
    }

    public void goThere(Point point, final boolean checkLost, final boolean lockedInterface, Interpolator interpolator)
    {
        goThere(point, checkLost, lockedInterface, interpolator, null);
    }

    /**
     * Animates translationX and translationY to the point over 200 ms with one interpolator. Only
     * the Y animator gets the end listener; the two share a duration and start together, so its
     * end marks the end of the move. At the end, the lost popup is tried if checkLost is set and
     * the heap count is zero. The interface is then unlocked if the caller locked it, and the
     * callback runs last, after the unlock.
     */
    public void goThere(Point point, final boolean checkLost, final boolean lockedInterface, Interpolator interpolator, final Runnable callBackAnimationExecuteAfterFinishing)
    {
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "translationX", point.x);
        animatorX.setDuration(200);
        animatorX.setInterpolator(interpolator);
        animatorX.start();

        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "translationY", point.y);
        animatorY.setDuration(200);
        animatorY.setInterpolator(interpolator);

        animatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(checkLost && ((MainActivity)getContext()).getGameManager().getHeapCount() == 0)
                {
                    ((MainActivity)getContext()).tryLostPopup(false, false);
                }
                if(lockedInterface)
                    ((MainActivity)getContext()).unlockInterface();

                if(callBackAnimationExecuteAfterFinishing != null)
                    callBackAnimationExecuteAfterFinishing.run();
            }
        });

        animatorY.start();
    }

    public void setFrom(Point p)
    {
        from = p;
    }

    /**
     * Resolves a board position index to its Point through the game manager's igpo object.
     */
    public void setFrom(int position)
    {
        from = ((MainActivity)getContext()).getGameManager().getIgpo().getPointForInt(position);
    }

    /**
     * Read from the back layout's visibility rather than the Card flag, so it reports what is on
     * screen.
     */
    public boolean isRevealed()
    {
        return (backLayout.getVisibility() == View.GONE);
    }

    public CardView getNextCard() {
        return nextCard;
    }

    public void setNextCard(CardView nextCard) {
        this.nextCard = nextCard;
    }



    /**
     * Has two paths. Draggable cards tell taps from drags; any other card reacts on ACTION_UP by
     * moving the heap's usable visible card. Both paths return false at once while MainActivity
     * reports the interface as locked. Moves started here lock it, and goThere unlocks it when
     * lockedInterface is true.
     */
    private boolean touchEvent(View v, MotionEvent event) {
        if(isDraggable)
        {

            if ((((MainActivity) getContext()).isInterfaceLocked()))
                return false;

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    Log.d("multiplicator","We are in CardView before startChrono et timerWhenStopped vaut " + MainActivity.timerStopByLostPopup);

                    // Every touch down starts the chrono unless the lost popup has stopped the
                    // timer.
                    if(!MainActivity.timerStopByLostPopup)
                    {
                        ((MainActivity)getContext()).startChrono();

                    }
                    if(MainActivity.isFirstPlay)
                    {
                        MainActivity.isFirstPlay = false;
                    }

                    // The down event is consumed only when the card sits directly in a DragLayer;
                    // the MOVE branch casts the parent to DragLayer on that basis.
                    if (v.getParent() instanceof DragLayer) {
                        mDownX = event.getX();
                        mDownY = event.getY();
                        isOnClick = true;
                        return true;
                    }
                } break;
                case MotionEvent.ACTION_MOVE:
                {
                    // A drag begins once the finger leaves the down point by more than
                    // SCROLL_THRESHOLD on either axis; smaller jitter keeps the gesture a tap.
                    if (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD
                            || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)
                    {
                        isOnClick = false;

                        // When cards follow this one, MainActivity wraps the run in a layout whose
                        // parent must be a DragLayer, and that layout is dragged instead of this
                        // view.
                        if(((CardView)v).getNextCard() != null) {

                            RelativeLayout rl = ((MainActivity)v.getContext()).createRelativeLayout(((CardView)v));


                            ((DragLayer)rl.getParent()).startDragging(rl, mDownX, mDownY);
                        }
                        else
                            ((DragLayer) v.getParent()).startDragging(v, mDownX, mDownY);
                        return true;
                    }
                } break;
                case MotionEvent.ACTION_UP: {
                    if (v.getParent() instanceof DragLayer)
                    {
                        // A tap moves the card automatically only while isOnClick has lasted
                        // through the gesture and expert mode is off.
                        if(isOnClick)
                        {
                            if (!Options.isExpertModeEnabled())
                            {
                                if (v.getContext() instanceof MainActivity) {
                                    if(((CardView) v).getNextCard() != null)
                                    {
                                        // The origin is read through the view attached to the
                                        // card, not through this view's own from field.
                                        Point realFrom = card.getView().from;
                                        boolean oneBeforeSelectionIsHidden = false;
                                        // Finds the board column whose point shares realFrom's x,
                                        // then asks the board whether the card before the moving
                                        // run is hidden. If no column matches, the flag stays
                                        // false.
                                        for(int i = 0; i < ((MainActivity)getContext()).getGameManager().getIgpo().getBoardPoints().length; i++)
                                        {
                                            if(((MainActivity)getContext()).getGameManager().getIgpo().getBoardPoints()[i].x == realFrom.x)
                                            {
                                                oneBeforeSelectionIsHidden = ((MainActivity)getContext()).getGameManager().getBoard().oneBeforeMovingCardsIsHidden(i, ((CardView) v).getCard());
                                                break;
                                            }
                                        }
                                        // true tells reactToClick that a run is moving; a null
                                        // result means there is no legal destination.
                                        Point to = ((MainActivity) v.getContext()).getGameManager().reactToClick(card, realFrom, true);
                                        if(to != null)
                                        {
                                            //On bloque l'interface et on créé un nouveau pseudoCardView
                                            ((MainActivity) getContext()).lockInterface();
                                            // MainActivity wraps and animates the run, then runs
                                            // the callback. The callback finishes a finishable
                                            // game automatically and otherwise handles a won game.
                                            RelativeLayout rl = ((MainActivity)v.getContext()).createRelativeLayout(((CardView)v));
                                            Runnable callBackAnimation = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (((MainActivity) getContext()).getGameManager().checkIfFinishable())
                                                        ((MainActivity) getContext()).getGameManager().fastFinish();
                                                    else if (((MainActivity) getContext()).getGameManager().checkIfWon()) {
                                                        ((MainActivity) getContext()).getGameManager().handleWonGame();
                                                    }
                                                }
                                            };
                                            ((MainActivity)v.getContext()).moveRelativeLayoutAfterClick(rl, to,realFrom, oneBeforeSelectionIsHidden, callBackAnimation);
                                            // Returns without reaching the finish and win check
                                            // below, because the callback performs that check
                                            // instead.
                                            return false;
                                        }
                                    }
                                    else {
                                        Point to = ((MainActivity) v.getContext()).getGameManager().reactToClick(card, from, false);
                                        if (to != null) {
                                            ((MainActivity) getContext()).lockInterface();

                                            // Raising the card to the front of its parent keeps it
                                            // drawn above the others while it travels.
                                            v.getParent().bringChildToFront(v);
                                            v.getParent().requestLayout();

                                            Runnable callBackAnimation = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (((MainActivity) getContext()).getGameManager().checkIfFinishable())
                                                        ((MainActivity) getContext()).getGameManager().fastFinish();
                                                    else if (((MainActivity) getContext()).getGameManager().checkIfWon()) {
                                                        ((MainActivity) getContext()).getGameManager().handleWonGame();
                                                    }
                                                }
                                            };
                                            // Points are compared by reference, so only the very
                                            // objects the heap returns select the
                                            // DecelerateInterpolator for moves onto the heap.
                                            if (to == ((MainActivity) getContext()).getGameManager().getHeap().getHeapVisible().getPosition() ||
                                                    to == ((MainActivity) getContext()).getGameManager().getHeap().getHeapDeckPosition()) {
                                                ((CardView)v).goThere(to, true, true, new DecelerateInterpolator(), callBackAnimation);
                                            } else {
                                                ((CardView)v).goThere(to, true, true,  callBackAnimation);
                                            }
                                            return true;
                                        }
                                    }
                                    // Reached when no destination was found, so a tap still
                                    // triggers the finish and win checks.
                                    if(((MainActivity) getContext()).getGameManager().checkIfFinishable())
                                        ((MainActivity) getContext()).getGameManager().fastFinish();
                                    else if(((MainActivity) getContext()).getGameManager().checkIfWon())
                                    {
                                        ((MainActivity) getContext()).getGameManager().handleWonGame();
                                    }
                                }
                            }
                        }
                    }
                }break;
                default:
                    break;
            }
        }else
        {
            // Non-draggable cards react only on ACTION_UP; every other action is consumed with
            // true so the gesture stays here.
            if ((((MainActivity) getContext()).isInterfaceLocked()))
                return false;

            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                if(v.getContext() instanceof  MainActivity)
                {
                    Point to = ((MainActivity) v.getContext()).getGameManager().reactToClick(card, from, false);
                    if(to != null)
                    {
                        ((MainActivity) v.getContext()).lockInterface();

                        // The card that moves is the heap's usable visible card, whatever view was
                        // touched. It is raised through the touched view's parent, which must
                        // therefore also hold it.
                        v.getParent().bringChildToFront(((MainActivity) v.getContext()).getGameManager().getHeap().getUsableVisibleCard().getView());
                        v.getParent().requestLayout();

                        ((MainActivity) v.getContext()).getGameManager().getHeap().getUsableVisibleCard().getView().goThere(to, true, true);
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Builds an empty RelativeLayout with a red background.
     */
    private RelativeLayout createRelativeLayout() {
        RelativeLayout buf = new RelativeLayout(getContext());
        buf.setBackgroundColor(Color.RED);
        return buf;
    }

    private RelativeLayout.LayoutParams createLayoutParams()
    {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Moves a card into rl and then, recursively, every card linked after it. Each card is placed
     * 24 dp (through convertDpToDoublePixel) below the previous one, so offsets run 0, 24 dp, 48
     * dp and so on. Each card leaves its current parent first, since a view can have only one
     * parent. The same LayoutParams instance is set on every card.
     */
    private void addCardToRelativeLayout(RelativeLayout rl, RelativeLayout.LayoutParams lp, CardView cardToAdd, int offset)
    {
        ((ViewGroup)cardToAdd.getParent()).removeView(cardToAdd);

        rl.addView(cardToAdd);
        cardToAdd.setLayoutParams(lp);
        cardToAdd.setX(0);
        cardToAdd.setY(offset);
        cardToAdd.requestLayout();

        if(cardToAdd.getNextCard() != null)
        {
            offset += (int)Tools.convertDpToDoublePixel(24, getContext());
            addCardToRelativeLayout(rl, lp, cardToAdd.getNextCard(), offset);
        }
    }

    /**
     * Squashes both axes to 0.874 over 100 ms, and each shrink's end starts the return to 1 over
     * 100 ms. The call recurses down nextCard, so the whole run pulses together.
     */
    public void noMovesAnimation()
    {
        final ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(this, "scaleX", 1f);
        scaleXUp.setDuration(100);
        ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(this, "scaleX", 0.874f);
        scaleXDown.setDuration(100);

        scaleXDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleXUp.start();
            }
        });

        scaleXDown.start();

        final ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(this, "scaleY", 1f);
        scaleYUp.setDuration(100);
        ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(this, "scaleY", 0.874f);
        scaleYDown.setDuration(100);

        scaleYDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleYUp.start();
            }
        });

        scaleYDown.start();

        if(nextCard!= null)
        {
            nextCard.noMovesAnimation();
        }
    }

    /**
     * Gives two pulses per axis: scale 1.1, 1, 1.1, 1, each step lasting 150 ms and started by the
     * end of the previous one, so a hint takes 600 ms. Unlike noMovesAnimation, it touches only
     * this card.
     */
    public void hintAnimation()
    {
        final ObjectAnimator scaleXDown2 = ObjectAnimator.ofFloat(this, "scaleX", 1f);
        scaleXDown2.setDuration(150);

        final ObjectAnimator scaleXUp2 = ObjectAnimator.ofFloat(this, "scaleX", 1.1f);
        scaleXUp2.setDuration(150);

        scaleXUp2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleXDown2.start();
            }
        });

        final ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(this, "scaleX", 1f);
        scaleXDown.setDuration(150);
        scaleXDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleXUp2.start();
            }
        });

        final ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(this, "scaleX", 1.1f);
        scaleXUp.setDuration(150);
        scaleXUp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleXDown.start();
            }
        });
        scaleXUp.start();

        final ObjectAnimator scaleYDown2 = ObjectAnimator.ofFloat(this, "scaleY", 1f);
        scaleYDown2.setDuration(150);

        final ObjectAnimator scaleYUp2 = ObjectAnimator.ofFloat(this, "scaleY", 1.1f);
        scaleYUp2.setDuration(150);

        scaleYUp2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleYDown2.start();
            }
        });

        final ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(this, "scaleY", 1f);
        scaleYDown.setDuration(150);
        scaleYDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleYUp2.start();
            }
        });

        final ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(this, "scaleY", 1.1f);
        scaleYUp.setDuration(150);
        scaleYUp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleYDown.start();
            }
        });
        scaleYUp.start();
    }

    /**
     * Shared with the update listener of the running flip. It is set at the start and cleared once
     * the faces are swapped, so the swap happens once per flip. A new flip resets it for any
     * rotation still running.
     */
    boolean hasToReverse;

    /**
     * Before rotating, the face that is now hidden gets a rotationY 180 degrees opposite to the
     * turn, so it reads the right way round once the view has turned 180 degrees. For example,
     * toRight from 0 sets the hidden face to -180 while the view goes from 0 to 180, leaving that
     * face at a net 0.
     */
    public void flip(boolean toRight, final boolean bringChildToFront, final boolean instant)
    {
        // Below API 19, or for an instant flip, the scale-based oldFlip is used instead.
        if(Build.VERSION.SDK_INT < 19 || instant) {
            oldFlip(bringChildToFront, instant);
            return;
        }

        float initialRotation = getRotationY();
        if(isRevealed())
        {
            this.backLayout.setRotationY(getRotationY() + (toRight ? -180 : +180));
        }else{
            this.frontLayout.setRotationY(getRotationY() + (toRight ? -180 : +180));
        }
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat(View.ROTATION_Y, initialRotation, initialRotation + (toRight ? +180 : -180));
        final ObjectAnimator rotationAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvh);
        hasToReverse = true;
        final boolean initialIsRevealed = isRevealed();
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(hasToReverse)
                {
                    // At half the animation the card is edge-on, so the face switch cannot be seen
                    // there; when asked for, the parent raise happens at the same moment.
                    if(animation.getAnimatedFraction() >= 0.5)
                    {
                        hasToReverse = false;
                        if(initialIsRevealed)
                        {
                            hide();
                        }else
                        {
                            reveal();
                        }

                        if(bringChildToFront)
                        {
                            getParent().bringChildToFront(CardView.this);
                        }
                    }
                }
                invalidate();
            }
        });
            // Animates a property named "shadow" from 0 up to 1 at the midpoint and back to 0;
            // ObjectAnimator drives it through a setter it finds by name.
            ObjectAnimator shadowAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofKeyframe("shadow",
                    Keyframe.ofFloat(0, 0),
                    Keyframe.ofFloat(0.5f, 1f),
                    Keyframe.ofFloat(1, 0)));

            AnimatorSet set = new AnimatorSet();
            // The set's 133 ms duration and its interpolator override those of both child
            // animators.
            set.setDuration(133);
            set.playTogether(rotationAnimator, shadowAnimator);
            set.setInterpolator(new AccelerateDecelerateInterpolator());

            set.start();

        ((SolitaireApplication) getContext().getApplicationContext()).getSoundManager().playSound(SoundManager.GameSound.FLIP);
    }


    //Fallback flip used below API 19, and for instant flips

    private void oldFlip(final boolean bringChildToFront, final boolean instant)
    {

        // An instant flip swaps faces and raises the card without any animation.
        if(instant)
        {

            if(isRevealed())
                hide();
            else
                reveal();
            if(bringChildToFront)
            {
                getParent().bringChildToFront(CardView.this);
            }
            // Returning here skips the flip sound, so instant flips are silent.
            return;
        }



        // Otherwise the card is squashed horizontally from 1 to 0 over 66 ms. When that half ends,
        // the faces are swapped and the card is raised if asked, then a 0 to 1 stretch over 66 ms
        // follows, 132 ms in all.
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0f);
        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f);

        final ObjectAnimator xAnimation = ObjectAnimator.ofPropertyValuesHolder(this, pvh);
        final ObjectAnimator xAnimation2 = ObjectAnimator.ofPropertyValuesHolder(this, pvh2);

        xAnimation.setDuration(66);
        xAnimation2.setDuration(66);

        xAnimation.setInterpolator(new LinearInterpolator());
        xAnimation2.setInterpolator(new LinearInterpolator());

        xAnimation.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(isRevealed())
                    hide();
                else
                    reveal();

                if(bringChildToFront)
                {
                    getParent().bringChildToFront(CardView.this);
                }


                xAnimation2.start();
            }
        });

        xAnimation.start();

        ((SolitaireApplication) getContext().getApplicationContext()).getSoundManager().playSound(SoundManager.GameSound.FLIP);
    }

}
