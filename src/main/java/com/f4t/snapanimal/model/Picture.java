package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

/**
 * Persisted picture record. Farm queries follow the animal link, then the farm link, so they only
 * find pictures whose animal is set.
 */
public class Picture extends RealmObject {
    @PrimaryKey
    @Required
    private String uuid;
    private Animal animal;
    private String uri;
    private Date date;
    private double lat;
    private double lon;
    private int direction;
    private String path;
    private int status;
    private int author;
    private String f4tUri;
    private boolean toSave;
    private String rawImg;
    private boolean toPref;

    // status 5 marks an uploaded picture
    public static RealmResults<Picture> getPending(Realm mRealm) {
        // Returns live RealmResults tied to mRealm. They change as pictures change and can only be
        // read on the thread that owns mRealm.
        return mRealm.where(Picture.class)
                .notEqualTo("status", 5)
                .findAll();
    }

    /**
     * The path "animal.farm.id" is resolved through the Animal and Farm links, so renaming those
     * fields also means updating these strings.
     */
    public static RealmResults<Picture> getPendingByFarm(Realm mRealm, Farm mFarm) {
        return mRealm.where(Picture.class)
                .equalTo("animal.farm.id", mFarm.getId())
                .notEqualTo("status", 5)
                .findAll();
    }

    /**
     * Adds an exact match on the animal's operationMode to the farm and pending filters.
     */
    public static RealmResults<Picture> getPendingByFarm(Realm mRealm, Farm mFarm, String operationMode) {
        return mRealm.where(Picture.class)
                .equalTo("animal.farm.id", mFarm.getId())
                .equalTo("animal.operationMode", operationMode)
                .notEqualTo("status", 5)
                .findAll();
    }

    /**
     * Complement of getPendingByFarm(Realm, Farm): for one farm, every picture is in one of the
     * two results.
     */
    public static RealmResults<Picture> getUploadedByFarm(Realm mRealm, Farm mFarm) {
        return mRealm.where(Picture.class)
                .equalTo("animal.farm.id", mFarm.getId())
                .equalTo("status", 5)
                .findAll();
    }

    /**
     * Same filter as getPendingByAnimal, returned as a count; 0 when the animal has none pending.
     */
    public static int getPendingCountByAnimal(Realm mRealm, Animal mAnimal) {
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .notEqualTo("status", 5)
                .findAll().size();
    }

    public static RealmResults<Picture> getByAnimal(Realm mRealm, Animal mAnimal) {
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .findAll();
    }

    public static RealmResults<Picture> getPendingByAnimal(Realm mRealm, Animal mAnimal) {
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .notEqualTo("status", 5)
                .findAll();
    }

    public static RealmResults<Picture> getUploadedByAnimal(Realm mRealm, Animal mAnimal) {
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .equalTo("status", 5)
                .findAll();
    }

    /**
     * Passing 10 here returns the same pictures as getByAnimalVideo.
     */
    public static RealmResults<Picture> getByAnimalDirection(Realm mRealm, Animal mAnimal, int mDirection) {
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .equalTo("direction", mDirection)
                .findAll();
    }

    /**
     * Selects on toPref alone, regardless of status or direction.
     */
    public static RealmResults<Picture> getByAnimalPrefs(Realm mRealm, Animal mAnimal) {
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .equalTo("toPref", true)
                .findAll();
    }

    // direction 10 marks a video
    public static RealmResults<Picture> getByAnimalImages(Realm mRealm, Animal mAnimal) {
        // Includes every direction other than 10, both pending and uploaded; with getByAnimalVideo
        // it splits all of an animal's pictures.
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .notEqualTo("direction", 10)
                .findAll();
    }

    public static RealmResults<Picture> getByAnimalVideo(Realm mRealm, Animal mAnimal) {
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .equalTo("direction", 10)
                .findAll();
    }

    /**
     * Newest by date across all directions, videos included; null when the animal has no pictures.
     */
    public static Picture getLastImage(Realm mRealm, Animal mAnimal) {
        return mRealm.where(Picture.class)
                .equalTo("animal.uuid", mAnimal.getUuid())
                .sort("date", Sort.DESCENDING)
                .findFirst();
    }

    /**
     * uuid is the primary key, so at most one row matches; null when none does.
     */
    public static Picture loadByUuid(Realm mRealm, String uuid) {
        return mRealm.where(Picture.class)
                .equalTo("uuid", uuid)
                .findFirst();
    }

    /**
     * Each new instance gets its own random key before it is copied into Realm.
     */
    public Picture() {
        uuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Animal getAnimal() {
        return animal;
    }

    public void setAnimal(Animal animal) {
        this.animal = animal;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAuthor() {
        return author;
    }

    public void setAuthor(int author) {
        this.author = author;
    }

    public String getF4tUri() {
        return f4tUri;
    }

    public void setF4tUri(String f4tUri) {
        this.f4tUri = f4tUri;
    }

    public boolean isToSave() { return toSave; }

    public void setToSave(boolean toSave) { this.toSave = toSave; }

    public String getRawImg() {
        return rawImg;
    }

    public void setRawImg(String rawImg) {
        this.rawImg = rawImg;
    }

    public boolean isToPref() {
        return toPref;
    }

    public void setToPref(boolean toPref) {
        this.toPref = toPref;
    }
}
