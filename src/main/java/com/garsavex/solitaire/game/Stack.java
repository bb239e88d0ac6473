/*
 * Holds the four foundation piles of the game, each a StackSpot, and keeps the view flags of their
 * cards in step with their contents. Cards enter through canMoveToStack and moveCardToStack and
 * leave through removeUsableVisibleCard, and both mutators refresh which cards are draggable and
 * shown. A saved state keeps only each pile's top card as a string, and the loading constructor
 * rebuilds the lower cards from it; updateWithPoints then places the spots and creates views for
 * every card, which the drag and visibility update relies on.
 */
package com.garsavex.solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.garsavex.solitaire.MainActivity;

public class Stack {

    private StackSpot[] spots;

    /**
     * Expected to be a MainActivity, since updateWithPoints casts it to create card views.
     */
    private Context context;

    public Stack(Context context) {
        this.context = context;

        spots = new StackSpot[4];
        for (int i = 0; i < 4; i++) {
            spots[i] = new StackSpot();
        }
    }

    public Stack(Context context, String state) {
        spots = new StackSpot[4];
        this.context = context;

        // The state string holds four ';'-separated entries, "0" for an empty pile or otherwise
        // the top card's string. If the split does not give exactly four parts, no StackSpot is
        // created and all four entries stay null.
        String[] pile = state.split(";");
        Log.d("STACKLOAAADING", state + " count: " + state.split(";").length);

        if (pile.length == 4) {
            for (int i = 0; i < 4; i++) {
                spots[i] = new StackSpot();
                if (!pile[i].equals("0")) {
                    // Only the top card is stored, so cards 1 to value-1 of the same color are
                    // recreated beneath it; e.g. a top card of value 4 adds values 1, 2 and 3
                    // first.
                    Card top = new Card(pile[i], true);

                    // add missing cards
                    for (int j = 1; j < top.getValue(); j++) {
                        spots[i].add(new Card(j, top.getColor(), true));
                    }

                    spots[i].add(top);
                }
            }
        }
    }

    public boolean canMoveToStack(Card card, int stackNumber) {
        Log.d("Stack", "WHICH: " + stackNumber);

        // A non-empty pile accepts a card whose value is one above its top and whose color equals
        // that of the pile's first card, e.g. a top of 4 accepts a 5 of that color. An empty pile
        // accepts only an ace.
        if (spots[stackNumber].size() > 0) {
            if (spots[stackNumber].get(spots[stackNumber].size() - 1).getValue() == card.getValue() - 1 &&
                    spots[stackNumber].get(0).getColor() == card.getColor()) {
                Log.d("Stack", "can go in stack " + stackNumber);
                return true;
            }
            Log.d("Stack", "CANNOT go in stack " + stackNumber);
            return false;
        } else {
            if (card.getValue() != Card.ACE) {
                Log.d("Stack", "CANNOT go in stack " + stackNumber);
                return false;
            } else {
                Log.d("Stack", "can go in stack " + stackNumber);
                return true;
            }
        }
    }

    public void moveCardToStack(Card card, int stackNumber) {
        // The card's view, if any, gets the spot position as its origin;
        // updateStackDragAndVisibility then calls getView() on every card in the pile, so each
        // needs a view by then.
        spots[stackNumber].add(card);
        if (card.getView() != null) {
            card.getView().setFrom(spots[stackNumber].getPosition());
        }

        updateStackDragAndVisibility(stackNumber);
    }

    public int getStack1Count() {
        return spots[0].size();
    }

    public int getStack2Count() {
        return spots[1].size();
    }

    public int getStack3Count() {
        return spots[2].size();
    }

    public int getStack4Count() {
        return spots[3].size();
    }

    public int getStack1Card() {
        // Returns the top card's value, or 0 for an empty or missing pile; the other three card
        // getters do the same for their piles.
        if (spots[0] != null && spots[0].size() > 0)
            return spots[0].get(spots[0].size() - 1).getValue();
        return 0;
    }

    public int getStack2Card() {
        if (spots[1] != null && spots[1].size() > 0)
            return spots[1].get(spots[1].size() - 1).getValue();
        return 0;
    }

    public int getStack3Card() {
        if (spots[2] != null && spots[2].size() > 0)
            return spots[2].get(spots[2].size() - 1).getValue();
        return 0;
    }

    public int getStack4Card() {
        if (spots[3] != null && spots[3].size() > 0)
            return spots[3].get(spots[3].size() - 1).getValue();
        return 0;
    }

    public StackSpot[] getSpots() {
        return spots;
    }

    public Point getPosition(int stackNumber) {
        return spots[stackNumber].getPosition();
    }

    public void updateWithPoints(Point[] points) {
        for (int i = 0; i < spots.length; i++) {
            // points must hold at least four entries, in stack order. Each card gets a new view
            // via MainActivity.createPhysicalCard at the spot position, the top card with true and
            // the rest with false.
            spots[i].setPosition(points[i]);

            for (int j = 0; j < spots[i].size(); j++) {
                if (j == spots[i].size() - 1) {
                    spots[i].get(j).setCardView(((MainActivity)context).createPhysicalCard(spots[i].getPosition(), spots[i].get(j), true));
                } else {
                    spots[i].get(j).setCardView(((MainActivity)context).createPhysicalCard(spots[i].getPosition(), spots[i].get(j), false));
                }
            }
        }
    }

    public Card removeUsableVisibleCard(int stack) {
        // Returns null when the pile is empty or missing; otherwise the top card is taken off and
        // the new top is made draggable and visible.
        if (spots[stack] != null && spots[stack].size() > 0) {
            Card removed = spots[stack].remove(spots[stack].size() - 1);
            updateStackDragAndVisibility(stack);
            return removed;
        }
        return null;
    }

    public String getState() {
        // Builds the format read by the loading constructor, e.g. with piles one and three empty
        // it gives "0;A;0;B", where A and B are the top cards' strings.
        String details = "";

        for (int i = 0; i < spots.length; i++) {

            if (spots[i].size() > 0) {
                details += spots[i].get(spots[i].size() - 1).getString(false);
            } else {
                details += "0";
            }

            if (i != spots.length - 1) {
                details += ";";
            }
        }

        Log.d("StackState", details);
        return details;
    }

    // Updates the {@code draggable} and {@code visible} attributes for each card.
    // A card is draggable if and only if it's the top one.
    // A card is visible if and only if it's the top card or the card below the top one.
    private void updateStackDragAndVisibility(int stack) {
        // Flags are set only when they differ. E.g. with five cards, indices 0 to 2 become
        // invisible, 3 and 4 visible, and only index 4 draggable.
        for (int i = 0; i < spots[stack].size(); i++) {
            // Setting draggable
            if (i < spots[stack].size() - 1) { // if wrong draggable then update
                if (spots[stack].get(i).getView().isDraggable()) {
                    spots[stack].get(i).getView().setIsDraggable(false);
                }
            } else { // top one
                if (!spots[stack].get(i).getView().isDraggable()) {
                    spots[stack].get(i).getView().setIsDraggable(true);
                }
            }

            // Setting visible
            if (i < spots[stack].size() - 2) { // if it's under the card below the top one then update
                if (spots[stack].get(i).getView().getVisibility() != View.INVISIBLE) {
                    spots[stack].get(i).getView().setVisibility(View.INVISIBLE);
                }
            } else { // card below top one or top one itself
                if (spots[stack].get(i).getView().getVisibility() != View.VISIBLE) {
                    spots[stack].get(i).getView().setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
