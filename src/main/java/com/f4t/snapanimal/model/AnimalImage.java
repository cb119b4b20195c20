/*
 * Stores images attached to an animal through a Realm link to the Animal row. The queries match
 * the animal by its uuid through that link and leave out rows flagged toDelete. getByAnimalPref
 * further keeps only rows flagged toPref, and Animal.getPhotoCountTotal counts the rows
 * getByAnimal returns.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class AnimalImage extends RealmObject {


    @PrimaryKey
    private long id;
    private String url;
    private String img;
    private Animal animal;
    /**
     * Rows with this flag set are left out of every query by animal below.
     */
    private boolean toDelete;
    /**
     * getByAnimalPref returns only images with this flag set.
     */
    private boolean toPref;

    public boolean isToPref() {
        return toPref;
    }

    public void setToPref(boolean toPref) {
        this.toPref = toPref;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public Animal getAnimal() {
        return animal;
    }

    public void setAnimal(Animal animal) {
        this.animal = animal;
    }

    public boolean isToDelete() {
        return toDelete;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    public AnimalImage() {
        super();

    }

    /**
     * Lookup by primary key, so there is at most one match; null if none.
     */
    public static AnimalImage loadById(Realm realm, long id){
        return realm.where(AnimalImage.class).equalTo("id",id)
                .findFirst();
    }

    public static RealmResults<AnimalImage> getByAnimal(Realm realm, Animal animal){
        // Matches through the link on the animal's uuid, so an unmanaged Animal with the same uuid
        // finds the same images.
        return realm.where(AnimalImage.class).equalTo("animal.uuid", animal.getUuid())
                .equalTo("toDelete",false)
                .findAll();
    }

    public static AnimalImage getFirstByAnimal(Realm realm, Animal animal){
        // No sort is applied, so which of several images comes back is not fixed by this query.
        return realm.where(AnimalImage.class).equalTo("animal.uuid", animal.getUuid())
                .equalTo("toDelete",false)
                .findFirst();
    }

    public static RealmResults<AnimalImage> getByAnimalPref(Realm realm, Animal animal){
        return realm.where(AnimalImage.class).equalTo("animal.uuid", animal.getUuid())
                .equalTo("toDelete",false)
                .equalTo("toPref", true)
                .findAll();
    }
}
