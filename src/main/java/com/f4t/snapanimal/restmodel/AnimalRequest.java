/*
 * Carries the body for creating or updating an animal. Callers fill fields through setters, then
 * Gson turns the object into JSON, using each @SerializedName as the key. The status id is not
 * stored flat; it is wrapped in a nested StatusInfo object.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnimalRequest {

    /**
     * The Java field is named birthdate but is written under the key birthDate, as whatever string
     * the caller passes.
     */
    @Expose
    @SerializedName("birthDate")
    private String birthdate;

    @Expose
    @SerializedName("animalIdentifier")
    private String animalIdentifier;

    @Expose
    @SerializedName("nationalAnimalIdentifier")
    private String nationalAnimalIdentifier;

    @Expose
    @SerializedName("ofSpeciesId")
    private long ofSpeciesId;

    /**
     * Starts at 0, so a request whose breed was never set still carries 0 for breedId.
     */
    @Expose
    @SerializedName("breedId")
    private long breedId = 0;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("sex")
    private String sex;

    @Expose
    @SerializedName("statusInfo")
    private StatusInfo statusInfo;

    class StatusInfo {
        @Expose
        @SerializedName("animalStatusId")
        long animalStatusId;

        public StatusInfo(long animalStatusId) {
            this.animalStatusId = animalStatusId;
        }
    }

    public AnimalRequest() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthDate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setAnimalIdentifier(String animalIdentifier) {
        this.animalIdentifier = animalIdentifier;
    }

    public void setNationalAnimalIdentifier(String nationalAnimalIdentifier) {
        this.nationalAnimalIdentifier = nationalAnimalIdentifier;
    }

    public void setBreedId(long breedId) {
        this.breedId = breedId;
    }

    public void setOfSpeciesId(long ofSpeciesId) {
        this.ofSpeciesId = ofSpeciesId;
    }

    /**
     * Builds a new StatusInfo on each call, so the JSON holds statusInfo as an object:
     * setStatusInfo(3) gives {"animalStatusId":3}. A later call replaces the earlier one.
     */
    public void setStatusInfo(long animalStatusId) {
        this.statusInfo = new StatusInfo(animalStatusId);
    }
}
