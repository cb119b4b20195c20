// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM.
package io.realm;

import java.util.List;

/**
 * An ordered collection of managed objects, as RealmResults are.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
