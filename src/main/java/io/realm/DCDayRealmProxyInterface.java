/*
 * Pairs a get and a set accessor for each field of a day record: an int value, a game id, a float
 * win percentage, a saved game String and four boolean flags. Callers read and write each field
 * through these methods.
 */
package io.realm;

public interface DCDayRealmProxyInterface {
    public int realmGet$value();
    public void realmSet$value(int value);
    public int realmGet$gameId();
    public void realmSet$gameId(int gameid);
    public float realmGet$winPercentage();
    public void realmSet$winPercentage(float percentage);
    public String realmGet$gameSave();
    public void realmSet$gameSave(String gamesave);
    public boolean realmGet$isBegun();
    public void realmSet$isBegun(boolean isBegun);
    public boolean realmGet$isFinished();
    public void realmSet$isFinished(boolean isfinished);
    public boolean realmGet$oneCard();
    public void realmSet$oneCard(boolean onecard);
    public boolean realmGet$vegas();
    public void realmSet$vegas(boolean vegas);
}
