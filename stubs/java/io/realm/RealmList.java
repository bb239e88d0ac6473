// Stand-in for Realm's list of linked objects: an ordered list stored inside its owner.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
