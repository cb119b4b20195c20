/*
 * Uploads queued pictures one at a time while running as a foreground service that shows a
 * progress notification. onStartCommand builds a list of picture uuids from the intent: one
 * picture, the pending pictures of one animal, or every pending picture. It then sets the shared
 * static statusRunning flag, goes foreground and launches a Sync task. Each Sync task passes the
 * picture at index counter to uploadImage. uploadImage skips or deletes the picture, or posts it
 * to REST endpoints, saves a DynamoDB record and starts an S3 transfer whose listener advances
 * counter and starts the next Sync. update refreshes the notification and broadcast after each
 * step and stops the service once counter reaches the list size.
 */
package com.f4t.snapanimal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.f4t.snapanimal.AmazonManager;
import com.f4t.snapanimal.Constants;
import com.f4t.snapanimal.R;
import com.f4t.snapanimal.SyncActivity;
import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.remotedb.RemotePicture;
import com.f4t.snapanimal.restmodel.RestImage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class ForegroundSyncService3 extends Service {

    /**
     * Used both as the id and as the name of the notification channel created on SDK 26 and later.
     */
    public static final String PRIMARY_CHANNEL = "default";

    /**
     * Static, so Sync and the notification code can see whether a run is active; while it is true,
     * a further "start" intent is ignored.
     */
    public static boolean statusRunning = false;
    private static final String TAG = "ForegroundSyncService3";
    private int NOTIFICATION_ID = 102;

    /**
     * Index into pictures of the next one to handle; it goes up once per picture whether that
     * picture was uploaded, skipped, deleted or failed, so it also counts the handled pictures.
     */
    int counter = 0;
    /**
     * Uuids queued for the current run, rebuilt each time a start is accepted.
     */
    List<String> pictures;
    /**
     * Byte counts of the current S3 transfer as reported by onProgressChanged; both are reset to 0
     * between pictures, and a max of 0 shows "Progress -" and a progress step of 0.
     */
    double progressMax;
    double progressCurrent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every return path below closes this instance before returning.
        Realm realm = Realm.getDefaultInstance();

        // A null intent leaves no list to rebuild, so the service just stops.
        if (intent == null) {
            this.doStop();
            realm.close();
            return START_STICKY;
        }

        final String action = intent.getAction();

        // Any action containing "start" begins a run; any other action, such as the "stop" sent by
        // the notification button, ends it.
        if (action.contains("start")) {
            Log.i(TAG, "onStartCommand running: " + statusRunning);
            if (!statusRunning) {
                counter = 0;
                pictures = new ArrayList<String>();
                int animals = intent.getIntExtra(Constants.INTENT_SYNC_ANIMAL, 0);
                String id = intent.getStringExtra(Constants.INTENT_ID);
                // Example: id "abc" with animals 0 queues that single picture; id "abc" with
                // animals 1 treats "abc" as an animal uuid and queues its pending pictures; a null
                // or empty id with animals 0 queues all pending pictures.
                if (id != null && !id.isEmpty() && animals == 0) {
                    pictures.add(id);
                } else {
                    if (animals != 0) {
                        Animal animal = Animal.loadByUuid(realm, id);
                        List<Picture> pictures2 = Picture.getPendingByAnimal(realm, animal);
                        for (final Picture p : pictures2) {
                            pictures.add(p.getUuid());
                            Log.wtf(TAG, p.getUuid());
                        }
                    } else {
                        List<Picture> pictures2 = Picture.getPending(realm);
                        for (final Picture p : pictures2) {
                            pictures.add(p.getUuid());
                        }
                    }
                }
                Log.wtf(TAG, "handleActionStart size " + pictures.size());
                int max = pictures.size();
                // counter is 0 here, so this only catches an empty list, which stops the service
                // without ever going foreground.
                if (max == 0 || counter >= max) {
                    this.doStop();
                    realm.close();
                    return START_STICKY;
                }

                // Must be set before startUpload, because Sync stops the service when the flag is
                // false.
                statusRunning = true;
                startForeground(NOTIFICATION_ID, updateNotification());
                startUpload();
            }
        } else {
            Log.i(TAG, "doStop");
            doStop();
        }

        realm.close();
        return START_STICKY;
    }

    /**
     * Can run more than once per run (from update, from Sync and from onPostExecute); each call
     * repeats the done broadcast and the stop.
     */
    private void doStop() {
        statusRunning = false;
        // spengo il link tra activity e Service per l'aggiornamento
        this.notifica(Constants.BROADCAST_ACTION_DONE);
        this.stopForeground(true);
        this.stopSelf();
    }

    /**
     * A new AsyncTask is created each time because an AsyncTask instance can only be executed
     * once; each finished picture chains the next one by calling this again.
     */
    private void startUpload() {
        Sync sync = new Sync();
        sync.execute();
    }

    private void notifica(final String msg) {
        final Intent aIntent = new Intent();
        aIntent.setAction(msg);
        LocalBroadcastManager.getInstance(ForegroundSyncService3.this).sendBroadcast(aIntent);
    }

    /**
     * Extras: max is the queue size, current is counter, progressStep is the percent of the
     * current transfer from 0 to 100.
     */
    private void notifica(final String msg, int max, int current, long progress) {
        final Intent aIntent = new Intent();
        aIntent.setAction(msg);
        aIntent.putExtra("max", max);
        aIntent.putExtra("current", current);
        aIntent.putExtra("progressStep", progress);
        LocalBroadcastManager.getInstance(ForegroundSyncService3.this).sendBroadcast(aIntent);
    }

    private void update() {
        if (ForegroundSyncService3.statusRunning) {
            Notification notification = updateNotification();
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
            long progressStep = 0;
            if (this.progressMax > 0) {
                // Example: 2500 of 10000 bytes gives 0.25 * 100 = 25.
                progressStep = (long) (this.progressCurrent / progressMax * 100);
            }
            this.notifica(Constants.BROADCAST_ACTION_ITEM_DONE, this.pictures.size(), this.counter, progressStep);
        }

        // Checked even when statusRunning is false, so reaching the end of the list always leads
        // to doStop.
        if (counter >= pictures.size()) {
            this.doStop();
        }
    }

    /**
     * Handle action Upload in the provided background thread with the provided
     * parameters.
     */
    private void uploadImage(final String pictureUuid) {
        final Realm realm = Realm.getDefaultInstance();

        Log.i(TAG, "uploadImage " + pictureUuid);

        Picture picture = Picture.loadByUuid(realm, pictureUuid);

        if (picture == null) {
            Log.i(TAG, "Picture null");
        } else {
            if (picture.getPath() == null) {
                Log.i(TAG, "Picture path null");
            }
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        final String utilityBucket = Constants.BUCKET_NAME;
        File img = new File(picture == null || picture.getPath() == null ? "" : picture.getPath());

        // A missing file, or a picture gone or without a path, is skipped but its Realm record is
        // kept, so it can be queued again by a later run.
        if (!img.exists()) {
            Log.i(TAG, "File not exists " + img.getPath());
            // counter is raised before update so that update's end check and the notification
            // count this picture as handled; startUpload then moves on to the next one.
            counter++;
            progressCurrent = 0;
            progressMax = 0;
            realm.close();
            this.update();

            startUpload();
            return;
        }

        Animal animal = picture.getAnimal();

        // A picture with no animal is removed for good: its file is deleted and its Realm record
        // is removed inside a transaction before the realm is closed.
        if (animal == null) {
            Log.i(TAG, "animal null id " + picture.getAnimal());
            Log.i(TAG, "img " + picture.getPath());

            if (img.exists()) {
                img.delete();
            }

            realm.beginTransaction();
            picture.deleteFromRealm();
            realm.commitTransaction();
            realm.close();

            counter++;
            progressCurrent = 0;
            progressMax = 0;
            this.update();

            // Riprovo la funzione di upload in loop ,quando ho finito mi spengo
            startUpload();
            return;
        }
        // "front" is kept for any direction other than right, left or video.
        String direction = "front";

        // 3 = right, 1 = left, 10 = video
        if (picture.getDirection() == Constants.PICTURE_DIRECTION_RIGHT) {
            direction = "right";
        } else if (picture.getDirection() == Constants.PICTURE_DIRECTION_LEFT) {
            direction = "left";
        } else if (picture.getDirection() == Constants.PICTURE_DIRECTION_VIDEO) {
            direction = "video";
        }


        long animal_id = animal.getId();
        Log.i(TAG, "uploadImage for animal " + animal_id);

        // An id of 0 means the animal is not yet on the server, so uploadAnimal is tried first;
        // when it returns false a limit broadcast is sent and the upload still continues.
        if(animal_id == 0) {
            if (!animal.uploadAnimal(realm)) {
                this.notifica(Constants.BROADCAST_ACTION__LIMIT);
            }
            // The id the upload gave the animal, for the DynamoDB item and the S3 key.
            animal_id = animal.getId();
        }


        // Videos skip both REST posts, and the F4t post is made only when isToPref is set; both
        // calls are synchronous on the Sync background thread.
        if(picture.getDirection() != Constants.PICTURE_DIRECTION_VIDEO){
            uploadPhaid(picture);
            if (picture.isToPref()) {
                uploadF4t(picture);
            }
        }

        AmazonManager manager;

        long userId = Config.getKeyValue(Config.KEY_USER_ID);

        final String userName = Config.getKeyStringValue(Config.KEY_USER_USERNAME);

        final String nation = animal.getNationalAnimalId() != null ? animal.getNationalAnimalId() : "";

        manager = AmazonManager.getInstance(this);
        AmazonDynamoDBClient dynamoDBClient = manager.getDynamoDBClient();
        final DynamoDBMapper dynamoDBMapper = new DynamoDBMapper(dynamoDBClient);

        RemotePicture remotePicture = new RemotePicture();
        remotePicture.setAnimalID(animal_id);
        remotePicture.setNationalId(nation);
        remotePicture.setAuthor(userId);
        remotePicture.setDirection(direction);
        remotePicture.setCreatedAt(sdf.format(picture.getDate()));
        remotePicture.setLat(picture.getLat());
        remotePicture.setLon(picture.getLon());
        remotePicture.setLocalId(picture.getUuid());
        remotePicture.setAnimalName(animal.getIdentifier());
        remotePicture.setAuthorName(userName);
        Farm animalFarm = animal.getFarm();
        // 0 when the animal has no farm.
        long farmId = animalFarm != null ? animalFarm.getId() : 0;
        remotePicture.setFarm(farmId);

        String farm = "NoName";
        if (animalFarm != null && animalFarm.getName() != null) {
            remotePicture.setFarmName(animalFarm.getName());
            farm = animalFarm.getName();
        } else {
            remotePicture.setFarmName("");
        }

        // Example: farm id 7 named "North" gives "7_North", lowercased to "7_north" in the key; an
        // animal with no farm gives "0_NoName".
        farm = farmId + "_" + farm;

        if (animal.getSpecies() != null) {
            remotePicture.setSpecie(animal.getSpecies().getId());
            remotePicture.setSpecieName(animal.getSpecies().getName());
        }

        Log.wtf(TAG, "PIC " + remotePicture.getAnimalName());
        Log.wtf(TAG, "PIC " + remotePicture.getUid() + " to save -> " + picture.isToSave());

        // The DynamoDB record is written only when isToSave is set; the S3 upload below happens
        // either way.
        if(picture.isToSave()){
            dynamoDBMapper.save(remotePicture);
        }

        Log.wtf(TAG, "PIC " + remotePicture.getAnimalName());

        String user = userName;
        if (userName.isEmpty()) {
            user = "NoName";
        }

        // farmid_farmname/user/identifier/direction/animalid_identifier_filename
        String remote = farm.toLowerCase() + "/" + user + "/" + animal.getIdentifier() + "/" + direction + "/" + animal_id + "_" + animal.getIdentifier() + "_" + img.getName();

        // Realm objects can only be changed inside a write transaction, so the S3 key is stored on
        // the picture before the realm is closed.
        realm.beginTransaction();
        // Uri su s3
        Log.i(TAG, "uploadImage filename " + remote);
        picture.setUri(remote);
        realm.commitTransaction();
        realm.close();

        TransferUtility transferUtility = manager.getTransferUtility();

        // The transfer runs asynchronously: uploadImage returns, the Sync task ends with 1, and
        // the listener below carries the chain on.
        TransferObserver observer = transferUtility.upload(
                utilityBucket,
                remote,
                img
        );

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(TAG, "onStateChanged: " + id + ", " + state);

                // Only COMPLETED marks the picture uploaded and moves to the next one; other
                // states are only logged.
                if (state == TransferState.COMPLETED) {
                    setUploaded(pictureUuid);
                    Log.i(TAG, "end handleActionUpload");
                    counter++;
                    progressCurrent = 0;
                    progressMax = 0;
                    ForegroundSyncService3.this.notifica(Constants.BROADCAST_ACTION_DONE_ITEM);
                    ForegroundSyncService3.this.update();
                    startUpload();
                }

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent));
                // Kept for update, which turns them into a percent for the notification and the
                // broadcast.
                progressCurrent = bytesCurrent;
                progressMax = bytesTotal;

                ForegroundSyncService3.this.update();
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "Error during upload: " + id, ex);
                // The picture is not marked uploaded and counter moves past it, so it is not
                // retried in this run.
                counter++;
                ForegroundSyncService3.this.progressCurrent = 0;
                ForegroundSyncService3.this.progressMax = 0;
                ForegroundSyncService3.this.update();
                startUpload();
            }

        });

        Log.wtf(TAG, "COMPLETATO " + remote + " state " + observer.getState());
    }

    /**
     * Two steps: an empty RestImage is posted to create a photo record, then the file is posted
     * under the id read from the Location header.
     */
    private void uploadF4t(Picture pic) {
        RestApi apiService = RestClient.getClientF4T().create(RestApi.class);
        long farmId = pic.getAnimal().getFarm().getId();
        long animalId = pic.getAnimal().getId();
        Call<Void> call = apiService.postAnimalPhotos(farmId, animalId, new RestImage());

        // Stays -1 if the first call throws or is not successful. parseLocation returns 0 when the
        // header is missing or not numeric. No file is sent then.
        long id = -1;
        try {
            Response<Void> response = call.execute();
            if (response.isSuccessful()) {
                String location = response.headers().get("location");
                id = parseLocation(location);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(Constants.TAG, e.toString(), e);
        }
        if (id <= 0) return;
        File img = new File(pic.getPath());
        Call<Void> call2 = apiService.postAnimalPhotoFile(farmId, animalId, id, RequestBody.create(MediaType.parse("image/*"), img));
        try {
            Response<Void> response = call2.execute();
            Log.wtf(TAG, "upload " + response.code());
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Sends one multipart form with the Phaid ids of the animal and farm, the date in
     * DATE_FORMAT_DB, type, coordinates and the file; the response is not checked, and only an
     * IOException is logged.
     */
    private void uploadPhaid(Picture pic) {
        File img = new File(pic.getPath());
        String type = "photo";
        // uploadImage calls this only for non-video pictures, so there the type is always "photo".
        if (pic.getDirection() == Constants.PICTURE_DIRECTION_VIDEO) {
            type = "video";
        }
        final SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT_DB);
        String newData = sdf.format(pic.getDate());
        MultipartBody.Builder mBuilder = new MultipartBody.Builder();
        mBuilder.setType(MultipartBody.FORM);
        mBuilder.addFormDataPart("animal_pk", "" + pic.getAnimal().getPhaidid());
        mBuilder.addFormDataPart("farm_pk", "" + pic.getAnimal().getFarm().getPhaidid());
        mBuilder.addFormDataPart("acquisition_date", newData);
        mBuilder.addFormDataPart("type", type);
        mBuilder.addFormDataPart("latitude", "" + pic.getLat());
        mBuilder.addFormDataPart("longitude", "" + pic.getLon());
        mBuilder.addFormDataPart("files", img.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), img));
        MultipartBody mRequestBody = mBuilder.build();

        RestApi apiService2 = RestClient.getClientPhaid().create(RestApi.class);
        Call<Void> call3 = apiService2.acquisition(mRequestBody);

        try {
            call3.execute();
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Takes the last segment after "/": "photos/42" gives 42, and "photos/42/" also gives 42
     * because split drops trailing empty strings. null, "" or "/" give 0, and "photos/abc" gives 0
     * with the exception recorded.
     */
    private long parseLocation(String location) {
        long id = 0;
        if (location != null && !location.isEmpty()) {
            String[] locations = location.split("/");
            if (locations.length == 0) {
                return id;
            } else {
                String sid = locations[locations.length - 1];
                try {
                    id = Long.parseLong(sid);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, e.toString(), e);
                }
            }
        }
        return id;
    }

    private void setUploaded(String uuid) {
        // Opens its own realm because the one in uploadImage was closed before the transfer
        // started.
        Realm realm = Realm.getDefaultInstance();
        Picture pic = Picture.loadByUuid(realm, uuid);
        realm.beginTransaction();
        pic.setStatus(Constants.ITEM_STATUS_UPLOADED);
        realm.copyToRealmOrUpdate(pic);
        realm.commitTransaction();
        realm.close();
    }

    private Notification updateNotification() {
        Intent notificationIntent = new Intent(this, SyncActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this,
                        0, notificationIntent,
                        PendingIntent.FLAG_MUTABLE);
        // The stop button sends this service an action other than "start", which stops it.
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, ForegroundSyncService3.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);

        // Example: counter 2 with 5 queued gives "Upload 2 of 5".
        String title = "Upload " + counter + " of " + pictures.size();
        String info = "Progress -";

        if (this.progressMax > 0) {
            // Example: 512 of 2048 bytes gives 25, shown as "Progress 25%".
            long percent = (long) (this.progressCurrent / this.progressMax * 100);
            info = "Progress " + percent + "%";
        }


        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.notification_sync_expanded);

        RemoteViews collapsedViews =
                new RemoteViews(this.getPackageName(), R.layout.notification_sync_collapsed);

        final NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        contentView.setTextViewText(R.id.content_text, "count: " + counter);

        // From SDK 26 on a notification channel is required
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel again with an existing id is allowed, so this runs on every
            // update.
            NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL, PRIMARY_CHANNEL, importance);
            notificationChannel.setDescription(PRIMARY_CHANNEL);
            nm.createNotificationChannel(notificationChannel);

            return new Notification.Builder(this.getApplicationContext(), PRIMARY_CHANNEL)
                    .setContentTitle(title)
                    .setContentText(info)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.logo4)
                    .addAction(R.drawable.logo4, "stop", stopIntent)
                    .setLargeIcon(
                            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                                    this.getResources(),
                                    R.drawable.logo4
                            ), 128, 128, false)
                    ).setContentIntent(pendingIntent).build();

        } else {

            // Before SDK 26 the builder takes no channel.
            return new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(info)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.logo4)
                    .addAction(R.drawable.logo4, "stop", stopIntent)
                    .setLargeIcon(
                            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                                    this.getResources(),
                                    R.drawable.logo4
                            ), 128, 128, false)
                    ).setContentIntent(pendingIntent).build();
        }
    }

    private void upload_log() {

    }

    /**
     * doInBackground handles one picture and returns 1, even when uploadImage threw. It returns -1
     * when the run is inactive or the list is done, and onPostExecute then stops the service.
     */
    private class Sync extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            if (ForegroundSyncService3.statusRunning) {
                if (counter < pictures.size()) {
                    String next = pictures.get(counter);

                    try {
                        uploadImage(next);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e(TAG, e.toString(), e);
                        // An unexpected exception ends the whole run, not only the current
                        // picture.
                        ForegroundSyncService3.this.doStop();
                    }

                    return 1;
                } else {
                    ForegroundSyncService3.this.doStop();
                }
            } else {
                ForegroundSyncService3.this.doStop();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result < 0) {
                ForegroundSyncService3.this.doStop();
            }
        }
    }

}
