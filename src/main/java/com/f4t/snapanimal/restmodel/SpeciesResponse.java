/*
 * Reads a species entry from JSON: a display text, an update time and a nested species object with
 * its id, Latin name and category.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("FieldCanBeLocal")
public class SpeciesResponse {

    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("text")
    @Expose
    private String text;

    @SerializedName("updatedOn")
    @Expose
    protected long updatedOn;

    @SerializedName("species")
    @Expose
    private Species species;

    /**
     * Returns the nested species id, not the top-level "id" field, and 0 when the species object
     * is missing.
     */
    public long getId() {
        if (species == null) return 0L;
        return species.id;
    }

    public String getName() {
        return text;
    }

    /**
     * Returns null when the species object is missing or has no latinName.
     */
    public String getLatinName() {
        if (species == null) return null;
        return species.latinName;
    }

    private class Species {
        @SerializedName("id")
        @Expose
        private long id;

        @SerializedName("latinName")
        @Expose
        private String latinName;

        @SerializedName("category")
        @Expose
        private long category;
    }


}
