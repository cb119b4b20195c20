/*
 * Carries the nested data of a collection item: a symbol, a list of dial codes and a conversion
 * factor, all read by Gson.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class RestSuiteCollectionValue {
    @SerializedName("symbol")
    @Expose
    private String symbol;
    @SerializedName("dialCodes")
    @Expose
    private List<String> dialCodes;
    /**
     * Kept as a string, so callers must parse it before doing arithmetic.
     */
    @SerializedName("conversionFactor")
    @Expose
    private String conversionFactor;

    /**
     * Returns null, not an empty list, when the key is missing.
     */
    public List<String> getDialCodes() {
        return dialCodes;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getConversionFactor() {
        return conversionFactor;
    }
}
