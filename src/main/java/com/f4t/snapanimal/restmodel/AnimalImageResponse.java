package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One photo of an animal on the records server. The url is fetched as it is, so it may be a full
 * URL or a path relative to the records host.
 */
public class AnimalImageResponse {

    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("url")
    private String url;

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
