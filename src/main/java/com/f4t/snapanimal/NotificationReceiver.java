/*
 * Runs on each alarm broadcast. When the app is not already running, it first points the default
 * Realm at the last used account's file. It then reads the stored access, acquisition and
 * identification times, the count of pending pictures and whether any animal has no photo. For
 * every condition met it calls generateNotifica, which inserts or refreshes one Notifiche row of
 * that type. If any row was written and the last alert is more than six hours old,
 * updateNotification records the new alert time and builds a notification that opens
 * SplashActivity, and onReceive posts it.
 */
package com.f4t.snapanimal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Notifiche;
import com.f4t.snapanimal.model.Picture;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

/**
 * BroadcastReceiver triggered by the alarm. It checks the user's recent activity, records a pending
 * notification entry for every condition that applies and, when a message has to be generated and the
 * last alert is old enough, posts a notification through the NotificationManager.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Set at the start of each onReceive so that updateNotification can build intents and reach
     * system services without taking a parameter.
     */
    private Context context;

    // PRIMARY_CHANNEL is the ID of the NotificationChannel to which our notification will be posted
    public static final String PRIMARY_CHANNEL = "default";

    // NOTIFICATION_ID represents the ID of the notification to build
    private int NOTIFICATION_ID = 103;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.wtf("alarm","onReceive alarm");
        this.context=context;
        // When Constants.running is false, the default Realm configuration is set here from the
        // last used account. With no saved account the receiver returns before any Realm is
        // opened, so nothing is checked or posted.
        if(!Constants.running) {
            Realm.init(context);

            SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
            String lastUsedAccount = prefs.getString(Constants.PREF_LAST_USED_ACCOUNT, "");

            if(lastUsedAccount==null || lastUsedAccount.isEmpty()){
                return;
            }

            // The file is named after the account, so an account "abc" opens "abc.realm".
            Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name(lastUsedAccount+".realm").schemaVersion(5).deleteRealmIfMigrationNeeded().migration(new MyMigration()).build());
        }

        Realm realm = Realm.getDefaultInstance();

        // All times are epoch milliseconds and are compared against System.currentTimeMillis
        // below.
        long lastAlert=Config.getKeyValue(Config.KEY_LAST_ALERT);

        long lastAccess=Config.getKeyValue(Config.KEY_LAST_ACCESS);
        long lastAcquisition=Config.getKeyValue(Config.KEY_LAST_ACQUISITION);
        long lastIdentification=Config.getKeyValue(Config.KEY_LAST_IDENTIFICATION);
        // Any positive count of pending pictures records a notSync entry.
        int notsync=Picture.getPending(realm).size();
        boolean animalsWithoutPhotos=hasAnimalWithoutImages(realm);

        Log.wtf("alarm","lastAccess "+lastAccess);
        Log.wtf("alarm","lastAcquisition "+lastAcquisition);
        Log.wtf("alarm","lastIdentification "+lastIdentification);
        Log.wtf("alarm","pendingCount "+notsync);
        Log.wtf("alarm","hasAnimalWitoutImages "+animalsWithoutPhotos);
        long currentTimeMillis = System.currentTimeMillis();

        // The | does not short-circuit, so every condition met records its entry.
        boolean generateMessage=false;

        // six days
        if(lastAccess+1000*60*60*24*6<currentTimeMillis) {

            // Six days is 518,400,000 ms, which still fits in an int. A last access at time T
            // records an entry once the clock passes T + 518,400,000.
            generateMessage=generateMessage|generateNotifica(realm,Notifiche.lastAccess,currentTimeMillis);
        }

        // A stored value below 1 means no acquisition or identification has been recorded yet.
        if(lastAcquisition<1){
            generateMessage=generateMessage|generateNotifica(realm,Notifiche.noAcquisition,currentTimeMillis);
        }

        if(lastIdentification<1){
            generateMessage=generateMessage|generateNotifica(realm,Notifiche.lastIdentification,currentTimeMillis);
        }

        if(notsync>0){
            generateMessage=generateMessage|generateNotifica(realm,Notifiche.notSync,currentTimeMillis);
        }

        // With lastAcquisition still below 1 this six-day check passes too, so a user with no
        // acquisition gets both a noAcquisition and a lastAcquisition entry.
        if(lastAcquisition+1000*60*60*24*6<currentTimeMillis){
            generateMessage=generateMessage|generateNotifica(realm,Notifiche.lastAcquisition,currentTimeMillis);
        }

        if(animalsWithoutPhotos){
            generateMessage=generateMessage|generateNotifica(realm,Notifiche.noImage,currentTimeMillis);
        }


        // at most one alert every six hours
        if(generateMessage&&lastAlert+1000*60*60*6<currentTimeMillis){
            // Six hours is 21,600,000 ms. With the last alert at T, entries are still recorded at
            // T + 5 h, but nothing is posted until after T + 6 h. updateNotification rewrites
            // KEY_LAST_ALERT, which restarts that window.
            Notification notification = updateNotification();

            final NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id is used, so each new alert replaces the previous notification instead of
            // adding a second one.
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
        // Closes the instance taken from getDefaultInstance; on the early return above none was
        // opened.
        realm.close();
    }

    /**
     * Keeps at most one pending entry per type. An existing entry only has its time moved forward,
     * so repeated alarms never duplicate a type. Returns true: there is something to remind of.
     */
    private boolean generateNotifica(Realm realm,int sezione,long time){
        // A null result means no pending row of this type exists yet, so a new one is created.
        Notifiche last=Notifiche.getPendingByType(realm,sezione);
        Log.wtf("generateNotifica",sezione+" - "+time);
        if(last==null) {
            realm.beginTransaction();
            Notifiche notifiche = new Notifiche();
            notifiche.setSezione(sezione);
            notifiche.setTime(time);
            realm.copyToRealmOrUpdate(notifiche);
            realm.commitTransaction();
        }else{
            // Only the time of the existing row changes. NotificheActivity sorts rows by time
            // descending, so a refreshed entry moves to the top of that list.
            realm.beginTransaction();
            last.setTime(time);
            realm.copyToRealmOrUpdate(last);
            realm.commitTransaction();
        }
        // Always true, so each call made from onReceive turns generateMessage on.
        return true;
    }

    /**
     * Returns at the first animal whose total photo count is 0; with no animals stored it returns
     * false.
     */
    private boolean hasAnimalWithoutImages(Realm realm) {
        RealmResults<Animal> animaliDB = realm.where(Animal.class).findAll();
        for (Animal animal : animaliDB) {
            if (animal.getPhotoCountTotal(realm) == 0){
                return true;
            }
        }
        return false;
    }


    /**
     * Stores the time of the alert and builds the automatic notification that opens the app.
     */
    private Notification updateNotification() {

        // Recorded before building, so the six-hour window checked in onReceive starts from this
        // call.
        Config.setKeyValue(Config.KEY_LAST_ALERT,System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Uses request code 0 and an immutable PendingIntent. The flags above make a tap start
        // SplashActivity in a fresh task that replaces any existing one.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // get the layouts to use in the custom notification
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_sync_expanded);
        RemoteViews notificationLayoutExpanded = new RemoteViews(context.getPackageName(), R.layout.notification_sync_collapsed);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationLayout.setTextViewText(R.id.content_text, "notifica automatica");


        // Build the notification
        Notification notification;
        //  Notifications in Android 8.0+ need a NotificationChannel
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // From API 26 a channel is required. Creating a channel whose id already exists does
            // not add a second one, so repeating this on every alert keeps a single "default"
            // channel.
            NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL,
                    "default",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("default");
            mNotificationManager.createNotificationChannel(channel);
            // The logo is decoded and scaled to 128 x 128 px for the large icon. setOnlyAlertOnce
            // limits sound and vibration to the first post while the notification is still
            // showing.
            notification = new Notification.Builder(context, PRIMARY_CHANNEL)
                    .setContentTitle("notifica automatica")
                    .setContentText("notifica automatica")
                    .setSmallIcon(R.drawable.logo4)
                    .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.logo4), 128, 128, false))
                    .setContentIntent(notificationPendingIntent)
                    .setOnlyAlertOnce(true)
                    .build();

        }else{
            // Before API 26 the builder takes no channel; the content matches the branch above.
            notification = new Notification.Builder(context)
                    .setContentTitle("notifica automatica")
                    .setContentText("notifica automatica")
                    .setSmallIcon(R.drawable.logo4)
                    .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.logo4), 128, 128, false))
                    .setContentIntent(notificationPendingIntent)
                    .setOnlyAlertOnce(true)
                    .build();
        }

        return notification;
    }

}
