/*
 * Covers the app's start with a stored account, and its branches. These are a full download after
 * the local database is deleted, a new user sent to the profile screen, a user without a farm sent
 * to the wizard, a stored refresh token the server refuses, and a start without network that falls
 * back on stored data. signedIn and waitForTitle are the shared steps. FARMER names the farmer's
 * database so a test can delete it and force the download.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Breed;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Language;
import com.f4t.snapanimal.model.Sex;
import com.f4t.snapanimal.model.Species;
import com.f4t.snapanimal.model.Status;

import device.Device;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J1: the start with a stored account, and its branches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWithAccountTest {

    /**
     * The database name must match the one the app opens for the farmer, or deleting it would not
     * force a download.
     */
    private static final RealmConfiguration FARMER = new RealmConfiguration.Builder().name("farmer.realm").build();

    /** Signs in, then leaves the app (back from its start screen), as before a later start. */
    private static Device signedIn() {
        Device device = new Device("farmer").launch().signIn();
        // Going back from the start screen leaves the app, so the next launch is a fresh start
        // over data already stored.
        device.back();
        return device;
    }

    private static void waitForTitle(Device device) {
        // A start counts as finished only when SplashActivity is on top and its title is visible.
        device.waitFor("the start screen's title", () -> device.top() instanceof SplashActivity
                && device.find(R.id.textViewSnap).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aStoredAccountStartsWithItsDataDownloaded() {
        Device device = signedIn();
        Realm realm = Realm.getDefaultInstance();
        // The farm's vision id is read before the database is deleted, so it can be compared with
        // the one found after the download.
        long visionId = Farm.loadById(realm, 1001).getPhaidid();
        realm.close();
        Realm.deleteRealm(FARMER);
        String token = Constants.currentToken;
        // The vision token is set to a known bad value so the test can see that it gets replaced.
        Constants.currentTokenPhaid = "expired";

        device.launch();
        waitForTitle(device);

        // The token saved before the launch must differ from the current one, which shows that the
        // start renewed it.
        assertNotEquals("the token is refreshed", token, Constants.currentToken);
        realm = Realm.getDefaultInstance();
        try {
            // These counts are those of the seeded data. A change to the seed must change them
            // too.
            assertEquals("Deutsch", Language.loadByCode(realm, "DE").getName());
            assertEquals(3, Sex.getAll(realm).size());
            assertEquals(5, Species.getAll(realm).size());
            assertEquals(8, realm.where(Breed.class).count());
            assertEquals(3, Status.getAll(realm).size());
            assertEquals(4, realm.where(Animal.class).count());
            assertEquals(2, Farm.getAllFarms(realm).size());
            // J4: the vision server is logged in to again and the farm found, not made anew
            assertNotEquals("expired", Constants.currentTokenPhaid);
            // A positive id keeps the equality below from passing just because both ids are zero.
            assertTrue(visionId > 0);
            assertEquals(visionId, Farm.loadById(realm, 1001).getPhaidid());
        } finally {
            realm.close();
        }
        device.home();
        assertTrue(device.texts().containsAll(List.of("Green Valley Farm", "Hill Side Farm")));
    }

    @Test
    public void aNewUserIsAskedToRegister() {
        Device device = new Device("newcomer").launch();
        device.click(R.id.textViewLogin);

        UserProfileActivity2 profile = device.waitForScreen(UserProfileActivity2.class);
        // A user with no profile gets the profile screen with registration status NEW, and its
        // second step visible.
        assertEquals("NEW", profile.getIntent().getStringExtra("REGISTRATION_STATUS"));
        assertEquals(View.VISIBLE, device.find(R.id.step2).getVisibility());
    }

    @Test
    public void aRegisteredUserWithoutFarmGetsTheWizard() {
        Device device = new Device("trader").launch();
        device.click(R.id.textViewLogin);

        UserProfileRegistrationActivity wizard = device.waitForScreen(UserProfileRegistrationActivity.class);
        // The false default makes a missing "first" extra fail the test.
        assertTrue(wizard.getIntent().getBooleanExtra("first", false));
    }

    @Test
    public void aRefusedRefreshOpensTheSignInScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Account account = new Account("farmer", "com.f4t.snapanimal");
        // The account is added by hand with a refresh token the server does not accept. The
        // preference then points the start at that account.
        Bundle data = new Bundle();
        data.putString("bundle_refresh_token", "signed-out-long-ago");
        data.putString("bundle_username", "farmer");
        AccountManager.get(app).addAccountExplicitly(account, "signed-out-long-ago", data);
        // commit writes the preference at once, before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_last_used_account", "farmer").commit();

        Device device = new Device("farmer").launch();
        device.waitForScreen(LoginActivity.class);
        // signing in again replaces the refused account
        device.signIn();
    }

    @Test
    public void withoutConnectionTheStoredDataIsUsed() {
        Device device = signedIn();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the phone look offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);

        device.launch();
        waitForTitle(device);
        device.home();
        // Both farms still show, read from the database kept since sign-in.
        assertTrue(device.texts().containsAll(List.of("Green Valley Farm", "Hill Side Farm")));
    }
}
