/*
 * Realm-stored sex entry keyed by a numeric id, with a one-letter code in value and a description
 * used as its text form. Static helpers return the first entry matching a code or an id. loadMale,
 * loadFemale and loadNeutered are fixed lookups for the codes M, F and N.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Sex extends RealmObject {
    @PrimaryKey
    private long    id;
    private String  value;
    private String  description;

    public static Sex loadMale(Realm mRealm){
        // findFirst gives null when no entry has this code, so callers must handle an empty table.
        return mRealm.where(Sex.class)
                .equalTo("value", "M")
                .findFirst();
    }

    public static Sex loadFemale(Realm mRealm){
        return mRealm.where(Sex.class)
                .equalTo("value", "F")
                .findFirst();
    }

    public static Sex loadNeutered(Realm mRealm){
        return mRealm.where(Sex.class)
                .equalTo("value", "N")
                .findFirst();
    }

    /**
     * Same lookup as the fixed helpers but with any code; the match on value is exact and
     * case-sensitive.
     */
    public static Sex loadByCode(Realm mRealm, String s) {
        return mRealm.where(Sex.class)
                .equalTo("value", s)
                .findFirst();
    }

    public static Sex loadById(Realm mRealm, long id) {
        return mRealm.where(Sex.class)
                .equalTo("id", id)
                .findFirst();
    }

    public static RealmResults<Sex> getAll(Realm realm) {
        return realm.where(Sex.class)
                .findAll();
    }

    public Sex() {}

    /**
     * Only way to set id and value, since the class has no setters for them.
     */
    public Sex(long id, String value, String description) {
        this.id = id;
                this.value = value;
                this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // Returns the description, or null when none is set.
        return getDescription();
    }
}
