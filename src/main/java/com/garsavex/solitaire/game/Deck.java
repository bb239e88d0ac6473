/*
 * An ordered list of cards; every method except remove treats a null list as empty. getString
 * joins the cards' strings, without reveal suffixes, using semicolons.
 */
package com.garsavex.solitaire.game;

import java.util.ArrayList;

public class Deck {
    ArrayList<Card> list;

    public void add(Card card)
    {
        if(list != null)
        {
            list.add(card);
        }
    }

    public int size()
    {
        return list != null ? list.size() : 0;
    }

    public Card get(int position)
    {
        return list != null ? list.get(position) : null;
    }

    /**
     * 1 of HEART followed by QUEEN of SPADES gives "11;124".
     */
    public String getString()
    {
        String result = "";
        if(list == null)
            return result;
        for(Card card : list)
        {
            result += ";"+card.getString(false);
        }
        if(result.length() >1)
            return result.substring(1,result.length());
        return "";
    }

    public Card remove(int index) {
        return list.remove(index);
    }
}
