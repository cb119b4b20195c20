package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One picture sent for prediction with its nearest animals, nearest first.
 */
public class PhaidResultResponse {

    /**
     * The picture sent, as a data URI ("data:image/png;base64,...").
     */
    @Expose
    @SerializedName("original")
    private String original;

    /**
     * An ArrayList, so callers may remove matches; empty, not null, when the key is missing.
     */
    @Expose
    @SerializedName("matches")
    private List<PhaidMatchResponse> matches = new ArrayList<>();

    public String getOriginal() {
        return original;
    }

    public List<PhaidMatchResponse> getMatches() {
        return matches;
    }
}
