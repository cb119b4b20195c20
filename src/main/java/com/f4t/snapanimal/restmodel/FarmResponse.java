/*
 * Holds one farm entry: a default flag and an animal count at the top level, with the farm's id,
 * name and logo URL inside a nested FarmResponse2.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FarmResponse {

    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("defaultFlag")
    private String defaultFlag;
    @Expose
    @SerializedName("totalAnimals")
    private int totalAnimals;
    @Expose
    @SerializedName("farm")
    private FarmResponse2 farm;

    /**
     * Turns the string flag into a boolean by exact match: "1" gives true, while "0" or "true"
     * give false.
     */
    public boolean getDefaultFlag() {
        return defaultFlag.equals("1");
    }

    public int getTotalAnimals() {
        return totalAnimals;
    }

    public FarmResponse2 getFarm() {
        return farm;
    }

    public class FarmResponse2 {
        @Expose
        @SerializedName("id")
        private long id;
        @Expose
        @SerializedName("name")
        private String name;
        @Expose
        @SerializedName("logoUrl")
        private String logoUrl;

        public long getId() {
            return id;
        }
        public String getName() {
            return name;
        }
        public String getLogoUrl() { return logoUrl; }
    }
}
