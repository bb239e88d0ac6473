/*
 * Realm record for one challenge month, keyed by a "year-month" string with the zero-based month
 * DailyChallengeDBHelper builds, holding that month's DCDay list and a flag set when the list is
 * generated.
 */
package com.garsavex.solitaire.dailychallenge;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DCMonth extends RealmObject {

    @PrimaryKey
    private String value; // year-month

    private RealmList<DCDay> days;
    private boolean initialized;

    public DCMonth() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public RealmList<DCDay> getDays() {
        return days;
    }

    public void setDays(RealmList<DCDay> days) {
        this.days = days;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

}
