/*
 * Holds a farm record in Realm with owner, account type, logo, role and a default flag, and offers
 * static lookups that run on a Realm the caller opens and keeps open. Results are live managed
 * objects, so they are only usable while that Realm stays open on its thread. The default farm is
 * the one flagged as default, else the first one an unfiltered query returns, else null.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Farm extends RealmObject {

    ///ID farm
    @PrimaryKey
    private long id;
    private String name;
    private int totaOwnerAnimalCount;
    private String ownerAccountType;
    private long ownerId;
    private boolean isDefaultFarm;
    private long phaidid;
    private String logoUrl;
    /**
     * Boxed Long so a role can be absent; getRole returns null in that case.
     */
    private Long role;

    public static Farm loadById(Realm realm, long id) {
        return realm.where(Farm.class).equalTo("id", id).findFirst();
    }

    /**
     * Returns null only when no farm is stored at all; if several are flagged as default,
     * whichever the query yields first wins.
     */
    public static Farm getDefaultFarm(Realm realm) {

        Farm farm = realm.where(Farm.class).equalTo("isDefaultFarm", true).findFirst();

        // Fall back to the first farm when none is marked as default
        if (farm == null) {
            farm = realm.where(Farm.class).findFirst();
        }
        return farm;
    }

    public static RealmResults<Farm> getAllFarms(Realm realm) {
        return realm.where(Farm.class).findAll();
    }

    public String getName() {
        // A null name reads as noname, which toString also shows.
        if(name == null) {
            return  "noname";
        }
        else return  name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getName();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getRole() {
        return role;
    }

    public void setRole(Long role) {
        this.role = role;
    }

    public boolean isDefaultFarm() {
        return isDefaultFarm;
    }

    public void setDefaultFarm(boolean defaultFarm) {
        isDefaultFarm = defaultFarm;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerAccountType() {
        return ownerAccountType;
    }

    public void setOwnerAccountType(String ownerAccountType) {
        this.ownerAccountType = ownerAccountType;
    }

    public int getTotaOwnerAnimalCount() {
        return totaOwnerAnimalCount;
    }

    public void setTotaOwnerAnimalCount(int totaOwnerAnimalCount) {
        this.totaOwnerAnimalCount = totaOwnerAnimalCount;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public long getPhaidid() {
        return phaidid;
    }

    public void setPhaidid(long phaidid) {
        this.phaidid = phaidid;
    }
}
