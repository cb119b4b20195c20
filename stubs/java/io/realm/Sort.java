// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
