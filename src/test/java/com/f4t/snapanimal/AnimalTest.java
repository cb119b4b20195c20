/*
 * Robolectric tests drive the app through a Device helper that launches it, signs in, taps views
 * and waits for screens, then check the animal list, edit and profile screens against the local
 * Realm database and the records server reached through RestClient. Every test signs in through
 * signedIn, which also opens the Realm instance kept in the realm field, and fromTheSeed closes
 * that instance and restores the seeded data around each test. Uploads and downloads run in
 * SyncService off the test's own steps, so tests poll with d.waitFor or block on syncServiceDone
 * before reading results. Small helpers read back the list's rows, Realm animals by id or by name,
 * and the animals the records server holds for a farm.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.AnimalImage;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Species;
import com.f4t.snapanimal.restmodel.AnimalRequest;
import com.f4t.snapanimal.restmodel.AnimalResponse;
import com.f4t.snapanimal.restmodel.RestImage;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;
import com.f4t.snapanimal.service.SyncService;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * J11 animal list, J12 animal create/edit with its upload, J13 animal profile.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimalTest {

    /**
     * The Robolectric application, used to build intents, resolve strings and colours, and reach
     * the shadowed package manager and broadcast manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by signedIn, so every step and helper that clicks or reads views needs signedIn to
     * have run first.
     */
    private Device d;
    /**
     * Opened by signedIn and read or written directly by tests to seed and inspect animals; it
     * stays open until fromTheSeed closes it.
     */
    private Realm realm;

    /** Server and account database as seeded, before and after (a local animal would upload later). */
    @Before
    @After
    public void fromTheSeed() {
        // JUnit builds a fresh instance per test, so in the @Before run realm is still null and
        // only the @After run has an instance to close, which it does before the seed is restored.
        if (realm != null) realm.close();
        Device.fromTheSeed();
    }

    @Test
    public void listSearchesTheFarmsAnimalsAndOpensOne() {
        list("Green Valley Farm");
        assertEquals(Arrays.asList("IT021000000001", "IT021000000002"), rows());
        // The info text of the first row counts that animal's files; Bella has none after the
        // seed, so it reads "0 files" in rosso, while profileShowsTheAnimalItsImagesAndItsLinks
        // sees "1 files" in verde once an image exists.
        TextView files = ((RecyclerView) d.find(R.id.animalList)).getChildAt(0).findViewById(R.id.info);
        assertEquals("0 files", files.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.rosso), files.getCurrentTextColor());

        // The search is not case-sensitive and matches the name ("ROSA" finds Rosa), the farm's
        // own animal id ("gv001" finds GV001) and part of the national id ("000002"), but only
        // among the open farm's animals.
        d.type(R.id.search, "ROSA");
        assertEquals(Arrays.asList("IT021000000002"), rows());
        d.type(R.id.search, "gv001");
        assertEquals(Arrays.asList("IT021000000001"), rows());
        d.type(R.id.search, "hs001"); // an animal of the other farm
        assertEquals(Arrays.asList(), rows());
        d.type(R.id.search, "000002");
        d.clickText("IT021000000002");

        d.waitForScreen(AnimalProfileActivity.class);
        assertEquals("Rosa", d.text(R.id.editTextName));
    }

    @Test
    public void inSelectModeARowHandsTheAnimalBackToItsCaller() {
        signedIn();
        // as AcquisitionImageActivity and AcquisitionVideoActivity ask for it
        d.top().startActivityForResult(new Intent(app, AnimalListActivity.class).putExtra("mode", "select"), 3);
        // Lets the newly started list come up, so d.top returns it and not the home screen.
        d.settle();
        AnimalListActivity list = d.top(AnimalListActivity.class);

        d.clickText("IT021000000002");

        d.waitForScreen(HomeActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(animal(3002).getUuid(), shadowOf(list).getResultIntent().getStringExtra("intent_id"));
    }

    @Test
    public void aNewAnimalIsSavedAndUploadedToRecordsAndVision() throws Exception {
        list("Green Valley Farm");
        d.click(R.id.menu_add);
        d.waitForScreen(AnimalEditActivity.class);
        d.type(R.id.editTextAnimalNationalId, "IT021000000099");
        // the sex list open when the system ends the app in the background: back, it is closed
        d.click(R.id.textViewSex);
        d.restoreTop();
        d.waitForScreen(AnimalEditActivity.class);
        assertEquals("IT021000000099", d.text(R.id.editTextAnimalNationalId));
        d.type(R.id.editTextName, "Luna");
        d.click(R.id.textViewSpecies);
        d.waitForScreen(SelectSpecieActivity.class);
        d.type(R.id.editTextSearch, "shee");
        d.clickText("Sheep");
        d.waitForScreen(AnimalEditActivity.class);
        d.click(R.id.textViewBreeds);
        d.clickText("Merino");
        d.click(R.id.textViewSex);
        d.clickText("Male");
        d.click(R.id.textViewDate);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2021, Calendar.MAY, 20);
        d.clickText("OK");
        d.menu(R.id.save);

        d.waitForScreen(AnimalListActivity.class);
        assertEquals(Arrays.asList("IT021000000001", "IT021000000002", "IT021000000099"), rows());
        // getId turns positive once the records server has stored the animal and getPhaidid once
        // the vision server has, so both must hold before the sent record is read back.
        d.waitFor("the upload", () -> byName("Luna").getId() > 0 && byName("Luna").getPhaidid() > 0);
        AnimalResponse sent = atRecords(1001, byName("Luna").getId());
        assertEquals("IT021000000099", sent.getNationalAnimalIdentifier());
        assertEquals("M", sent.getSex());
        // 22 and 222 are the ids the seeded server gives the Sheep and Merino that were picked on
        // screen.
        assertEquals(22, sent.getSpecies().getId());
        assertEquals(222, sent.getBreed().getId());
        // The birth date travels as epoch milliseconds of UTC midnight of the chosen day: 20 May
        // 2021 gives 1621468800000.
        assertEquals(LocalDate.of(2021, 5, 20).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), (long) sent.getBirthDate());
    }

    @Test
    public void saveNeedsAnIdentifierNoDuplicateAndASpecies() {
        list("Green Valley Farm");
        d.click(R.id.menu_add);
        AnimalEditActivity edit = d.waitForScreen(AnimalEditActivity.class);
        // Saving an empty form stops at the first check, the required national id, and stays on
        // the edit screen.
        d.menu(R.id.save);
        assertEquals("This field is required", ((TextView) d.find(R.id.editTextAnimalNationalId)).getError().toString());

        // GV002 already belongs to Rosa, so saving raises the duplicate dialog: Cancel keeps the
        // edit screen open, while OK closes it handing back Rosa's uuid under "intent_id" and adds
        // no row, so the list still has two.
        d.type(R.id.editTextAnimalId, "GV002"); // Rosa's
        d.menu(R.id.save);
        assertTrue(d.texts().contains("Animal already registered"));
        d.clickText("Cancel");
        assertSame(edit, d.top());
        d.menu(R.id.save);
        d.clickText("OK");
        d.waitForScreen(AnimalListActivity.class);
        assertEquals(animal(3002).getUuid(), shadowOf(edit).getResultIntent().getStringExtra("intent_id"));
        assertEquals(2, rows().size());

        // species not downloaded
        realm.beginTransaction();
        realm.where(Species.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        d.click(R.id.menu_add);
        d.waitForScreen(AnimalEditActivity.class);
        d.type(R.id.editTextName, "Luna");
        d.menu(R.id.save);
        assertEquals("Select a species", ((TextView) d.find(R.id.textViewSpecies)).getError().toString());
        assertEquals(0, realm.where(Animal.class).equalTo("name", "Luna").count());
    }

    @Test
    public void anUploadBeyondTheFarmsLimitShowsTheLimitNotice() {
        list("Hill Side Farm"); // 2 animals, a limit of 3
        add("IT021000000091");
        // Waiting for the third upload first makes the fourth the one past the limit, rather than
        // two uploads racing for the last place.
        d.waitFor("the third animal uploaded", () -> byName("IT021000000091").getId() > 0);
        add("IT021000000092");

        d.waitFor("the limit notice", () -> app.getString(R.string.limit).equals(ShadowToast.getTextOfLatestToast()));
        // The refused animal stays local with id 0.
        assertEquals(0, byName("IT021000000092").getId());
    }

    @Test
    public void theLimitNoticeShowsOnceHoweverOftenTheEditScreenCameBack() throws Exception {
        list("Hill Side Farm"); // 2 animals, a limit of 3
        syncServiceDone(); // the sign-in's download, which also uploads new animals, is over
        // another phone fills the farm
        assertTrue(RestClient.getClientF4T().create(RestApi.class).postAnimal2(1002, new AnimalRequest()).execute().isSuccessful());
        d.click(R.id.menu_add);
        d.waitForScreen(AnimalEditActivity.class);
        d.type(R.id.editTextAnimalNationalId, "IT021000000093");
        d.click(R.id.textViewSpecies);
        d.clickText("Cattle");
        d.waitForScreen(AnimalEditActivity.class);
        // Toasts are counted from here, so only those caused by this save enter the final
        // difference.
        int shown = ShadowToast.shownToastCount();
        d.menu(R.id.save);

        d.waitForScreen(AnimalListActivity.class);
        d.waitFor("the limit notice", () -> app.getString(R.string.limit).equals(ShadowToast.getTextOfLatestToast()));
        // Lets any later toast arrive before counting, so a second limit notice would show as a
        // difference of 2.
        d.settle();
        assertEquals(1, ShadowToast.shownToastCount() - shown);
    }

    @Test
    public void aFarmTheServerDoesNotAnswerForKeepsItsAnimalsAndARefusedEditStaysToSend() {
        signedIn();
        // Waits for the sign-in download to end, so the farm and animal written below are not
        // overwritten by it.
        syncServiceDone();
        // a farm of an earlier download that the records server no longer answers for
        realm.beginTransaction();
        Farm farm = new Farm();
        farm.setId(1003);
        farm.setName("Old Farm");
        Animal old = new Animal();
        old.setId(3999);
        old.setNationalAnimalId("IT021000000999");
        // The animal is marked as uploaded, like one that came down from the server, and given a
        // species and the new farm 1003 before being copied in.
        old.setItemStatus(Constants.ITEM_STATUS_UPLOADED);
        old.setSpecies(Species.loadById(realm, 20));
        old.setFarm(realm.copyToRealmOrUpdate(farm));
        realm.copyToRealmOrUpdate(old);
        realm.commitTransaction();

        // A fresh download: the animal of the farm the server no longer lists must be kept, while
        // animal 3001 shows the other farms still came down.
        SyncService.startActionDownloadAnimals(app);
        syncServiceDone();
        assertNotNull("kept", animal(3999));
        assertNotNull("the other farms' animals came down", animal(3001));

        // as the farm's list opens it
        d.top().startActivity(new Intent(app, AnimalProfileActivity.class).putExtra("intent_id", animal(3999).getUuid()));
        d.waitForScreen(AnimalProfileActivity.class);
        d.menu(R.id.edit);
        d.waitForScreen(AnimalEditActivity.class);
        d.type(R.id.editTextName, "Nera");
        d.menu(R.id.save);
        d.waitForScreen(AnimalProfileActivity.class);
        syncServiceDone();
        // After the edit the update of farm 1003's animal is refused, so the animal keeps
        // ITEM_STATUS_MODIFIED to be sent again later.
        assertEquals("refused by the server, still to send", Constants.ITEM_STATUS_MODIFIED, animal(3999).getItemStatus());
    }

    @Test
    public void anAnimalWithoutSexIsUpdatedAtRecordsAndCreatedAtVision() throws Exception {
        list("Green Valley Farm");
        // as a record without sex comes down from the records server
        realm.beginTransaction();
        // A null sex on Rosa; the test then edits her name and expects the update to reach the
        // records server and a vision animal to be created.
        animal(3002).setSex(null);
        realm.commitTransaction();
        d.clickText("IT021000000002");
        d.waitForScreen(AnimalProfileActivity.class);
        d.menu(R.id.edit);
        d.waitForScreen(AnimalEditActivity.class);
        d.type(R.id.editTextName, "Rosa Bianca");
        d.menu(R.id.save);

        d.waitFor("the vision animal", () -> animal(3002).getPhaidid() > 0);
        assertEquals("Rosa Bianca", atRecords(1001, 3002).getName());
    }

    @Test
    public void profileShowsTheAnimalItsImagesAndItsLinks() throws Exception {
        signedIn();
        // The photo is put on the server before the download, so startActionDownloadAnimals brings
        // it down as Bella's one AnimalImage.
        photoAtRecords(1001, 3001);
        SyncService.startActionDownloadAnimals(app);
        d.waitFor("the downloaded image", () -> AnimalImage.getByAnimal(realm, animal(3001)).size() == 1);
        openList("Green Valley Farm");
        TextView files = ((RecyclerView) d.find(R.id.animalList)).getChildAt(0).findViewById(R.id.info);
        assertEquals("1 files", files.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.verde), files.getCurrentTextColor());

        d.clickText("IT021000000001");
        d.waitForScreen(AnimalProfileActivity.class);
        assertTrue(d.texts().containsAll(Arrays.asList("IT021000000001", "GV001", "Bella", "Female",
                "Birth date: 12-04-2019", "Cattle", "Holstein Friesian", "Farm: Green Valley Farm")));
        // With one image the no-images notice is gone, img1 shows it and img2 stays hidden.
        assertEquals(View.GONE, d.find(R.id.gal_no_imgs).getVisibility());
        assertNotNull(((ImageView) d.find(R.id.img1)).getDrawable());
        assertEquals(View.GONE, d.find(R.id.img2).getVisibility());
        d.click(R.id.toGallery);
        d.waitForScreen(GalleryBoxActivity.class);
        d.back();
        d.menu(R.id.edit);
        d.waitForScreen(AnimalEditActivity.class);
        assertEquals("Bella", d.text(R.id.editTextName));
        d.back();
        d.waitForScreen(AnimalProfileActivity.class);

        // the trade app is not installed: its store page
        d.find(R.id.openFm).performClick();
        // No activity answers for the trade package, so the click opens its page in the store
        // through a market URI.
        assertEquals("market://details?id=com.f4t.trade", shadowOf(app).getNextStartedActivity().getDataString());
        ComponentName trade = new ComponentName("com.f4t.trade", "com.f4t.trade.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(trade);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(trade, launcher);
        // Once a launcher activity is registered for that package, the same click starts it
        // directly.
        d.find(R.id.openFm).performClick();
        assertEquals(trade, shadowOf(app).getNextStartedActivity().getComponent());
    }

    // ---- steps ----

    private void signedIn() {
        // Launches the app for the "farmer" account, signs in and goes to the home screen before
        // the test thread opens its own Realm instance.
        d = new Device("farmer").launch();
        d.signIn();
        d.home();
        realm = Realm.getDefaultInstance();
    }

    /** SyncService runs its work in turn: the languages' download, asked for now, ends after it. */
    private void syncServiceDone() {
        // A one-element array, because the anonymous receiver can only change state through an
        // effectively final reference.
        boolean[] done = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        };
        // Registered before the action is started, so the done broadcast cannot come before anyone
        // listens; it is unregistered afterwards so later tests do not keep it.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("BROADCAST_ACTION_DONE_DOWNLOAD_LANGUAGES"));
        SyncService.startActionDownloadlanguages(app);
        d.waitFor("SyncService's work", () -> done[0]);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void openList(String farm) {
        // Tapping a farm on the home screen leads to SelectActionActivity, whose toList button
        // opens that farm's animal list.
        d.clickText(farm);
        d.waitForScreen(SelectActionActivity.class);
        d.click(R.id.toList);
        d.waitForScreen(AnimalListActivity.class);
    }

    private void list(String farm) {
        signedIn();
        openList(farm);
    }

    /** From the list: a new animal with only its national id. */
    private void add(String nationalId) {
        // No species is chosen here; the test goes back to the list as soon as save is accepted.
        d.click(R.id.menu_add);
        d.waitForScreen(AnimalEditActivity.class);
        d.type(R.id.editTextAnimalNationalId, nationalId);
        d.menu(R.id.save);
        d.waitForScreen(AnimalListActivity.class);
    }

    private List<String> rows() {
        // Reads only the rows laid out as children, in on-screen order, by the text of each row's
        // name view.
        RecyclerView list = d.find(R.id.animalList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return out;
    }

    private Animal animal(long id) {
        return Animal.loadById(realm, id);
    }

    private Animal byName(String identifier) {
        // Matches the name or the national id, so animals made by add, which have only a national
        // id, are found by the same helper; findFirst gives null when nothing matches.
        return realm.where(Animal.class).equalTo("name", identifier).or().equalTo("nationalAnimalId", identifier).findFirst();
    }

    private AnimalResponse atRecords(long farm, long id) throws Exception {
        // Fetches every animal the records server holds for the farm and picks the one with the
        // id; a missing one fails the test with an AssertionError.
        for (AnimalResponse a : RestClient.getClientF4T().create(RestApi.class).myAnimalsByFarm2(farm).execute().body()) {
            if (a.getId() == id) return a;
        }
        throw new AssertionError("no animal " + id + " at the records server");
    }

    /** A photo of the animal put on the records server, as another phone would. */
    private void photoAtRecords(long farm, long animal) throws Exception {
        RestApi api = RestClient.getClientF4T().create(RestApi.class);
        // The server answers the new photo entry with a Location header, from which
        // Constants.parseLocation takes the photo's id for the file upload that follows.
        long photo = Constants.parseLocation(api.postAnimalPhotos(farm, animal, new RestImage()).execute().headers().get("Location"));
        // A small PNG decoded from Base64 and sent as the entry's file.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", Base64.DEFAULT);
        assertTrue(api.postAnimalPhotoFile(farm, animal, photo, RequestBody.create(MediaType.parse("image/png"), png)).execute().isSuccessful());
    }
}
