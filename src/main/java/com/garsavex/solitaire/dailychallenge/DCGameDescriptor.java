package com.garsavex.solitaire.dailychallenge;

/**
 * A deal that can be given as a daily challenge: its id in the games table and its win percent.
 */
public class DCGameDescriptor {

    private int id;
    private float percentage;

    public DCGameDescriptor(int id, float percentage) {
        this.id = id;
        this.percentage = percentage;
    }

    public int getId() {
        return id;
    }

    public float getPercentage() {
        return percentage;
    }
}
