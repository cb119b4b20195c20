/*
 * Realm-stored role with a numeric primary key and a name, looked up by id or listed in full.
 * toString returns the name, so a role can be shown directly as text.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Role extends RealmObject {
    @PrimaryKey
    private long id;
    private String name;

    public static Role loadById(Realm mRealm, long id) {
        // Returns null when no role has that id.
        return mRealm.where(Role.class)
                .equalTo("id", id)
                .findFirst();
    }

    public static RealmResults<Role> getAll(Realm realm) {
        return realm.where(Role.class)
                .findAll();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getName();
    }

}
