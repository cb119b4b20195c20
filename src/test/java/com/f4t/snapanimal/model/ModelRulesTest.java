/*
 * Checks the lookup and settings rules of the Realm model classes against a fresh local database.
 * Before each test the default Realm, named rules.realm, is deleted and opened again, and it is
 * closed after the test. The helpers build unmanaged farms, animals and pictures, which the tests
 * copy in inside one transaction. The tests then check the static lookups of Config, Farm, Picture
 * and Animal against known ids and counts.
 */
package com.f4t.snapanimal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private Realm realm;

    @Before
    public void openRealm() {
        // Realm must be initialised with a Context before any configuration is built;
        // Robolectric's application serves as that context.
        Realm.init(RuntimeEnvironment.getApplication());
        RealmConfiguration config = new RealmConfiguration.Builder().name("rules.realm").build();
        // Deleting the file before it becomes the default gives every test an empty database, so
        // rows left by an earlier test cannot change the counts below.
        Realm.deleteRealm(config);
        Realm.setDefaultConfiguration(config);
        realm = Realm.getDefaultInstance();
    }

    @After
    public void closeRealm() {
        realm.close();
    }

    @Test
    public void configKeepsOneSlotPerKeyWithItsDefaults() {
        assertEquals(-1, Config.getKeyValue("missing"));
        assertEquals("", Config.getKeyStringValue("missing"));
        assertEquals(7, Config.getKeyIntValue("missing", 7));
        assertTrue("the guide shows until it is hidden", !Config.isHideGuide());

        Config.setKeyValue("k", 42L);
        assertEquals(42L, Config.getKeyValue("k"));
        Config.setKeyStringValue("k", "text");
        assertEquals("text", Config.getKeyStringValue("k"));
        assertEquals("another slot of the same key resets the value", 0L, Config.getKeyValue("k"));

        Config.setHideGuide(true);
        assertTrue(Config.isHideGuide());
        Config.setLastUsedFarm(12L);
        assertEquals(12L, Config.getLastUsedFarm());
    }

    @Test
    public void defaultFarmPrefersTheFlaggedOne() {
        // With no farms stored the lookup gives null. With one unflagged farm it falls back to
        // that farm, and a flagged farm added later takes its place.
        assertNull(Farm.getDefaultFarm(realm));
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(farm(1, false));
        realm.commitTransaction();
        assertEquals(1, Farm.getDefaultFarm(realm).getId());

        realm.beginTransaction();
        realm.copyToRealmOrUpdate(farm(2, true));
        realm.commitTransaction();
        assertEquals(2, Farm.getDefaultFarm(realm).getId());
    }

    @Test
    public void picturesSplitIntoPendingAndUploadedByTheAnimalsFarm() {
        realm.beginTransaction();
        Farm one = realm.copyToRealmOrUpdate(farm(1, false));
        Farm two = realm.copyToRealmOrUpdate(farm(2, false));
        Animal a = animal(one, 10);
        Animal b = animal(two, 20);
        realm.copyToRealmOrUpdate(picture(a, 1));
        realm.copyToRealmOrUpdate(picture(a, 5));
        realm.copyToRealmOrUpdate(picture(b, 1));
        // The three status-1 pictures (for a, for b and with no animal) make the pending total of
        // 3. The status-5 picture of a is farm one's only uploaded picture. The picture with no
        // animal counts in the total but under neither farm.
        realm.copyToRealmOrUpdate(picture(null, 1));
        realm.commitTransaction();

        assertEquals(3, Picture.getPending(realm).size());
        assertEquals(1, Picture.getPendingByFarm(realm, one).size());
        assertEquals(1, Picture.getUploadedByFarm(realm, one).size());
        assertEquals(1, Picture.getPendingByFarm(realm, two).size());
        assertEquals(0, Picture.getUploadedByFarm(realm, two).size());
    }

    @Test
    public void lastAnimalIsTheMostRecentlyUpdatedOfItsFarm() {
        realm.beginTransaction();
        Farm one = realm.copyToRealmOrUpdate(farm(1, false));
        Farm two = realm.copyToRealmOrUpdate(farm(2, false));
        realm.copyToRealmOrUpdate(animal(one, 100));
        // 300 is the largest updatedOn in farm one, while 900 belongs to farm two, so the lookup
        // must stay within the given farm rather than take the overall largest.
        Animal newest = realm.copyToRealmOrUpdate(animal(one, 300));
        realm.copyToRealmOrUpdate(animal(one, 200));
        realm.copyToRealmOrUpdate(animal(two, 900));
        realm.commitTransaction();

        assertEquals(newest.getUuid(), Animal.getLastAnimal(realm, one).getUuid());
    }

    /**
     * Each helper returns an unmanaged object, which enters the database only through
     * copyToRealmOrUpdate inside a transaction.
     */
    private static Farm farm(long id, boolean isDefault) {
        Farm farm = new Farm();
        farm.setId(id);
        farm.setDefaultFarm(isDefault);
        return farm;
    }

    private static Animal animal(Farm farm, long updatedOn) {
        Animal animal = new Animal();
        animal.setFarm(farm);
        animal.setUpdatedOn(updatedOn);
        return animal;
    }

    private static Picture picture(Animal animal, int status) {
        Picture picture = new Picture();
        picture.setAnimal(animal);
        picture.setStatus(status);
        picture.setDate(new Date());
        return picture;
    }
}
