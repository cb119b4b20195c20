// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM. Only the schema
// a migration edits is kept.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
