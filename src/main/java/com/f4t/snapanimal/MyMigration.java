/*
 * A Realm schema migration in which each step runs when the stored version is at or below its
 * threshold, so the steps add up: a version-0 database gets toSave on Picture, logoUrl on Farm and
 * the new Scan and ScanPicture classes, in that order.
 */
package com.f4t.snapanimal;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class MyMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            schema.get("Picture")
                .addField("toSave" ,boolean.class);
        }
        if (oldVersion <= 1) {
            schema.get("Farm")
                .addField("logoUrl", String.class);
        }
        // ScanPicture links to Scan through the "scan" field, so Scan must be created first.
        if (oldVersion <= 2) {
            schema.create("Scan")
                .addField("uuid", String.class)
                .addField("date", Date.class);

            schema.create("ScanPicture")
                .addField("uuid", String.class)
                .addField("image", String.class)
                .addField("file", String.class)
                .addRealmObjectField("scan", schema.get("Scan"));

        }
    }

    @Override
    public boolean equals(Object object) {
        // All instances compare equal and share a constant hash, so configurations built with
        // separate MyMigration objects compare as the same.
        return object instanceof MyMigration;
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
