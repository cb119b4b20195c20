/*
 * Stores breeds as Realm rows, each tied to a species through a plain long field holding the
 * species id rather than a link. Lookups return a breed by id, all breeds of one species ordered
 * by name, or the number of stored breeds.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Breed extends RealmObject {

    @PrimaryKey
    private long id;
    private String name;
    /**
     * Holds a Species id; getAllBySpecie compares it with Species.getId().
     */
    private long specie;

    public static Breed loadById(Realm realm, long id){
        return realm.where(Breed.class).equalTo("id",id)
                .sort("name")
                .findFirst();
    }

    public static int count(Realm realm){
        // Any exception during the query is swallowed and reported as a count of 0.
        try {
            return realm.where(Breed.class)
                    .findAll().size();
        }catch (Exception e){}
        return 0;
    }

    public static RealmResults<Breed> getAllBySpecie(Realm realm, Species specie){
        // A null species throws on getId(); results are ordered by name.
        return realm.where(Breed.class).equalTo("specie",specie.getId())
                .sort("name")
                .findAll();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSpecie() {
        return specie;
    }

    public void setSpecie(long specie) {
        this.specie = specie;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Breed() {
        super();
    }

    @Override
    public String toString() {
        // Returns the name as stored, which may be null.
        return getName();
    }
}
