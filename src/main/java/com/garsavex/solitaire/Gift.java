package com.garsavex.solitaire;

/**
 * A reward read from the gift lists: its name, type ("cardback", "front", "color", "pattern" or
 * "sound"), the event it belongs to, and whether it is a big reward.
 */
public class Gift {

    private String name;
    private String type;
    private String eventName;
    private boolean isBigReward;
    private boolean alreadyGiven;

    public Gift() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public boolean IsBigReward() {
        return isBigReward;
    }

    public void setIsBigReward(boolean isBigReward) {
        this.isBigReward = isBigReward;
    }

    public void setAlreadyGiven(boolean alreadyGiven) {
        this.alreadyGiven = alreadyGiven;
    }
}
