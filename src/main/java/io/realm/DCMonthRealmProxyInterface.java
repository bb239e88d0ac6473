/*
 * Pairs get and set accessors for a month record's String value, its initialized flag and its
 * RealmList of DCDay entries.
 */
package io.realm;

import com.garsavex.solitaire.dailychallenge.DCDay;

public interface DCMonthRealmProxyInterface {
    public String realmGet$value();
    public void realmSet$value(String value);
    public boolean realmGet$initialized();
    public void realmSet$initialized(boolean initialized);
    public RealmList<DCDay> realmGet$days();
    public void realmSet$days(RealmList<DCDay> days);
}
