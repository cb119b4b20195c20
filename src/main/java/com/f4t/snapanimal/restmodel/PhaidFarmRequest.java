/*
 * Body for a farm record. All five values are fixed in the constructor and no setters exist; the
 * Java field names match their snake_case JSON keys.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhaidFarmRequest {

    @Expose
    @SerializedName("farm_id")
    private long farm_id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("location")
    private String location;

    /**
     * A primitive boolean, so it is always written as true or false.
     */
    @Expose
    @SerializedName("is_active")
    private boolean is_active;

    @Expose
    @SerializedName("company_id")
    private long company_id;

    public PhaidFarmRequest(long farm_id, String name, String location, boolean is_active, long company_id) {
        this.farm_id = farm_id;
        this.name = name;
        this.location = location;
        this.is_active = is_active;
        this.company_id = company_id;
    }
}
