/*
 * Exercises the scan flow from Home: capturing ScanPictures in frame, photo and video modes,
 * choosing among them on ScanActivity, and acting on the identification results. Each test starts
 * from Device.fromTheSeed. The helpers share one Device and a default Realm opened in signedIn;
 * identify calls signedIn lazily, so the matching test can sign in and seed uploads first. Scans
 * are read back from Realm by status, sorted by date, and their JPEGs from the tempScanImages
 * folder under the public documents directory. Every scan screen raises a Play services notice,
 * which the steps close before going on.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.model.ScanPicture;
import com.f4t.snapanimal.service.ForegroundSyncService2;

import device.Device;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * J18 scan capture, J19 scan selection, J20 identification result: from Home's scan button, the
 * camera facing image files the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {

    /**
     * System property naming the image files, joined by the path separator, that the camera
     * serves. It is cleared around every test so one test's images never reach the next.
     */
    private static final String CAMERA_IMAGES = "snapanimal.camera.images";
    private final Application app = RuntimeEnvironment.getApplication();
    private Device d;
    private Realm realm;

    /** Server and account database as seeded, before and after. */
    @Before
    @After
    public void fromTheSeed() {
        // realm is null in the Before call, since JUnit makes a new instance per test. In the
        // After call it closes the realm that signedIn opened.
        if (realm != null) realm.close();
        System.clearProperty(CAMERA_IMAGES);
        Device.fromTheSeed();
    }

    @Test
    public void framesPhotosAndVideoFramesBecomeScanPictures() {
        ScanFrameActivity frames = identify();
        d.click(R.id.previewImage); // nothing taken yet
        assertSame(frames, d.top());

        d.click(R.id.shotButton);
        // as the detector hands them over while recording: one frame in ten is kept
        for (int i = 0; i <= 10; i++) {
            frames.notifica(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        }
        d.click(R.id.shotButton);
        assertEquals(2, ((RecyclerView) d.find(R.id.out2)).getAdapter().getItemCount());
        d.click(R.id.accept);
        List<ScanPicture> taken = scans();
        assertEquals(2, taken.size());
        // Frames accepted from one recording share a shot id, while the later photo gets a
        // different one.
        assertEquals(taken.get(0).getShotId(), taken.get(1).getShotId());
        d.click(R.id.shotButton);
        // A second recording of ten frames (i from 11 to 20) is discarded, so its strip empties
        // and the stored count stays at two.
        for (int i = 11; i <= 20; i++) {
            frames.notifica(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        }
        d.click(R.id.shotButton);
        d.click(R.id.discard);
        assertEquals(0, ((RecyclerView) d.find(R.id.out2)).getAdapter().getItemCount());
        assertEquals(2, scans().size());

        toMode("Photo", ScanImageActivity.class);
        d.click(R.id.shotButton);
        d.waitFor("the photo", () -> scans().size() == 3);
        // scans() sorts by date, so index 2 is the photo just taken.
        assertNotEquals(taken.get(0).getShotId(), scans().get(2).getShotId());

        toMode("Video", ScanVideoActivity.class);
        d.click(R.id.videoButton);
        // Advances the main looper's clock 2.5 seconds between start and stop. At three frames a
        // second that is about seven or eight frames, and the check allows 7 to 9 for timing at
        // the edges.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        d.click(R.id.videoButton);
        d.waitFor("the video's frames", () -> scans().size() > 3);
        int frameCount = scans().size() - 3;
        assertTrue(frameCount + " frames", frameCount >= 7 && frameCount <= 9); // 2.5 s at 3 per second
        for (ScanPicture scan : scans()) {
            assertEquals(ScanPicture.STATUS_TAKEN, scan.getStatus());
            assertTrue(file(scan).length() > 0);
        }

        d.click(R.id.previewImage);
        d.waitForScreen(ScanActivity.class);
        // The selection screen lists every TAKEN scan: the three earlier ones plus the video's
        // frames.
        assertEquals(3 + frameCount, cells().getAdapter().getItemCount());
    }

    @Test
    public void identifyKeepsOnlyTheSelectedPictures() {
        identify();
        toMode("Photo", ScanImageActivity.class);
        for (int i = 1; i <= 3; i++) {
            d.click(R.id.shotButton);
            int n = i;
            d.waitFor("photo " + i, () -> scans().size() == n);
        }
        List<ScanPicture> taken = scans();
        d.click(R.id.previewImage);
        d.waitForScreen(ScanActivity.class);
        // Clicks toggle the cell's mark: cell 0 on, cell 1 on, cell 0 off. That leaves only cell 1
        // with the check drawable, which mark reads back as a resource id.
        cell(0).performClick();
        cell(1).performClick();
        cell(0).performClick(); // changed her mind
        d.settle();
        assertEquals(R.drawable.bg_transparent, mark(cell(0)));
        assertEquals(R.drawable.ic_check, mark(cell(1)));

        // the farmer has since taken the location away from the app: it identifies all the same
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location denied, identification still goes ahead. Only the selected picture's file
        // stays in tempScanImages, no scan is left TAKEN, and the selected one ends NOT_IDENTIFIED
        // once the answer arrives.
        d.click(R.id.identifica);
        d.waitForScreen(ScanResultActivity.class);
        assertEquals(Arrays.asList(taken.get(1).getUuid() + ".jpg"), Arrays.asList(tempScanImages().list()));
        d.waitFor("the answer", () -> scans(ScanPicture.STATUS_NOT_IDENTIFIED).size() == 1);
        assertEquals(0, scans().size());
        d.back();
        d.waitForScreen(ScanActivity.class);
        assertEquals(0, cells().getAdapter().getItemCount());

        // with nothing selected every pending picture is dropped and nothing is identified
        d.back();
        d.waitForScreen(ScanImageActivity.class);
        d.click(R.id.shotButton);
        d.waitFor("the photo", () -> scans().size() == 1);
        d.click(R.id.previewImage);
        d.waitForScreen(ScanActivity.class);
        // Pressing identify with no cell selected keeps ScanActivity on top. The pending photo,
        // its cell and its file are all gone.
        d.click(R.id.identifica);
        d.settle();
        assertSame(ScanActivity.class, d.top().getClass());
        assertEquals(0, scans().size());
        assertEquals(0, cells().getAdapter().getItemCount());
        assertEquals(0, tempScanImages().list().length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScanIsMatchedToTheAnimalItShowsNearestFirst() throws IOException {
        // Two 60x60 scenes with different field and square colours. Only bella's square has every
        // channel above 0xD0, which whiteInTheMiddle later tells apart.
        File bella = scene(0x8B4513, 0xF0F0F0), rosa = scene(0x207020, 0x101010);
        signedIn();
        // Each scene is uploaded as a picture of animal 3001 or 3002 before the camera property is
        // set, so the vision server holds one known picture per animal.
        acquire(3001, bella);
        acquire(3002, rosa);
        // The camera serves bella's file, then rosa's, so the next two shots are those scenes in
        // that order.
        System.setProperty(CAMERA_IMAGES, bella.getPath() + File.pathSeparator + rosa.getPath());

        identify();
        toMode("Photo", ScanImageActivity.class);
        d.click(R.id.shotButton);
        d.click(R.id.shotButton);
        d.waitFor("two photos", () -> scans().size() == 2);
        d.click(R.id.previewImage);
        d.waitForScreen(ScanActivity.class);
        cell(0).performClick();
        cell(1).performClick();
        d.click(R.id.identifica);
        d.waitForScreen(ScanResultActivity.class);
        closePlayServicesNotice();
        RecyclerView rows = d.find(R.id.list);
        // One result row per selected scan. Row 0, bella's scan, has IT021000000001 as best match,
        // score1 below score2, score3 blank, and both images with the white centre.
        d.waitFor("the matches", () -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Animal found", d.text(R.id.titolo_orig));
        assertEquals("IT021000000001", text(row(0), R.id.animalId));
        assertTrue(distance(row(0), R.id.score1) < distance(row(0), R.id.score2));
        assertEquals("", text(row(0), R.id.score3));
        assertTrue(whiteInTheMiddle(row(0), R.id.animalImage)); // Bella's picture
        assertTrue(whiteInTheMiddle(row(0), R.id.origImage)); // the scan
        assertEquals("IT021000000002", text(row(1), R.id.animalId));

        // confirm: the scan becomes a picture of Bella
        row(0).findViewById(R.id.confirm).performClick();
        d.clickText("OK");
        // After confirming, animal 3001 has two pictures: the uploaded one and the saved scan,
        // which the test reads at index 1 with direction 2 and status 1.
        List<Picture> bellas = new ArrayList<>(Picture.getByAnimal(realm, Animal.loadById(realm, 3001)));
        assertEquals(2, bellas.size());
        Picture saved = bellas.get(1);
        assertEquals(2, saved.getDirection());
        assertEquals(1, saved.getStatus());
        assertTrue(new File(saved.getPath()).length() > 0);
        d.waitFor("the row gone", () -> rows.getAdapter().getItemCount() == 1);

        // discard: Rosa's scan goes on to its next match, then away
        row(0).findViewById(R.id.cancel).performClick();
        d.settle();
        assertEquals("IT021000000001", text(row(0), R.id.animalId));
        row(0).findViewById(R.id.cancel).performClick();
        d.waitFor("no rows", () -> rows.getAdapter().getItemCount() == 0);

        // a new animal from the scan
        d.click(R.id.createAnimal);
        AnimalEditActivity edit = d.waitForScreen(AnimalEditActivity.class);
        Animal created = Animal.loadByUuid(realm, edit.getIntent().getStringExtra("intent_id"));
        assertEquals(1001, created.getFarm().getId());
        assertEquals("Cattle", created.getSpecies().getName());
        assertEquals(2, Picture.getByAnimal(realm, created).size());
    }

    @Test
    public void anIdentificationThatFailsShowsTheAlertAndKeepsThePictures() {
        identify();
        toMode("Photo", ScanImageActivity.class);
        d.click(R.id.shotButton);
        d.waitFor("the photo", () -> scans().size() == 1);
        d.click(R.id.previewImage);
        d.waitForScreen(ScanActivity.class);

        // no network
        d.network(false);
        cell(0).performClick();
        d.click(R.id.identifica);
        d.waitForScreen(ScanResultActivity.class);
        closeTheAlert();
        d.waitForScreen(ScanActivity.class);
        assertEquals(1, scans().size());
        d.network(true);

        // After the server reset, identifying fails again. The cell is re-selected only if its
        // mark was cleared, so the test holds whether or not the selection survived the return.
        Device.resetServer(); // the vision server no longer knows the farm
        if (mark(cell(0)) != R.drawable.ic_check) cell(0).performClick(); // chosen again if unmarked
        d.click(R.id.identifica);
        d.waitForScreen(ScanResultActivity.class);
        closeTheAlert();
        d.waitForScreen(ScanActivity.class);
        assertEquals("kept for another try", 1, scans().size());
        assertEquals(1, cells().getAdapter().getItemCount());
    }

    // ---- steps ----

    /** The farmer, who has allowed the app camera, location and storage, signed in at Home. */
    private void signedIn() {
        // All five permissions are granted before launch. The selection test later revokes the two
        // location ones to show identification goes ahead without them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d = new Device("farmer").launch();
        d.signIn();
        d.home();
        // The default Realm is opened after sign-in and used for every query in the test.
        // fromTheSeed closes it afterwards.
        realm = Realm.getDefaultInstance();
    }

    /** Home's scan button. */
    private ScanFrameActivity identify() {
        // Signs in only if no Device exists yet, so a test that already called signedIn for its
        // uploads does not sign in twice.
        if (d == null) signedIn();
        d.click(R.id.menu_shot);
        ScanFrameActivity frames = d.waitForScreen(ScanFrameActivity.class);
        closePlayServicesNotice();
        return frames;
    }

    private void toMode(String mode, Class<? extends android.app.Activity> screen) {
        d.click(R.id.selectMode);
        d.clickText(mode);
        d.waitForScreen(screen);
        closePlayServicesNotice();
    }

    /** This device has no Google Play services: the location client of each screen says so. */
    private void closePlayServicesNotice() {
        // Waits until an OK text appears, then clicks it; identify and toMode both rely on the
        // notice showing on each screen.
        d.waitFor("the Play services notice", () -> d.texts().contains("OK"));
        d.clickText("OK");
    }

    /** The failed identification's alert, behind the Play services notice if that came after it. */
    private void closeTheAlert() {
        // The notice may arrive after the alert and cover it. The predicate therefore closes the
        // notice whenever it is showing, then reports whether the alert text is visible. The final
        // click closes the alert.
        d.waitFor("the alert", () -> {
            if (d.texts().contains("SnapAnimal won't run without Google Play services, which are not supported by your device.")) {
                d.clickText("OK");
            }
            return d.texts().contains("Identification failed");
        });
        d.clickText("OK");
    }

    /** A picture of the animal, sent to the vision server by the app's upload. */
    private void acquire(long id, File image) {
        Animal animal = Animal.loadById(realm, id);
        animal.updatePhaidAnimal(realm); // as saving it in its edit screen does
        realm.beginTransaction();
        Picture picture = new Picture();
        picture.setAnimal(animal);
        picture.setDirection(2);
        picture.setStatus(1);
        picture.setDate(new Date());
        picture.setPath(image.getPath());
        // The picture is stored with status 1, and the sync service is then started with action
        // start. The wait ends when the stored copy's status reads 5.
        realm.copyToRealmOrUpdate(picture);
        realm.commitTransaction();
        app.startService(new Intent(app, ForegroundSyncService2.class).setAction("start"));
        d.waitFor("the upload", () -> Picture.loadByUuid(realm, picture.getUuid()).getStatus() == 5);
    }

    private List<ScanPicture> scans() {
        return scans(ScanPicture.STATUS_TAKEN);
    }

    private List<ScanPicture> scans(int status) {
        // Copies the live results into a list, so indexes stay fixed while later steps change the
        // stored scans.
        return new ArrayList<>(realm.where(ScanPicture.class).equalTo("status", status).sort("date").findAll());
    }

    private static File tempScanImages() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "tempScanImages");
    }

    private static File file(ScanPicture scan) {
        return new File(tempScanImages(), scan.getUuid() + ".jpg");
    }

    private RecyclerView cells() {
        return d.find(R.id.list);
    }

    private View cell(int i) {
        return cells().getChildAt(i);
    }

    private static int mark(View cell) {
        // Uses Robolectric's drawable shadow to get the resource the status icon was created from,
        // so it can be compared with R.drawable ids.
        return shadowOf(((ImageView) cell.findViewById(R.id.infoStatus)).getDrawable()).getCreatedFromResId();
    }

    /** The result row at the position, scrolled into view. */
    private View row(int i) {
        RecyclerView rows = d.find(R.id.list);
        // Scrolls and settles first, because findViewHolderForAdapterPosition returns null for a
        // position with no bound view.
        rows.scrollToPosition(i);
        d.settle();
        return rows.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static double distance(View row, int id) {
        // The score text must be a plain number, or parseDouble throws.
        return Double.parseDouble(text(row, id));
    }

    /** Whether the picture an image view shows has Bella's white patch in the middle. */
    private static boolean whiteInTheMiddle(View row, int id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
        // Samples the centre pixel, for a 60x60 scene (30,30), inside the square. Bella's 0xF0
        // channels pass the 0xD0 threshold, and rosa's 0x10 do not.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(c) > 0xD0 && Color.green(c) > 0xD0 && Color.blue(c) > 0xD0;
    }

    /** A 60x60 JPEG: a field of one colour with a 30x30 square of another in the middle. */
    private static File scene(int field, int square) throws IOException {
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 60; y++) {
                // x and y from 15 to 44 make the 30x30 centre square; every other pixel takes the
                // field colour.
                image.setRGB(x, y, x >= 15 && x < 45 && y >= 15 && y < 45 ? square : field);
            }
        }
        // JPEG is lossy, so colours come back approximate; this is why the centre check uses a
        // threshold rather than exact values.
        File file = Files.createTempFile("scene", ".jpg").toFile();
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
