/*
 * Records each player move as an Action in an ordered list, so the last entry is the next move to
 * undo and the whole list can be saved as JSON. Stack and column indices are turned into location
 * codes by adding Action.STACK1 or Action.COLUMN1, so column 2 becomes COLUMN1 + 2. Every
 * recording method appends and then logs the new last entry.
 */
package com.garsavex.solitaire.game;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONArray;

public class History {

    private ArrayList<Action> actions;

    public History(){
        actions = new ArrayList<>();
    }

    /**
     * Keeps the given list itself; isEmpty treats a null list as empty.
     */
    public History(ArrayList<Action> actions){
        this.actions = actions;
    }

    public void heapToHeap(int deckNumber){
        actions.add(new Action(Action.HEAP, deckNumber, Action.VISIBLE_HEAP, deckNumber, null, false));
        report();
    }

    /**
     * Stores the result of card.copyWithoutView() rather than the passed card, together with the
     * target stack code.
     */
    public void heapToStack(Card card, int stackIndex){
        Card originCard = card.copyWithoutView();
        actions.add(new Action(Action.VISIBLE_HEAP, -1, stackIndex + Action.STACK1, -1, originCard, false));
        report();
    }

    public void heapToBoard(Card card, int boardIndex){
        Card originCard = card.copyWithoutView();
        actions.add(new Action(Action.VISIBLE_HEAP, -1, boardIndex + Action.COLUMN1, -1, originCard, false));
        report();
    }

    public void stackToStack(int fromStackIndex, int toStackIndex){
        actions.add(new Action(fromStackIndex + Action.STACK1, -1, toStackIndex + Action.STACK1, -1, null, false));
        report();
    }

    public void stackToBoard(int fromStackIndex, int toBoardIndex){
        actions.add(new Action(fromStackIndex + Action.STACK1, -1, toBoardIndex + Action.COLUMN1, -1, null, false));
        report();
    }

    public void boardToStack(int fromBoardIndex, int toStackIndex, boolean revealCard){
        actions.add(new Action(fromBoardIndex + Action.COLUMN1, -1, toStackIndex + Action.STACK1, -1, null, revealCard));
        report();
    }

    public void boardToBoard(int fromBoardIndex, int toBoardIndex, boolean revealCard, Card originCard){
        Card copiedCard = originCard.copyWithoutView();
        actions.add(new Action(fromBoardIndex + Action.COLUMN1, -1, toBoardIndex + Action.COLUMN1, -1, copiedCard, revealCard));
        report();
    }


    public void putBackEverythingInHeap() {
        actions.add(new Action(Action.VISIBLE_HEAP, -1, Action.HEAP, -1, null, false));
        report();
    }

    /**
     * getLastAction and removeLastAction both throw on an empty list, so check isEmpty first.
     */
    public Action getLastAction(){
        return actions.get(actions.size()-1);
    }

    public Action removeLastAction(){
        return actions.remove(actions.size()-1);
    }

    public boolean isEmpty(){
        return actions == null || actions.size()==0;
    }


    /**
     * Called right after each append, so getLastAction always has an entry to read here.
     */
    public void report(){
        Log.d("HistoryReport", "size: " + actions.size() +  " ==> lastOne is from " + Action.stringForm(getLastAction().getFromWhich()) + " to " + Action.stringForm(getLastAction().getToWhich()));
    }

    public void completeReport(){
        for(int i = 0; i < actions.size(); i++){
            Log.d("HistoryReport", "Action #" + i +  " ==> from " + Action.stringForm(actions.get(i).getFromWhich()) + " to " + Action.stringForm(actions.get(i).getToWhich()));
        }
    }

    /**
     * Each Action is converted to JSON text by Gson and put into the array as a string. The result
     * is therefore an array of strings such as ["{...}","{...}"], not nested objects, and each
     * element has to be parsed separately to read it back.
     */
    public String getState(){
        JSONArray historyJSON = new JSONArray();
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Action.class, new ActionDeserializer())
                .create();

        for (int i = 0; i < actions.size(); i++) {
            historyJSON.put(gson.toJson(actions.get(i)));
        }

        Log.d("SavingArray", historyJSON.toString());
        return historyJSON.toString();
    }

    public ArrayList<Action> getActions() {
        return actions;
    }
}
