/*
 * Body for saving app settings. Country, currency, weight unit and language each go as a nested
 * {id, name} object, alongside a plain integer weightUnits.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestSuiteAppSettingRequest {

    @Expose
    @SerializedName("country")
    private AppSettingItem country;

    @Expose
    @SerializedName("currency")
    private AppSettingItem currency;

    @Expose
    @SerializedName("weightUom")
    private AppSettingItem weightUom;

    @Expose
    @SerializedName("weightUnits")
    private int weightUnits;

    @Expose
    @SerializedName("language")
    private AppSettingItem language;

    /**
     * A static nested type, so instances carry no hidden link to the outer request, and Gson
     * writes only id and name.
     */
    static class AppSettingItem {
        @Expose
        @SerializedName("id")
        private String id;
        @Expose
        @SerializedName("name")
        private String name;

        public AppSettingItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Takes the values as id/name pairs in the order country, currency, weight and language, with
     * weightUnits right after the weight pair. Swapping two arguments of the same type still
     * compiles.
     */
    public RestSuiteAppSettingRequest (String countryId, String countryName,
                                       String currencyId, String currencyName,
                                       String weightId, String weightName, int weightUnits,
                                       String langId, String langName) {
        this.weightUnits = weightUnits;
        this.country = new AppSettingItem(countryId, countryName);
        this.currency = new AppSettingItem(currencyId, currencyName);
        this.weightUom = new AppSettingItem(weightId, weightName);
        this.language = new AppSettingItem(langId, langName);
    }
}
