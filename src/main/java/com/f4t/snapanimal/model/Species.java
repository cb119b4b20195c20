/*
 * Realm-stored species with a numeric id, a common name, a Latin name and an updatedOn number.
 * Species are listed sorted by name or looked up by id, and toString gives the common name.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Species extends RealmObject {
    @PrimaryKey
    private long id;
    private String name;
    private String latinName;
    private long updatedOn;

    public static Species loadById(Realm mRealm, long id) {
        // Returns null when no species has that id.
        return mRealm.where(Species.class)
                .equalTo("id", id)
                .findFirst();
    }

    public static RealmResults<Species> getAll(Realm realm) {
        // Sorts by name in ascending order, Realm's default when no direction is given.
        return realm.where(Species.class)
                .sort("name")
                .findAll();
    }

    public String getLatinName() {
        return latinName;
    }

    public void setLatinName(String latinName) {
        this.latinName = latinName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    @Override
    public String toString() {
        return getName();
    }
}
