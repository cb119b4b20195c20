/*
 * Shows how many pictures each farm still has to send, and their total size and missing files,
 * then starts or stops a background upload by sending "start" or "stop" actions to
 * ForegroundSyncService2. update() rebuilds that summary from Realm. A local broadcast receiver,
 * registered only between onResume and onPause, feeds progress and completion back into the
 * progress bars and the start/stop buttons. One Realm instance, opened when the activity is built
 * and closed in onDestroy, serves every query. A reset button, shown only while uploaded pictures
 * exist, deletes those pictures' files and records.
 */
package com.f4t.snapanimal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.service.ForegroundSyncService2;
import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncActivity extends AppCompatActivity {

  private static final String TAG = SyncActivity.class.getSimpleName();
  /**
   * Values for runningStatus; STATUS_STOP is both the starting value and the value every stop path
   * restores.
   */
  private static final int STATUS_STOP = 0;
  private static final int STATUS_UPLOAD_ANIMALS = 1;
  private static final int STATUS_UPLOAD_IMAGES = 2;
  View box1;
  LinearLayout boxAlert;
  LinearLayout boxInfo;
  View box_loading;
  Button start;
  Button stop;
  TextView size_all;
  ProgressBar progressBarAnimals;
  ProgressBar progressBarImages;
  TextView size;
  TextView size2;
  TextView notFound;
  TextView tvLastSync;
  /**
   * Formats the timestamp stored as the last sync time when a run is started.
   */
  SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
  private BroadcastReceiver receiver;
  private int runningStatus = STATUS_STOP;
  /**
   * Progress state fed by broadcasts: percent drives progressBarAnimals and counterImages drives
   * progressBarImages; start and stop both reset all three to 0.
   */
  int counterAnimals = 0;
  int counterImages = 0;
  int percent = 0;
  /**
   * Opened on the thread that builds the activity; every query in this class uses it, so it must
   * stay open until onDestroy.
   */
  private Realm realm = Realm.getDefaultInstance();
  /**
   * Makes the sync-limited alert appear at most once per activity instance, although update() runs
   * many times.
   */
  private boolean showAnimSyncLimit = false;
  TextView logImmagini;
  Button reset;

  @Override public void onDestroy() {
    realm.close();
    super.onDestroy();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sync);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    String tmpLastSync = Config.getKeyStringValue(Constants.SHARED_LAST_SYNC_TIME);
    // A missing or empty stored value is shown as "-".
    if (tmpLastSync == null || tmpLastSync.isEmpty()) {
      tmpLastSync = "-";
    }
    this.tvLastSync = findViewById(R.id.tvLastSync);
    this.tvLastSync.setText(getString(R.string.last_sync, tmpLastSync));
    logImmagini = findViewById(R.id.logImmagini);
    size2 = findViewById(R.id.size2);

    start = findViewById(R.id.start);
    stop = findViewById(R.id.stop);
    box_loading = findViewById(R.id.box_loading);
    box1 = findViewById(R.id.box1);
    size_all = findViewById(R.id.size_all);
    notFound = findViewById(R.id.notFound);
    boxInfo = findViewById(R.id.boxInfo);
    boxAlert = findViewById(R.id.boxAlert);
    progressBarAnimals = findViewById(R.id.progressBarAnimals);
    progressBarImages = findViewById(R.id.progressBarImages);
    size = findViewById(R.id.size);
    reset = findViewById(R.id.reset);
    // Fills the summary before any listener can start a run, so the image bar's maximum is set
    // first.
    update();

    start.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Without a network the click only shows a snackbar and leaves the UI and the stored time
        // untouched.
        if (!checkConnection()) {
          Snackbar.make(findViewById(R.id.container), R.string.network_not_connected, Snackbar.LENGTH_SHORT).show();
          return;
        }
        Utils.uploadLog(SyncActivity.this, realm);
        runningStatus = STATUS_UPLOAD_ANIMALS;
        counterAnimals = 0;
        counterImages = 0;
        percent = 0;
        // The last sync time is stored when the run starts, not when the service reports it is
        // done.
        Config.setKeyStringValue(Constants.SHARED_LAST_SYNC_TIME, df.format(new Date()));
        // nascondo il bottone di start
        start.setVisibility(View.GONE);
        // mostro quello di stop
        stop.setVisibility(View.VISIBLE);

        box_loading.setVisibility(View.VISIBLE);
        box1.setVisibility(View.VISIBLE);

        startUpload();
      }
    });
    stop.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Zeroing the counters before update() makes the bars redraw empty; toStop() then asks the
        // service to stop.
        runningStatus = STATUS_STOP;
        counterImages = 0;
        counterAnimals = 0;
        percent = 0;

        update();
        toStop();
      }
    });

    // Sets the reset button's visibility from the current uploaded-picture count.
    checkCountUploaded();
    reset.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        alertResetImages();
      }
    });
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Start and error actions are matched but need no work here.
        if ((Constants.BROADCAST_ACTION_START.equals(intent.getAction())) || (Constants.BROADCAST_ACTION_ERROR.equals(intent.getAction()))) {
          // start and error need no handling here
        } else if (Constants.BROADCAST_ACTION_DONE.equals(intent.getAction())) {
          stopFromService();
        } else if (Constants.BROADCAST_ACTION__LIMIT.equals(intent.getAction())) {
          boxAlert.setVisibility(View.VISIBLE);
        } else if (Constants.BROADCAST_ACTION_ITEM_DONE.equals(intent.getAction())) {
          int max = intent.getIntExtra("max", 0);
          int current = intent.getIntExtra("current", 0);
          // The long "progressStep" extra is cast to int for the animals bar; "current" is the
          // number of images done, which fits progressBarImages because update() set its maximum
          // to the pending count.
          percent = (int) intent.getLongExtra("progressStep", 0);
          counterImages = current;
          updateCounter();
        }
      }
    };

    // Lets the user recompute the summary on demand.
    findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        update();
      }
    });
  }

  /**
   * Asks for confirmation; only the positive button calls resetImages(), the negative one just
   * closes the dialog.
   */
  private void alertResetImages() {
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.sync_delete_title)).setMessage(getString(R.string.sync_delete_content))
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialog, int which) {
            resetImages();
          }
        }).setNegativeButton(android.R.string.no, null).show();
  }

  /**
   * Sums uploaded pictures over all farms; the reset button is visible only when the sum is at
   * least 1.
   */
  private void checkCountUploaded() {
    RealmResults<Farm> farms = Farm.getAllFarms(realm);
    int count = 0;
    for (Farm farm : farms) {
      count += Picture.getUploadedByFarm(realm, farm).size();
    }
    if (count > 0) {
      this.reset.setVisibility(View.VISIBLE);
    } else {
      this.reset.setVisibility(View.GONE);
    }
  }

  /**
   * Runs one transaction per farm: each picture's file is deleted if it exists, then its record is
   * removed, so a file that is already gone still has its record removed. The final count refresh
   * hides the reset button once nothing uploaded is left.
   */
  private void resetImages() {
    RealmResults<Farm> farms = Farm.getAllFarms(realm);
    for (Farm farm : farms) {
      RealmResults<Picture> pictures = Picture.getUploadedByFarm(realm, farm);
      realm.beginTransaction();
      for (Picture picture : pictures) {
        Log.wtf("uploaded", farm.getName() + " -> " + picture.getPath());
        File dele = new File(picture.getPath());
        if (dele.exists()) {
          dele.delete();
        }
        picture.deleteFromRealm();
      }
      realm.commitTransaction();
    }
    checkCountUploaded();
  }

  /**
   * No active network gives null and so false; a network that is still connecting counts as
   * connected.
   */
  private boolean checkConnection() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnectedOrConnecting();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Listens for done, item-done and limit actions; the double-brace form builds an anonymous
    // IntentFilter subclass to add the extra actions.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(Constants.BROADCAST_ACTION_DONE) {{
        addAction(Constants.BROADCAST_ACTION_ITEM_DONE);
        addAction(Constants.BROADCAST_ACTION__LIMIT);
      }});
    // quando ritorno alla attività, faccio un check se il service è in
    // running
    if (ForegroundSyncService2.statusRunning) {
      box_loading.setVisibility(View.VISIBLE);
      box1.setVisibility(View.VISIBLE);
      start.setVisibility(View.GONE);
      stop.setVisibility(View.VISIBLE);
    } else {
      stopFromService();
    }
  }

  @Override public void onPause() {
    // LocalBroadcastManager keeps one instance per application, so the application context reaches
    // the same manager the receiver was registered with.
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    super.onPause();
  }

  /**
   * Returns the UI to idle and refreshes both the reset button and the summary once the service
   * reports it is done, or when it is not running on resume.
   */
  private void stopFromService() {
    runningStatus = STATUS_STOP;
    box_loading.setVisibility(View.GONE);
    box1.setVisibility(View.GONE);
    start.setVisibility(View.VISIBLE);
    stop.setVisibility(View.GONE);
    checkCountUploaded();
    update();
  }

  private void toStop() {
    // Stopping goes through startService with a "stop" action; the service receives it as another
    // start command.
    Intent intent = new Intent(this, ForegroundSyncService2.class);
    intent.setAction("stop");
    this.startService(intent);
    checkCountUploaded();
  }

  private void startUpload() {
    Intent intent = new Intent(this, ForegroundSyncService2.class);
    intent.setAction("start");
    this.startService(intent);
  }

  /**
   * Clears boxInfo and inflates one row for each farm with at least one pending picture in ALL
   * mode, then fills the totals over all pending pictures.
   */
  private void update() {
    RealmResults<Farm> farms = Farm.getAllFarms(realm);
    View item2;
    LayoutInflater i = getLayoutInflater();
    boxInfo.removeAllViews();
    for (Farm farm : farms) {
      RealmResults<Picture> all = Picture.getPendingByFarm(realm, farm, Constants.OperationMode.ALL);
      RealmResults<Picture> read = Picture.getPendingByFarm(realm, farm, Constants.OperationMode.READ);
      // se ce n'è almeno una, faccio il check
      if (read.size() >= 1 && !showAnimSyncLimit && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.SHARED_SYNC_LIMITED_SHOW_AGAIN, true)) {
        showAnimSyncLimit = true;
        Utils.alertSyncLimited(SyncActivity.this);
      }
      int count = all.size();
      if (count > 0) {
        item2 = i.inflate(R.layout.sync_feedback, null);
        TextView contatore = item2.findViewById(R.id.contatore);
        contatore.setText("" + count);
        TextView name = item2.findViewById(R.id.nomeFarm);
        name.setText(farm.getName());
        boxInfo.addView(item2);
      }
    }
    RealmResults<Picture> pending = Picture.getPending(realm);
    size2.setText("" + pending.size());
    progressBarImages.setMax(pending.size());
    long sizeContentImages = 0;
    int notFile = 0;
    for (Picture img : pending) {
      File f = new File(img.getPath());
      // File.length() returns 0 for a missing file, so missing files add nothing to the size and
      // are counted in notFile instead.
      sizeContentImages += f.length();
      if (!f.exists()) {
        notFile++;
      }
    }
    // Integer division truncates: 3,145,728 bytes gives 3072 KB, above 1024, so "3 MB"; 1,048,576
    // bytes gives exactly 1024 KB, not above it, so "1024 KB".
    long sizeKBContentImages = sizeContentImages / 1024;
    if (sizeKBContentImages > 1024) {
      long sizeMB = sizeKBContentImages / 1024;
      this.size.setText(getString(R.string.sync_size, sizeMB + " MB"));
    } else {
      this.size.setText(getString(R.string.sync_size, sizeKBContentImages + " KB"));
    }

    this.size_all.setText(getString(R.string.total, -1));
    if (notFile > 0) {
      notFound.setVisibility(View.VISIBLE);
      notFound.setText(getString(R.string.not_found, notFile));
    } else {
      notFound.setVisibility(View.GONE);
    }

    updateCounter();
  }

  /**
   * Pushes the current progress fields into both bars without recomputing anything.
   */
  private void updateCounter() {
    progressBarAnimals.setProgress(percent);
    progressBarImages.setProgress(counterImages);
  }

  /**
   * Resets only the UI; no stop action is sent, so an upload in progress goes on and onResume
   * shows it again.
   */
  @Override protected void onStop() {
    super.onStop();
    runningStatus = STATUS_STOP;
    box_loading.setVisibility(View.GONE);
    box1.setVisibility(View.GONE);
    start.setVisibility(View.VISIBLE);
    stop.setVisibility(View.GONE);
  }

  /**
   * The up arrow acts as back; true is returned for every item.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
    }
    return true;
  }

}
