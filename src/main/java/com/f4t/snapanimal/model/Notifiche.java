/*
 * Realm record for one notification with time, title, text, status, a read flag and a section
 * number; a new instance gets a random UUID key and starts unread.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.UUID;

public class Notifiche extends RealmObject {

    @PrimaryKey
    @Required
    private String uuid;
    private long time;
    private String titolo;
    private String testo;
    private String status;
    private int letto;
    private int sezione;

    public final static int lastAccess = 1 ;
    public final static int noAcquisition = 2;
    public final static int lastIdentification = 3 ;
    public final static int notSync = 4 ;
    public final static int lastAcquisition = 5;
    public final static int noImage = 6 ;

    public Notifiche() {
        uuid = UUID.randomUUID().toString();
        letto = 0;
    }
    public boolean isLetto() {
        // Counts as read only when letto equals exactly 1; the constructor sets 0.
        return letto == 1;
    }
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getTesto() {
        return testo;
    }

    public void setTesto(String testo) {
        this.testo = testo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    public int getSezione() {return sezione;}
    public void setSezione(int sezione) {this.sezione = sezione;}


    /**
     * Returns the first notification whose sezione equals type, whether read or not, or null when
     * none matches; the order among several matches is not fixed by the query.
     */
    public static Notifiche getPendingByType(Realm realm, int type) {
        return realm.where(Notifiche.class).equalTo("sezione", type).findFirst();
    }
}
