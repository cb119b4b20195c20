/*
 * Starting the app with no stored account, given by a null user, must show the login screen with
 * its sign-in text visible.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;

import android.view.View;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutAnAccountTheStartShowsTheSignInScreen() {
        Device device = new Device(null).launch();

        device.waitForScreen(LoginActivity.class);
        assertEquals(View.VISIBLE, device.find(R.id.textViewLogin).getVisibility());
    }
}
