/*
 * Receives one animal parsed from a server JSON reply and exposes it through read-only getters.
 * The farm id may arrive flat or nested inside a farm object, and getFarmId reconciles the two.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnimalResponse {

    @Expose
    @SerializedName("id")
    private long id;
    /**
     * Here birthDate arrives as a number, unlike the string that AnimalRequest sends.
     */
    @Expose
    @SerializedName("birthDate")
    private long birthdate;
    @Expose
    @SerializedName("animalIdentifier")
    private String animalIdentifier;
    @Expose
    @SerializedName("nationalAnimalIdentifier")
    private String nationalAnimalIdentifier;
    @Expose
    @SerializedName("photoCaption")
    private String photoCaption;
    @Expose
    @SerializedName("photoUrl")
    private String photoUrl;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("updatedOn")
    private long updatedOn;
    /**
     * A boxed Long, so an absent farmId key leaves it null, which getFarmId checks.
     */
    @Expose
    @SerializedName("farmId")
    private Long farmId;
    @Expose
    @SerializedName("sex")
    private String sex;
    @Expose
    @SerializedName("farm")
    private ItemResponse farm;
    /**
     * Filled from the key ofSpecies, although the field is called species.
     */
    @Expose
    @SerializedName("ofSpecies")
    private AnimalSpeciesResponse species;
    @Expose
    @SerializedName("operationMode")
    private String operationMode;
    @Expose
    @SerializedName("breed")
    private ItemResponse breed;

    public long getId() {
        return id;
    }
    public String getName() {
        return name;
    }

    /**
     * Boxes the primitive field, so it never returns null; an absent key reads as 0.
     */
    public Long getBirthDate() {
        return birthdate;
    }

    public String getSex() {
        return sex;
    }

    public String getAnimalIdentifier() {
        return animalIdentifier;
    }

    public String getNationalAnimalIdentifier() {
        return nationalAnimalIdentifier;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public String getPhotoUrl() { return photoUrl; }

    public String getPhotoCaption() { return photoCaption; }

    /**
     * Prefers the flat farmId, then the nested farm's id, else -1. With farmId absent and farm
     * {id: 7} it returns 7; with both absent it returns -1.
     */
    public long getFarmId() {
        return farmId != null ? farmId: (farm != null ? farm.getId() : -1);
    }

    public AnimalSpeciesResponse getSpecies() {
        return species;
    }

    public String getOperationMode() { return operationMode; }

    public ItemResponse getBreed() { return breed; }
}
