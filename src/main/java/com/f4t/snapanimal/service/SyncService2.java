/*
 * Refreshes three lookup lists, species, breeds and animal statuses, from the static data
 * endpoint, one after another on the IntentService worker thread. startActionDownloadData queues
 * the single action, and onHandleIntent runs the three downloads in a fixed order. Each download
 * opens and closes its own Realm and sends the language stored in Config, so names are stored in
 * that language. A failure is recorded and logged for that list only and does not stop the next
 * one, and no broadcast is sent when they finish.
 */
package com.f4t.snapanimal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.f4t.snapanimal.Constants;
import com.f4t.snapanimal.model.Breed;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Species;
import com.f4t.snapanimal.model.Status;
import com.f4t.snapanimal.restmodel.StaticDataResponse2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;


import retrofit2.Call;
import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SyncService2 extends IntentService {
    // Constants
    private static final String ACTION_DOWNLOAD_STATIC_DATA = "com.f4t.snapanimal.service.action.DOWNLOAD_LOV";

    /**
     * Starts this service to perform action Fetch Static Data with the given parameters. If
     * the service is already performing a task this action will be queued.
     */
    public static void startActionDownloadData(Context context) {
        Intent intent = new Intent(context, SyncService2.class);
        intent.setAction(ACTION_DOWNLOAD_STATIC_DATA);
        context.startService(intent);
    }

    public SyncService2() {
        super("SyncService2");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Species are loaded before breeds because each breed stores the id of its species.
            if (ACTION_DOWNLOAD_STATIC_DATA.equals(action)) {
                handleActionDownloadDataSpecies();
                handleActionDownloadDataBreeds();
                handleActionDownloadDataAnimalStatus();
            }
        }
    }

    /**
     * Upserts each species by id, each in its own transaction; species missing from the response
     * stay in Realm. Any exception, not just IOException, is caught, so a bad response ends this
     * list while the breed and status downloads still run.
     */
    private void handleActionDownloadDataSpecies() {
        Realm realm = Realm.getDefaultInstance();
        long lang = Config.getKeyValue(Config.KEY_LANGUAGE);
        final RestApi restApi = RestClient.getClientF4T().create(RestApi.class);

        Call<StaticDataResponse2[]> call = restApi.getStaticData2(lang, "animal.Species");
        try {
            Response<StaticDataResponse2[]> response = call.execute();
            if (response.isSuccessful()) {
                final StaticDataResponse2[] results = response.body();
                for (StaticDataResponse2 res : results) {
                    Species s = Species.loadById(realm, res.getId());
                    if (s == null) {
                        s = new Species();
                        s.setId(res.getId());
                    }
                    realm.beginTransaction();
                    s.setName(res.getName());
                    realm.copyToRealmOrUpdate(s);
                    realm.commitTransaction();
                }
                Log.i(Constants.TAG, "end handleActionDownloadDataSpecies");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(Constants.TAG, e.toString(), e);
        }
        realm.close();
    }

    private void handleActionDownloadDataBreeds() {
        Realm realm = Realm.getDefaultInstance();
        long lang = Config.getKeyValue(Config.KEY_LANGUAGE);
        final RestApi restApi = RestClient.getClientF4T().create(RestApi.class);

        // Breeds are requested only when Breed.count returns 0. Otherwise the stored
        // breeds and their names are left as they are.
        if (Breed.count(realm)==0) {
            Call<StaticDataResponse2[]> callBreed = restApi.getStaticData2(lang, "animal.Breed");
            try {
                Response<StaticDataResponse2[]> response = callBreed.execute();
                if (response.isSuccessful()) {
                    final StaticDataResponse2[] resBreed = response.body();
                    for (StaticDataResponse2 res : resBreed) {
                        Breed b = Breed.loadById(realm, res.getId());
                        if (b == null) {
                            b = new Breed();
                            b.setId(res.getId());
                        }
                        realm.beginTransaction();
                        b.setName(res.getName());
                        // Stores the species id given by the server, linking the breed to a
                        // species in the list loaded just before.
                        b.setSpecie(res.getSpecieId());
                        realm.copyToRealmOrUpdate(b);
                        realm.commitTransaction();
                    }
                    Log.i(Constants.TAG, "end handleActionDownloadDataBreeds");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(Constants.TAG, e.toString(), e);
            }
        }
        realm.close();
    }

    private void handleActionDownloadDataAnimalStatus() {
        Realm realm = Realm.getDefaultInstance();
        long lang = Config.getKeyValue(Config.KEY_LANGUAGE);
        final RestApi restApi = RestClient.getClientF4T().create(RestApi.class);

        // Same upsert pattern as the species list, writing Status rows by id; names are replaced
        // with those in the configured language.
        Call<StaticDataResponse2[]> call = restApi.getStaticData2(lang, "animal.AnimalStatus");
        try {
            Response<StaticDataResponse2[]> response = call.execute();
            if (response.isSuccessful()) {
                final StaticDataResponse2[] results = response.body();
                for (StaticDataResponse2 res : results) {
                    Status s = Status.loadById(realm, res.getId());
                    if (s == null) {
                        s = new Status();
                        s.setId(res.getId());
                    }
                    realm.beginTransaction();
                    s.setName(res.getName());
                    realm.copyToRealmOrUpdate(s);
                    realm.commitTransaction();
                }
                Log.i(Constants.TAG, "end handleActionDownloadDataAnimalStatus");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(Constants.TAG, e.toString(), e);
        }
        realm.close();
    }

}
