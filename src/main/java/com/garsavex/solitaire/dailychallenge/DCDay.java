/*
 * Realm-persisted record for one daily-challenge day. It holds a value, begun and finished flags,
 * a saved game string, a game id, the vegas and one-card mode flags, and a win percentage, each
 * exposed through plain getters and setters. Realm requires the public no-argument constructor it
 * declares.
 */
package com.garsavex.solitaire.dailychallenge;

import io.realm.RealmObject;

public class DCDay extends RealmObject {
    /**
     * Each private field is stored by Realm as a column of this object.
     */
    private int value;
    private boolean isBegun;
    private boolean isFinished;
    private String gameSave;
    private int gameId;
    private boolean vegas;
    private boolean oneCard;
    private float winPercentage;

    /* Constructor */

    public DCDay() {
    }

    /* Getters and Setters */

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isBegun() {
        return isBegun;
    }

    public void setBegun(boolean begun) {
        isBegun = begun;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    public String getGameSave() {
        return gameSave;
    }

    public void setGameSave(String gameSave) {
        this.gameSave = gameSave;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public boolean isVegas() {
        return vegas;
    }

    public void setVegas(boolean vegas) {
        this.vegas = vegas;
    }

    public boolean isOneCard() {
        return oneCard;
    }

    public void setOneCard(boolean oneCard) {
        this.oneCard = oneCard;
    }

    public float getWinPercentage() {
        return winPercentage;
    }

    public void setWinPercentage(float winPercentage) {
        this.winPercentage = winPercentage;
    }
}
