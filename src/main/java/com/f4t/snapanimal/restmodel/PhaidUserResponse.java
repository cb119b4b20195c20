/*
 * Holds a user's username, email and active flag as read from JSON, exposed through plain getters.
 */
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
     * Holds the "is_active" flag, which isActive returns.
     */
    @Expose
    @SerializedName("is_active")
    private boolean active;

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns false when the is_active key is missing, since the primitive keeps its default
     * value.
     */
    public boolean isActive() {
        return active;
    }
}
