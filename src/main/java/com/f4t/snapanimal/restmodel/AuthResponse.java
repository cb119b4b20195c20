package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the sign-in server's token reply (OpenID token endpoint). The logout reply has no body,
 * so there every field stays null.
 */
public class AuthResponse {

    @Expose
    @SerializedName("access_token")
    private String access_token;

    public String getAccessToken() {
        return access_token;
    }
}
