/*
 * Runs an Android foreground service that uploads a list of pictures from the Realm database one
 * at a time. onStartCommand picks the picture UUIDs, either one given picture, the pending
 * pictures of one animal, or all pending pictures, then shows a progress notification and starts a
 * Sync task. Each Sync task uploads the picture at index counter: it makes REST posts for
 * non-video items, may save a DynamoDB record, and hands the file to S3 through TransferUtility.
 * The transfer listener advances counter and starts a new Sync, so the list is walked as a chain
 * of tasks. The static statusRunning flag, counter, pictures and the byte-progress fields are
 * shared by all these steps, and doStop ends the run.
 */
package com.f4t.snapanimal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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

public class ForegroundSyncService2 extends Service {
    public static final String PRIMARY_CHANNEL = "default";
    private static final String TAG = "ForegroundSyncService2";
    /**
     * Static, so it lasts beyond one service instance; while it is true, further start intents are
     * ignored, and when it is false a pending Sync task stops instead of uploading.
     */
    public static boolean statusRunning = false;
    private int NOTIFICATION_ID = 102;
    /**
     * Index of the next picture to upload; skipped, failed and completed items all advance it, so
     * it also counts items finished.
     */
    int counter = 0;
    /**
     * UUIDs for the current run, replaced only when a start is accepted.
     */
    List<String> pictures;
    /**
     * Byte counts of the transfer in progress; they are reset to 0 between items, so the
     * notification shows "-" until the next transfer reports progress.
     */
    double progressCurrent;
    double progressMax;

    public ForegroundSyncService2() {
    }

    /**
     * Started-only service; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Opened for the selection queries and closed on every return path below.
        Realm realm = Realm.getDefaultInstance();

        // A null intent arrives when the system recreates the sticky service; the run is ended
        // rather than resumed.
        if (intent == null) {
            doStop();
            realm.close();
            return START_STICKY;
        }
        // Any action containing "start" begins a run; any other action, such as "stop" from the
        // notification button, ends it.
        if (intent.getAction().contains("start")) {
            Log.i(TAG, "onStartCommand running: " + statusRunning);
            if (!statusRunning) {
                counter = 0;
                pictures = new ArrayList<>();

                //type == 0 sync all
                int type = intent.getIntExtra(Constants.INTENT_SYNC_ANIMAL, 0);
                String intentid = intent.getStringExtra(Constants.INTENT_ID);
                // Type 0 with a non-empty id uploads just that picture; a non-zero type treats the
                // id as an animal UUID and queues its pending pictures; type 0 without an id
                // queues every pending picture.
                if (intentid != null && !intentid.isEmpty() && type == 0) {
                    pictures.add(intentid);
                } else {
                    if (type != 0) {
                        Animal animal = Animal.loadByUuid(realm, intentid);
                        List<Picture> items = Picture.getPendingByAnimal(realm, animal);
                        for (Picture pic : items) {
                            pictures.add(pic.getUuid());
                            Log.wtf(TAG, pic.getUuid());
                        }
                    } else {
                        List<Picture> items = Picture.getPending(realm);
                        for (Picture pic : items) {
                            pictures.add(pic.getUuid());
                        }
                    }
                }
                Log.wtf(TAG, "handleActionStart size " + pictures.size());
                int size = pictures.size();
                // counter was just reset to 0, so this stops only when nothing was queued.
                if (size == 0 || counter >= size) {
                    doStop();
                    realm.close();
                    return START_STICKY;
                }
                // Set before the task starts so that doInBackground's running check passes.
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
     * Clears the flag, broadcasts done, removes the notification and stops the service; at the end
     * of a run it can be reached from update, doInBackground and onPostExecute, each sending
     * another done broadcast.
     */
    private void doStop() {
        statusRunning = false;
        notifica(Constants.BROADCAST_ACTION_DONE);
        stopForeground(true);
        stopSelf();
    }

    /**
     * An AsyncTask instance can run only once, so every item gets a new Sync.
     */
    private void startUpload() {
        Sync sync = new Sync();
        sync.execute();
    }

    private void notifica(String action) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the list size as max, counter as current and the transfer percentage as progressStep
     * to local receivers.
     */
    private void notifica(String action, int max, int current, long progressStep) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("max", max);
        broadcastIntent.putExtra("current", current);
        broadcastIntent.putExtra("progressStep", progressStep);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Refreshes the notification and broadcasts progress only while running; for example 512 of
     * 2048 bytes gives progress 25.
     */
    private void update() {
        if (statusRunning) {
            Notification notification = updateNotification();
            NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifier.notify(NOTIFICATION_ID, notification);
            long progress = 0;
            if (progressMax > 0) {
                progress = (long) ((progressCurrent / progressMax) * 100);
            }
            notifica(Constants.BROADCAST_ACTION_ITEM_DONE, pictures.size(), counter, progress);
        }

        // Checked even when not running, so the item that reaches the end of the list ends the
        // run.
        if (counter >= pictures.size()) {
            doStop();
        }
    }

    /**
     * Always runs inside a Sync task's doInBackground, so any exception thrown here ends the whole
     * run through Sync's catch.
     */
    private void uploadImage(final String uuid) {
        Realm realm = Realm.getDefaultInstance();
        Log.i(TAG, "uploadImage " + uuid);
        final Picture picture = Picture.loadByUuid(realm, uuid);
        if (picture == null) {
            Log.i(TAG, "Picture null");
        } else if (picture.getPath() == null) {
            Log.i(TAG, "Picture path null");

        }
        // Pattern for createdAt: date, time with milliseconds and a numeric zone offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // An empty path stands in when the picture or its path is missing, so the exists check
        // below sends both cases to the skip branch.
        File file = new File(picture == null || picture.getPath() == null ? "" : picture.getPath());

        // A missing file, or a picture gone or without a path, is skipped without changing its
        // record, so the picture remains in the database.
        if (!file.exists()) {
            Log.i(TAG, "File not exists " + file.getPath());
            // The skip branch returns before any transfer listener exists, so it advances the
            // chain itself: count, reset progress, update, start the next task.
            counter++;
            progressCurrent = 0;
            progressMax = 0;
            realm.close();
            update();
            startUpload();
            return;
        }

        Animal animal = picture.getAnimal();
        // A picture with no animal cannot be filed under an animal, so its file and Realm record
        // are deleted, and the run moves on as in the skip branch.
        if (animal == null) {
            Log.i(TAG, "animal null id " + picture.getAnimal());
            Log.i(TAG, "img " + picture.getPath());
            if (file.exists()) {
                file.delete();
            }

            realm.beginTransaction();
            picture.deleteFromRealm();
            realm.commitTransaction();
            realm.close();

            counter++;
            progressCurrent = 0;
            progressMax = 0;
            update();
            startUpload();
            return;
        }

        // direction codes: 1 left, 3 right, 10 video, anything else front
        String direction = "front";
        // The chosen word goes both into the remote record and into the S3 key path.
        if (picture.getDirection() == Constants.PICTURE_DIRECTION_RIGHT) {
            direction = "right";
        } else if (picture.getDirection() == Constants.PICTURE_DIRECTION_LEFT) {
            direction = "left";
        } else if (picture.getDirection() == Constants.PICTURE_DIRECTION_VIDEO) {
            direction = "video";
        }

        long animalId = animal.getId();
        Log.i(TAG, "uploadImage for animal " + animalId);
        // An id of 0 makes the animal upload first; the id is read again afterwards, and the
        // picture upload continues whether or not uploadAnimal succeeded.
        if (animalId == 0) {
            if (!animal.uploadAnimal(realm)) {
                notifica(Constants.BROADCAST_ACTION__LIMIT);
            }
            animalId = animal.getId();
        }

        // Videos skip both REST posts. These are blocking calls, so the S3 transfer starts only
        // after they return, and their failures are only logged.
        if (picture.getDirection() != Constants.PICTURE_DIRECTION_VIDEO) {
            uploadPhaid(picture);
            if (picture.isToPref())
                uploadF4t(picture);

        }

        long userId = Config.getKeyValue(Config.KEY_USER_ID);

        String user = Config.getKeyStringValue(Config.KEY_USER_USERNAME);
        // An empty string replaces a missing national id.
        String nationalId = animal.getNationalAnimalId() != null ? animal.getNationalAnimalId() : "";

        AmazonManager manager = AmazonManager.getInstance(ForegroundSyncService2.this);
        AmazonDynamoDBClient client = manager.getDynamoDBClient();
        DynamoDBMapper mapper = new DynamoDBMapper(client);

        RemotePicture remotePicture = new RemotePicture();
        remotePicture.setAnimalID(animalId);
        remotePicture.setNationalId(nationalId);
        remotePicture.setAuthor(userId);
        remotePicture.setDirection(direction);
        remotePicture.setCreatedAt(sdf.format(picture.getDate()));
        remotePicture.setLat(picture.getLat());
        remotePicture.setLon(picture.getLon());
        remotePicture.setLocalId(picture.getUuid());

        remotePicture.setAnimalName(animal.getIdentifier());
        remotePicture.setAuthorName(user);
        Farm f = animal.getFarm();
        // With no farm the record gets farm 0 and an empty farm name, while the S3 path uses 0 and
        // "NoName".
        long farm = f != null ? f.getId() : 0;
        remotePicture.setFarm(farm);
        String farmname = "NoName";
        if (f != null && f.getName() != null) {
            remotePicture.setFarmName(f.getName());
            farmname = f.getName();
        } else {
            remotePicture.setFarmName("");
        }

        if (animal.getSpecies() != null) {
            remotePicture.setSpecie(animal.getSpecies().getId());
            remotePicture.setSpecieName(animal.getSpecies().getName());
        }
        Log.wtf(TAG, "PIC " + remotePicture.getAnimalName());
        Log.wtf(TAG, "PIC " + remotePicture.getUid() + " to save -> " + picture.isToSave());
        // The record is saved only for pictures flagged to save; the S3 upload below happens
        // either way.
        if (picture.isToSave())
            mapper.save(remotePicture);

        Log.wtf(TAG, "PIC " + remotePicture.getAnimalName());
        TransferUtility transferUtility = manager.getTransferUtility();

        // Replaced after the record was saved, so the record may keep an empty author name while
        // the key uses "NoName".
        if (user.isEmpty()) user = "NoName";

        String animalname = animal.getIdentifier();
        String path = farm + "_" + farmname;
        // For example farm 12 named "Nord", user "user1", animal "A7", direction "left", id 40 and
        // file "p.jpg" give "12_nord/user1/A7/left/40_A7_p.jpg"; only the farm part is lowercased.
        String filename = path.toLowerCase() + "/" + user + "/" + animalname + "/" + direction + "/" + animalId + "_" + animalname + "_" + file.getName();

        // The key is stored as the picture's uri before the transfer starts, so it is kept even if
        // the upload later fails.
        realm.beginTransaction();

        Log.i(TAG, "uploadImage filename " + filename);
        picture.setUri(filename);

        realm.commitTransaction();
        realm.close();
        // The upload is asynchronous: uploadImage returns once the listener is attached, and the
        // Sync task finishes while the file is still sending.
        TransferObserver transferObserver = transferUtility.upload(Constants.BUCKET_NAME, filename, file);
        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(TAG, "onStateChanged: " + id + ", " + state);
                // Only COMPLETED advances the chain and marks the picture uploaded; other states
                // are only logged.
                if (state == TransferState.COMPLETED) {

                    setUploaded(uuid);

                    Log.i(TAG, "end handleActionUpload");
                    counter++;
                    progressCurrent = 0;
                    progressMax = 0;
                    notifica(Constants.BROADCAST_ACTION_DONE_ITEM);
                    update();
                    startUpload();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent));
                progressCurrent = bytesCurrent;
                progressMax = bytesTotal;
                update();
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "Error during upload: " + id, ex);
                counter++;
                progressCurrent = 0;
                progressMax = 0;
                update();
                startUpload();
            }
        });
        Log.wtf(TAG, "COMPLETATO " + filename + " state " + transferObserver.getState());
    }

    private void upload_log() {
    }

    /**
     * Two steps: an empty RestImage creates the photo entry, the id is read from the Location
     * header, and the file is then posted to that id. The picture's animal and farm must be
     * non-null.
     */
    private void uploadF4t(Picture picture) {
        RestApi service = RestClient.getClientF4T().create(RestApi.class);
        long farmId = picture.getAnimal().getFarm().getId();
        long animalId = picture.getAnimal().getId();

        Call<Void> call = service.postAnimalPhotos(farmId, animalId, new RestImage());
        // imgId stays -1 if the first call throws or is unsuccessful, and no file is sent then.
        long imgId = -1;
        try {
            Response<Void> response = call.execute();
            if (response.isSuccessful()) {
                String location = response.headers().get("location");
                imgId = parseLocation(location);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(Constants.TAG, e.toString(), e);
        }

        if (imgId <= 0) return;
        File file = new File(picture.getPath());

        call = service.postAnimalPhotoFile(farmId, animalId, imgId, RequestBody.create(MediaType.parse("image/*"), file));
        try {
            Response<Void> response = call.execute();
            Log.wtf(TAG, "upload " + response.code());

        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Sends one multipart form with the animal and farm keys, acquisition date, type, coordinates
     * and the file; the response is not inspected, and only an IOException is logged.
     */
    private void uploadPhaid(Picture picture) {

        File file = new File(picture.getPath());

        String tipo = "photo";
        if (picture.getDirection() == Constants.PICTURE_DIRECTION_VIDEO) {
            tipo = "video";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT_DB);
        String data = sdf.format(picture.getDate());
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("animal_pk", "" + picture.getAnimal().getPhaidid());
        builder.addFormDataPart("farm_pk", "" + picture.getAnimal().getFarm().getPhaidid());
        builder.addFormDataPart("acquisition_date", data);
        builder.addFormDataPart("type", tipo);
        builder.addFormDataPart("latitude", picture.getLat() + "");
        builder.addFormDataPart("longitude", picture.getLon() + "");
        builder.addFormDataPart("files", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file));

        MultipartBody requestBody = builder.build();

        RestApi service = RestClient.getClientPhaid().create(RestApi.class);
        Call<Void> call = service.acquisition(requestBody);
        try {
            call.execute();
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Takes the last path segment of the header as the id, for example
     * "/farms/3/animals/8/photos/57" gives 57. A non-numeric segment gives 0.
     */
    private long parseLocation(String location) {
        long id = 0;
        if (location == null || location.isEmpty()) return id;
        String[] data = location.split("/");
        // "/" splits into an empty array because split drops trailing empty strings, so this guard
        // avoids indexing it; the same rule makes "…/57/" still give 57.
        if (data.length == 0) return id;
        String idstring = data[data.length - 1];

        try {
            id = Long.parseLong(idstring);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.toString(), e);
        }

        return id;
    }

    /**
     * Opens its own Realm because the one from uploadImage is already closed when the transfer
     * completes.
     */
    private void setUploaded(String uuid) {
        Realm realm = Realm.getDefaultInstance();
        Picture tempPicture = Picture.loadByUuid(realm, uuid);
        realm.beginTransaction();
        // status 5: upload done
        tempPicture.setStatus(Constants.ITEM_STATUS_UPLOADED);
        realm.copyToRealmOrUpdate(tempPicture);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Rebuilt on every update, so the title and percentage reflect the shared counters at the time
     * of the call.
     */
    private Notification updateNotification() {
        Intent notificationIntent = new Intent(this, SyncActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        // The stop button sends this service an action other than "start", which stops it.
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, ForegroundSyncService2.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);

        // counter counts finished items, so while the first of five is sending the title reads
        // "Upload 0 of 5".
        String title = "Upload " + counter + " of " + pictures.size();

        long progress = 0;
        String process = "-";
        if (progressMax > 0) {
            progress = (long) ((progressCurrent / progressMax) * 100);
            process = progress + "%";
        }
        String percurso = "Progress " + process;

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_sync_expanded);
        RemoteViews smallContentView = new RemoteViews(getPackageName(), R.layout.notification_sync_collapsed);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        contentView.setTextViewText(R.id.content_text, "count: " + counter);

        Notification notification = null;
        // From Android O a notification needs a channel, so the channel is registered before
        // building; older versions use the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel(
                    PRIMARY_CHANNEL,
                    "default",
                    NotificationManager.IMPORTANCE_DEFAULT);

            androidChannel.setDescription("default");

            notificationManager.createNotificationChannel(androidChannel);
            notification = new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                    .setContentTitle(title)
                    .setContentText(percurso)
                    .setSmallIcon(R.drawable.logo4)
                    .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo4), 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .addAction(R.drawable.logo4, "stop", stopIntent)
                    .setOngoing(true)
                    .build();
        } else {
            notification = new Notification.Builder(this).setContentTitle(title)
                    .setContentText(percurso)
                    .setSmallIcon(R.drawable.logo4)
                    .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo4), 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .addAction(R.drawable.logo4, "stop", stopIntent)
                    .setOngoing(true).build();
        }

        return notification;
    }

    /**
     * Each instance handles one item, the one at index counter, or stops the service when the run
     * is no longer active or the list is exhausted.
     */
    private class Sync extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            if (statusRunning && counter < pictures.size()) {
                String uuid = pictures.get(counter);
                try {
                    uploadImage(uuid);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, e.toString(), e);
                    doStop();
                }
                // Returned once uploadImage returns, which is before the S3 transfer has finished.
                return 1;
            }
            doStop();
            return -1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // -1 means the background step already stopped; doStop runs again here on the main
            // thread.
            if (integer < 0)
                doStop();

        }
    }
}
