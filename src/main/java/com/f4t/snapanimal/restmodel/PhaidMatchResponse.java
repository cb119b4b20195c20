/*
 * One match result holding an image string, an identifier and a distance, all kept as strings.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhaidMatchResponse {

    @Expose
    @SerializedName("image")
    private String image;

    /**
     * The key national_id fills a field simply called id, which getId returns.
     */
    @Expose
    @SerializedName("national_id")
    private String id;

    @Expose
    @SerializedName("distance")
    private String distance;

    public String getDistance() {
        return distance;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }
}
