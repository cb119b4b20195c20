/*
 * Keeps the available languages in Realm, each with a numeric id, a code, a display name and an
 * update time; static helpers query them on a Realm supplied by the caller.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Language extends RealmObject {

    //Configurazione
    @PrimaryKey
    private long id; //Key

    private String code;
    private String name; //Value
    private long updatedOn; //Value



    public Language() {

    }

    /**
     * Note the argument order: name comes before code.
     */
    public Language(long id, String name, String code) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public  static Language loadByCode(Realm realm, String ulangcode){
        return realm.where(Language.class).equalTo("code", ulangcode).findFirst();
    }

    public  static RealmResults<Language> getAll(Realm realm){
        return realm.where(Language.class).findAll();
    }

    /**
     * Looks up the language with code EN rather than the first stored row, and returns null if
     * that code is absent.
     */
    public static Language getFirst(Realm realm) {
        return  loadByCode(realm, "EN");
    }

    /**
     * Counts by loading every language and taking the size of the result.
     */
    public  static  int count(Realm realm){
        return getAll(realm).size();

    }

    public long getId() {
        return id;
    }

    public void setId(long key) {
        this.id = key;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return  getName();
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }
}
