/*
 * Reads a farm reply: the JSON key id lands in farm_id, and detail carries any message text the
 * reply includes.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhaidFarmResponse {

    @Expose
    @SerializedName("id")
    private long farm_id;

    @Expose
    @SerializedName("detail")
    private String detail;

    public long getFarmId() {
        return farm_id;
    }

    public String getDetail() { return detail; }
}
