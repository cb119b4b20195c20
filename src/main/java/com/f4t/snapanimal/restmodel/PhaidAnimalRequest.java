/*
 * Body for sending an animal record with snake_case JSON keys such as national_id and farm_pk.
 * Callers create it empty and set each value through setters before it is serialized.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhaidAnimalRequest {

        @Expose
        @SerializedName("national_id")
        private String nationalId;

        @Expose
        @SerializedName("number_id")
        private String numberId;

        @Expose
        @SerializedName("name")
        private String name;

        @Expose
        @SerializedName("sex")
        private String sex;

        /**
         * Dates travel as plain strings and no format is checked here, so the caller must supply
         * the form the receiving side expects.
         */
        @Expose
        @SerializedName("born_date")
        private String bornDate;

        @Expose
        @SerializedName("date_posted")
        private String datePosted;

        @Expose
        @SerializedName("country")
        private String country;

        /**
         * Primitive, so an unset farm_pk is still sent, as 0.
         */
        @Expose
        @SerializedName("farm_pk")
        private long farmPk;

        public PhaidAnimalRequest() {
        }

        public void setNationalId(String nationalId) {
                this.nationalId = nationalId;
        }

        public void setNumberId(String numberId) {
                this.numberId = numberId;
        }

        public void setName(String name) {
                this.name = name;
        }

        public void setSex(String sex) {
                this.sex = sex;
        }

        /**
         * The parameter is called birthdate but it fills bornDate, which is written under
         * born_date.
         */
        public void setBornDate(String birthdate) {
                this.bornDate = birthdate;
        }

        public void setDatePosted(String datePosted) {
                this.datePosted = datePosted;
        }

        public void setCountry(String country) {
                this.country = country;
        }

        public void setFarmPk(long farmPk) {
                this.farmPk = farmPk;
        }
}
