package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A linked item (farm or breed) nested in an animal. The id reads as 0 when the key is missing.
 */
public class ItemResponse {
    @Expose
    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }
}
