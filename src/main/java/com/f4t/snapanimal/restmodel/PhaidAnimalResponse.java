/*
 * Reads back an animal record in the same snake_case shape as PhaidAnimalRequest, plus an id, and
 * offers only getters.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhaidAnimalResponse {

    /**
     * The only field the request form lacks; when the key is missing from the JSON it stays 0.
     */
    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("national_id")
    private String nationalId;

    @Expose
    @SerializedName("number_id")
    private String numberId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("sex")
    private String sex;

    @Expose
    @SerializedName("born_date")
    private String bornDate;

    @Expose
    @SerializedName("date_posted")
    private String datePosted;

    @Expose
    @SerializedName("country")
    private String country;

    /**
     * Primitive long, so a missing farm_pk key reads as 0 rather than null, and callers cannot
     * tell the two cases apart.
     */
    @Expose
    @SerializedName("farm_pk")
    private long farmPk;

    public String getNationalId() {
        return nationalId;
    }

    public String getNumberId() {
        return numberId;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getBornDate() {
        return bornDate;
    }

    public String getDatePosted() {
        return datePosted;
    }

    public String getCountry() {
        return country;
    }

    public long getFarmPk() {
        return farmPk;
    }

    public long getId() {
        return id;
    }
}
