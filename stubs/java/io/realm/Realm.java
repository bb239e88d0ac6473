// Stand-in for Realm, whose native library doesn't load here: objects live in memory keyed by their @PrimaryKey, shared by every instance; each transaction writes the store as JSON to the app's files folder, and init reads it back.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Gson gson = new Gson();
    private static File file;
    private static Map<Class<?>, Map<Object, RealmObject>> store;

    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    public static void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm.json");
        store = new LinkedHashMap<>();
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                Class<? extends RealmObject> clazz = Class.forName(entry.getKey()).asSubclass(RealmObject.class);
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    put(gson.fromJson(element, clazz));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
    }

    public static Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) first.");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        Map<Object, RealmObject> stored = store.get(clazz);
        if (stored != null) {
            for (RealmObject object : stored.values()) {
                objects.add(clazz.cast(object));
            }
        }
        return new RealmQuery<>(clazz, objects);
    }

    /**
     * Returns the very object passed in, now stored, not a managed copy as in Realm; unlike Realm
     * it also works outside a transaction, but then nothing is written to disk until a transaction
     * ends.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        put(object);
        return object;
    }

    /**
     * If execute throws, its changes stay in memory and save is skipped, whereas Realm cancels the
     * transaction and rolls them back.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        save();
    }

    // Every instance shares the one store, so there is nothing to release; the instance is only
    // marked closed.
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private static void put(RealmObject object) {
        Map<Object, RealmObject> stored = store.get(object.getClass());
        if (stored == null) {
            stored = new LinkedHashMap<>();
            store.put(object.getClass(), stored);
        }
        stored.put(primaryKey(object), object);
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return get(field, object);
            }
        }
        throw new IllegalArgumentException(object.getClass() + " has no @PrimaryKey field");
    }

    private static void save() {
        JsonObject json = new JsonObject();
        for (Map.Entry<Class<?>, Map<Object, RealmObject>> entry : store.entrySet()) {
            JsonArray objects = new JsonArray();
            for (RealmObject object : entry.getValue().values()) {
                objects.add(gson.toJsonTree(object));
            }
            json.add(entry.getKey().getName(), objects);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(json, writer);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + file, e);
        }
    }

    static Field field(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz, e);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
