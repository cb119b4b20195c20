package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhaidUserResponse {

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("email")
    private String email;

    /**
     * Holds the "is_active" flag under the name password, so isPassword returns that flag.
     */
    @Expose
    @SerializedName("is_active")
    private boolean password;

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isPassword() {
        return password;
    }
}
