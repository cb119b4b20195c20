/*
 * Shows the pictures of one animal in a swipeable pager, starting at the picture whose id came in
 * the intent, and lets the user share, edit, delete, inspect or upload the picture on screen.
 * onCreate resolves that picture and its animal through the Realm instance the activity holds, and
 * onResume calls updateList to query the pictures, either all of them or those of one direction,
 * and to rebuild the adapter and indicator. The action handlers read the picture at the pager's
 * current item from the pictures results, so they rely on updateList having run. Starting an
 * upload registers a local receiver that shows a message and unregisters itself when the done
 * broadcast arrives. onDestroy unregisters it as well and closes the realm.
 */
package com.f4t.snapanimal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.service.ForegroundSyncService2;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class GalleryActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private boolean callHappened;
    /**
     * Opened when the activity is constructed and shared by the queries, the delete transaction
     * and Utils.addAction; once onDestroy closes it, pictures and currentAnimal must not be read
     * again.
     */
    private Realm realm = Realm.getDefaultInstance();

    @Override
    public void onDestroy() {
        // An upload still running when the screen goes must not keep it.
        removeBroadcastReceiver();
        realm.close();
        super.onDestroy();
    }

    /**
     * Makes one page per picture, and the page object handed to ViewPager is the inflated view
     * itself, which is why isViewFromObject compares the view with that object.
     */
    private class SlidePagerAdapter extends PagerAdapter {
        private List<Picture> images;
        private LayoutInflater inflater;
        private Context context;

        public SlidePagerAdapter(Context context, List<Picture> images) {
            this.context = context;
            this.images = images;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is not attached here because the inflate call passes false; it is added to
            // the container explicitly below, before being returned as the page key.
            View view = inflater.inflate(R.layout.slide, container, false);
            ImageView imageView = view.findViewById(R.id.image);
            // get bitmap
            Picture picture = images.get(position);
            File file = new File(picture.getPath());
            // NO_CACHE skips Picasso's memory cache, so a file rewritten at the same path, for
            // instance after editing, is read again from disk; fit() sizes the load to the
            // ImageView, and the placeholder shows until the file has loaded.
            Picasso.with(getApplicationContext()).load(file)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .fit().centerInside().placeholder(R.drawable.ic_animal).into(imageView);

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    SlidePagerAdapter adpt;
    ViewPager pager;
    CircleIndicator indicator;

    String pictureId;
    int id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Set Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing or empty id ends the activity before any view is wired; the return keeps the
        // rest of onCreate from running after finish().
        pictureId = getIntent().getStringExtra(Constants.INTENT_ID);
        if(pictureId == null || pictureId.isEmpty()) {
            finish();
            return;
        }
        // Without the extra, every picture of the animal is shown; any other value makes
        // updateList filter by that direction.
        current_direction = getIntent().getIntExtra(Constants.INTENT_CURRENT_DIRECTION, Constants.PICTURE_DIRECTION_ALL);

        Picture picture = Picture.loadByUuid(realm, pictureId);

        // The Realm record for the picture, and the animal it points to, are both required because
        // the pager lists pictures by animal.
        if (picture == null || picture.getAnimal() == null) {
            Log.wtf(Constants.TAG, "no animal selected");
            finish();
            return;
        }
        currentAnimal = picture.getAnimal();

        pager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicator);

        pager.addOnPageChangeListener(this);

        findViewById(R.id.textViewShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file is checked because the Realm record can point to a path that no longer
                // exists; in that case only a snackbar is shown.
                if (pictures == null || pictures.size() == 0) return;
                Picture picture = pictures.get(pager.getCurrentItem());
                File file = new File(picture.getPath());
                if (!file.exists()) {
                    Snackbar.make(findViewById(R.id.container), R.string.file_not_exists, Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The file is exposed through a content URI from this FileProvider authority, and
                // the read-grant flag lets the chosen app open it without file permissions.
                Uri photoURI = FileProvider.getUriForFile(GalleryActivity.this,
                        "com.f4t.snapanimal.provider", file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.label_share)));
            }
        });

        findViewById(R.id.textViewDelete).setOnClickListener(view -> {
            if(pictures == null || pictures.size() == 0) {
                return;
            }
            opendialog();
        });
        findViewById(R.id.textViewEdit).setOnClickListener(view -> {
            Intent editActivity = new Intent(getApplicationContext(), CropImageActivity.class);
            if(pictures == null || pictures.size() == 0) {
                return;
            }
            Picture current = pictures.get(pager.getCurrentItem());
            File file = new File(current.getPath());
            if (!file.exists()) {
                Snackbar.make(findViewById(R.id.container), R.string.file_not_exists, Snackbar.LENGTH_SHORT)
                        .show();
                return;
            }
            // Only the uuid is passed; when the user comes back, onResume rebuilds the list, so
            // edits show up.
            editActivity.putExtra(Constants.INTENT_ID, current.getUuid());
            startActivity(editActivity);
        });

        findViewById(R.id.textViewUpload).setOnClickListener(view -> {
            if(!checkConnection()) {
                Snackbar.make(findViewById(R.id.container), R.string.network_not_connected, Snackbar.LENGTH_SHORT)
                        .show();
                return;
            }
            // The upload needs a network that is connected or connecting and an existing file
            // before anything is sent to the service.
            Picture selected = pictures.get(pager.getCurrentItem());
            File file = new File(selected.getPath());
            if (!file.exists()) {
                Snackbar.make(findViewById(R.id.container), R.string.file_not_exists, Snackbar.LENGTH_SHORT)
                        .show();
                return;
            }
            // status 5: ask for confirmation before uploading again
            if(selected.getStatus() != Constants.ITEM_STATUS_UPLOADED) {
                startUpload(selected.getUuid());
            } else {
                openDialogConfirm(selected.getUuid());
            }
        });

        // receiver
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(Constants.BROADCAST_ACTION_DONE.equals(intent.getAction())) {
                    Snackbar.make(findViewById(R.id.container), R.string.uploading_done,
                            Snackbar.LENGTH_SHORT).show();
                    removeBroadcastReceiver();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menuimage, menu);
        return true;
    }

    /**
     * Returns true for every item, including ids matched by neither case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: // back icon action
                onBackPressed();
                break;
            case R.id.action_info:
                opendialogInfo();
                break;
        }
        return true;
    }

    private void opendialogInfo() {
        if(pictures == null || pictures.size() == 0) {
            return;
        }
        Picture picture = pictures.get(pager.getCurrentItem());
        File file = new File(picture.getPath());
        if (!file.exists()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_info);
        View v = getLayoutInflater().inflate(R.layout.info_image_dialog, null);

        // Integer division floors at each step: 3,500,000 bytes gives 3417 KB, which is over 1024
        // and shows as 3 MB; 800,000 bytes shows as 781 KB, and exactly 1024 KB still shows in KB.
        long size = file.length() / 1024;
        String sSize = size > 1024 ? getString(R.string.info_size, size / 1024 + " MB"):
                getString(R.string.info_size, size + " KB");
        ((TextView) v.findViewById(R.id.size)).setText(sSize);

        // get width and height
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the image header is read, so width and height are known without allocating the
        // bitmap.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), opt);
        int height = opt.outHeight;
        int width = opt.outWidth;
        TextView tvWidth = v.findViewById(R.id.width);
        TextView tvHeight = v.findViewById(R.id.height);
        tvWidth.setText(getString(R.string.info_width, width + " px"));
        tvHeight.setText(getString(R.string.info_height, height + " px"));

        builder.setView(v);

        builder.setPositiveButton(getText(R.string.modal_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        builder.show();
    }

    private void openDialogConfirm(final String uid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
        builder.setTitle(R.string.title_confirm_upload);
        builder.setMessage(R.string.text_confirm_upload);
        builder.setPositiveButton(getText(R.string.modal_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startUpload(uid);
            }
        });

        builder.setNegativeButton(getText(R.string.modal_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.show();
    }

    /**
     * The receiver is registered before the service is started so that the done broadcast sent
     * after the upload reaches this screen; the service gets the action "start" and the picture's
     * uuid.
     */
    private void startUpload(String uid) {
        Intent serviceIntent = new Intent(getApplicationContext(),
                ForegroundSyncService2.class);
        serviceIntent.setAction("start");
        setBroadcastReceiver();
        Snackbar.make(findViewById(R.id.container), R.string.uploading,
                Snackbar.LENGTH_SHORT).show();
        serviceIntent.putExtra(Constants.INTENT_ID, uid);
        this.startService(serviceIntent);
    }

    private BroadcastReceiver receiver;

    private void setBroadcastReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_ACTION_DONE);
        intentFilter.addAction(Constants.BROADCAST_ACTION_ITEM_DONE);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }
    /**
     * Called both from onReceive and from onDestroy; LocalBroadcastManager ignores the unregister
     * call for a receiver that is no longer registered, so the second call does nothing.
     */
    private void removeBroadcastReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(receiver);

    }

    /**
     * A network that is still connecting counts as available; with no active network the result is
     * false.
     */
    private boolean checkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateList();
    }

    int current_direction = Constants.PICTURE_DIRECTION_ALL;

    Animal currentAnimal;
    RealmResults<Picture> pictures;


    /**
     * Each call builds a new query result and a new adapter instead of notifying the old one, so
     * deleted or edited pictures are reflected; the indicator must be rebound to the pager after
     * the adapter changes.
     */
    private void updateList() {
        if(current_direction == Constants.PICTURE_DIRECTION_ALL) {
            pictures = Picture.getByAnimal(realm, currentAnimal);
        } else {
            pictures = Picture.getByAnimalDirection(realm, currentAnimal, current_direction);
        }
        adpt = new SlidePagerAdapter(this, pictures);
        pager.setAdapter(adpt);
        indicator.setViewPager(pager);

        // Moves the pager to the page whose uuid matches pictureId; when nothing matches,
        // including when pictureId is null after a delete, the pager stays on the first page that
        // the new adapter gives it.
        for (int i = 0; i < pictures.size(); i++) {
            if (pictures.get(i).getUuid().equals(pictureId)) pager.setCurrentItem(i);
        }
    }
    /**
     * The steps run in this order: log the action, delete the thumbnail and the image file, delete
     * the Realm record in a write transaction, then rebuild the list and choose a page. The
     * picture object is not read after deleteFromRealm.
     */
    private void removeItem() {
        if(pictures == null || pictures.size() == 0) return;
        Picture picture = pictures.get(pager.getCurrentItem());
        // A failure while building or saving the log entry, for example when the animal has no
        // farm, is sent to Crashlytics and does not stop the delete.
        try {
            ArrayList<String> logMessage = new ArrayList<>();
            logMessage.add("delete file");
            logMessage.add(currentAnimal.getIdentifier());
            logMessage.add(currentAnimal.getFarm().getId()+"_"+ currentAnimal.getFarm().getName());
            logMessage.add(picture.getPath());
            Utils.addAction(getApplicationContext(), logMessage, realm);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        File file = new File(picture.getPath());
        // The thumbnail has the same file name as the image, inside the thumbnails folder of the
        // app's external pictures directory.
        File thumbnailFile = new File(new File(getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                Constants.THUMBNAILS_DIR),file.getName());
        if (thumbnailFile.exists()) thumbnailFile.delete();
        if(file.exists()) file.delete();
        // TODO do we need this pictureId?
        if (picture.getUuid().equals(pictureId)) pictureId = null;
        // Realm writes must happen inside a transaction on this instance.
        realm.beginTransaction();
        picture.deleteFromRealm();
        realm.commitTransaction();
        // The position is read before updateList moves the pager to pictureId's page or to page
        // 0, and is clamped to the new size. With 3 items left and position 3, it moves to 2.
        int position = pager.getCurrentItem();
        updateList();
        int size = pictures.size();
        // With no pictures left the gallery closes instead of showing an empty pager.
        if (size == 0) {
            finish();
        } else if (position >= size) {
            pager.setCurrentItem(position-1);
        } else {
            pager.setCurrentItem(position);
        }
    }

    private void opendialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.title_delete_image));
        builder.setPositiveButton(getText(R.string.modal_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeItem();
            }
        });

        builder.setNegativeButton(getText(R.string.modal_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.show();
    }

    /**
     * mPageEnd is set when the scroll state changes while the last page is selected; selectedIndex
     * tracks the page chosen by onPageSelected.
     */
    private boolean mPageEnd;
    private int selectedIndex;

    /**
     * When the flag is set and the scroll is on the selected page, callHappened becomes true the
     * first time only; in every case the flag is cleared, so each scroll-state change on the last
     * page is used at most once.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mPageEnd && (position == selectedIndex) && !callHappened) {
            mPageEnd = false;
            callHappened = true;
        }else{
            mPageEnd = false;
        }
    }

    public void onPageSelected(int position) {
        selectedIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // adpt is assigned in updateList, which onResume runs before the user can scroll.
        if (selectedIndex == adpt.getCount() - 1) {
            mPageEnd = true;
        }

    }
}
