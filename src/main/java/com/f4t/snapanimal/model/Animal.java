/*
 * Stores an animal as a Realm row and syncs it with two REST services, the one from
 * RestClient.getClientF4T() and the one from RestClient.getClientPhaid(). A new instance gets a
 * random uuid as its primary key and is marked modified, and its id stays 0 until uploadAnimal
 * posts it and stores the id taken from the response's location header. uploadAnimal and
 * updateAnimal then call updatePhaidAnimal, which links or creates the matching record on the
 * second service and stores that id in phaidid. Each method writes in its own Realm transaction,
 * so the Realm passed in must not already be in a transaction, and the blocking execute() calls
 * must run off the main thread.
 */
package com.f4t.snapanimal.model;

import android.util.Log;

import com.f4t.snapanimal.Constants;
import com.f4t.snapanimal.restmodel.AnimalRequest;
import com.f4t.snapanimal.restmodel.PhaidAnimalRequest;
import com.f4t.snapanimal.restmodel.PhaidAnimalResponse;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Response;

public class Animal extends RealmObject {

    private Date birthday;

    private Farm farm;

    /**
     * Remote id from the first service, and 0 while the animal has never been accepted there;
     * getNewAnimals, getIdentifier and updateAnimal all branch on 0 versus a positive value.
     */
    @Index
    private long id;

    /**
     * Primary key, so copyToRealmOrUpdate on an unmanaged copy finds and overwrites the stored row
     * with the same uuid instead of adding a second one.
     */
    @PrimaryKey
    @Required
    private String uuid;

    private String idNumber;

    private String nationalAnimalId;

    private String name;

    private Sex sex;

    private Species species;

    private Breed breed;

    private Status status;

    /**
     * getLastAnimal sorts on this value and getLastUpdate takes its maximum.
     */
    private long updatedOn;

    private String photoUrl;

    private String photoCaption;

    private long test;

    private String identifier;

    private String remoteUUid;

    public String getPhotoCaption() {
        return photoCaption;
    }

    public int getPhotoCount(Realm realm) {
        return Picture.getPendingCountByAnimal(realm, this);
    }

    /**
     * Adds the Picture rows for this animal to the AnimalImage rows not flagged toDelete, since
     * AnimalImage.getByAnimal filters those out.
     */
    public int getPhotoCountTotal(Realm realm) {
        return Picture.getByAnimal(realm,this).size() + AnimalImage.getByAnimal(realm,this).size();
    }

    public long getTest() {
        return test;
    }

    public void setTest(long test) {
        this.test = test;
    }

    public void setPhotoCaption(String photoCaption) {
        this.photoCaption = photoCaption;
    }

    private String photoUrlLocal;

    private long photoId;

    private String operationMode;

    /**
     * Realm does not store this flag, so it lives only on this Java object and is lost when the
     * animal is loaded again.
     */
    @Ignore
    private boolean selected;

    /**
     * Id on the second service; 0 means not linked yet, and updatePhaidAnimal then searches or
     * creates instead of updating.
     */
    private long phaidid;

    /**
     * With id 0 this returns one of the animals that have not been uploaded, not a specific
     * animal.
     */
    public static Animal loadById(Realm realm, long id){
        return realm.where(Animal.class).equalTo("id",id)
                .findFirst();
    }

    public static Animal loadByUuid(Realm realm, String uuid){
        // An empty uuid returns null without a query; a null uuid throws on isEmpty().
        if ( uuid.isEmpty() ) return null;
        return realm.where(Animal.class).equalTo("uuid",uuid)
                .findFirst();
    }

    public static Animal loadByNationalId(Realm realm, String nationalId){
        if ( nationalId.isEmpty() ) return null;
        return realm.where(Animal.class).equalTo("nationalAnimalId",nationalId)
                .findFirst();
    }

    /**
     * Follows the farm link by its id and returns the most recently updated animal of that farm,
     * or null if it has none.
     */
    public static Animal getLastAnimal(Realm realm, Farm farm){
        return realm.where(Animal.class).equalTo("farm.id",farm.getId())
                .sort("updatedOn",Sort.DESCENDING)
                .findFirst();
    }

    /**
     * Animals whose id is still 0, that is, those the first service has not yet accepted.
     */
    public static RealmResults<Animal> getNewAnimals(Realm realm){
        return realm.where(Animal.class).equalTo("id",0).findAll();
    }

    /**
     * Returns the first non-empty value among national id, idNumber, name, then "ID n" for a
     * positive id, else the uuid; for example a null national id, an empty idNumber and the name
     * "Bella" give "Bella", and nothing set with id 42 gives "ID 42".
     */
    public String getIdentifier(){
        if ( getNationalAnimalId()!=null && !getNationalAnimalId().isEmpty() ) return getNationalAnimalId();
        if ( getIdNumber()!=null && !getIdNumber().isEmpty() ) return getIdNumber();
        if ( getName()!=null && !getName().isEmpty() ) return getName();
        if ( getId() > 0 ) return "ID "+getId();
        return getUuid();

    }

    /**
     * Sync state, set to Constants.ITEM_STATUS_MODIFIED until a server accepts the animal and then
     * to ITEM_STATUS_UPLOADED.
     */
    private int itemStatus;

    public Farm getFarm() {
        return farm;
    }

    public void setFarm(Farm farm) {
        this.farm = farm;
    }

    public Breed getBreed() {
        return breed;
    }

    public void setBreed(Breed breed) {
        this.breed = breed;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(int itemStatus) {
        this.itemStatus = itemStatus;
    }

    public Animal(){
        super();
        // Each new instance gets a fresh uuid and the modified status, so it counts as pending
        // until a successful upload.
        this.uuid = UUID.randomUUID().toString();
        this.itemStatus = Constants.ITEM_STATUS_MODIFIED;
    }

    /**
     * Opens and closes its own default Realm; with no animals max() gives null, longValue()
     * throws, the exception is swallowed, and the result is 0.
     */
    public static long getLastUpdate(){
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Animal> animals = realm.where(Animal.class)
                .findAll();
        try {
            Number number = animals.max("updatedOn");
            return number.longValue();
        }catch (Exception e){
        } finally {
            realm.close();
        }
        return 0;
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getNationalAnimalId() {
        return nationalAnimalId;
    }

    public void setNationalAnimalId(String nationalAnimalId) {
        this.nationalAnimalId = nationalAnimalId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoUrlLocal() {
        return photoUrlLocal;
    }

    public void setPhotoUrlLocal(String photoUrlLocal) {
        this.photoUrlLocal = photoUrlLocal;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public String getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getPhaidid() {
        return this.phaidid;
    }

    public void setPhaidid(long phaidid) {
        this.phaidid = phaidid;
    }

    /**
     * Returns false only when the server refuses the post; with no farm, a farm whose id is 0, or
     * an IOException it returns true.
     */
    public boolean uploadAnimal(Realm realm){
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT_DB, Locale.ENGLISH);
        boolean upAllGood = true;
        if ( getFarm() == null ) return upAllGood;
        if ( getFarm().getId() > 0) {
            long remoteFarmId = getFarm().getId();
            RestApi service =
                    RestClient.getClientF4T().create(RestApi.class);
            AnimalRequest item = new AnimalRequest();
            if ( getBirthday() != null ) item.setBirthDate( sdf.format( getBirthday() ) );
            if ( getSex() != null ) item.setSex( getSex().getValue() );
            item.setName( getName() );
            item.setAnimalIdentifier( getIdNumber() );
            // A blank national id is sent as null, not as an empty string.
            if ( getNationalAnimalId() != null && !getNationalAnimalId().isEmpty() ) item.setNationalAnimalIdentifier( getNationalAnimalId() );
            else item.setNationalAnimalIdentifier(null);
            if ( getSpecies() != null ) item.setOfSpeciesId( getSpecies().getId() );
            if ( getBreed() != null ) item.setBreedId( getBreed().getId() );
            item.setStatusInfo(1);
            Call<Void> call = service.postAnimal2(remoteFarmId, item);
            try {
                Response<Void> response = call.execute();
                if ( response.isSuccessful() ){
                    // The server answers with no body, so the new remote id is read from the
                    // location header.
                    long remoteAnimalId = Constants.parseLocation(response.headers().get("location"));
                    realm.beginTransaction();
                    setId(remoteAnimalId);
                    setItemStatus(Constants.ITEM_STATUS_UPLOADED);
                    // The setters run inside the transaction, and copyToRealmOrUpdate stores this
                    // animal under its uuid whether or not it was already managed.
                    realm.copyToRealmOrUpdate(this);
                    realm.commitTransaction();
                    // The second service is synced after success and also after a refusal, but not
                    // after an IOException.
                    updatePhaidAnimal(realm);
                }else{
                    updatePhaidAnimal(realm);
                    // Reading the error body can throw IOException, which the catch below handles.
                    Log.wtf("uploadAnimal", response.errorBody().string());
                    upAllGood = false;
                }
            } catch (IOException e) {
                // After an IOException the id and item status stay as they were, so the animal is
                // still found by getNewAnimals.
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("uploadAnimal", e.toString(), e);
            }
        }
        return upAllGood;
    }

    /**
     * Runs only when the farm has a Phaid id. A linked animal is updated. Otherwise an existing
     * record with the same national id is adopted before a new one is created. Errors are logged,
     * not thrown.
     */
    public void updatePhaidAnimal(Realm realm){
        if ( getFarm() != null && getFarm().getPhaidid() > 0) {
            RestApi service =
                    RestClient.getClientPhaid().create(RestApi.class);
            PhaidAnimalRequest item = new PhaidAnimalRequest();
            if ( getSex() != null ) item.setSex( getSex().getValue() );
            // The country is always sent as "Italy".
            item.setCountry("Italy");
            item.setFarmPk( getFarm().getPhaidid() );
            item.setNationalId( getNationalAnimalId() );
            String rfid = getIdNumber();
            // Prefers idNumber as numberId and falls back to the national id; for example an empty
            // idNumber and national id "IT123" send "IT123".
            if ( rfid == null || rfid.isEmpty() ) rfid = getNationalAnimalId();
            item.setNumberId( rfid );
            item.setName( getName() );
            if ( getPhaidid() > 0){
                Call<PhaidAnimalResponse> call = service.updateAnimal( getPhaidid(), item );
                try {
                    // The update response is ignored; only an exception is logged.
                    call.execute();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("updatePhaidAnimal", e.toString(), e);
                }
            }else{
                try {
                    // Searches the second service by national id and adopts the first match, so an
                    // animal already known there is not created twice.
                    Response<PhaidAnimalResponse[]> response = service.getAnimal(getNationalAnimalId()).execute();
                    if ( response.isSuccessful() && response.body().length > 0 ) {
                        realm.beginTransaction();
                        setPhaidid(response.body()[0].getId());
                        realm.copyToRealmOrUpdate(this);
                        realm.commitTransaction();
                    }else {
                        // A refused search or an empty result both lead to creating the animal
                        // under the farm's id on the second service.
                        Call<PhaidAnimalResponse> call = service.createAnimal( getFarm().getPhaidid(), item );
                        Response<PhaidAnimalResponse> responseCall = call.execute();
                        if ( responseCall.isSuccessful() ){
                            PhaidAnimalResponse animalResponse = responseCall.body();
                            realm.beginTransaction();
                            setPhaidid(animalResponse.getId());
                            realm.copyToRealmOrUpdate(this);
                            realm.commitTransaction();
                        }
                    }
                } catch (Exception e) {
                    // phaidid stays 0 after a failure, so a later updateAnimal call tries the link
                    // again.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("updatePhaidAnimal", e.toString(), e);
                }
            }

        }
    }

    /**
     * Runs only for an animal that already has a remote id and a farm with a remote id; new
     * animals go through uploadAnimal.
     */
    public void updateAnimal(Realm realm) {
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT_DB, Locale.ENGLISH);
        if ( getId() > 0 ) {
            if ( getFarm() == null ) return;
            if ( getFarm().getId() > 0) {
                long remoteFarmId = getFarm().getId();
                RestApi service =
                        RestClient.getClientF4T().create(RestApi.class);
                AnimalRequest item = new AnimalRequest();
                if ( getBirthday() != null ) item.setBirthDate( sdf.format( getBirthday() ) );
                if ( getSex() != null ) item.setSex( getSex().getValue() );
                item.setName( getName() );
                item.setAnimalIdentifier( getIdNumber() );
                if ( getNationalAnimalId() != null && !getNationalAnimalId().isEmpty() ) item.setNationalAnimalIdentifier( getNationalAnimalId() );
                else item.setNationalAnimalIdentifier(null);
                // Unlike uploadAnimal, species and breed ids of 0 are left out of the request.
                if ( getSpecies() != null && getSpecies().getId() != 0 ) item.setOfSpeciesId( getSpecies().getId() );
                if ( getBreed() != null && getBreed().getId() != 0 ) item.setBreedId( getBreed().getId() );
                Call<Void> call = service.putAnimal2( remoteFarmId, getId(), item);
                try {
                    Response<Void> response = call.execute();
                    if ( response.isSuccessful() ){
                        realm.beginTransaction();
                        setItemStatus(Constants.ITEM_STATUS_UPLOADED);
                        realm.copyToRealmOrUpdate(this);
                        realm.commitTransaction();
                    } else{
                        // A refused update leaves the animal modified, to be sent again.
                        Log.i("updateAnimal", "Not updated item Group "+getId());
                        realm.beginTransaction();
                        setItemStatus(Constants.ITEM_STATUS_MODIFIED);
                        realm.copyToRealmOrUpdate(this);
                        realm.commitTransaction();
                    }
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // After an IOException the item status is left as it was.
                    Log.e("updateAnimal", e.toString(), e);
                }
                // The link to the second service is attempted whenever it is still missing,
                // whatever the outcome of the put above.
                if ( getPhaidid() == 0 ){
                    updatePhaidAnimal(realm);
                }
            }
        }

    }
}
