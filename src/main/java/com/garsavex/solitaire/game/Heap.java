/*
 * Models the game's draw pile as two card lists: a face-down deck and a face-up visible heap. In
 * both, the top card is the last list index. Draws pop cards off the deck top and append them to
 * the visible heap. The put-back methods move cards the other way, so a draw or a full recycle can
 * be reversed with the original order restored. Moves that animate views start the animations
 * before changing the lists, and some defer the visibility refresh and interface unlock to an
 * animation-end callback. Card views exist only once updateWithPoints has run, and the held
 * Context is cast to MainActivity for locking, timing and view creation.
 */
package com.garsavex.solitaire.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.utils.SoundManager;

import java.util.ArrayList;

public class Heap {

    /**
     * Face-down draw pile; index size()-1 is the top card, the next one drawn.
     */
    private HeapDeck heapDeck;
    /**
     * Face-up waste pile; its last index is the playable card and the only one made draggable by
     * the layout methods.
     */
    private HeapVisible heapVisible;
    /**
     * In this class it is used only as the number of deck views kept visible in
     * manageThisDeckVisibility; the draw count itself comes from the nb argument of
     * drawCardFromHeap.
     */
    private int nbCardsToDraw;
    private Context context;

    /**
     * Builds a fresh pile with every card face-down. The list is read backwards, so list[0] is
     * added last and becomes the deck top: for a list A, B, C the deck is [C, B, A] and A is drawn
     * first.
     */
    public Heap(Context context, String[] list, int nb) {
        this.context = context;
        this.nbCardsToDraw = nb;
        heapDeck = new HeapDeck();
        for (int i = list.length - 1; i > -1; i--) {
            heapDeck.add(new Card(list[i], false));
        }
        heapVisible = new HeapVisible(context);
    }

    /**
     * Rebuilds a saved pile. Deck strings keep their stored order, so the last one is the top, and
     * visible strings are added face-up; blank entries in either array never produce a card.
     */
    public Heap(Context context, String[] list, String[] visibleCards, int nb) {
        this.context = context;
        this.nbCardsToDraw = nb;

        heapDeck = new HeapDeck();
        for (int i = 0; i < list.length; i++) {
            if (list[i].length() > 0) {
                heapDeck.add(new Card(list[i], false));
            }
        }

        heapVisible = new HeapVisible(context);

        if (visibleCards.length > 0) {
            for (int i = 0; i < visibleCards.length; i++) {
                if (visibleCards[i].length() > 0) {
                    heapVisible.add(new Card(visibleCards[i], true));
                }
            }
        }

    }

    public String getString() {
        return heapDeck.getString() + "\nvisible: " + heapVisible.getString();
    }

    public String getDeckState() {
        return heapDeck.getString();
    }

    public String getVisibleState() {
        return heapVisible.getString();
    }


    public boolean canDrawCard() {
        return (heapDeck.size() >= 1);
    }


    /**
     * Recycles the whole visible heap into the deck, animating every view face-down to the deck
     * position. The interface is locked only when there is something to move, and only the top
     * visible card's animation carries the callback that refreshes visibility and unlocks. The
     * lists change right after the animations start, by popping the visible top into the deck
     * repeatedly: visible [A, B, C] becomes deck [C, B, A], so A, the first card drawn, is on top
     * again.
     */
    public void putBackEverythingInHeap() {
        Log.d("blah", "blahblahblah");

        if (heapVisible.size() != 0)
            ((MainActivity) context).lockInterface();

        for (int i = heapVisible.size() - 1; i >= 0; i--) {
            if (heapVisible.get(i).getView() != null) {
                heapVisible.get(i).getView().flip(true, true, true);
                heapVisible.get(i).getView().setFrom(Action.HEAP);

                if (i == heapVisible.size() - 1) {
                    heapVisible.get(i).getView().goThere(getHeapDeckPosition(), false, false, new AccelerateInterpolator(), new Runnable() {
                        @Override
                        public void run() {
                            manageDeckVisibility(false);
                            ((MainActivity) context).unlockInterface();
                        }
                    });
                } else {
                    heapVisible.get(i).getView().goThere(getHeapDeckPosition(), false, false, new AccelerateInterpolator());
                }

                // Cards sent back to the deck must not be draggable.
                heapVisible.get(i).getView().setIsDraggable(false);
            }
        }

        while (heapVisible.size() > 0) {
            Card card = heapVisible.remove(heapVisible.size() - 1);
            heapDeck.add(card);
        }

    }


    /**
     * Reverses putBackEverythingInHeap. The deck is popped top-first into cards, so deck [C, B, A]
     * gives cards [A, B, C]; these are appended to the visible heap in that order, leaving C on
     * top. Each view is flipped face-up and brought to front in that same order, so later cards
     * draw above earlier ones. The unlock comes from the index 0 callback in
     * updateVisibleHeapPositions(true).
     */
    public void putBackEverythingInVisibleHeap() {

        Card[] cards = new Card[heapDeck.size()];
        int j = 0;
        while (heapDeck.size() > 0) {
            cards[j] = heapDeck.remove(heapDeck.size() - 1);
            cards[j].setRevealed(true);
            if (cards[j].getView() != null) {
                cards[j].getView().flip(false, true, true);

                //ATTENTION A BIEN LES PREERER DANS L'ORDRE !
                cards[j].getView().setFrom(Action.VISIBLE_HEAP);
                cards[j].getView().getParent().bringChildToFront(cards[j].getView());
                cards[j].getView().getParent().requestLayout();
                cards[j].getView().invalidate();
            } else {
                Log.d("PROUT", "NO VIEEEEWWW");
            }
            j++;
        }
        heapVisible.add(cards);


        Log.d("HeapVisible", heapVisible.getString());

        updateVisibleHeapPositions(true);
        // With first true, visible-heap cards that go from hidden to shown are also raised in
        // z-order.
        manageDeckVisibility(true);
    }


    /**
     * Reverses a draw of nb cards. The top nb visible cards are animated face-down to the deck,
     * then popped into it top-first: visible [.., X, Y, Z] with nb 3 leaves X back on the deck
     * top, which is the order drawCardFromHeap took them in. This method unlocks the interface
     * from a callback but never locks it. nb must not exceed the visible count, or get and remove
     * receive a negative index.
     */
    public void putBackInHeap(int nb) {
        Log.d("blah", "blahblahblah");

        // size() is re-read on each check, but the list does not change until the next loop, so
        // the bound stays at size-nb.
        for (int i = heapVisible.size() - 1; i >= heapVisible.size() - nb; i--) {
            if (heapVisible.get(i).getView() != null) {
                heapVisible.get(i).getView().flip(true, false, true);
                heapVisible.get(i).getView().getParent().bringChildToFront(heapVisible.get(i).getView());
                heapVisible.get(i).getView().getParent().requestLayout();
                heapVisible.get(i).getView().setFrom(Action.HEAP);

                // The deepest of the nb cards is the last one started, so its animation end runs
                // the refresh and unlock; the view is captured in a final local for the callback.
                if (i == heapVisible.size() - nb) {
                    final CardView finalCardView = heapVisible.get(i).getView();
                    heapVisible.get(i).getView().goThere(getHeapDeckPosition(), false, false, new AccelerateInterpolator(), new Runnable() {
                        @Override
                        public void run() {
                            manageDeckVisibility(false);
                            ((MainActivity) finalCardView.getContext()).unlockInterface();
                        }
                    });
                } else {
                    heapVisible.get(i).getView().goThere(getHeapDeckPosition(), false, false, new AccelerateInterpolator());
                }

                heapVisible.get(i).getView().setIsDraggable(false);
            }
        }
        for (int i = 0; i < nb; i++) {
            Card card = heapVisible.remove(heapVisible.size() - 1);
            heapDeck.add(card);
        }

        // Re-fans the remaining visible cards; false leaves the unlock to the callback above.
        updateVisibleHeapPositions(false);


    }

    /**
     * Moves cards from the deck top to the visible heap face-up and returns how many moved, which
     * is the nb a later putBackInHeap needs to undo the draw. With nb 3 it takes up to three
     * cards, so a deck of 2 yields 2; any other nb takes one card. An empty or null deck returns 0
     * without starting the chrono or playing the sound.
     */
    public int drawCardFromHeap(int nb, Card toTest) {
        if (heapDeck != null && heapDeck.size() > 0) {
            ((MainActivity) context).startChrono();
            if (MainActivity.isFirstPlay) {
                MainActivity.isFirstPlay = false;
            }


            ((SolitaireApplication) context.getApplicationContext()).getSoundManager().playSound(SoundManager.GameSound.HEAP);
            if (nb == 3) {
                if (heapDeck.size() >= 3) {
                    // cards[0] is the old deck top and is appended first, so cards[2] ends up as
                    // the playable top; bringing the views to front in the same order keeps that
                    // stacking on screen.
                    Card[] cards = new Card[3];
                    for (int i = 0; i < 3; i++) {
                        cards[i] = heapDeck.remove(heapDeck.size() - 1);
                        cards[i].setRevealed(true);
                        if (cards[i].getView() != null) {
                            cards[i].getView().flip(false, false, true);
                            cards[i].getView().setIsDraggable(true);

                            cards[i].getView().setFrom(Action.VISIBLE_HEAP);
                            //ATTENTION A BIEN LES PREERER DANS L'ORDRE !
                            cards[i].getView().getParent().bringChildToFront(cards[i].getView());
                            cards[i].getView().getParent().requestLayout();
                            cards[i].getView().invalidate();
                        } else {
                            Log.d("PROUT", "NO VIEEEEWWW");
                        }
                    }
                    Log.d("Trois cartes", cards[0].getString(false) + " and  " + cards[1].getString(false) + " and " + cards[2].getString(false));
                    heapVisible.add(cards);

                    Log.d("HeapVisible", heapVisible.getString());

                    // Visibility is refreshed at once; draws neither lock nor unlock the
                    // interface.
                    manageDeckVisibility(false);
                    return 3;
                } else {
                    if (heapDeck.size() >= 2) {
                        Card[] cards = new Card[2];
                        for (int i = 0; i < 2; i++) {
                            cards[i] = heapDeck.remove(heapDeck.size() - 1);
                            cards[i].setRevealed(true);
                            if (cards[i].getView() != null) {
                                cards[i].getView().flip(false, false, true);
                                cards[i].getView().setIsDraggable(true);

                                cards[i].getView().setFrom(Action.VISIBLE_HEAP);
                                //ATTENTION A BIEN LES PREERER DANS L'ORDRE !
                                cards[i].getView().getParent().bringChildToFront(cards[i].getView());
                                cards[i].getView().getParent().requestLayout();
                                cards[i].getView().invalidate();
                            } else {
                                Log.d("PROUT", "NO VIEEEEWWW");
                            }
                        }
                        heapVisible.add(cards);

                        Log.d("HeapVisible", heapVisible.getString());

                        manageDeckVisibility(false);
                        return 2;
                    } else {
                        if (heapDeck.size() == 1) {
                            Card card = heapDeck.remove(heapDeck.size() - 1);
                            card.setRevealed(true);
                            if (card.getView() != null) {
                                card.getView().flip(false, false, true);
                                card.getView().setIsDraggable(true);
                                //ATTENTION A BIEN LES PREERER DANS L'ORDRE !
                                card.getView().setFrom(Action.VISIBLE_HEAP);
                                card.getView().getParent().bringChildToFront(card.getView());
                                card.getView().getParent().requestLayout();
                                card.getView().invalidate();
                            } else {
                                Log.d("PROUT", "NO VIEEEEWWW");
                            }
                            heapVisible.add(card);

                            manageDeckVisibility(false);
                            return 1;
                        }
                    }
                }
            } else {
                Card card = heapDeck.remove(heapDeck.size() - 1);

                Log.d("cardComparaison", "" + card.equals(toTest));
                Log.d("cardComparaison", "c:" + card.getString(false));
                Log.d("cardComparaison", "toTest: " + toTest.getString(false));

                card.setRevealed(true);
                if (card.getView() != null) {
                    card.getView().flip(false, false, true);
                    card.getView().setIsDraggable(true);
                    card.getView().setFrom(Action.VISIBLE_HEAP);
                    card.getView().getParent().requestLayout();
                    card.getView().invalidate();
                }
                heapVisible.add(card);
                Log.d("HeapVisible", heapVisible.getString());

                manageDeckVisibility(false);
                return 1;
            }
        }
        // Reached only when the deck is null or empty, since every branch above returns once a
        // card is taken.
        manageDeckVisibility(false);
        return 0;
    }


    /**
     * Peeks at the playable card without removing it; returns null when the heap is empty.
     */
    public Card getUsableVisibleCard() {
        if (heapVisible != null && heapVisible.size() > 0) {
            return heapVisible.get(heapVisible.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Pops the playable card, slides at most the three cards now on top back to their fan slots,
     * then makes the new top draggable. For a heap of 5, after the pop indices 1, 2 and 3 animate
     * to gaps of 2, 1 and 0 steps, while index 0 already sits at 2 steps. An empty heap returns
     * null after only a visibility refresh.
     */
    public Card removeUsableVisibleCard() {
        if (heapVisible != null && heapVisible.size() > 0) {
            Card card = heapVisible.remove(heapVisible.size() - 1);

            for (int i = Math.max(heapVisible.size() - 3, 0); i <= heapVisible.size() - 1; i++) {


                goThere(heapVisible.get(i).getView(), heapVisible.getPositionForI(i));
            }

            if (heapVisible.size() > 0) {
                heapVisible.get(heapVisible.size() - 1).getView().setIsDraggable(true);
            }
            manageDeckVisibility(false);
            return card;
        } else {
            manageDeckVisibility(false);
        }
        return null;
    }

    public int getHeapDeckCount() {
        return heapDeck.size();
    }

    public int getHeapVisibleCount() {
        return heapVisible.size();
    }

    /**
     * Value of the next card to draw, with 0 returned for an empty deck.
     */
    public int getHeapDeckCard() {
        if (heapDeck != null && heapDeck.size() > 0) {
            Card card = heapDeck.get(heapDeck.size() - 1);
            return card.getValue();
        } else {
            return 0;
        }
    }

    public int getHeapVisibleCard() {
        if (heapVisible != null && heapVisible.size() > 0) {
            Card card = heapVisible.get(heapVisible.size() - 1);
            return card.getValue();
        } else {
            return 0;
        }
    }

    public Point getHeapDeckPosition() {
        return heapDeck.getPosition();
    }

    /**
     * Animates every visible card except the last index to its fan slot and makes it
     * non-draggable, then returns the slot for that last index, leaving its placement to the
     * caller. On an empty heap, index -1 gets a gap of 0, so the base position is returned.
     */
    public Point getHeapVisiblePositionAndMoveTheRest() {
        for (int i = 0; i < heapVisible.size() - 1; i++) {
            goThere(heapVisible.get(i).getView(), heapVisible.getPositionForI(i));

            heapVisible.get(i).getView().setIsDraggable(false);
        }
        return heapVisible.getPositionForI(heapVisible.size() - 1);
    }

    /**
     * Appends a card whose view must already exist as the new top, raises its view above the
     * others and re-fans the heap; true makes the index 0 animation unlock the interface when it
     * ends.
     */
    public void putCardInVisibleHeapAndMove(Card card) {
        heapVisible.add(card);
        card.getView().getParent().bringChildToFront(card.getView());
        card.getView().getParent().requestLayout();
        card.getView().setFrom(Action.VISIBLE_HEAP);

        updateVisibleHeapPositions(true);
    }


    /**
     * Animates each visible card to its fan slot and makes only the top draggable. The callback
     * hangs on index 0, which is started first, and every animation lasts 200 ms. With an empty
     * heap nothing starts, so neither the refresh nor the unlock runs.
     */
    public void updateVisibleHeapPositions(boolean doUnlock) {
        for (int i = 0; i <= heapVisible.size() - 1; i++) {


            if (i == 0) {
                final CardView finalView = heapVisible.get(i).getView();
                final boolean hasToUnlockInterface = doUnlock;
                goThere(heapVisible.get(i).getView(), heapVisible.getPositionForI(i), new Runnable() {
                    @Override
                    public void run() {
                        manageDeckVisibility(false);
                        if (hasToUnlockInterface)
                            ((MainActivity) finalView.getContext()).unlockInterface();
                    }
                });
            } else {
                goThere(heapVisible.get(i).getView(), heapVisible.getPositionForI(i));
            }


            if (i != heapVisible.size() - 1) {
                heapVisible.get(i).getView().setIsDraggable(false);
            } else {
                heapVisible.get(i).getView().setIsDraggable(true);
            }

        }
    }

    /**
     * Places the piles at layout points, points[0] for the visible heap and points[1] for the
     * deck. It then creates a view for every card through MainActivity, passing false for deck
     * cards and true for visible ones, each starting at its pile's base position. This must run
     * before methods that call getView() without a null check, such as manageThisDeckVisibility
     * and updateVisibleHeapPositions.
     */
    public void updateWithPoints(Point[] points) {

        heapDeck.setPosition(points[1]);

        for (int i = 0; i < heapDeck.size(); i++) {
            heapDeck.get(i).setCardView(((MainActivity) context).createPhysicalCard(heapDeck.getPosition(), heapDeck.get(i), false));
        }

        heapVisible.setPosition(points[0]);


        for (int i = 0; i < heapVisible.size(); i++) {
            heapVisible.get(i).setCardView(((MainActivity) context).createPhysicalCard(heapVisible.getPosition(), heapVisible.get(i), true));
        }

        updateVisibleHeapPositions(false);
        manageDeckVisibility(false);
    }


    /**
     * Animates translationX and translationY, so point is an offset from the view's layout
     * position rather than absolute coordinates; the two axes run as separate 200 ms decelerating
     * animators.
     */
    public void goThere(CardView view, Point point) {
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "translationX", point.x);
        animX.setDuration(200);
        animX.setInterpolator(new DecelerateInterpolator());
        animX.start();

        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "translationY", point.y);
        animY.setDuration(200);
        animY.setInterpolator(new DecelerateInterpolator());
        animY.start();
    }

    /**
     * Same move, but the end action is attached only to the X animator and neither animator sets
     * an interpolator, so the default easing applies; a null endAction is allowed.
     */
    public void goThere(CardView view, Point point, final Runnable endAction) {
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "translationX", point.x);
        animX.setDuration(200);
        animX.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endAction != null) endAction.run();
            }

        });
        animX.start();

        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "translationY", point.y);
        animY.setDuration(200);
        animY.start();
    }


    public HeapDeck getHeapDeck () {
        return heapDeck;
    }

    public HeapVisible getHeapVisible () {
        return heapVisible;
    }

    /**
     * Limits how many views of one pile are shown: the visible heap shows its top 6 cards and the
     * deck its top nbCardsToDraw, and the rest are set INVISIBLE. For a visible heap of 10,
     * indices 4 to 9 show and 0 to 3 hide; with 6 or fewer cards, all show. Visibility is set only
     * when it differs, and with first true a card is brought to front only when it goes from
     * hidden to shown.
     */
    public void manageThisDeckVisibility(ArrayList<Card> heap, boolean isVisibleHeap, boolean first) {
        if (heap.size() > (((isVisibleHeap) ? 6 : nbCardsToDraw))) {
            for (int i = heap.size() - 1; i >= 0; i--) {
                // i is among the top limit cards exactly when i >= size - limit.
                if (i > heap.size() - ((isVisibleHeap) ? 6 : nbCardsToDraw) - 1) {

                    if (heap.get(i).getView().getVisibility() != View.VISIBLE) {
                        heap.get(i).getView().setVisibility(View.VISIBLE);
                        if (first) {
                            heap.get(i).getView().getParent().bringChildToFront(heap.get(i).getView());
                        }
                    }
                } else {
                    if (heap.get(i).getView().getVisibility() != View.INVISIBLE) {
                        heap.get(i).getView().setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            for (int i = 0; i < heap.size(); i++) {

                if (heap.get(i).getView().getVisibility() != View.VISIBLE) {
                    heap.get(i).getView().setVisibility(View.VISIBLE);
                    if (first)
                        heap.get(i).getView().getParent().bringChildToFront(heap.get(i).getView());
                }
            }
        }
    }

    /**
     * The deck is always refreshed with first false, so only visible-heap cards are ever raised
     * here.
     */
    public void manageDeckVisibility(boolean first) {
        manageThisDeckVisibility(heapDeck.list, false, false);
        manageThisDeckVisibility(heapVisible.list, true, first);
    }

    /**
     * Each card string is prefixed with " ; ", so the result starts with the separator and is
     * empty for an empty heap.
     */
    public String getHeapVisibleString() {
        String string = "";
        for (int i = 0; i < heapVisible.size(); i++) {
            string += " ; " + heapVisible.get(i).getString(false);
        }
        return string;
    }
}
