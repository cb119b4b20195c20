// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM. A managed object
// is the very instance the store holds, so its setters write straight into the store.
package io.realm;

/**
 * Base class of the models. Their fields are read and written by reflection.
 */
public abstract class RealmObject {

    /** The store holding this object; null while it is unmanaged. Transient, so never copied. */
    transient RealmStore store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.checkInTransaction();
        store.remove(this);
    }
}
