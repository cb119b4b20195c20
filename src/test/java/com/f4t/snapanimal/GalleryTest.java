/*
 * Robolectric tests of an animal's gallery: pictures taken through CaptureTest's capture helpers
 * and images put on the records server are opened, swiped, shared, cropped, marked, deleted and
 * uploaded, and the results are checked on screen, in Realm, in the files and at the server.
 * NATIVE graphics let the helpers draw views and JPEGs into real pixels for colour checks. Each
 * test starts from the seeded data and ends in CaptureTest's quit, which clears the camera
 * property and quits the device stored in CaptureTest.device. Sharing is checked by reading the
 * stream the chooser intent carries, uploads by the service intent recorded by Robolectric.
 */
package com.f4t.snapanimal;

import static com.f4t.snapanimal.CaptureTest.assertColour;
import static com.f4t.snapanimal.CaptureTest.framesOf;
import static com.f4t.snapanimal.CaptureTest.lastLine;
import static com.f4t.snapanimal.CaptureTest.pictures;
import static com.f4t.snapanimal.CaptureTest.scene;
import static com.f4t.snapanimal.CaptureTest.toMode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.f4t.snapanimal.model.AnimalImage;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.restmodel.RestImage;
import com.f4t.snapanimal.service.ForegroundSyncService2;
import com.f4t.snapanimal.service.SyncService;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;

import device.Device;

import io.realm.Realm;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import retrofit2.Response;

/**
 * J17: an animal's gallery (GalleryBoxActivity), its pictures (GalleryActivity, CropImageActivity)
 * and its downloaded images (GallerySingleActivity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    private static final String BELLA = "IT021000000001";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheFarmersData() {
        // Restores the seeded server and account data, where CaptureTest only deletes the Realm
        // file.
        Device.fromTheSeed();
    }

    @After
    public void quit() {
        // quit only touches static state, CaptureTest.device and the camera property, so any
        // instance can run it.
        new CaptureTest().quit();
    }

    @Test
    public void thePicturesAreSwipedSharedDeletedAndUploaded() throws IOException {
        Device d = photos(2);
        List<Picture> taken = pictures(BELLA);
        RecyclerView tiles = d.find(R.id.list);
        assertEquals(2, tiles.getAdapter().getItemCount());
        d.settle();
        // settle lets the tile's image load; the middle of the tile then shows the scene's darker
        // square.
        assertColour(0x604020, middle(tiles.getChildAt(1)));
        tiles.getChildAt(1).performClick();
        d.waitForScreen(GalleryActivity.class);
        ViewPager pager = d.find(R.id.pager);
        assertEquals("opens on the picture tapped", 1, pager.getCurrentItem());
        d.settle();
        assertColour(0x604020, middle(pager));
        d.menu(R.id.action_info);
        File second = new File(taken.get(1).getPath());
        // The size is shown in whole KB by integer division: a 150000-byte file reads "146 KB".
        assertTrue(d.texts().containsAll(List.of("Size: " + second.length() / 1024 + " KB", "Width: 2160 px", "Height: 3840 px")));
        d.clickText("Close");

        pager.setCurrentItem(0);
        File first = new File(taken.get(0).getPath());
        d.find(R.id.textViewShare).performClick();
        // Shared bytes must equal the first picture's file byte for byte.
        assertArrayEquals(Files.readAllBytes(first.toPath()), shared());

        // A thumbnail file with the picture's name is created, so the delete must remove it as
        // well as the picture.
        File thumbnail = new File(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "thumbnails"), first.getName());
        thumbnail.getParentFile().mkdirs();
        thumbnail.createNewFile();
        d.click(R.id.textViewDelete);
        d.clickText("OK");
        assertFalse(first.exists() || thumbnail.exists());
        assertEquals(1, pictures(BELLA).size());
        // The delete appends its own log line: action, national id, farm as id_name, path, then a
        // trailing comma.
        assertEquals("\"delete file\",\"" + BELLA + "\",\"1001_Green Valley Farm\",\"" + first.getPath() + "\",",
                lastLine(new File(first.getParentFile().getParentFile().getParentFile(), "log.txt")));

        // upload of this one picture; an uploaded one is asked about first
        d.find(R.id.textViewUpload).performClick();
        // The first press starts ForegroundSyncService2 with the "start" action and the picture's
        // uuid.
        assertUploadStarted(taken.get(1).getUuid());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // With status 5 stored, the next press asks "Upload again?" before starting the service.
        taken.get(1).setStatus(5);
        realm.commitTransaction();
        realm.close();
        d.click(R.id.textViewUpload);
        assertTrue(d.texts().contains("Upload again?"));
        // button1 is the dialog's positive button; idling runs the work posted by the click.
        d.find(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertUploadStarted(taken.get(1).getUuid());

        d.back();
        d.waitForScreen(GalleryBoxActivity.class);
        // Back in the gallery only the picture not deleted remains.
        assertEquals(1, ((RecyclerView) d.find(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void anEditIsCroppedIntoThePicturesFile() throws IOException {
        Device d = photos(1);
        File file = new File(pictures(BELLA).get(0).getPath());
        ((RecyclerView) d.find(R.id.list)).getChildAt(0).performClick();
        d.waitForScreen(GalleryActivity.class);
        d.click(R.id.textViewEdit);
        CropImageActivity crop = d.waitForScreen(CropImageActivity.class);

        // the middle third of the screen, inside the picture's square
        View view = ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        // Drags across the middle third of the view, which falls inside the scene's square.
        drag(view, view.getWidth() / 3f, view.getHeight() / 3f, view.getWidth() * 2 / 3f, view.getHeight() * 2 / 3f);
        d.menu(R.id.save);
        d.waitForScreen(GalleryActivity.class);
        BufferedImage cropped = ImageIO.read(file);
        // Saving writes the crop over the picture's own file, now smaller than the full 2160x3840.
        assertTrue(cropped.getWidth() + "x" + cropped.getHeight(), cropped.getWidth() < 2160 && cropped.getHeight() < 3840);
        // The crop lies inside the square, so even its corner pixel has the square's colour.
        assertColour(0x604020, file, 0, 0);
    }

    @Test
    public void aDownloadedImageIsFavouredSharedAndDeletedAtTheServer() throws IOException {
        Device d = CaptureTest.device = new Device("farmer").launch().signIn();
        RestApi api = RestClient.getClientF4T().create(RestApi.class);
        Response<Void> entry = api.postAnimalPhotos(1001, 3001, new RestImage()).execute();
        String location = entry.headers().get("Location");
        // The new entry's id is the Location header's last path segment, the part after its final
        // slash.
        long photo = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40x30 JPEG, all black since the image is never drawn on.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        api.postAnimalPhotoFile(1001, 3001, photo, RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray())).execute();
        // started again, the app downloads it with the animals
        d.back();
        d.launch();
        d.waitFor("the start screen's title", () -> d.top() instanceof SplashActivity
                && d.find(R.id.textViewSnap).getVisibility() == View.VISIBLE);
        d.home();
        d.clickText("Green Valley Farm");
        d.click(R.id.toList);
        d.clickText(BELLA);
        d.click(R.id.toGallery);
        d.waitForScreen(GalleryBoxActivity.class);
        View tile = ((RecyclerView) d.find(R.id.list)).getChildAt(0);
        ImageView thumbnail = tile.findViewById(R.id.animalImage);
        // The 40x30 image is shown turned a quarter, so the thumbnail is 30 wide.
        assertEquals("a quarter turn, as on the profile", 30, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        tile.performClick();
        d.waitForScreen(GallerySingleActivity.class);

        // The downloaded image starts as a favourite, so tapping pref clears it.
        d.click(R.id.pref);
        assertFalse("the image was a favourite", image(photo).isToPref());
        d.menu(R.id.action_info);
        assertTrue("shown a quarter turn", d.texts().containsAll(List.of("Width: 30 px", "Height: 40 px")));
        d.clickText("Close");
        d.find(R.id.textViewShare).performClick();
        assertTrue(shared().length > 0);

        d.click(R.id.textViewDelete);
        d.clickText("OK");
        d.waitForScreen(GalleryBoxActivity.class);
        assertEquals(0, ((RecyclerView) d.find(R.id.list)).getAdapter().getItemCount());
        // Deleting marks the image toDelete in Realm and drops it from the gallery; the server's
        // copy is removed later, hence the wait for an empty file body.
        assertTrue(image(photo).isToDelete());
        d.waitFor("the delete at the server", () -> {
            try {
                // An empty body means the server no longer has the file.
                return api.getAnimalPhotoFile(1001, 3001).execute().body().length == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        // a file sent from elsewhere that is no picture: there is no size to tell
        String entry2 = api.postAnimalPhotos(1001, 3001, new RestImage()).execute().headers().get("Location");
        long none = Long.parseLong(entry2.substring(entry2.lastIndexOf('/') + 1));
        api.postAnimalPhotoFile(1001, 3001, none, RequestBody.create(MediaType.parse("image/jpeg"), "no picture".getBytes())).execute();
        SyncService.startActionDownloadAnimals(app);
        d.waitFor("the entry", () -> image(none) != null);
        // The single-image screen is opened directly with the image id as a string and the
        // favourite direction.
        d.top().startActivity(new Intent(app, GallerySingleActivity.class).putExtra("intent_id", String.valueOf(none))
                .putExtra("intent_current_direction", Constants.PICTURE_DIRECTION_PREF));
        d.waitForScreen(GallerySingleActivity.class);
        d.menu(R.id.action_info);
        // The file cannot be read as a picture, so no info dialog with a Close button opens.
        assertFalse(d.texts().contains("Close"));
        d.top(GallerySingleActivity.class);
    }

    // ---- helpers ----

    /** Takes pictures of Bella from the front, then opens her gallery from the last one's preview. */
    private static Device photos(int count) throws IOException {
        // Points the camera at a grey scene with a darker square, then takes count shots; none
        // taps a direction, so all go to the left counter.
        System.setProperty("snapanimal.camera.images", scene(0x808080, 0x604020).getPath());
        Device d = framesOf(BELLA);
        toMode(d, "Photo", AcquisitionImageActivity.class);
        for (int i = 1; i <= count; i++) {
            String counter = "Left " + i + "/8";
            d.click(R.id.shotButton);
            d.waitFor(counter, () -> d.text(R.id.textViewLeft).equals(counter));
        }
        // The preview image of the last shot opens the gallery.
        d.click(R.id.previewImage);
        d.waitForScreen(GalleryBoxActivity.class);
        return d;
    }

    /** The bytes of the stream the share chooser was given, read through its content provider. */
    private byte[] shared() throws IOException {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, whose EXTRA_STREAM is the content
        // URI of the shared file.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.f4t.snapanimal.provider", stream.getAuthority());
        // Reads the file through the app's own content provider, as a receiving app would.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            return in.readAllBytes();
        }
    }

    private void assertUploadStarted(String uuid) {
        // getNextStartedService consumes the recorded start, so each call checks a new one.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundSyncService2.class.getName(), service.getComponent().getClassName());
        assertEquals("start", service.getAction());
        assertEquals(uuid, service.getStringExtra("intent_id"));
    }

    private static AnimalImage image(long id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Opens and closes its own Realm instance around the lookup by id; null when no image
            // has that id.
            return AnimalImage.loadById(realm, id);
        } finally {
            realm.close();
        }
    }

    /** The colour in the middle of what the view draws: the photo's square once it has loaded. */
    private static int middle(View view) {
        // Draws the view into a bitmap of its own size and reads the centre pixel.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // A press, a move to the end point 100 ms later and a release 200 ms after the press, all
        // sent straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
