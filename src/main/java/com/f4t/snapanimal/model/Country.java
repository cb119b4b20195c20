/*
 * Persists a country as a numeric primary key and a name in Realm; loadById looks one up by id on
 * the caller's Realm and returns null when no row matches.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Country extends RealmObject {

    @PrimaryKey
    private long id;
    private String name;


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

    public static Country loadById(Realm realm, long id) {
        return  realm.where(Country.class).equalTo("id", id).findFirst();
    }
}
