package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J4: an expired token is renewed once and the call retried (the vision token: StartWithAccountTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRenewalTest {

    @Test
    public void anExpiredTokenIsRenewedAndTheCallRetried() {
        Device device = new Device("farmer").launch().signIn();
        device.home();
        // Set only after sign-in, so signing in itself runs with a working token.
        Constants.currentToken = "expired";

        device.click(R.id.boxAccount);
        device.waitForScreen(UserProfileActivity2.class);
        device.waitFor("the profile", () -> device.texts().contains("Italy"));

        assertEquals("Marco", device.text(R.id.edittext_fname));
        assertNotEquals("expired", Constants.currentToken);
    }
}
