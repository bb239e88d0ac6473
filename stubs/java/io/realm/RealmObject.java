// Stand-in for Realm's model base class; it holds no state, so Gson can store the models as they are.
package io.realm;

public abstract class RealmObject {
}
