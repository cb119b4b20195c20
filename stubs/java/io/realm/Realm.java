// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM. Each
// configuration name has one in-memory store (RealmStore), shared by every thread; like Realm,
// one thread gets the same instance back until it has closed it as often as it opened it.
package io.realm;

import android.content.Context;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class Realm {

    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);

    final RealmStore store;
    private final RealmConfiguration configuration;
    private int openCount;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.named(configuration.name);
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Map<String, Realm> open = OPEN.get();
        Realm realm = open.get(configuration.name);
        if (realm == null) {
            realm = new Realm(configuration);
            open.put(configuration.name, realm);
        }
        realm.openCount++;
        return realm;
    }

    /**
     * Empties the store of this configuration. Objects read from it before become unmanaged.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        RealmStore.named(configuration.name).clear();
        return true;
    }

    /**
     * The last close on this thread ends the instance; a transaction still open then is ended
     * without a commit (the changes made in it stay, as the store keeps no undo).
     */
    public void close() {
        if (openCount == 0) return;
        if (--openCount == 0) {
            OPEN.get().remove(configuration.name, this);
            store.release();
        }
    }

    /** The schema version the configuration names. */
    public long getVersion() {
        return configuration.schemaVersion;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    /**
     * Copies the object's stored fields, and those of the objects it links to, into the rows with
     * the same primary keys (new rows when there are none), and returns the managed copy. Later
     * changes to the given unmanaged object do not reach the store. A managed object comes back
     * as it is.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        store.checkInTransaction();
        return store.upsert(object, new IdentityHashMap<>());
    }
}
