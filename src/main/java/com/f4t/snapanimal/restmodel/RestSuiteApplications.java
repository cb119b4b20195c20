/*
 * Holds one application entry read from JSON: its id, a role, an application role id, and the
 * organization's id and name. There are no setters, so only Gson fills the fields during parsing,
 * and each getter returns null when its key was absent.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestSuiteApplications {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("role")
    @Expose
    private String role;
    @SerializedName("applicationRoleId")
    @Expose
    private String applicationRoleId;
    @SerializedName("organizationId")
    @Expose
    private String organizationId;
    @SerializedName("organizationName")
    @Expose
    private String organizationName;

    public String getId() {
        return id;
    }

    public String getRole() {
        return role;
    }

    public String getApplicationRoleId() {
        return applicationRoleId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }
}
