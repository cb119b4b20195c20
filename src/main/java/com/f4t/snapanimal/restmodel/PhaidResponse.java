/*
 * Wraps a list of PhaidResultResponse items together with a detail message.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PhaidResponse {

    @Expose
    @SerializedName("detail")
    private String detail;

    /**
     * Stays null when the reply has no results key, so callers must check it before iterating.
     */
    @Expose
    @SerializedName("results")
    private List<PhaidResultResponse> results;

    public List<PhaidResultResponse> getResults() {
        return results;
    }

    public String getDetail() {
        return detail;
    }
}
