/*
 * Represents a selectable item with a value, a display label and optional nested data, filled by
 * Gson or by hand through the two-argument constructor.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("FieldCanBeLocal")
public class RestSuiteCollection {

    @SerializedName("value")
    @Expose
    private String value;

    @SerializedName("label")
    @Expose
    private String label;

    @SerializedName("data")
    @Expose
    private RestSuiteCollectionValue data;

    @Override
    public String toString() {
        return getLabel();
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public RestSuiteCollectionValue getData() {
        return data;
    }

    public RestSuiteCollection() {
    }

    /**
     * Builds an item locally, so data stays null.
     */
    public RestSuiteCollection(String value, String label) {
        this.value = value;
        this.label = label;
    }

}
