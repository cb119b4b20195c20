package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The species nested in an animal under "ofSpecies". The id reads as 0 when the key is missing.
 */
public class AnimalSpeciesResponse {
    @Expose
    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }
}
