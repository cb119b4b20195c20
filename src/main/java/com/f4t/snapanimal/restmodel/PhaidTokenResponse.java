/*
 * Token reply holding access_token and token_type plus a detail message. The getters rename the
 * snake_case fields, except getToken_type, which keeps the underscore.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhaidTokenResponse {

    @Expose
    @SerializedName("access_token")
    private String access_token;

    @Expose
    @SerializedName("token_type")
    private String token_type;

    @Expose
    @SerializedName("detail")
    private String detail;

    public String getAccessToken() {
        return access_token;
    }

    public String getToken_type() { return token_type; }

    public String getDetail() { return detail; }
}
