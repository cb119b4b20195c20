/*
 * Wraps the countries array of a static data response. getCountries returns that array itself, or
 * null when the key is missing.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StaticDataResponse {

    @SerializedName("countries")
    @Expose
    protected CountryReponse[] countries;

    public CountryReponse[] getCountries() {
        return countries;
    }

}
