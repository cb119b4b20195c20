/*
 * Robolectric tests of the capture screens reached from an animal's profile: photos by direction,
 * video recording and frames kept while recording, checked through the on-screen counters, the
 * Picture rows in Realm, the files under the pictures folder and the lines appended to the farm's
 * log.txt. The camera reads its images from the file named by the snapanimal.camera.images
 * property, which scene writes and the test sets. Each test starts by deleting the farmer's Realm
 * file and ends in quit, which clears the property and quits the device that framesOf stored in
 * the static field. GalleryTest reuses these static helpers and this quit method.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Picture;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Hdr;
import com.xw.repo.BubbleSeekBar;

import device.Device;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * J14 photos by direction, J15 video, J16 frames: the capture screens reached from an animal's
 * profile, the camera facing image files the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * The system property set to a scene file's path; quit clears it so one test's scene never
     * reaches the next.
     */
    private static final String CAMERA_IMAGES = "snapanimal.camera.images";
    private static final String BELLA = "IT021000000001";
    /**
     * National ids of the two seeded animals of Green Valley Farm.
     */
    private static final String ROSA = "IT021000000002";
    /** The device of the running test, ended after it. */
    static Device device;

    /** The farmer's database outlives a test in this JVM: each test starts with none. */
    @Before
    public void forgetTheFarmersData() {
        // Deletes the Realm file named farmer.realm in the default Realm directory.
        Realm.deleteRealm(new RealmConfiguration.Builder().name("farmer.realm").build());
    }

    @After
    public void quit() {
        System.clearProperty(CAMERA_IMAGES);
        // Reset to null so a later test that never launches a device does not quit this one again.
        if (device != null) {
            device.quit();
            device = null;
        }
    }

    @Test
    public void photosAreTakenByDirectionForTheAnimalChosen() throws IOException {
        // a grey field with a darker square in the middle
        System.setProperty(CAMERA_IMAGES, scene(0x808080, 0x604020).getPath());
        Device d = framesOf(BELLA);
        toMode(d, "Photo", AcquisitionImageActivity.class);
        // the pictures' folder emptied meanwhile, as when the phone's storage was cleared
        deleteAll(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "images"));

        d.click(R.id.textViewFront);
        d.click(R.id.shotButton);
        d.waitFor("the front picture", () -> d.text(R.id.textViewFront).equals("Front 1/8"));
        assertEquals("Left 0/8", d.text(R.id.textViewLeft));
        Picture front = pictures(BELLA).get(0);
        // The front direction is stored as 2, the value the frames screen also uses for the front
        // folder.
        assertEquals(2, front.getDirection());
        assertEquals(1, front.getStatus());
        File file = new File(front.getPath());
        assertTrue(file.getPath(), file.getPath().endsWith("/images/green valley farm/" + BELLA + "/front/" + file.getName()));
        // Pixel (0, 0) lies in the grey field, outside the 30x30 square in the middle.
        assertColour(0x808080, file, 0, 0);
        // Three parents up from the file is the farm's folder, where log.txt is kept.
        File farmFolder = file.getParentFile().getParentFile().getParentFile();
        // Each log line holds quoted, comma-separated fields: the action, the national id, the
        // farm as id_name, the file's path, the direction and the picture's date, then a trailing
        // comma.
        assertEquals("\"cattura foto\",\"" + BELLA + "\",\"1001_Green Valley Farm\",\"" + file.getPath() + "\",\"front\","
                + "\"" + front.getDate() + "\",", lastLine(new File(farmFolder, "log.txt")));

        CameraView camera = d.find(R.id.camera);
        d.click(R.id.flashModeButton);
        d.click(R.id.hdrModeButton);
        assertEquals(Flash.ON, camera.getFlash());
        assertEquals(Hdr.ON, camera.getHdr());
        // Opens the zoom bar and sets it to 5; opening the exposure bar then hides the zoom bar,
        // and exposure is set to 1.
        d.click(R.id.buttonZoom);
        ((BubbleSeekBar) d.find(R.id.zoomBar)).setProgress(5f);
        d.click(R.id.buttonExp);
        assertEquals(View.GONE, d.find(R.id.zoomBar).getVisibility());
        ((BubbleSeekBar) d.find(R.id.expBar)).setProgress(1f);
        d.click(R.id.textViewRight);
        d.click(R.id.shotButton);
        d.waitFor("the right picture", () -> d.text(R.id.textViewRight).equals("Right 1/8"));
        // zoomed into the square, one EV brighter
        assertColour(0xC08040, new File(pictures(BELLA).get(1).getPath()), 0, 0);

        // The animal button opens the list; picking Rosa brings the photo screen back with her
        // instead of Bella.
        d.click(R.id.animalButton);
        d.waitForScreen(AnimalListActivity.class);
        d.clickText(ROSA);
        d.waitForScreen(AcquisitionImageActivity.class);
        // The screen shows the national id without its first two characters, so "IT021000000002"
        // becomes "021000000002".
        assertEquals(ROSA.substring(2), d.text(R.id.animalId));
        // Rosa has no pictures yet, so the right counter is back at 0.
        assertEquals("Right 0/8", d.text(R.id.textViewRight));
        d.click(R.id.selectMode);
        d.clickText("Frames");
        d.waitForScreen(AcquisitionFrameActivity.class);
        closePlayServicesNotice(d);
        assertEquals("the animal chosen, not the one the screen opened with", ROSA, d.text(R.id.animalId));
    }

    @Test
    public void aDirectionTakesEightPictures() {
        Device d = framesOf(BELLA);
        toMode(d, "Photo", AcquisitionImageActivity.class);
        // No direction is tapped, so shots go to the left side, whose counter climbs by one per
        // shot up to 8/8.
        for (int i = 1; i <= 8; i++) {
            String counter = "Left " + i + "/8";
            d.click(R.id.shotButton);
            d.waitFor(counter, () -> d.text(R.id.textViewLeft).equals(counter));
        }
        // A ninth shot is refused with a toast and no ninth Picture is stored.
        d.click(R.id.shotButton);
        d.settle();
        assertEquals("All pictures of this side are taken", ShadowToast.getTextOfLatestToast());
        assertEquals(8, pictures(BELLA).size());
    }

    @Test
    public void aFarmChangeDropsTheAnimalAndANewOneCanBeCreated() {
        // Creating an animal changes the server, so it is reset both before and after this test to
        // give every test the seeded server.
        Device.resetServer();
        Device d = framesOf(BELLA);
        toMode(d, "Photo", AcquisitionImageActivity.class);
        d.click(R.id.settingButton);
        d.click(R.id.farm);
        d.clickText("Hill Side Farm");
        d.waitForScreen(AcquisitionImageActivity.class);
        // A new farm leaves no animal selected, and a shot then only asks for the animal to be
        // saved.
        assertEquals("No animal: tap to create one", d.text(R.id.animalId));
        d.click(R.id.shotButton);
        d.settle();
        assertEquals("Save the animal first", ShadowToast.getTextOfLatestToast());

        // Tapping the empty animal label opens the edit screen; once saved, the new animal becomes
        // the capture screen's animal.
        d.click(R.id.animalId);
        d.waitForScreen(AnimalEditActivity.class);
        d.type(R.id.editTextAnimalNationalId, "IT021000000099");
        d.click(R.id.textViewSpecies);
        d.clickText("Cattle");
        d.waitForScreen(AnimalEditActivity.class);
        d.menu(R.id.save);
        d.waitForScreen(AcquisitionImageActivity.class);
        assertEquals("021000000099", d.text(R.id.animalId));
        d.click(R.id.shotButton);
        d.waitFor("the picture", () -> d.text(R.id.textViewLeft).equals("Left 1/8"));
        // The picture lands under the new farm's folder and the new animal's national id.
        assertTrue(pictures("IT021000000099").get(0).getPath().contains("/hill side farm/IT021000000099/left/"));
        Device.resetServer();
    }

    @Test
    public void aVideoIsRecordedUntilTheSecondTap() throws IOException {
        Device d = framesOf(ROSA);
        toMode(d, "Video", AcquisitionVideoActivity.class);
        // pictureCounter3 shows the longest recording allowed, pictureCounter1 the time recorded
        // so far.
        assertEquals("01:00", d.text(R.id.pictureCounter3));

        d.click(R.id.videoButton);
        d.waitFor("two seconds recorded", () -> d.text(R.id.pictureCounter1).equals("00:02"));
        d.click(R.id.videoButton);
        d.waitFor("the video", () -> !pictures(ROSA).isEmpty());
        Picture video = pictures(ROSA).get(0);
        // A video is stored as a Picture with direction 10, under a video folder.
        assertEquals(10, video.getDirection());
        File file = new File(video.getPath());
        assertTrue(file.getPath(), file.getPath().contains("/images/green valley farm/" + ROSA + "/video/") && file.length() > 0);
        assertTrue(lastLine(new File(file.getParentFile().getParentFile().getParentFile(), "log.txt"))
                .startsWith("\"cattura video\",\"" + ROSA + "\",\"1001_Green Valley Farm\",\"" + file.getPath() + "\",\"video\","));
    }

    @Test
    public void aRecordingStopsAtTheDurationSet() {
        Device d = framesOf(ROSA);
        toMode(d, "Video", AcquisitionVideoActivity.class);
        d.click(R.id.settingButton);
        d.click(R.id.duration);
        d.clickText("30 sec");
        d.back();
        d.waitForScreen(AcquisitionVideoActivity.class);
        assertEquals("00:30", d.text(R.id.pictureCounter3));

        d.click(R.id.videoButton);
        // Moves the main looper's clock 31 seconds forward, past the 30 seconds set, so the
        // recording ends by itself without a second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        d.waitFor("the video", () -> !pictures(ROSA).isEmpty());
        assertEquals("00:00", d.text(R.id.pictureCounter1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesKeptWhileRecordingAreSavedOnAccept() throws IOException {
        Device d = framesOf(ROSA);
        AcquisitionFrameActivity frames = d.top(AcquisitionFrameActivity.class);
        RecyclerView strip = d.find(R.id.out2);
        // This frame arrives before recording starts and is not kept.
        frames.notifica(frame(0xFF00FF00));
        d.click(R.id.shotButton);
        // as the detector hands them over: one frame in ten is kept
        for (int i = 0; i <= 10; i++) {
            frames.notifica(frame(i == 0 ? 0xFFC02020 : 0xFF2020C0));
        }
        // Of the eleven frames handed over while recording, one in ten is kept: those with index 0
        // and 10, so two.
        assertEquals(2, strip.getAdapter().getItemCount());
        d.click(R.id.shotButton);
        d.click(R.id.accept);

        List<Picture> saved = pictures(ROSA);
        assertEquals(2, saved.size());
        // Frames go to the front direction, 2, as photos of the front do.
        assertEquals(2, saved.get(0).getDirection());
        assertTrue(saved.get(0).getPath().contains("/green valley farm/" + ROSA + "/front/"));
        // The first kept frame is the red one, the second blue, as the pixel checks below confirm.
        assertTrue("only the first is kept for the records server", saved.get(0).isToSave() && !saved.get(1).isToSave());
        assertColour(0xC02020, new File(saved.get(0).getPath()), 0, 0);
        assertColour(0x2020C0, new File(saved.get(1).getPath()), 0, 0);
        // Accepting saves the strip's frames and empties it, and the preview image becomes
        // visible.
        assertEquals(0, strip.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, d.find(R.id.previewImage).getVisibility());

        d.click(R.id.shotButton);
        // Ten frames with index 0 to 9 keep only the first; discarding drops it without storing a
        // Picture, and the accept button is no longer visible.
        for (int i = 0; i < 10; i++) {
            frames.notifica(frame(0xFF2020C0));
        }
        d.click(R.id.shotButton);
        d.click(R.id.discard);
        assertEquals(0, strip.getAdapter().getItemCount());
        assertEquals(2, pictures(ROSA).size());
        assertFalse(d.find(R.id.accept).getVisibility() == View.VISIBLE);

        // another farm chosen in the settings: the frames have no animal to go to, and stay
        d.click(R.id.shotButton);
        for (int i = 0; i < 10; i++) {
            frames.notifica(frame(0xFF2020C0));
        }
        d.click(R.id.shotButton);
        d.click(R.id.settingButton);
        d.click(R.id.farm);
        d.clickText("Hill Side Farm");
        d.waitForScreen(AcquisitionFrameActivity.class);
        d.click(R.id.accept);
        // With the other farm chosen there is no animal to save to, so the strip keeps its one
        // frame and Rosa still has only two pictures.
        assertEquals("The picture could not be saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals(2, pictures(ROSA).size());
        d.click(R.id.discard);
        assertEquals(0, strip.getAdapter().getItemCount());
    }

    // ---- helpers ----

    /** Signed in, the animal's profile opened from the farm's list, then its frame capture. */
    static Device framesOf(String animal) {
        // Kept in the static field as well, so quit can end the device whichever test or class
        // launched it.
        Device d = device = new Device("farmer").launch().signIn();
        d.home();
        d.clickText("Green Valley Farm");
        d.click(R.id.toList);
        d.clickText(animal);
        d.waitForScreen(AnimalProfileActivity.class);
        // The profile's snap button opens the frames screen first; toMode switches from there.
        d.click(R.id.imgToSnap);
        d.waitForScreen(AcquisitionFrameActivity.class);
        closePlayServicesNotice(d);
        return d;
    }

    /**
     * Picks a mode from the selector, waits for its screen and closes the notice that each capture
     * screen raises.
     */
    static void toMode(Device d, String mode, Class<? extends android.app.Activity> screen) {
        d.click(R.id.selectMode);
        d.clickText(mode);
        d.waitForScreen(screen);
        closePlayServicesNotice(d);
    }

    /** This device has no Google Play services: the location client of each capture screen says so. */
    static void closePlayServicesNotice(Device d) {
        // Waits for the notice's OK button to appear before tapping it.
        d.waitFor("the Play services notice", () -> d.texts().contains("OK"));
        d.clickText("OK");
    }

    static List<Picture> pictures(String nationalId) {
        // Opens its own Realm instance and closes it in finally; results are sorted by date, so
        // index 0 is the earliest.
        Realm realm = Realm.getDefaultInstance();
        try {
            return new ArrayList<>(realm.where(Picture.class).equalTo("animal.nationalAnimalId", nationalId)
                    .sort("date").findAll());
        } finally {
            realm.close();
        }
    }

    /** A 60x60 JPEG: a field of one colour with a 30x30 square of another in the middle. */
    static File scene(int field, int square) throws IOException {
        // A 60x60 image whose square covers x and y from 15 to 44, so pixel (0, 0) is field and
        // the middle is square.
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 60; y++) {
                image.setRGB(x, y, x >= 15 && x < 45 && y >= 15 && y < 45 ? square : field);
            }
        }
        // A temporary JPEG deleted when the JVM exits.
        File file = Files.createTempFile("scene", ".jpg").toFile();
        file.deleteOnExit();
        ImageIO.write(image, "jpeg", file);
        return file;
    }

    private static Bitmap frame(int colour) {
        // A 640x480 frame filled with one colour given as ARGB.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    static void assertColour(int expected, File jpeg, int x, int y) throws IOException {
        assertColour(expected, ImageIO.read(jpeg).getRGB(x, y));
    }

    static void assertColour(int expected, int actual) {
        // Compares blue, green and red in turn (shifts 0, 8, 16) and ignores alpha; each may
        // differ by up to 24 to allow for JPEG loss, so 0xB8843A passes for 0xC08040, with
        // differences 8, 4 and 6.
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xFF;
            int a = (actual >> shift) & 0xFF;
            assertTrue(String.format("colour %06x, expected about %06x", actual & 0xFFFFFF, expected), Math.abs(e - a) <= 24);
        }
    }

    private static void deleteAll(File file) {
        File[] inside = file.listFiles();
        // listFiles gives null for a plain file or a missing folder, which ends the recursion; the
        // children are deleted first so the folder can be deleted after them.
        for (int i = 0; inside != null && i < inside.length; i++) deleteAll(inside[i]);
        file.delete();
    }

    static String lastLine(File file) throws IOException {
        // An empty file gives index -1 and throws.
        List<String> lines = Files.readAllLines(file.toPath());
        return lines.get(lines.size() - 1);
    }
}
