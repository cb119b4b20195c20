/*
 * Builds the JSON body of an enrollment with three sections: organization, setting and user
 * profile. Each section is built from flat strings by its own setter, which creates fresh nested
 * objects and replaces whatever the section held before. A section whose setter is never called
 * stays null, and Gson's default settings leave it out of the output. The nested types mirror the
 * JSON shape, and the outer setters write their private fields directly.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestSuiteEnrollmentRequest {
    @SerializedName("organization")
    @Expose
    private RestSuiteEnrOrganization organization;

    @SerializedName("setting")
    @Expose
    private RestSuiteEnrSetting setting;

    @SerializedName("userProfile")
    @Expose
    private RestSuiteEnrProfile userProfile;

    public RestSuiteEnrollmentRequest() {
    }

    public RestSuiteEnrProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Builds a new profile each time, so a profile returned earlier by getUserProfile and changed
     * through setId or setAltId no longer belongs to the request. Call this first, then adjust the
     * result of getUserProfile.
     */
    public void setProfile(String email,
                           String firstName,
                           String lastName,
                           String displayName,
                           String addressCountryId,
                           String addressCountryName,
                           String phoneDialCode,
                           String phoneNumber,
                           String userId,
                           String userAltId) {
        RestSuiteEnrProfile profile = new RestSuiteEnrProfile();
        profile.email = email;
        profile.firstName = firstName;
        profile.lastName = lastName;
        // This overwrites the field's default even when displayName is null, so the default only
        // survives on a profile built without this setter.
        profile.displayName = displayName;
        // Puts the country id and name into the output as residentialAddress.country.
        profile.residentialAddress = new RestSuiteEnrAddress1(addressCountryId, addressCountryName);
        // The phone is always created here, so after this call getDialCode and getPhoneNumber
        // return the passed values, even nulls, rather than empty strings.
        profile.phone = new RestSuiteEnrPhone(phoneDialCode, phoneNumber);
        profile.id = userId;
        profile.altId = userAltId;
        userProfile = profile;
    }

    /**
     * Replaces the organization. Its operating address gets only a country, and the other address
     * keys go out as empty strings.
     */
    public void setOrganization(String orgTypeId,
                                String orgName,
                                String orgCountryId,
                                String orgCountryName) {
        RestSuiteEnrOrganization o = new RestSuiteEnrOrganization();
        o.typeId = orgTypeId;
        o.name = orgName;
        o.operatingAddress = new RestSuiteEnrAddress2(orgCountryId, orgCountryName);
        organization = o;
    }

    /**
     * Wraps the country under setting.country.
     */
    public void setSetting(String countryId, String countryName) {
        setting = new RestSuiteEnrSetting(countryId, countryName);
    }



    /**
     * Public so callers can read the profile back. The phone stays private and is reachable only
     * through getDialCode and getPhoneNumber.
     */
    public static class RestSuiteEnrProfile {
        @SerializedName("email")
        @Expose
        private String email;
        @SerializedName("firstName")
        @Expose
        private String firstName;
        @SerializedName("lastName")
        @Expose
        private String lastName;
        @SerializedName("displayName")
        @Expose
        private String displayName = "First Name Last Name"; // leave default
        @SerializedName("residentialAddress")
        @Expose
        private RestSuiteEnrAddress1 residentialAddress;
        @SerializedName("phone")
        @Expose
        private RestSuiteEnrPhone phone;
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("altId")
        @Expose
        private String altId;

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public RestSuiteEnrAddress1 getResidentialAddress() {
            return residentialAddress;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAltId() {
            return altId;
        }

        public void setAltId(String altId) {
            this.altId = altId;
        }

        /**
         * Returns an empty string when no phone was set, but null when a phone exists with a null
         * dial code.
         */
        public String getDialCode() {
            if (phone == null) return "";
            return phone.dialCode;
        }

        public String getPhoneNumber() {
            // Follows the same rule as getDialCode, applied to the number.
            if (phone == null) return "";
            return phone.phoneNumber;
        }

    }

    /**
     * Its fields are written only by setOrganization in the enclosing class, and it has no
     * accessors.
     */
    static class RestSuiteEnrOrganization {
        @SerializedName("typeId")
        @Expose
        private String typeId;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("operatingAddress")
        @Expose
        private RestSuiteEnrAddress2 operatingAddress;
    }

    /**
     * Has the same single country wrapper shape as the residential address.
     */
    static class RestSuiteEnrSetting {
        @SerializedName("country")
        @Expose
        private RestSuiteEnrCountry country;

        public RestSuiteEnrSetting(String id, String defaultName) {
            country = new RestSuiteEnrCountry(id, defaultName);
        }
    }

    static class RestSuiteEnrPhone {
        @SerializedName("dialCode")
        @Expose
        private String dialCode;
        @SerializedName("phoneNumber")
        @Expose
        private String phoneNumber;

        public RestSuiteEnrPhone(String dialCode, String phoneNumber) {
            this.dialCode = dialCode;
            this.phoneNumber = phoneNumber;
        }

        public String getDialCode() {
            return dialCode;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }

    /**
     * Wraps just a country, which the constructor always creates, so getCountry is never null for
     * an address built here.
     */
    public static class RestSuiteEnrAddress1 {
        @SerializedName("country")
        @Expose
        private RestSuiteEnrCountry country;

        public RestSuiteEnrCountry getCountry() {
            return country;
        }

        public RestSuiteEnrAddress1(String id, String defaultName) {
            this.country = new RestSuiteEnrCountry(id, defaultName);
        }
    }

    /**
     * Country reference with an id and a default name, shared by the setting and both address
     * types.
     */
    public static class RestSuiteEnrCountry {
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("defaultName")
        @Expose
        private String defaultName;

        public String getId() {
            return id;
        }

        public String getDefaultName() {
            return defaultName;
        }

        public RestSuiteEnrCountry(String id, String defaultName) {
            this.id = id;
            this.defaultName = defaultName;
        }
    }

    /**
     * Operating address with every line preset to an empty string, so the JSON sends these keys as
     * "" instead of leaving them out. Only the country comes from the constructor.
     */
    static class RestSuiteEnrAddress2 {
        /**
         * Field initializers run before this body even though they are declared below it, so the
         * empty defaults are already in place when the country is set.
         */
        public RestSuiteEnrAddress2(String id2, String name2) {
            this.country = new RestSuiteEnrCountry(id2, name2);
        }
        @SerializedName("addressLine1")
        @Expose
        private String addressLine1 = "";
        @SerializedName("addressLine2")
        @Expose
        private String addressLine2 = "";
        @SerializedName("city")
        @Expose
        private String city = "";
        @SerializedName("province")
        @Expose
        private String province = "";
        @SerializedName("region")
        @Expose
        private String region = "";
        @SerializedName("postalCode")
        @Expose
        private String postalCode = "";
        @SerializedName("poBox")
        @Expose
        private String poBox = "";
        @SerializedName("country")
        @Expose
        private RestSuiteEnrCountry country;
    }
}
