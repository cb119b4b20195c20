/*
 * Loads the picture named by the intent from Realm, decodes its file into a bitmap and shows it in
 * a CropView, where a finger drag sets a selection rectangle in view coordinates. On save,
 * getCropRect maps that rectangle into bitmap pixels through the inverse of the image matrix, and
 * the region is cut out and written over the same path as JPEG at quality 90. Every menu item ends
 * the screen, saved or not. The Realm instance lives from construction to onDestroy, so the
 * picture object is only read in between.
 */
package com.f4t.snapanimal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.f4t.snapanimal.model.Picture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a picture: the user drags a rectangle over it and saves, and the cropped image is written
 * back to the picture's own file, so GalleryActivity shows it when it resumes. intent_id carries
 * the picture uuid.
 */
public class CropImageActivity extends AppCompatActivity {

    private final Realm realm = Realm.getDefaultInstance();
    private Picture picture;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        picture = Picture.loadByUuid(realm, getIntent().getStringExtra(Constants.INTENT_ID));
        // One null check covers two cases: a missing picture gives a null bitmap here, and
        // decodeFile also returns null for a file that is absent or not an image.
        bitmap = picture != null ? BitmapFactory.decodeFile(picture.getPath()) : null;
        if (bitmap == null) {
            finish();
            return;
        }
        cropView = new CropView(this);
        cropView.setImageBitmap(bitmap);
        setContentView(cropView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up and any other item skip the save but still reach finish below.
        if (item.getItemId() == R.id.save) {
            save();
        }
        finish();
        return true;
    }

    /**
     * An empty selection leaves the file as it was.
     */
    private void save() {
        RectF crop = cropView.getCropRect();
        // An empty or sub-pixel selection is skipped because createBitmap rejects a zero width or
        // height; for example, a crop from x 10.4 to 10.9 is 0.5 wide and would cast to 0.
        if (crop.width() < 1 || crop.height() < 1) return;
        // The casts truncate, so a crop with left 12.7 and width 100.9 takes the pixels from x 12,
        // 100 wide.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (int) crop.left, (int) crop.top, (int) crop.width(), (int) crop.height());
        // Opening the stream on the picture's own path truncates the old file before the JPEG is
        // written.
        try (FileOutputStream out = new FileOutputStream(picture.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write is only recorded and logged; onOptionsItemSelected still finishes the
            // screen.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(Constants.TAG, e.toString(), e);
        }
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * Shows the picture and the rectangle dragged over it.
     */
    private static class CropView extends ImageView {
        /**
         * Kept unsorted: left/top is where the finger went down and right/bottom follows the
         * finger, so right may be less than left after a drag up or left.
         */
        private final RectF selection = new RectF();
        private final Paint paint = new Paint();

        CropView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.YELLOW);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each new touch starts a zero-size rectangle at the touch point; every other
                // action, move, up or cancel, moves the opposite corner.
                selection.set(event.getX(), event.getY(), event.getX(), event.getY());
            } else {
                selection.right = event.getX();
                selection.bottom = event.getY();
            }
            invalidate();
            // Consuming the event makes the view receive the rest of the gesture's moves.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF shown = new RectF(selection);
            // Sorting a copy lets a drag in any direction draw, while selection keeps its corner
            // order.
            shown.sort();
            canvas.drawRect(shown, paint);
        }

        /**
         * The selection in the bitmap's pixels, kept inside the bitmap.
         */
        RectF getCropRect() {
            RectF crop = new RectF(selection);
            crop.sort();
            Matrix toBitmap = new Matrix();
            // The image matrix maps drawable pixels into the padded content area, so its inverse
            // maps back: with scale 0.5 and no translation, view point 100,50 becomes bitmap point
            // 200,100.
            getImageMatrix().invert(toBitmap);
            // Touch coordinates include the padding, which the image matrix does not, so it is
            // removed before mapping.
            crop.offset(-getPaddingLeft(), -getPaddingTop());
            toBitmap.mapRect(crop);
            // intersect clips the crop to the drawable's bounds; when the two do not overlap it
            // returns false and leaves the rect unchanged, so it is emptied here.
            if (!crop.intersect(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight())) {
                crop.setEmpty();
            }
            return crop;
        }
    }
}
