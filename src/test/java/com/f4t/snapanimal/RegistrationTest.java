/*
 * Drives the two registration flows end to end through Device: the profile screen for a user with
 * no profile, and the paged wizard for a user who has a profile but no farm. Each test signs in
 * with signIn, fills fields by view id and picks list entries by their shown text. It then checks
 * the screen the app reaches and what the server keeps, which kept reads back with the token the
 * app stored in Constants. seed runs before and after every test, so neither test sees the other's
 * server data or local database.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** The users start from the seed on a new phone; what they register is not left behind. */
    @Before
    @After
    public void seed() {
        // The server goes back to its seeded state first, so profiles and settings sent by an
        // earlier run are gone before the local databases are removed.
        Device.resetServer();
        // Only these two users' databases are deleted, one per test. A test that signs in as any
        // other user would keep that user's database from earlier runs.
        for (String user : new String[]{"newbie", "trader"}) {
            Realm.deleteRealm(new RealmConfiguration.Builder().name(user + ".realm").build());
        }
    }

    /**
     * This returns as soon as the sign-in text is tapped, without waiting for the next screen.
     * Each caller must wait for the screen it expects, which differs by user: the profile screen
     * for newbie and the wizard for trader.
     */
    private static Device signIn(String user) {
        Device d = new Device(user).launch();
        d.waitForScreen(LoginActivity.class);
        d.click(R.id.textViewLogin);
        return d;
    }

    /** What the portal stand-in keeps for the signed-in user, read with the app's token. */
    private static JsonObject kept(String path) throws IOException {
        // The token is read from Constants.currentToken at call time. This only works after the
        // app has signed in and stored a token, and it must be the same user's token, since the
        // path names no user.
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal-api.example/api/v1/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        // For an error status, getInputStream throws an IOException, which fails the test instead
        // of returning a body.
        try (InputStream in = c.getInputStream()) {
            // The body must be a JSON object. An array or a plain value makes getAsJsonObject
            // throw.
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void aNewUserEnrolsAndTheNextStartListsTheFarm() throws IOException {
        Device d = signIn("newbie");
        UserProfileActivity2 profile = d.waitForScreen(UserProfileActivity2.class);
        // The empty profile of a new user arrives before the lists and would clear what is typed.
        d.waitFor("the pick lists", () -> !profile.languages.isEmpty());
        // Typing starts only after the pick lists are filled.
        d.type(R.id.edittext_fname, "Anna");
        d.type(R.id.edittext_lname, "Verdi");
        d.click(R.id.country1);
        d.clickText("Italy");
        // One country choice also fills the third country field. This is checked at once, before
        // later choices could change that field.
        assertEquals("the farm and settings countries follow", "Italy", d.text(R.id.country3));
        d.click(R.id.phone_code);
        d.clickText("IT +39");
        d.type(R.id.edittext_phone_number, "3470000001");
        d.type(R.id.edittext_unit, "25");
        d.click(R.id.unit_measure);
        d.clickText("Kilogram");
        d.click(R.id.currency);
        d.clickText("Euro");
        d.click(R.id.language);
        d.clickText("Italiano");

        // Finish is tapped once with the farm name still empty. The expected toast text is
        // compared word for word, so a change to that message breaks this assertion.
        d.click(R.id.finish);
        assertEquals("the farm name is required", "Rempi i campi obbligatori", ShadowToast.getTextOfLatestToast());
        d.type(R.id.edittext_org_name, "Verdi Farm");
        d.click(R.id.finish);

        // Reaching SplashActivity is not enough. The test also waits until its title is visible,
        // so the start sequence has got that far before home is opened.
        d.waitFor("the start screen's title", () -> d.top() instanceof SplashActivity
                && d.find(R.id.textViewSnap).getVisibility() == View.VISIBLE);
        d.home();
        // The home screen lists the farm only if the enrolment made on finish was stored.
        assertTrue(d.texts().contains("Verdi Farm"));
        // The server keeps codes, not labels. The choices Euro, Kilogram and 25 arrive as EUR, KG
        // and the number 25.
        JsonObject settings = kept("appsettings");
        assertEquals("EUR", settings.getAsJsonObject("currency").get("id").getAsString());
        assertEquals("KG", settings.getAsJsonObject("weightUom").get("id").getAsString());
        assertEquals(25, settings.get("weightUnits").getAsInt());
    }

    /** The page the wizard shows. */
    private static View page(Device d) {
        // The pager and its adapter may not exist yet right after the wizard opens, which is why
        // the test waits for both before calling this.
        ViewPager pager = d.find(R.id.pager);
        // The view comes from the fragment at the current index. The result is null until that
        // fragment has a view, and it changes after each next tap, so callers look it up afresh
        // for every field.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    @Test
    public void aUserWithoutAFarmGoesThroughTheWizard() throws IOException {
        Device d = signIn("trader");
        UserProfileRegistrationActivity wizard = d.waitForScreen(UserProfileRegistrationActivity.class);
        // Typing needs both the adapter and the first page's view. Waiting on the adapter alone
        // could leave page(d) null.
        d.waitFor("the pages", () -> ((ViewPager) d.find(R.id.pager)).getAdapter() != null && page(d) != null);
        d.type(page(d).findViewById(R.id.edittext_fname), "Luca");
        d.type(page(d).findViewById(R.id.edittext_lname), "Rossi");
        d.click(page(d).findViewById(R.id.country));
        d.clickText("France");
        d.click(page(d).findViewById(R.id.phone_code));
        d.clickText("FR +33");
        d.type(page(d).findViewById(R.id.edittext_phone_number), "612345678");
        // This moves on to the farm page. Every later findViewById goes through a fresh page(d)
        // call, so it reaches the fields of the page now shown.
        d.click(R.id.next);

        d.type(page(d).findViewById(R.id.edittext_org_name), "Rossi Farm");
        d.click(page(d).findViewById(R.id.country));
        d.clickText("France");
        d.click(R.id.next);
        // On the last page, finish is shown and next is gone.
        assertEquals(View.VISIBLE, d.find(R.id.finish).getVisibility());
        assertEquals(View.GONE, d.find(R.id.next).getVisibility());

        d.click(page(d).findViewById(R.id.country));
        d.clickText("France");
        d.click(page(d).findViewById(R.id.currency));
        d.clickText("Euro");
        d.click(R.id.finish);
        // The settings page needs a weight unit. Without one, finish shows the same
        // required-fields toast as the profile screen.
        assertEquals("the weight unit is required", "Rempi i campi obbligatori", ShadowToast.getTextOfLatestToast());
        d.click(page(d).findViewById(R.id.unit_measure));
        d.clickText("Pound");
        d.type(page(d).findViewById(R.id.edittext_unit), "40");
        // offline, nothing is saved: the wizard stays
        d.network(false);
        // With the network off, the save fails and the test expects the wizard to stay.
        d.click(R.id.finish);
        // settle lets the failed request finish, so its toast is the latest one when it is read.
        d.settle();
        assertEquals("The profile could not be saved", ShadowToast.getTextOfLatestToast());
        // assertSame shows that the very same wizard instance is still on top, not a new one.
        assertSame(wizard, d.top());
        d.network(true);
        // The same filled-in page is sent again, now online.
        d.click(R.id.finish);

        // Profile and settings are sent; the wizard enrols nothing, so the user still has no farm
        // and the start opens the wizard again.
        d.waitFor("the wizard again", () -> d.top() instanceof UserProfileRegistrationActivity && d.top() != wizard);
        // The first name and phone number typed on the first page are read back from the stored
        // profile.
        JsonObject profile = kept("acc/profiles/myProfile");
        assertEquals("Luca", profile.get("firstName").getAsString());
        assertEquals("612345678", profile.getAsJsonObject("phone").get("phoneNumber").getAsString());
        JsonObject settings = kept("appsettings");
        // Pound is stored as LB, and the typed 40 is stored as a number.
        assertEquals("LB", settings.getAsJsonObject("weightUom").get("id").getAsString());
        assertEquals(40, settings.get("weightUnits").getAsInt());

        // the system ends the app in the background; back, the wizard is there again
        d.waitFor("the pages", () -> ((ViewPager) d.find(R.id.pager)).getAdapter() != null);
        // restoreTop runs only after the new wizard's adapter is set. That way the screen being
        // recreated has finished its setup.
        d.restoreTop();
        // After the restore, the wizard must come up again rather than another screen.
        d.waitForScreen(UserProfileRegistrationActivity.class);
    }
}
