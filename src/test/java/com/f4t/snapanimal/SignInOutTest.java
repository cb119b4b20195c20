/*
 * Checks sign-in and sign-out. After sign-in, the AccountManager holds one account of the app's
 * type with the user's name, username and a refresh token the sign-in server still accepts, and
 * the preferences name the last used account. Sign-out from settings or from the profile screen
 * removes the account, and the server stops renewing the refresh token saved before sign-out.
 * renews asks the server directly through the app's RestClient, so the checks don't depend on the
 * app's screens.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.preference.PreferenceManager;

import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;

import device.Device;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J2 sign in and J3 sign out, from Settings and from the profile screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInOutTest {

    /**
     * This is the same AccountManager the app writes to, because both come from the same
     * application.
     */
    private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

    /** Whether the sign-in server still renews tokens with this refresh token. */
    private static boolean renews(String refreshToken) {
        try {
            // A refresh request with the refresh_token grant. isSuccessful is true only for an
            // HTTP 2xx answer.
            return RestClient.getClient().create(RestApi.class)
                    .refreshToken("refresh_token", "f4t-snap", "offline_access", refreshToken).execute().isSuccessful();
        } catch (IOException e) {
            // The IOException is rethrown unchecked so that renews can be called inside the
            // waitFor lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void signInStoresTheAccountAndStarts() {
        Device device = new Device("farmer").launch().signIn();

        Account[] stored = accounts.getAccountsByType("com.f4t.snapanimal");
        // Exactly one account, so signing in doesn't add a second one.
        assertEquals(1, stored.length);
        assertEquals("farmer", stored[0].name);
        assertEquals("farmer", accounts.getUserData(stored[0], "bundle_username"));
        // The stored refresh token must be usable, not just present.
        assertTrue(renews(accounts.getUserData(stored[0], "bundle_refresh_token")));
        assertEquals("farmer", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pref_last_used_account", ""));
        // The start screen greets the signed-in user by name.
        assertTrue(device.texts().contains("Welcome back, farmer"));
    }

    private void signsOut(Device device, String refreshToken) {
        device.click(R.id.buttonLogout);
        device.waitForScreen(LoginActivity.class);
        // The account is gone as soon as the login screen shows.
        assertEquals(0, accounts.getAccountsByType("com.f4t.snapanimal").length);
        // The server side of the sign-out is polled rather than checked once, since it may end
        // after the login screen appears.
        device.waitFor("the server to end the sign-in", () -> !renews(refreshToken));
    }

    @Test
    public void signOutFromSettings() {
        Device device = new Device("farmer").launch().signIn();
        // The token is read right after sign-in, before the sign-out changes the app's state, so
        // the check afterwards has something to test.
        String refreshToken = Constants.currentRefreshToken;
        device.home();
        device.menu(R.id.action_settings);
        device.waitForScreen(SettingActivity.class);

        signsOut(device, refreshToken);
    }

    @Test
    public void signOutFromTheProfile() {
        Device device = new Device("farmer").launch().signIn();
        String refreshToken = Constants.currentRefreshToken;
        device.home();
        device.click(R.id.boxAccount);
        device.waitForScreen(UserProfileActivity2.class);

        signsOut(device, refreshToken);
    }
}
