/*
 * Provides helpers for a guide overlay, an append-only action log kept per farm on external
 * storage, the upload of those logs to an S3 bucket, and a dialog about limited sync. addAction
 * appends a line to log.txt inside a folder named after the last used farm. uploadLog later walks
 * each farm's folder and sends its log through the AmazonManager transfer utility, deleting it
 * after a finished upload. Both find the base directory through getStorageDir, so they look in the
 * same place only while the storage setting and mounted volumes stay the same.
 */
package com.f4t.snapanimal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

public class Utils {
    /**
     * Builds, without showing it, an overlay that highlights the view with the given id and shows
     * the given string resource; its checkbox starts from Config's hide-guide flag and writes it
     * back as soon as it is toggled.
     */
    public static FancyShowCaseView createGuide(final Activity activity, final int text, int view) {
        return new FancyShowCaseView.Builder(activity)
                .focusOn(activity.findViewById(view))
                .customView(R.layout.view_istruzioni, new OnViewInflateListener() {
                    @Override public void onViewInflated(View view) {
                        TextView  text_view = view.findViewById(R.id.title);
                        text_view.setText(text);
                        CheckBox checkGuida = view.findViewById(R.id.checkGuida);
                        checkGuida.setChecked(Config.isHideGuide());
                        checkGuida.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            Config.setHideGuide(isChecked);
                        });
                    }
                }).build();

    }

    public static void addAction(Context mCtx, ArrayList<String> rfids, Realm realm) {
        // Each tag is wrapped in quotes and followed by a comma; for example, [A1, B2] gives
        // "A1","B2", with a trailing comma, and an empty list writes an empty line.
        StringBuilder str = new StringBuilder();
        for(String i: rfids){
            str.append("\"").append(i).append("\",");
        }
        addAction(mCtx, str.toString(), realm);
    }


    private static void addAction(Context applicationContext, String rfids, Realm realm) {
        File storageDir = getStorageDir(applicationContext);
        Farm f = Farm.loadById(realm, Config.getLastUsedFarm());
        // If no farm is stored under the last used id, the default farm is taken and remembered,
        // so later calls write to the same folder.
        if(f == null) {
            f = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(f.getId());
        }
        // The lower-cased farm name is the folder name, so farms whose names differ only in case
        // share one log.
        String folderName = f.getName().toLowerCase();
        File userFolder = new File(storageDir, folderName);
        if(!userFolder.exists()){
            // mkdir creates only this level; the parent album folder is created by
            // getAlbumStorageDir.
            userFolder.mkdir();
        }
        File file = new File(userFolder, "log.txt");
        // The file is opened in append mode, so earlier lines are kept; any failure is recorded in
        // Crashlytics and not thrown.
        try (BufferedWriter bufferedWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file, true)))) {
            bufferedWriter.write(rfids + "\n");
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private static File getStorageDir(Context applicationContext) {
        // Defaults to 1 when unset, which prefers removable storage.
        int shared_use_sd_card = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1);

        File[] savePathList = applicationContext.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);

        File sdCard = null;
        File usbCard = null;

        // Emulated volumes count as sdCard and the others as usbCard; if there are several of a
        // kind, the last one in the array wins.
        for (File filePath : savePathList) {
            if (Environment.isExternalStorageEmulated(filePath)) {
                sdCard = filePath;
            }else {
                usbCard = filePath;
            }
        }
        // Example: with the setting at 1 and a writable removable volume, logs go under that
        // volume; with the setting at 0 they go to the emulated one.
        if(shared_use_sd_card > 0 && usbCard != null && usbCard.canWrite())
            return getAlbumStorageDir(usbCard, Constants.IMAGES_DIR);
        else
            return getAlbumStorageDir(sdCard, Constants.IMAGES_DIR);
    }

    private static File getAlbumStorageDir(File file, String albumName) {
        File file2 = new File(file, albumName);
        // mkdirs also returns false when the directory already exists, so this message is logged
        // on every call after the first.
        if (!file2.mkdirs()) {
            Log.e(Constants.TAG, "Directory not created");
        }
        return file2;
    }

    public static void uploadLog(Context context, Realm realm) {
        RealmResults<Farm> farms = Farm.getAllFarms(realm);

        AmazonManager manager = AmazonManager.getInstance(context);
        String username = Config.getKeyStringValue(Config.KEY_USER_USERNAME);

        for(Farm f: farms){
            File storageDir = getStorageDir(context);
            // Example: farm id 7 named "North" reads north/log.txt and uploads under the key
            // 7_north/log-<username>-<date>.txt.
            String prefix = f.getId() + "_" + f.getName();
            String folderName = f.getName().toLowerCase();
            File userFolder = new File(storageDir, folderName);
            // Farms with no folder or no log yet are skipped without an upload.
            if(!userFolder.exists()){
                continue;
            }
            File file = new File(userFolder, "log.txt");
            if(!file.exists()) {
                continue;
            }

            upload(manager, userFolder, file, prefix, username);
        }
    }

    private static void upload(AmazonManager amazonManager, File userFolder, final File file, String prefix, String username) {
        final Date date = new Date();
        // The same Date value is used for the log name and the upload key.
        File fileToUpload = new File(userFolder, "log-"+date.toString()+".txt");
        String uuid = prefix.toLowerCase() + "/" + "log-" +username + "-"+ date.toString() + ".txt";
        // The length is taken before the upload starts, so the completion check can tell whether
        // addAction appended lines meanwhile.
        final long sent = file.length();
        TransferObserver transferObserver = amazonManager.getTransferUtility().upload(
                Constants.BUCKET_NAME, uuid, file);

        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // The local log is deleted only after a completed upload, and only when no line
                // was added meanwhile (else it goes whole with the next upload). The next
                // addAction then starts a new file.
                if(state == TransferState.COMPLETED && file.length() == sent) {
                    file.delete();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                // On error the local log is kept, so the next uploadLog sends it again.
                Log.e(Utils.class.getSimpleName(), ex.toString(), ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        });
    }

    public static void alertSyncLimited(Context context) {


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.sync_limit_read_only_animal);

        builder.setNegativeButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Writes false under the show-again key with commit, which saves it before the
                // dialog closes.
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);

                mPref.edit().putBoolean(Constants.SHARED_SYNC_LIMITED_SHOW_AGAIN, false).commit();
                dialog.dismiss();

            }
        });

        // OK only closes the dialog and leaves the stored preference unchanged.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
