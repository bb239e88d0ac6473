package com.garsavex.solitaire.game;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * One foundation pile; its last card is the top one.
 */
public class StackSpot extends Deck {

    private Point position;

    public StackSpot() {
        this.list = new ArrayList<>();
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public Point getPosition() {
        return position;
    }
}
