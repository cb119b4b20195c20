// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM. This is the
// in-memory database: one store per configuration name, one table per model class, rows keyed by
// the @PrimaryKey field and kept in insertion order.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    /** Held by the thread in a write transaction; other threads wait for it, as with Realm. */
    private final ReentrantLock writeLock = new ReentrantLock();
    /** Run after each commit (adapters that auto-update). */
    final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
    /** Grows with each commit, so results know when to run their query again. */
    private volatile long version;

    private RealmStore() {
    }

    static synchronized RealmStore named(String name) {
        return STORES.computeIfAbsent(name, n -> new RealmStore());
    }

    // region Transactions

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
    }

    void commit() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        version++;
        writeLock.unlock();
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    /** Ends this thread's transaction without a commit; the changes already made stay. */
    void release() {
        while (writeLock.isHeldByCurrentThread()) {
            writeLock.unlock();
        }
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /**
     * True when rows read at the given version may be out of date: a commit happened since, or
     * this thread is inside a transaction and sees its own changes at once.
     */
    boolean changedSince(long seenVersion) {
        return seenVersion != version || writeLock.isHeldByCurrentThread();
    }

    long version() {
        return version;
    }

    // endregion

    // region Rows

    synchronized List<RealmObject> rows(Class<?> type) {
        Map<Object, RealmObject> table = tables.get(type);
        return table == null ? Collections.emptyList() : new ArrayList<>(table.values());
    }

    /**
     * Copies an unmanaged object into the row with its primary key, or into a new row, and returns
     * the managed instance. Linked objects are upserted the same way; done maps each object already
     * copied in this call to its managed instance, so cycles end.
     */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E upsert(E object, Map<RealmObject, RealmObject> done) {
        if (object.store == this) return object;
        RealmObject copied = done.get(object);
        if (copied != null) return (E) copied;

        Class<?> type = object.getClass();
        Field key = primaryKey(type);
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + type.getName());
        }
        Object id = read(key, object);
        if (id == null && key.isAnnotationPresent(Required.class)) {
            throw new IllegalArgumentException("Primary key field '" + key.getName() + "' cannot be null.");
        }
        Map<Object, RealmObject> table = tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
        RealmObject managed = table.get(id);
        if (managed == null) {
            managed = newInstance(type);
            managed.store = this;
            table.put(id, managed);
        }
        done.put(object, managed);
        for (Field field : fields(type).values()) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                value = upsert((RealmObject) value, done);
            }
            write(field, managed, value);
        }
        return (E) managed;
    }

    synchronized void remove(RealmObject object) {
        Map<Object, RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            table.remove(read(primaryKey(object.getClass()), object), object);
        }
        object.store = null;
    }

    /** Empties the store, as deleting the Realm file would. */
    void clear() {
        release();
        synchronized (this) {
            for (Map<Object, RealmObject> table : tables.values()) {
                for (RealmObject object : table.values()) {
                    object.store = null;
                }
            }
            tables.clear();
        }
        version++;
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    // endregion

    // region Reflection

    /** The stored fields of a model by name: not static, transient or @Ignore. */
    static Map<String, Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Ignore.class)) continue;
                    field.setAccessible(true);
                    fields.putIfAbsent(field.getName(), field);
                }
            }
            return Collections.unmodifiableMap(fields);
        });
    }

    static Field primaryKey(Class<?> type) {
        for (Field field : fields(type).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A model needs a no-argument constructor: " + type.getName(), e);
        }
    }

    // endregion
}
