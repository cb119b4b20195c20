/*
 * Runs network sync jobs for the app on the IntentService worker thread, one queued intent at a
 * time: uploading one animal, downloading farms, downloading languages, or a full animal sync. The
 * static start methods build an explicit intent carrying an action string, plus a uuid extra for
 * upload, and onHandleIntent dispatches on that action to a handler. Each handler opens its own
 * default Realm instance, makes blocking Retrofit calls, writes the results inside Realm
 * transactions and closes the instance at the end. Completion, errors and the upload limit are
 * reported to the rest of the app through local broadcasts sent by notifica.
 */
package com.f4t.snapanimal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.f4t.snapanimal.Constants;
import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.AnimalImage;
import com.f4t.snapanimal.model.Breed;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Language;
import com.f4t.snapanimal.model.Sex;
import com.f4t.snapanimal.model.Species;
import com.f4t.snapanimal.restmodel.AnimalImageResponse;
import com.f4t.snapanimal.restmodel.AnimalResponse;
import com.f4t.snapanimal.restmodel.FarmResponse;
import com.f4t.snapanimal.restmodel.LanguageResponse;
import com.f4t.snapanimal.restmodel.PhaidFarmRequest;
import com.f4t.snapanimal.restmodel.PhaidFarmResponse;
import com.f4t.snapanimal.restmodel.RestQuery;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class SyncService extends IntentService {
    private static final String TAG = SyncService.class.getSimpleName();

    // Constants
    private static final String ACTION_UPLOAD = "com.f4t.snapanimal.service.action.UPLOAD";
    private static final String ACTION_DOWNLOAD_LANGUAGES = "com.f4t.snapanimal.service.action.DOWNLOAD_LANGUAGES";
    private static final String ACTION_DOWNLOAD_ANIMALS = "com.f4t.snapanimal.service.action.DOWNLOAD_ANIMALS";
    private static final String ACTION_DOWNLOAD_FARMS = "com.f4t.snapanimal.service.action.DOWNLOAD_FARMS";

    /**
     * Extra key for the uuid of the animal to upload; the start method and onHandleIntent both
     * read this constant, so its text only has to stay unique among the extras.
     */
    private static final String EXTRA_UUID = "com.f4t.trade.rest.extra.UUID";
    private static final String EXTRA_ID = "com.f4t.snapanimal.service.extra.ID";

    public SyncService() {
        super("SyncService");
    }

    /**
     * Starts this service to perform action Upload with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionAnimalUpload(Context context, String uuid) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_UUID, uuid);
        // startService queues the intent; IntentService handles intents one after another on a
        // single worker thread, so a sync started during an upload waits until the upload
        // finishes.
        context.startService(intent);
    }

    public static void startActionDownloadAnimals(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_DOWNLOAD_ANIMALS);
        context.startService(intent);
    }

    public static void startActionDownloadlanguages(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_DOWNLOAD_LANGUAGES);
        context.startService(intent);
    }

    public static void startActionDownloadFarms(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_DOWNLOAD_FARMS);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD.equals(action)) {
                final String uuid = intent.getStringExtra(EXTRA_UUID);
                handleActionUploadAnimal(uuid);
            }else if (ACTION_DOWNLOAD_FARMS.equals(action)) {
                handleActionDownloadFarms();
            } else if (ACTION_DOWNLOAD_ANIMALS.equals(action)) {
                handleActionSyncAnimals();
            } else if (ACTION_DOWNLOAD_LANGUAGES.equals(action)) {
                handleActionDownloadLanguages();
                // Sent after the handler returns, whether or not the download succeeded, so
                // listeners learn that it finished, not that it worked.
                notifica(Constants.BROADCAST_ACTION_DONE_DOWNLOAD_LANGUAGES);
            }
        }
    }

    /**
     * Sends an intent carrying only the action through LocalBroadcastManager, so only receivers
     * registered inside this app's process get it.
     */
    private void notifica(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uploads a new animal or sends the update of an existing one, looked up by uuid.
     */
    private void handleActionUploadAnimal(String uuid) {
        // Realm is opened before the uuid check, so each early return below has to close it
        // itself.
        final Realm realm = Realm.getDefaultInstance();
        if (uuid == null || uuid.isEmpty()) {
            realm.close();
            return;
        }
        final Animal animal = Animal.loadByUuid(realm, uuid);
            if (animal == null) {
                realm.close();
                return;
            }
        // An id of 0 is treated as an animal the server has not stored yet, so it is created; any
        // other id sends an update of the existing server record.
        if (animal.getId() == 0) {
            uploadAnimal(realm, animal);
        } else {
            updateAnimal(realm, animal);
        }
        realm.close();
    }


    /**
     * Asks the server for a count by setting the count flag on the query, and returns the first
     * element of the returned array. It returns 0 when the response is not successful, when an
     * IOException is thrown or when the array is empty. The flag is reset to false before
     * returning so the same RestQuery can be reused for a normal query.
     */
    private int queryCount(RestApi restApi, long farmId, RestQuery restQuery) {
        int out=0;
        restQuery.setCount(true);
        Call<Integer[]> call = restApi.queryCount(farmId, restQuery);
        try {
            Response<Integer[]> response = call.execute();
            if (response.isSuccessful()) {
                Integer[] res = response.body();
                if (res.length>0) out = res[0];
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.toString(), e);
        }
        restQuery.setCount(false);
		return out;
	}	
    /**
     * Downloads the animals and their images of every farm, removes local animals
     * no longer on the server and uploads the new local ones.
     */
    private void handleActionSyncAnimals() {
        // Animal lists come through the F4T client; image files further down use a different
        // client.
        final Realm realm = Realm.getDefaultInstance();
        boolean error = false;
        final RestApi restApi = RestClient.getClientF4T().create(RestApi.class);

        // Used to convert the birth date from milliseconds
        Calendar calendar = Calendar.getInstance();

        // Check network is available
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Read once, before any call, and used only to gate the deletion step below; the downloads
        // run whatever it says.
        boolean isNetworkConnected = networkInfo != null && networkInfo.isConnected();

        // Collects every server id seen across all farms; after the loop, local animals with a
        // positive id not in this list are deleted.
        final List<Long> idProcessed = new ArrayList<>();
        for (Farm farm: Farm.getAllFarms(realm)) {
            long farmId = farm.getId();
            // Farms with an id of 0 or below make no call and add no ids.
            if (farmId <= 0)
                continue;

            Call<AnimalResponse[]> call = restApi.myAnimalsByFarm2(farmId);
            try {
                Response<AnimalResponse[]> response = call.execute();
                if (response.isSuccessful()) {
                    final AnimalResponse[] animalResponses = response.body();
                    for (AnimalResponse res : animalResponses) {
                        // The id is recorded before any local change, so the animal is protected
                        // from deletion even when the local copy is the one kept and pushed to the
                        // server.
                        idProcessed.add(res.getId());
                        Animal animal = Animal.loadById(realm, res.getId());
                        // The server copy is written when there is no local copy or the local
                        // timestamp is not newer, so equal timestamps are overwritten too.
                        // Example: local 1000 and server 1000 means the server copy is written;
                        // local 1200 and server 1000 sends the local copy through updateAnimal.
                        if (animal == null || animal.getUpdatedOn() <= res.getUpdatedOn()) {
                            realm.beginTransaction();
                            if (animal == null) {
                                animal = new Animal();
                                animal.setId(res.getId());
                            }
                            animal.setUpdatedOn(res.getUpdatedOn());
                            if (res.getBirthDate() != null) {
                                calendar.setTimeInMillis(res.getBirthDate());
                                animal.setBirthday(calendar.getTime());
                            }
                            // A null sex, species or breed from the server clears the local value,
                            // so a removed reference does not stay behind locally.
                            if (res.getSex() != null)
                                animal.setSex(Sex.loadByCode(realm, res.getSex()));
                            else
                                animal.setSex(null);
                            if (res.getSpecies() != null)
                                animal.setSpecies(Species.loadById(realm, res.getSpecies().getId()));
                            else
                                animal.setSpecies(null);

                            if (res.getBreed() != null)
                                animal.setBreed(Breed.loadById(realm, res.getBreed().getId()));
                            else
                                animal.setBreed(null);

                            // Ties the animal to the farm whose list returned it.
                            animal.setFarm(farm);
                            animal.setName(res.getName());

                            animal.setNationalAnimalId(res.getNationalAnimalIdentifier());

                            animal.setIdNumber(res.getAnimalIdentifier());
                            animal.setItemStatus(Constants.ITEM_STATUS_UPLOADED);


                            animal.setPhotoUrl(res.getPhotoUrl());
                            animal.setPhotoCaption(res.getPhotoCaption());
                            animal.setOperationMode(res.getOperationMode());


                            // Inserts the row, or overwrites the one with the same primary key.
                            realm.copyToRealmOrUpdate(animal);
                            realm.commitTransaction();
                        } else {
                            // Local has been updated, need to send server update
                            updateAnimal(realm, animal);
                        }
                        // Images are fetched for every returned animal, including those whose
                        // local copy was newer and was just sent to the server.
                        Call<AnimalImageResponse[]> call2 = restApi.getAnimalPhotoFile(farmId, res.getId());
                        // Make synchronous call
                        Response<AnimalImageResponse[]> response2 = call2.execute();
                        // Check that there is a image to be downloaded
                        if (response2.isSuccessful()) {
                            final AnimalImageResponse[] resp = response2.body();
                            for (AnimalImageResponse img : resp) {
                                // Image files are fetched through RestClient.getClient(), not the
                                // F4T client used for the lists, and a new API object is built for
                                // each image.
                                final RestApi apiImg = RestClient.getClient().create(RestApi.class);
                                // If the image fetch fails, the record is still written below; a new
                                // one gets this empty string, a known one keeps its image.
                                String imgString = "";
                                Call<ResponseBody> callImg = apiImg.fetchImg(img.getUrl());
                                Response<ResponseBody> responseImg = callImg.execute();
                                if (responseImg.isSuccessful()) {
                                    //fetch and store this string in the img of the img model
                                    ResponseBody rsp = responseImg.body();
                                    byte[] bytes = rsp.bytes();
                                    // The downloaded bytes are stored as Base64 text, because the
                                    // image is kept in a string field of AnimalImage.
                                    imgString = Base64.encodeToString(bytes, Base64.DEFAULT);
                                }
                                realm.beginTransaction();
                                AnimalImage ati = AnimalImage.loadById(realm, img.getId());
                                if (ati == null) {
                                    ati = new AnimalImage();
                                    ati.setId(img.getId());
                                    // Only an image seen for the first time gets toPref set to
                                    // true; images already stored keep their flag.
                                    ati.setToPref(true);
                                }
                                ati.setAnimal(animal);
                                ati.setUrl(img.getUrl());
                                if (responseImg.isSuccessful() || ati.getImg() == null) ati.setImg(imgString);
                                realm.copyToRealmOrUpdate(ati);
                                realm.commitTransaction();
                            }
                        }
                    }
                } else {
                    // The farm's ids are missing from idProcessed: nothing may be deleted.
                    error = true;
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, e.toString(), e);
                error = true; // This stops the downloading of animals from a farm and brings to the next one
            }
        }

        // Deletion runs only if a network was connected at the start and every farm's animals
        // came down.
        if (isNetworkConnected && !error) {
            // All animals have been downloaded. Any old animal to be deleted from
            // database?
            Long[] ids = new Long[idProcessed.size()];
            // toArray fills the presized array, because the Realm in() filter takes a boxed Long
            // array.
            ids = idProcessed.toArray(ids);
            // Only positive ids are candidates, so animals not yet on the server (id 0) survive
            // this step and are sent by uploadNewAnimals below.
            final RealmResults<Animal> animalsToBeDeleted = realm.where(Animal.class).greaterThan("id", 0)
                    .not().in("id", ids).findAll();
            Log.wtf(TAG,idProcessed.toString());

            realm.beginTransaction();
            animalsToBeDeleted.deleteAllFromRealm();
            // Remove also animal with Farm equal null
            realm.where(Animal.class).isNull("farm").findAll().deleteAllFromRealm();
            realm.commitTransaction();
        }

        // Upload the animals created locally
        uploadNewAnimals(realm);
        realm.close();
    }

    /**
     * Uploads each animal returned by Animal.getNewAnimals in turn, each one a blocking call on
     * this worker thread.
     */
    private void uploadNewAnimals(Realm realm) {
        for (Animal animal : Animal.getNewAnimals(realm))
            uploadAnimal(realm, animal);
    }

    /**
     * Delegates the server update to the model, passing the Realm instance that the caller opened.
     */
    private void updateAnimal(Realm realm, Animal animal) {
        Log.wtf("Sync", "updateAnimal");
        animal.updateAnimal(realm);
    }

    private void uploadAnimal(Realm realm, Animal animal) {
        Log.wtf("Sync", "uploadAnimal");
        // A false result from the model upload is broadcast as the limit action; no other outcome
        // of the upload is reported.
        if (!animal.uploadAnimal(realm)) {
            notifica(Constants.BROADCAST_ACTION__LIMIT);
        }
    }

    /**
     * Fetches the user's farms, upserts each one into Realm and links it to a farm record on a
     * second service, creating that record when the lookup is not successful. A successful list
     * broadcasts DONE, then DONE_FARM; a failed response broadcasts only ERROR; an IOException
     * broadcasts ERROR, then DONE_FARM.
     */
    private void handleActionDownloadFarms() {
        Realm realm = Realm.getDefaultInstance();
        final RestApi restApi = RestClient.getClientF4T().create(RestApi.class);
        Call<FarmResponse[]> call = restApi.farms();
        try {
            Response<FarmResponse[]> response = call.execute();
            if (response.isSuccessful()) {
                final FarmResponse[] users = response.body();
                for (FarmResponse res : users) {
                    // Entries without a farm are skipped before a transaction begins.
                    if (res.getFarm() == null)
                        continue;
                    Farm userFarm = Farm.loadById(realm, res.getFarm().getId());
                    // The transaction stays open across the blocking remote calls below, so the
                    // Realm write lock is held while they run.
                    realm.beginTransaction();
                    if (userFarm == null) {

                        userFarm = new Farm();
                        userFarm.setId(res.getFarm().getId());
                    }
                    // Any failure while linking, including an IOException, is logged and
                    // swallowed, so the farm is still saved and keeps whatever phaid id it already
                    // had.
                    try {
                        long userId = Config.getKeyValue(Config.KEY_USER_ID);
                        PhaidFarmRequest farmRequest = new PhaidFarmRequest(res.getFarm().getId(), res.getFarm().getName(),"", true,userId);
                        final RestApi restApiPhaid = RestClient.getClientPhaid().create(RestApi.class);

                        Call<PhaidFarmResponse> callPhaid = restApiPhaid.getfarm(userId,userFarm.getId());
                        Response<PhaidFarmResponse> phaidResponse = callPhaid.execute();

                        // Farm not found: create it
                        if (!phaidResponse.isSuccessful()) {
                            callPhaid = restApiPhaid.createfarm(farmRequest);
                            Response<PhaidFarmResponse> phaidResponse2 = callPhaid.execute();
                            // If the creation also fails, the phaid id is left unchanged.
                            if(phaidResponse2.isSuccessful())
                                userFarm.setPhaidid(phaidResponse2.body().getFarmId());
                        } else {
                            userFarm.setPhaidid(phaidResponse.body().getFarmId());
                        }

                    }catch (Exception e){
                        Log.e(TAG, e.toString(), e);

                    }
                    userFarm.setDefaultFarm(res.getDefaultFlag());
                    userFarm.setLogoUrl(res.getFarm().getLogoUrl());
                    userFarm.setTotaOwnerAnimalCount(res.getTotalAnimals());
                    realm.copyToRealmOrUpdate(userFarm);
                    realm.commitTransaction();
                    // The default farm becomes the last used farm only while none is set (a value
                    // of 0 or below), so a farm the user picked is not replaced; with several
                    // default farms the first one processed wins.
                    if (userFarm.isDefaultFarm() && Config.getLastUsedFarm() <= 0)
                        Config.setLastUsedFarm(userFarm.getId());
                }
                notifica(Constants.BROADCAST_ACTION_DONE);
                notifica(Constants.BROADCAST_ACTION_DONE_FARM);

            }else{
                notifica(Constants.BROADCAST_ACTION_ERROR);
                Log.e(Constants.TAG, "errore connessione");
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(Constants.TAG, e.toString(), e);
            notifica(Constants.BROADCAST_ACTION_ERROR);
            notifica(Constants.BROADCAST_ACTION_DONE_FARM);
        }
        realm.close();
    }

    /**
     * Upserts every language by code in a single transaction; an existing row only gets a new name
     * and keeps its id. A failed response leaves the table untouched, the finally block closes
     * Realm on every path, and onHandleIntent still sends the done broadcast afterwards.
     */
    private void handleActionDownloadLanguages() {
        Realm realm = Realm.getDefaultInstance();
        final RestApi restApi = RestClient.getClientF4T().create(RestApi.class);
        Call<LanguageResponse[]> call = restApi.getLanguages();
        try {
            Response<LanguageResponse[]> response = call.execute();
            if (response.isSuccessful()) {
                final LanguageResponse[] language = response.body();
                realm.beginTransaction();
                for (LanguageResponse res : language) {
                    Language l = Language.loadByCode(realm, res.getCode());
                    if (l == null) {
                        l = new Language(res.getId(), res.getName(), res.getCode());
                    } else {
                        l.setName(res.getName());
                    }
                    realm.copyToRealmOrUpdate(l);
                }
                realm.commitTransaction();
                Log.i(Constants.TAG, "end handleActionDownloadLanguages");
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(Constants.TAG, e.toString(), e);
        } finally {
            realm.close();
        }
    }
}
