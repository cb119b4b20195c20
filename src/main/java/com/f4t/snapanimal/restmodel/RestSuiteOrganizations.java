package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped organization with only getters. The id is the portal's own, compared with
 * RestSuiteApplications.getOrganizationId; fmFarmId is the farm's id on the records server and
 * reads as 0 when missing.
 */
public class RestSuiteOrganizations {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("fmFarmId")
    @Expose
    private long fmFarmId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getFmFarmId() {
        return fmFarmId;
    }
}
