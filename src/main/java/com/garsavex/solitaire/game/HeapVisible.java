/*
 * Holds the face-up waste pile and computes its fanned layout. The top card sits at the pile
 * position, and the two cards below it shift left by one and two steps of 16 dp; deeper cards stay
 * stacked at two steps.
 */
package com.garsavex.solitaire.game;

import android.content.Context;
import android.graphics.Point;

import com.garsavex.solitaire.utils.Tools;

import java.util.ArrayList;

public class HeapVisible extends Deck {

    private Point position;
    /**
     * Static, so every construction overwrites the single step width shared by all instances.
     */
    private static int STEP;


    public HeapVisible(Context context, String[] list) {
        this.list = new ArrayList<>();
        STEP = (int) Tools.convertDpToPixel(16, context);
        for (int i = 0; i < list.length; i++) {
            this.list.add(new Card(list[i], true));
        }
    }

    public HeapVisible(Context context) {
        this.list = new ArrayList<>();
        STEP = (int) Tools.convertDpToPixel(16, context);
    }

    @Override
    public void add(Card card) {
        super.add(card);
    }


    public void add(Card[] cards) {
        for (int i = 0; i < cards.length; i++) {
            list.add(cards[i]);
        }
    }

    /**
     * Clears every card that has a view except the top three; heaps of three or fewer are left
     * alone.
     */
    public void moveAndClear() {
        if (list != null && list.size() > 0) {

            if (list.size() != 1 && list.size() != 2) {
                for (int i = 0; i < list.size() - 3; i++) {
                    if (list.get(i).hasAView()) {
                        list.get(i).clearCard();
                    }
                }
            }
        }
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * setPosition must have been called first.
     */
    public Point getPositionForI(int i) {
        return new Point(position.x - getGapX(i), position.y);
    }

    public int getGapX(int i){
        return Math.min(2, size()-i-1) * STEP;
    }
}
