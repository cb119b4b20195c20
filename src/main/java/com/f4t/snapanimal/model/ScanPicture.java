/*
 * Realm-stored record of a scanned shot, image or video, with an identification status and an
 * optional animal id. The constructor fills a random uuid and the current time. getLast uses that
 * date to find the most recent shot still in the taken state.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

public class ScanPicture extends RealmObject {
    /**
     * Status values for this record. Only STATUS_TAKEN is queried here, and a new record holds the
     * int default 0, none of these, until setStatus is called.
     */
    public static final int STATUS_TAKEN = 1;
    public static final int STATUS_IDENTIFIED = 3;
    public static final int STATUS_NOT_IDENTIFIED = 4;

    @PrimaryKey
    @Required
    private String uuid;
    /**
     * Ignored by Realm, so the selection is not stored and is lost whenever the record is read
     * again from the database.
     */
    @Ignore
    private boolean selected;
    private String image;
    private String file;
    private String shotId;
    /**
     * Boxed Long, so it can be null while no animal is linked.
     */
    private Long animalId;
    private int status;
    private Date date;
    private boolean isVideo;

    public ScanPicture() {
        uuid = UUID.randomUUID().toString();
        date = new Date();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getShotId() {
        return shotId;
    }

    public void setShotId(String shotId) {
        this.shotId = shotId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getAnimalId() {
        return animalId;
    }

    public void setAnimalId(Long animalId) {
        this.animalId = animalId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public static ScanPicture getLast(Realm mRealm){
        // Newest record with status STATUS_TAKEN, ordered by date; null when there is none.
        return mRealm.where(ScanPicture.class)
                .equalTo("status", STATUS_TAKEN)
                .sort("date", Sort.DESCENDING)
                .findFirst();
    }
}
