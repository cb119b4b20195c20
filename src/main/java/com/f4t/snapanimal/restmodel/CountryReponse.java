/*
 * Holds a country's id and name as read from JSON; the fields are protected, so subclasses and
 * this package can reach them directly.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CountryReponse {
    @Expose
    @SerializedName("id")
    protected long id;
    @Expose
    @SerializedName("name")
    protected String name;

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }
}
