/*
 * Reads a named entry whose id comes from the JSON key baseLocaleObjId and whose breed lists the
 * species it belongs to.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StaticDataResponse2 {

    @SerializedName("baseLocaleObjId")
    @Expose
    protected Long id;

    @SerializedName("name")
    @Expose
    protected String name;

    @SerializedName("breed")
    @Expose
    protected BreedResponse breed;

    public String getName() {
        return name;
    }

    /**
     * Boxed, so this returns null when the key is absent.
     */
    public Long getId() {
        return id;
    }

    /**
     * Walks breed.ofSpecies[0].id and returns 0 when any link is null or the array is empty. For
     * example, ofSpecies [{id:7},{id:9}] gives 7 and [] gives 0. The check on id is needed because
     * unboxing a null Long into long would throw.
     */
    public long getSpecieId() {
        if (breed != null && breed.ofSpecies !=null && breed.ofSpecies.length > 0) {
            Long id = breed.ofSpecies[0].id;
            if (id != null) return id;
        }
        return 0L;
    }

    static class BreedResponse {
        @SerializedName("ofSpecies")
        @Expose
        protected OfSpecies[] ofSpecies;
    }

    static class OfSpecies {
        @SerializedName("id")
        @Expose
        protected Long id;
    }
}
