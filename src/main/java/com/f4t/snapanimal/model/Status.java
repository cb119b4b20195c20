/*
 * Realm-stored status with a numeric id, a name and an updatedOn number. It offers lookup by id, a
 * list sorted by name in ascending order, and the name as its text form.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Status extends RealmObject {
    @PrimaryKey
    private long id;
    private String name;
    private long updatedOn;

    public static Status loadById(Realm mRealm, long id) {
        // Returns null when no status has this id.
        return mRealm.where(Status.class)
                .equalTo("id", id)
                .findFirst();
    }

    public static RealmResults<Status> getAll(Realm realm) {
        return realm.where(Status.class)
                .sort("name")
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

    public long getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }


    @Override
    public String toString() {
        // Returns null when name is unset.
        return getName();
    }
}
