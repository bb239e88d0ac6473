// Stand-in for Realm queries: filters the stored objects of one class by field equality.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<E> objects;

    RealmQuery(Class<E> clazz, List<E> objects) {
        this.clazz = clazz;
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = Realm.field(clazz, fieldName);
        List<E> matching = new ArrayList<>();
        for (E object : objects) {
            if (Objects.equals(value, Realm.get(field, object))) {
                matching.add(object);
            }
        }
        return new RealmQuery<>(clazz, matching);
    }

    public RealmResults<E> findAll() {
        // A fixed list, unlike Realm's live results: objects stored afterwards never appear in it.
        return new RealmResults<>(objects);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
