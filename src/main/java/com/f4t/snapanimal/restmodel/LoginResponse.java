/*
 * Receives the server's reply to a login. One shape holds both the error details and the logged-in
 * user's data; Gson fills whichever keys the JSON carries and leaves the rest null or zero. The
 * user's personal details sit in a nested userId object, and the getters below reach into it and
 * fall back to defaults when it is absent, so callers never touch the nested type.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("details")
    private String details;

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Error-side fields: message, details, status and this trace. A reply that lacks these keys
     * leaves them null.
     */
    @Expose
    @SerializedName("errorStackTrace")
    private String errorStackTrace;

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("firstLoginFlag")
    private String firstLoginFlag;

    @Expose
    @SerializedName("token")
    private String token;

    /**
     * Despite its key, this is an object holding the full profile, not a bare number.
     */
    @Expose
    @SerializedName("userId")
    private RestUserId userId;

    public String getMessage() {
        return message;
    }

    public String getDetails() { return details; }

    public String getStatus() { return status; }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public int getId() { return id; }

    public String getUsername() { return username; }

    public String getPassword() { return password; }

    public String getFirstLoginFlag() { return firstLoginFlag; }

    public String getToken() {
        return token;
    }

    /**
     * Returns 0 when the nested object is absent, whereas the string getters return an empty
     * string, so a missing profile reads as id 0.
     */
    public long getUserId() {
        if (userId == null) return 0;
        return userId.id;
    }

    public String getLastName() {
        if (userId == null) return "";
        return userId.lastName;
    }

    public String getFirstName() {
        if (userId == null) return "";
        return userId.firstName;
    }

    public String getSex() {
        if (userId == null) return "";
        return userId.sex;
    }

    public String getBirthDate() {
        if (userId == null) return "";
        return userId.birthDate;
    }

    public String getCity() {
        if (userId == null) return "";
        return userId.city;
    }

    public String getAddress() {
        if (userId == null) return "";
        return userId.address;
    }

    public String getZip() {
        if (userId == null) return "";
        return userId.zip;
    }

    public String getPhoneNumber() {
        if (userId == null) return "";
        return userId.phoneNumber;
    }

    public String getMobileNumber() {
        if (userId == null) return "";
        return userId.mobileNumber;
    }

    public String geteMail() {
        if (userId == null) return "";
        return userId.eMail;
    }

    public String getPhoneCode() {
        if (userId == null) return "";
        return userId.phoneCode;
    }

    public String getMobileCode() {
        if (userId == null) return "";
        return userId.mobileCode;
    }

    /**
     * Nested profile object; its private fields are read by the outer getters, which Java allows
     * because both belong to the same top-level class.
     */
    class RestUserId {
        @SerializedName("id")
        private long id;

        @SerializedName("lastName")
        private String lastName;

        @SerializedName("firstName")
        private String firstName;

        @SerializedName("sex")
        private String sex;

        @SerializedName("birthDate")
        private String birthDate;

        @SerializedName("city")
        private String city;

        @SerializedName("address")
        private String address;

        @SerializedName("zip")
        private String zip;

        @SerializedName("phoneNumber")
        private String phoneNumber;

        @SerializedName("mobileNumber")
        private String mobileNumber;

        /**
         * The key is eMail with a capital M, and the outer getter is named geteMail to match.
         */
        @SerializedName("eMail")
        private String eMail;

        @SerializedName("phoneCode")
        private String phoneCode;

        @SerializedName("mobileCode")
        private String mobileCode;
    }
}
