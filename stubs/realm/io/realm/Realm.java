// Stand-in for the Realm database: an in-memory store per configuration; nothing is written to disk and the encryption key is only kept.
package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {
    private static Context appContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> stores = new HashMap<>();

    final Store store;

    public interface Transaction {
        void execute(Realm realm);
    }

    // The stored objects of one configuration, shared by all its Realm instances.
    static class Store {
        final List<RealmObject> objects = new ArrayList<>();
        Thread writer;
    }

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static synchronized File filesDir() {
        if (appContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        }
        return appContext.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and Realm.setDefaultConfiguration() first");
        }
        // Stores are found by file path only, so another schema version or key opens the same
        // store; Realm throws on such a mismatch.
        String path = defaultConfiguration.file.getAbsolutePath();
        Store store = stores.get(path);
        if (store == null) {
            store = new Store();
            stores.put(path, store);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field keyField = RealmQuery.field(clazz, null);
        synchronized (store) {
            if (store.writer != Thread.currentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
            try {
                for (RealmObject object : store.objects) {
                    if (object.getClass() == clazz && Objects.equals(keyField.get(object), primaryKeyValue)) {
                        throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                    }
                }
                Constructor<E> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                // Objects are plain instances, so their setters change stored data even outside a
                // transaction, where Realm's managed objects throw.
                E object = constructor.newInstance();
                keyField.set(object, primaryKeyValue);
                store.objects.add(object);
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not create " + clazz.getName(), e);
            }
        }
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            // A throwing transaction undoes only creations; Realm cancels every change of the
            // write.
            int sizeBefore = store.objects.size();
            store.writer = Thread.currentThread();
            try {
                transaction.execute(this);
            } catch (Throwable e) {
                // Drop the objects this transaction created; createObject only appends.
                while (store.objects.size() > sizeBefore) {
                    store.objects.remove(store.objects.size() - 1);
                }
                throw e;
            } finally {
                store.writer = null;
            }
        }
    }

    // Nothing to free in memory
    public void close() {
    }
}
