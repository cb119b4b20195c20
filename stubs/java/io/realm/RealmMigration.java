// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM. The in-memory
// store always starts empty at the configured schema, so it never calls a migration.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
