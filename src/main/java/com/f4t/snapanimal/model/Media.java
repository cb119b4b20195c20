/*
 * Realm record for one media item, keyed by a required uuid with an indexed numeric id, holding
 * position, date, path, uri, direction, status and a link to an Animal.
 */
package com.f4t.snapanimal.model;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

public class Media extends RealmObject {


    // phaid id.
    @Index
    private long id;
    @Required
    @PrimaryKey
    private String uuid;
    private String lat;
    private String lon;
    private Date currentDate;
    private String path;

    private int direction;
    private  String uri;
    private int status;


    //Identifica l'appartenenza del media ad una scheda animale.
    private Animal animal;



}
