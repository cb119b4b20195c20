/*
 * Exercises the settings screen as the seeded farmer. Picture size, video duration and quality,
 * storage card use and language are chosen, the app restarts in the chosen language, and every
 * value is read back from a reopened screen. A second test checks that picture size and video
 * quality are stored apart. The default Locale is restored before and after each test, because
 * choosing a language changes it for the whole test process.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Locale locale = Locale.getDefault();

    /** The farmer's database starts empty, as on a new phone, and is left empty for others. */
    @Before
    @After
    public void emptyDatabase() {
        // The database is deleted so that settings stored by one test don't show up in the next.
        Realm.deleteRealm(new RealmConfiguration.Builder().name("farmer.realm").build());
        // Without this reset, the Italian locale chosen in one test would carry over to later
        // tests.
        Locale.setDefault(locale);
    }

    /**
     * This returns only after SettingActivity is on top, so callers can tap setting ids at once.
     */
    private Device settings() {
        Device d = new Device("farmer").launch().signIn();
        d.home();
        d.menu(R.id.action_settings);
        d.waitForScreen(SettingActivity.class);
        return d;
    }

    @Test
    public void settingsAreChosenAndKept() {
        Device d = settings();
        d.click(R.id.pictureSize);
        d.clickText("1280 x 720 16:9");
        d.click(R.id.duration);
        d.clickText("30 sec");
        d.click(R.id.videoQuality);
        d.clickText("Up to 480p");
        d.click(R.id.folderSelection);
        d.clickText("No");
        d.click(R.id.privacy);
        // The privacy entry leaves the app. The last intent sent outside must carry the legal
        // information page address.
        assertEquals("https://www.example-company.example/legal-information", d.outside().get(d.outside().size() - 1).getDataString());
        d.click(R.id.profile);
        d.waitForScreen(UserProfileActivity2.class);
        // back returns from the profile screen to settings before the language is changed.
        d.back();

        // The language is stored and the app starts again in it.
        d.click(R.id.language);
        d.clickText("Italiano");
        // Choosing a language restarts the app from SplashActivity.
        d.waitForScreen(SplashActivity.class);
        // settle lets the restart finish before the default locale is checked.
        d.settle();
        assertEquals("it", Locale.getDefault().getLanguage());
        d.home();
        d.menu(R.id.action_settings);
        d.waitForScreen(SettingActivity.class);
        // Every value chosen before the restart is shown again after it. This proves the values
        // were stored and not just kept on the old screen.
        assertEquals("Picture size: 1280 x 720 16:9", d.text(R.id.pictureSize));
        assertEquals("Video duration: 30 s", d.text(R.id.duration));
        assertEquals("Video quality: Up to 480p", d.text(R.id.videoQuality));
        assertEquals("Use SD card: No", d.text(R.id.folderSelection));
        assertEquals("Language: Italiano", d.text(R.id.language));

        // The chosen farm becomes the last used one, which the animal list opens on.
        d.click(R.id.farm);
        d.clickText("Hill Side Farm");
        d.waitForScreen(HomeActivity.class);
        d.click(R.id.menu_list);
        // The animal list opens titled with the farm picked last in settings.
        assertEquals("Hill Side Farm", d.waitForScreen(AnimalListActivity.class).getTitle());
    }

    @Test
    public void pictureSizeAndVideoQualityAreKeptApart() {
        Device d = settings();
        d.click(R.id.pictureSize);
        d.clickText("720 x 480 3:2");
        d.click(R.id.videoQuality);
        d.clickText("Lowest");
        // back closes settings, and reopening it makes the screen read the values from storage.
        d.back();
        d.menu(R.id.action_settings);
        d.waitForScreen(SettingActivity.class);
        // Each field keeps its own choice. A shared store would make one overwrite the other.
        assertEquals("Picture size: 720 x 480 3:2", d.text(R.id.pictureSize));
        assertEquals("Video quality: Lowest", d.text(R.id.videoQuality));
    }
}
