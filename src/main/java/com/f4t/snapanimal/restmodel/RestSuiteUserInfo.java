package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped user info from the portal with only getters. The lists stay null when their key is
 * missing from the JSON.
 */
public class RestSuiteUserInfo {
    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("registeredFirstName")
    @Expose
    private String registeredFirstName;
    @SerializedName("registeredLastName")
    @Expose
    private String registeredLastName;
    /**
     * "NEW" until the user has completed the enrollment.
     */
    @SerializedName("registrationStatus")
    @Expose
    private String registrationStatus;
    @SerializedName("organizations")
    @Expose
    private List<RestSuiteOrganizations> organizations;
    /**
     * The applications of every organization, each naming its organization by organizationId.
     */
    @SerializedName("allApplications")
    @Expose
    private List<RestSuiteApplications> allApplications;

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getRegisteredFirstName() {
        return registeredFirstName;
    }

    public String getRegisteredLastName() {
        return registeredLastName;
    }

    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public List<RestSuiteOrganizations> getOrganizations() {
        return organizations;
    }

    public List<RestSuiteApplications> getAllApplications() {
        return allApplications;
    }
}
