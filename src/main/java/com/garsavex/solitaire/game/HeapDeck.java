package com.garsavex.solitaire.game;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Stock pile, face down; its last card is the next one drawn.
 */
public class HeapDeck extends Deck {

    private Point position;

    public HeapDeck() {
        this.list = new ArrayList<>();
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public Point getPosition() {
        return position;
    }
}
