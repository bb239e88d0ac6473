/*
 * A playing card as a value (ACE 1 up to KING 13) and a suit code, with a revealed flag and an
 * optional CardView that draws it. getString and the string constructor form a round trip: the
 * value and suit digits are joined, with an optional "/1" or "/0" reveal suffix. setCardView sets
 * the view link and clearCard undoes it. The view field is transient, so serialization that
 * honours the modifier leaves it out, and copyWithoutView returns a fresh card with no view.
 */
package com.garsavex.solitaire.game;

import android.view.ViewGroup;

public class Card {
    private int value;
    private int color;
    /**
     * Mirrors the face the view shows: CardView.reveal and hide write it through setRevealed.
     */
    private boolean isRevealed;

    private transient CardView view;
    private boolean hasAView;

    //Rouge
    public static final int HEART = 1;
    public static final int DIAMOND = 3;


    //Noir
    public static final int SPADES = 4;
    public static final int CLUBS = 2;


    //Nombres génériques
    public static final int ACE = 1;
    public static final int JACK = 11;
    public static final int QUEEN = 12;
    public static final int KING = 13;

    /**
     * Strings of three or more characters are read as a two-digit value plus one colour digit, so
     * "124" gives QUEEN of SPADES. Shorter strings, and those with "/" third such as "31/1", use
     * one digit each, so "31" gives 3 of HEART. A "/" suffix is not read.
     */
    public Card(String submittedString, boolean withReveal)
    {
        if(submittedString.length()>2 && submittedString.charAt(2) != '/')
        {
            this.value = Integer.decode(submittedString.substring(0,2));
            this.color = Integer.decode(submittedString.substring(2,3));
        }else
        {
            this.value = Integer.decode(submittedString.substring(0,1));
            this.color = Integer.decode(submittedString.substring(1,2));
        }
        this.isRevealed = withReveal;
    }

    public Card(int value, int color, boolean revealed)
    {
        this.value =value;
        this.color = color;
        this.isRevealed = revealed;
    }

    public boolean isRed()
    {
        return color == HEART || color == DIAMOND;
    }

    /**
     * Removes the view from its parent, which must be a ViewGroup, then drops it. Testing both the
     * flag and the reference also clears a stale flag that was left with a null view.
     */
    public void clearCard()
    {
        if(hasAView || view != null)
        {
            if(view != null)
                ((ViewGroup) view.getParent()).removeView(view);
            view = null;
            hasAView = false;
        }
    }

    /**
     * French name of the card: value 12 with suit 4 gives "Reine de Pique". An ace falls to the
     * default branch, so value 1 with suit 1 reads "1 de Coeur".
     */
    public String textValue()
    {
        String text = "";

        switch(value)
        {
            case JACK:
                text += "Valet";
                break;
            case QUEEN:
                text += "Reine";
                break;
            case KING:
                text += "Roi";
                break;
            default:
                text += value;
        }

        text += " de ";

        switch(color)
        {
            case SPADES:
                text += "Pique";
                break;
            case CLUBS:
                text += "Trèfle";
                break;
            case DIAMOND:
                text += "Carreau";
                break;
            case HEART:
                text += "Coeur";
                break;
        }

        return text;
    }

    public String getString(boolean withReveal)
    {
        // QUEEN of SPADES gives "124", or "124/1" when the card is revealed and the suffix is
        // asked for.
        return this.value + "" + this.color + (withReveal ? ("/" + (isRevealed() ? "1" : "0")) :"");
    }

    public int getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public Card copyWithoutView()
    {
        return new Card(this.value, this.color, this.isRevealed());
    }

    public boolean hasAView() {
        return hasAView;
    }

    //HydratingStuff

    public void setCardView(CardView view)
    {
        this.view = view;
        hasAView = true;
    }

    public boolean isRevealed() {
        return isRevealed;
    }

    public void setRevealed(boolean revealed) {
        isRevealed = revealed;
    }

    public CardView getView() {
        return view;
    }
}
