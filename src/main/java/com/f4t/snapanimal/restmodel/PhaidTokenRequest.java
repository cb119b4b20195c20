/*
 * Login body for obtaining an access token; only the username and password come from the caller.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhaidTokenRequest {

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("grant_type")
    private String grant_type;

    @Expose
    @SerializedName("scope")
    private String scope;

    @Expose
    @SerializedName("client_id")
    private String client_id;

    @Expose
    @SerializedName("client_secret")
    private String client_secret;

    public PhaidTokenRequest(String username, String password) {
        this.username = username;
        this.password = password;
        // The other four keys get empty strings instead of null, so Gson, which omits null fields
        // by default, still writes each key.
        grant_type = "";
        scope = "";
        client_id = "";
        client_secret = "";
    }
}
