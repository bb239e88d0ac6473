/*
 * Holds one saved game as plain fields that FileManager.writeSave turns into JSON with Gson and
 * FileManager.readSave rebuilds. The full constructor sets every field and the getters read them
 * back; the class has no setters. The vegas and oneCard flags also pick which of the four save
 * file names the save is written to.
 */
package com.garsavex.solitaire.saves;

import com.garsavex.solitaire.game.Action;

import java.util.ArrayList;

/**
 * A class designed for writing to and reading from JSON serialization.
 */
public class GameSave {
    private String boardState; //state of the game board at the moment of saving
    private String deckState;
    private String visibleHeapState;
    private String stackState;
    private int moves;
    private int multiplier;
    private int hints;
    private int smartMoves;
    private int undos;
    private int roundsLeft;
    private long time;
    private int score;
    private int gameID;
    private boolean vegas;
    private boolean oneCard;
    private ArrayList<Action> history;

    /**
     * The argument is ignored, and every field stays at its default: null strings and history,
     * zero counters and false flags.
     */
    public GameSave(String s) {

    }

    /**
     * Parameters are stored as passed; history keeps the caller's list reference rather than a
     * copy, so later changes to that list show in the save.
     */
    public GameSave(String boardState, String deckState, String visibleHeapState, String stackState, int gameID, int score, int moves, int multiplier, long time, boolean vegas, boolean oneCard, int hints, int smartMoves, int undos, int roundsLeft, ArrayList<Action> history) {
        this.boardState = boardState;
        this.deckState = deckState;
        this.visibleHeapState = visibleHeapState;
        this.stackState = stackState;
        this.gameID = gameID;
        this.score = score;
        this.moves = moves;
        this.multiplier = multiplier;
        this.time = time;
        this.vegas = vegas;
        this.oneCard = oneCard;
        this.hints = hints;
        this.smartMoves = smartMoves;
        this.undos = undos;
        this.roundsLeft = roundsLeft;
        this.history = history;
    }

    public boolean getVegas() {
        return vegas;
    }

    public boolean getOneCard() {
        return oneCard;
    }

    //Getters
    public String getBoardState() {
        return boardState;
    }

    public String getStackState() {
        return stackState;
    }

    public String getDeckState() {
        return deckState;
    }

    public String getVisibleHeapState() {
        return visibleHeapState;
    }

    /**
     * Returns the stored list itself, so callers that modify it change this save.
     */
    public ArrayList<Action> getHistory() {
        return history;
    }

    public int getMoves() {
        return moves;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public int getHints() {
        return hints;
    }

    public int getSmartMoves() {
        return smartMoves;
    }

    public int getUndos() {
        return undos;
    }

    public int getRoundsLeft() {
        return roundsLeft;
    }

    public long getTime() {
        return time;
    }

    public int getScore() {
        return score;
    }

    public int getGameID() {
        return gameID;
    }
}
