/*
 * Holds the signed-in account as Gson fills it from the JSON keys named in each SerializedName,
 * read back only through getters. Every field carries Expose, so a Gson instance that skips
 * unexposed fields still maps them all.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in account as the records server returns it from "me". Number fields read as 0 and
 * strings as null when a key is missing.
 */
public class AccountResponse {

    /**
     * Long, not int, so server ids above the int range read without overflow.
     */
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("photoUrl")
    private String photoUrl;
    @Expose
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @Expose
    @SerializedName("mobileNumber")
    private String mobileNumber;
    @Expose
    @SerializedName("phoneCode")
    private String phoneCode;
    @Expose
    @SerializedName("mobileCode")
    private String mobileCode;
    /**
     * A missing placeId or countryId reads as 0, which cannot be told apart from a real id of 0.
     */
    @Expose
    @SerializedName("placeId")
    private long placeId;
    @Expose
    @SerializedName("countryId")
    private long countryId;

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPhotoUrl() { return photoUrl; }

    public String getPhoneNumber() { return phoneNumber; }

    public String getMobileNumber() { return mobileNumber; }

    public String getPhoneCode() { return phoneCode; }

    public String getMobileCode() { return mobileCode; }

    public long getPlaceId() { return placeId; }

    public long getCountryId() { return countryId; }
}
