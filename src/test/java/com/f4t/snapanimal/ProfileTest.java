/*
 * Walks the farmer through the profile screen. It loads the seeded profile, refuses to finish with
 * the first name empty, and fails offline without losing what was typed. It then saves once online
 * and shows the saved values when reopened from Settings. Finally the stored profile is replaced
 * directly through RestApi with a phone number lacking its dial code, and finish must then show
 * the required-fields toast.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f4t.snapanimal.restmodel.RestSuiteEnrollmentRequest;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** The farmer starts from the seed on a new phone; the changed profile is not left behind. */
    @Before
    @After
    public void seed() {
        // Restoring the seeded server and account data keeps the changed name and country out of
        // other tests.
        Device.fromTheSeed();
    }

    @Test
    public void profileIsLoadedCheckedAndSaved() throws Exception {
        Device d = new Device("farmer").launch().signIn();
        d.home();
        d.click(R.id.boxAccount);
        d.waitForScreen(UserProfileActivity2.class);
        d.waitFor("my profile", () -> "Marco".equals(d.text(R.id.edittext_fname)));
        assertEquals("Italy", d.text(R.id.country1));
        assertEquals("3331234567", d.text(R.id.edittext_phone_number));

        // With the first name cleared, finish shows the required-fields toast, and the test
        // expects the profile screen still on top.
        d.type(R.id.edittext_fname, "");
        d.click(R.id.finish);
        assertEquals("Rempi i campi obbligatori", ShadowToast.getTextOfLatestToast());
        d.top(UserProfileActivity2.class);

        d.type(R.id.edittext_fname, "Mario");
        d.type(R.id.edittext_phone_number, "611223344");
        // Spain is chosen as country with the ES +34 code, and when reopened the phone_code field
        // shows only +34.
        d.click(R.id.country1);
        d.clickText("Spain");
        d.click(R.id.phone_code);
        d.clickText("ES +34");
        // offline, nothing is saved: the screen stays with what was typed
        d.network(false);
        d.click(R.id.finish);
        d.settle();
        assertEquals("The profile could not be saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Mario", d.text(R.id.edittext_fname));
        d.network(true);
        // Back online, the same finish succeeds and Home opens.
        d.click(R.id.finish);
        d.waitForScreen(HomeActivity.class);

        // The stand-in kept it: the profile opened from Settings shows it.
        d.menu(R.id.action_settings);
        d.waitForScreen(SettingActivity.class);
        d.click(R.id.profile);
        d.waitForScreen(UserProfileActivity2.class);
        d.waitFor("my profile", () -> "Mario".equals(d.text(R.id.edittext_fname)));
        assertEquals("Spain", d.text(R.id.country1));
        assertEquals("+34", d.text(R.id.phone_code));
        assertEquals("611223344", d.text(R.id.edittext_phone_number));

        // the phone number kept elsewhere without its dial code: finish asks for one
        RestSuiteEnrollmentRequest elsewhere = new RestSuiteEnrollmentRequest();
        // The direct call must succeed before the screen is reopened; otherwise the checks below
        // would see the profile saved through the app.
        elsewhere.setProfile("farmer@farm.example", "Mario", "Rossi", "farmer", "ES", "Spain", null, "611223344", "", "");
        assertTrue(RestClient.getClientF4T().create(RestApi.class).myProfile(elsewhere.getUserProfile()).execute().isSuccessful());
        d.back();
        d.waitForScreen(SettingActivity.class);
        d.click(R.id.profile);
        d.waitForScreen(UserProfileActivity2.class);
        // Waiting on the last name ensures the screen shows the profile written by the direct call
        // before finish is pressed.
        d.waitFor("my profile", () -> "Rossi".equals(d.text(R.id.edittext_lname)));
        d.click(R.id.finish);
        assertEquals("Rempi i campi obbligatori", ShadowToast.getTextOfLatestToast());
        d.top(UserProfileActivity2.class);
    }
}
