/*
 * Tests picture uploads against the seeded server, S3 bucket and DynamoDB table. The paths covered
 * are the upload screen and the foreground service it runs, the gallery's upload of a single
 * picture, and the pending-animal screens. Tests build state with the steps at the bottom: list
 * signs in and opens a farm's animal list, add creates an animal, photos takes photos, and
 * openUploadScreen starts SyncActivity directly. The realm field, opened by list, is shared by
 * those steps and by the assertions, so each test calls list first. Results are read from Realm,
 * from S3 by key, from DynamoDB and from the vision server.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.remotedb.RemotePicture;
import com.f4t.snapanimal.restmodel.AnimalImageResponse;
import com.f4t.snapanimal.restmodel.AnimalRequest;
import com.f4t.snapanimal.service.ForegroundSyncService2;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import device.Device;

import io.realm.Realm;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * J21 upload (SyncActivity from the upload notification, ForegroundSyncService2, the gallery's
 * upload of one picture) and J22 pending animals (SyncActivity2, PictureSelectionActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * National ids of two animals in the Green Valley Farm list, which the tests photograph.
     */
    private static final String BELLA = "IT021000000001";
    private static final String ROSA = "IT021000000002";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set by list. realm stays null in a test that never calls it.
     */
    private Device d;
    /**
     * A Realm is tied to the thread that opened it, here the test thread, which also runs the
     * app's main thread under Robolectric.
     */
    private Realm realm;

    /** Server (S3 and DynamoDB included) and account database as seeded, before and after. */
    @Before
    @After
    public void fromTheSeed() {
        // The instance is closed before the data is reset, and the null check covers the @Before
        // run and tests that never opened one.
        if (realm != null) realm.close();
        Device.fromTheSeed();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUploadSendsEachPictureToVisionDynamoDbAndS3() throws Exception {
        list("Green Valley Farm");
        add("IT021000000071");
        // The first animal is added online, and the test waits until the vision server has given
        // it an id.
        d.waitFor("the new animal at records and vision", () -> animal("IT021000000071").getPhaidid() > 0);
        // The second animal is added offline, so it keeps id 0 until the upload run sends it.
        d.network(false);
        add("IT021000000072"); // kept on the phone only
        d.settle();
        d.network(true);
        assertEquals(0, animal("IT021000000072").getId());

        // frames of the second animal (the first frame of a batch goes to DynamoDB too)
        d.clickText("IT021000000072");
        d.waitForScreen(AnimalProfileActivity.class);
        d.click(R.id.imgToSnap);
        AcquisitionFrameActivity frames = d.waitForScreen(AcquisitionFrameActivity.class);
        // Each capture screen shows the notice once, so it is dismissed on both the frame screen
        // and the photo screen.
        playServicesNotice();
        d.click(R.id.shotButton);
        // A small solid-colour bitmap is handed straight to the activity between the two shutter
        // taps, in place of a camera frame.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF40A040);
        frames.notifica(frame);
        d.click(R.id.shotButton);
        d.click(R.id.accept);
        // a photo of the first
        d.click(R.id.selectMode);
        d.clickText("Photo");
        d.waitForScreen(AcquisitionImageActivity.class);
        playServicesNotice();
        d.click(R.id.animalButton);
        // Switching to the first animal reopens the photo screen for it.
        d.clickText("IT021000000071");
        d.waitForScreen(AcquisitionImageActivity.class);
        d.click(R.id.shotButton);
        // The counter text shows that one photo was taken.
        d.waitFor("the photo", () -> d.text(R.id.textViewLeft).equals("Left 1/8"));

        // the gallery uploads the photo; its notification opens the upload screen
        d.click(R.id.previewImage);
        d.waitForScreen(GalleryBoxActivity.class);
        // The first row of the gallery box opens the gallery of that group of pictures.
        d.click(((RecyclerView) d.find(R.id.list)).getChildAt(0));
        d.waitForScreen(GalleryActivity.class);
        d.click(R.id.textViewUpload);
        // The notification is found by its title prefix, and tapping it opens SyncActivity.
        d.tapNotification("Upload ");
        d.waitForScreen(SyncActivity.class);
        d.waitFor("the photo sent", () -> d.find(R.id.start).getVisibility() == View.VISIBLE);
        // The gallery upload has already brought the photo to status 5, and only one picture, the
        // frame, is left to send.
        assertEquals(5, pictures("IT021000000071").get(0).getStatus());
        assertEquals("1", d.text(R.id.size2));

        d.click(R.id.start);
        // The loading box appears as soon as the run starts.
        assertEquals(View.VISIBLE, d.find(R.id.box_loading).getVisibility());
        // The run is over when start is shown again.
        d.waitFor("the upload", () -> d.find(R.id.start).getVisibility() == View.VISIBLE);
        assertEquals("0", d.text(R.id.size2));
        // The last sync date is stored as dd-MM-yyyy, compared with today's date formatted the
        // same way.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), Config.getKeyStringValue("SHARED_LAST_SYNC_TIME"));
        // One log file for this user goes under the farm's folder.
        d.waitFor("the log file at S3", () -> s3("1001_green valley farm/log-farmer-").size() == 1);

        Animal second = animal("IT021000000072");
        // The run sent the offline animal to the server first, so it now has an id.
        assertTrue(second.getId() > 0);
        Picture framed = pictures("IT021000000072").get(0);
        Picture photo = pictures("IT021000000071").get(0);
        for (Picture p : Arrays.asList(framed, photo)) {
            assertEquals(5, p.getStatus());
            // For each picture, the S3 object at its uri has the same bytes as the local file, and
            // the vision server holds exactly one acquisition for the animal under that file's
            // name.
            assertArrayEquals(Files.readAllBytes(new File(p.getPath()).toPath()), s3Bytes(p.getUri()));
            assertEquals(new File(p.getPath()).getName(), acquired(p.getAnimal().getPhaidid()));
        }
        // the animal's new server id, not 0, in the key and in the DynamoDB item
        assertEquals("1001_green valley farm/farmer/IT021000000072/front/" + second.getId() + "_IT021000000072_"
                + new File(framed.getPath()).getName(), framed.getUri());
        List<RemotePicture> items = new DynamoDBMapper(AmazonManager.getInstance(app).getDynamoDBClient())
                .scan(RemotePicture.class, new DynamoDBScanExpression());
        assertEquals(1, items.size()); // the photo did not ask for one
        // The one item belongs to the frame, matched by its local uuid and the animal's new id.
        assertEquals(framed.getUuid(), items.get(0).getLocalId());
        assertEquals(second.getId(), (long) items.get(0).getAnimalID());
    }

    @Test
    public void pendingAnimalsOpenTheirPicturesToDeleteAndSend() throws Exception {
        list("Green Valley Farm");
        // After two photos of BELLA, the animal button switches the capture screen to ROSA.
        photos(BELLA, 2);
        d.click(R.id.animalButton);
        d.clickText(ROSA);
        d.waitForScreen(AcquisitionImageActivity.class);
        d.click(R.id.shotButton);
        d.waitFor("Rosa's photo", () -> pictures(ROSA).size() == 1);
        // Two back steps return from the capture screens to the animal profile.
        d.back();
        d.back();
        d.waitForScreen(AnimalProfileActivity.class);
        d.click(R.id.menu_sync);
        d.waitForScreen(SyncActivity2.class);
        // Each row reads the national id, the count and "file", in the order shown.
        assertEquals(Arrays.asList(BELLA + " 2 file", ROSA + " 1 file"), rows(R.id.animalList));

        d.clickText(BELLA);
        d.waitForScreen(PictureSelectionActivity.class);
        assertEquals("Animale: " + BELLA, d.text(R.id.titolo));
        RecyclerView grid = d.find(R.id.list);
        assertEquals(2, grid.getChildCount());
        // Pictures are sorted by date, so index 1 is the second photo. Deleting the first tile is
        // expected to leave exactly that one.
        String kept = pictures(BELLA).get(1).getUuid();
        d.click(grid.getChildAt(0));
        d.click(R.id.delete);
        assertEquals(1, grid.getChildCount());
        assertEquals(kept, pictures(BELLA).get(0).getUuid());

        d.click(R.id.sync);
        // The grid empties as the animal's pictures are sent.
        d.waitFor("the animal's pictures sent", () -> grid.getChildCount() == 0);
        Picture sent = pictures(BELLA).get(0);
        assertEquals(5, sent.getStatus());
        assertArrayEquals(Files.readAllBytes(new File(sent.getPath()).toPath()), s3Bytes(sent.getUri()));
        // Only the chosen animal's pictures were sent. ROSA's stays at status 1.
        assertEquals(1, pictures(ROSA).get(0).getStatus());
        d.back();
        d.waitForScreen(SyncActivity2.class);
        // BELLA no longer has pending pictures, so only ROSA's row remains.
        assertEquals(Arrays.asList(ROSA + " 1 file"), rows(R.id.animalList));
    }

    @Test
    public void aMissingFileStaysPendingAndResetDeletesOnlyUploadedPictures() {
        list("Green Valley Farm");
        photos(BELLA, 2);
        Picture gone = pictures(BELLA).get(0);
        Picture kept = pictures(BELLA).get(1);
        // The file is deleted behind the app's back while its database record stays.
        assertTrue(new File(gone.getPath()).delete());
        openUploadScreen();
        // The farm row counts both records, but one file is reported missing.
        assertEquals(Arrays.asList("Green Valley Farm 2"), rows(R.id.boxInfo));
        assertEquals("1 files not found", d.text(R.id.notFound));
        // The size counts only the file that exists, in KB by integer division. For example,
        // 150000 bytes shows as 146 KB.
        assertEquals("Size: " + new File(kept.getPath()).length() / 1024 + " KB", d.text(R.id.size));
        // Reset is hidden until a run has sent something.
        assertEquals(View.GONE, d.find(R.id.reset).getVisibility());

        d.click(R.id.start);
        d.waitFor("the upload", () -> d.find(R.id.start).getVisibility() == View.VISIBLE);
        // The picture without a file keeps status 1 and stays in the count shown in size2.
        assertEquals(1, gone.getStatus());
        assertEquals(5, kept.getStatus());
        assertEquals("1", d.text(R.id.size2));

        d.click(R.id.reset);
        d.clickText("OK");
        // Reset deletes only the pictures with status 5, and their files. The picture whose file
        // was missing is kept.
        assertEquals(Arrays.asList(gone.getUuid()), uuids(pictures(BELLA)));
        assertFalse(new File(kept.getPath()).exists());
        assertEquals(View.GONE, d.find(R.id.reset).getVisibility());
    }

    @Test
    public void anAnimalOverTheFarmsLimitShowsTheNoticeAndItsPicturesStillGo() throws Exception {
        list("Hill Side Farm");
        // another phone fills the farm (limit 3), so the farmer's new animal stays unsent
        assertTrue(RestClient.getClientF4T().create(RestApi.class).postAnimal2(1002, new AnimalRequest()).execute().isSuccessful());
        add("IT021000000073");
        photos("IT021000000073", 1);
        openUploadScreen();

        // The run must show the limit notice and still finish.
        d.click(R.id.start);
        d.waitFor("the limit notice", () -> d.find(R.id.boxAlert).getVisibility() == View.VISIBLE);
        d.waitFor("the upload", () -> d.find(R.id.start).getVisibility() == View.VISIBLE);
        Picture photo = pictures("IT021000000073").get(0);
        // The animal never got a server id, yet its photo reached status 5, stored under a key
        // with 0 as the animal id.
        assertEquals(0, photo.getAnimal().getId());
        assertEquals(5, photo.getStatus());
        assertTrue(photo.getUri(), photo.getUri().contains("/0_IT021000000073_"));
    }

    @Test
    public void aFavouriteUploadedFromTheGalleryGoesToTheRecordsServerToo() throws Exception {
        list("Green Valley Farm");
        photos(BELLA, 1);
        Picture photo = pictures(BELLA).get(0);
        // the picture in the single-picture gallery, as a tap on it opens it
        d.top().startActivity(new Intent(app, GallerySingleActivity.class).putExtra("intent_id", photo.getUuid()));
        d.waitForScreen(GallerySingleActivity.class);
        // The picture is marked as a favourite before the upload.
        d.click(R.id.pref);
        d.click(R.id.textViewUpload);
        // photo is a managed Realm object, so each poll reads its current status.
        d.waitFor("the upload", () -> photo.getStatus() == 5);

        RestApi api = RestClient.getClientF4T().create(RestApi.class);
        AnimalImageResponse[] atRecords = api.getAnimalPhotoFile(1001, 3001).execute().body();
        // Exactly one image is at the records server, and its bytes match both the local file and
        // the S3 object.
        assertEquals(1, atRecords.length);
        byte[] bytes = Files.readAllBytes(new File(photo.getPath()).toPath());
        assertArrayEquals(bytes, api.fetchImg(atRecords[0].getUrl()).execute().body().bytes());
        assertArrayEquals(bytes, s3Bytes(photo.getUri()));
    }

    @Test
    public void stopEndsTheRunBeforeTheNextPicture() {
        list("Green Valley Farm");
        photos(BELLA, 2);
        openUploadScreen();

        // Start is pressed through performClick, and stop is tapped right after it.
        d.find(R.id.start).performClick();
        d.click(R.id.stop);
        d.settle();
        // the first picture may have left before the stop: it ends its upload
        Picture first = pictures(BELLA).get(0);
        // The first picture either never got a uri or finished at status 5. The stop did not leave
        // it halfway.
        d.waitFor("the picture under way", () -> first.getUri() == null || first.getStatus() == 5);
        // The service flag shows the run has ended, and start is shown again.
        assertFalse(ForegroundSyncService2.statusRunning);
        assertEquals(View.VISIBLE, d.find(R.id.start).getVisibility());
        // The second picture was never begun.
        assertEquals(1, pictures(BELLA).get(1).getStatus());
    }

    @Test
    public void aPictureDeletedWhileQueuedIsSkippedAndTheRunGoesOn() {
        list("Green Valley Farm");
        photos(BELLA, 3);
        List<Picture> taken = pictures(BELLA);
        openUploadScreen();

        d.click(R.id.start);
        // deleted, as from its gallery, while the first one goes up
        realm.beginTransaction();
        // The delete goes through the test's own Realm in a transaction, as the gallery would do.
        taken.get(1).deleteFromRealm();
        realm.commitTransaction();
        d.waitFor("the upload", () -> d.find(R.id.start).getVisibility() == View.VISIBLE);
        // The pictures before and after the deleted one both reach status 5, so the run did not
        // stop at the gap.
        assertEquals(5, taken.get(0).getStatus());
        assertEquals(5, taken.get(2).getStatus());
    }

    // ---- steps ----

    private void list(String farm) {
        // list assigns both d and realm, and every step and assertion after it relies on them.
        d = new Device("farmer").launch().signIn();
        d.home();
        // The realm is opened after sign-in, on the same default configuration the app uses.
        realm = Realm.getDefaultInstance();
        d.clickText(farm);
        d.waitForScreen(SelectActionActivity.class);
        d.click(R.id.toList);
        d.waitForScreen(AnimalListActivity.class);
    }

    /** From the list: a new animal with only its national id. */
    private void add(String nationalId) {
        d.click(R.id.menu_add);
        d.waitForScreen(AnimalEditActivity.class);
        d.type(R.id.editTextAnimalNationalId, nationalId);
        // Saving goes through the menu, and the list shows again afterwards.
        d.menu(R.id.save);
        d.waitForScreen(AnimalListActivity.class);
    }

    /** From the list: the animal's profile, its capture screen, then photos in photo mode. */
    private void photos(String nationalId, int count) {
        d.clickText(nationalId);
        d.waitForScreen(AnimalProfileActivity.class);
        d.click(R.id.imgToSnap);
        d.waitForScreen(AcquisitionFrameActivity.class);
        // Each capture screen's location client raises the notice, so it is dismissed on both
        // screens.
        playServicesNotice();
        d.click(R.id.selectMode);
        d.clickText("Photo");
        d.waitForScreen(AcquisitionImageActivity.class);
        playServicesNotice();
        for (int i = 1; i <= count; i++) {
            // The copy lets the lambda use the loop count. Waiting for n pictures before the next
            // tap makes every tap add exactly one picture.
            int n = i;
            d.click(R.id.shotButton);
            d.waitFor("photo " + n, () -> pictures(nationalId).size() == n);
        }
    }

    /** The stand-in phone has no Play services: each capture screen's location client says so. */
    private void playServicesNotice() {
        d.waitFor("the Play services notice", () -> d.texts().contains("OK"));
        d.clickText("OK");
    }

    /** SyncActivity as the upload notification's intent opens it. */
    private void openUploadScreen() {
        // The new-task flag is needed to start the activity the way the notification's intent
        // does.
        d.top().startActivity(new Intent(app, SyncActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        d.waitForScreen(SyncActivity.class);
    }

    private Animal animal(String nationalId) {
        // findFirst returns null when no animal has that national id.
        return realm.where(Animal.class).equalTo("nationalAnimalId", nationalId).findFirst();
    }

    private List<Picture> pictures(String nationalId) {
        // The results are copied into a list sorted by date. The elements stay managed objects, so
        // their statuses read later show updates.
        return new ArrayList<>(realm.where(Picture.class).equalTo("animal.nationalAnimalId", nationalId).sort("date").findAll());
    }

    private static List<String> uuids(List<Picture> pictures) {
        List<String> out = new ArrayList<>();
        for (Picture p : pictures) out.add(p.getUuid());
        return out;
    }

    /** The texts of each row of a list on screen, joined by a space. */
    private List<String> rows(int list) {
        // Each direct child of the list is one row, and its texts are gathered depth first.
        ViewGroup group = d.find(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(group.getChildAt(i), texts);
            out.add(String.join(" ", texts));
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Any TextView, including subclasses such as buttons, adds its text, then the children of
        // a ViewGroup are visited in order.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private byte[] s3Bytes(String key) throws Exception {
        // Objects are read from the snapanimal bucket. S3 throws for a key that does not exist,
        // which fails the test.
        return AmazonManager.getInstance(app).getS3Client().getObject("snapanimal", key).getObjectContent().readAllBytes();
    }

    private List<S3ObjectSummary> s3(String prefix) {
        // listObjects returns a single page of results, which is enough for the few objects these
        // tests create.
        return AmazonManager.getInstance(app).getS3Client().listObjects("snapanimal", prefix).getObjectSummaries();
    }

    /** The file name of the one picture the vision server acquired for the animal. */
    private String acquired(long phaidAnimal) throws Exception {
        // The request goes through the vision client's call factory, and its body is read as a
        // JSON array.
        okhttp3.Call.Factory http = RestClient.getClientPhaid().callFactory();
        String body = http.newCall(new Request.Builder().url("https://vision-api.example/acquisition/by-animal/" + phaidAnimal).build())
                .execute().body().string();
        JsonArray acquired = new JsonParser().parse(body).getAsJsonArray();
        // Exactly one acquisition is expected for the animal, so a duplicate upload fails here.
        assertEquals(1, acquired.size());
        return acquired.get(0).getAsJsonObject().get("file_name").getAsString();
    }
}
