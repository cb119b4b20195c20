/*
 * Drives the signed-in farmer's Home screen under Robolectric through each entry point the test
 * clicks: the farm row, the bottom menu buttons, the account box and the overflow menu. Each step
 * checks that the expected activity opens, then goes back to Home before the next. The new-farm
 * dialog must hand a view intent out of the app. The guide text must disappear once its opt-out
 * box is ticked. The named database is deleted before and after, so the guide setting and other
 * saved state start fresh.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmConfiguration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The farmer's database starts empty, as on a new phone, and is left empty for others. */
    @Before
    @After
    public void emptyDatabase() {
        Realm.deleteRealm(new RealmConfiguration.Builder().name("farmer.realm").build());
    }

    @Test
    public void homeShowsTheUserAndFarmsAndLeadsToEachSection() {
        Device d = new Device("farmer").launch().signIn();
        d.home();
        assertEquals("farmer", d.text(R.id.name));
        assertEquals("farmer@farm.example", d.text(R.id.info));

        // Clicking the farm's name opens its action screen, whose title is that farm. From there
        // the list and snap buttons are each tried, and the second back leaves the farm screen for
        // Home.
        d.clickText("Hill Side Farm");
        assertEquals("Hill Side Farm", d.waitForScreen(SelectActionActivity.class).getTitle());
        d.click(R.id.toList);
        d.waitForScreen(AnimalListActivity.class);
        d.back();
        d.click(R.id.snap);
        d.waitForScreen(ScanFrameActivity.class);
        d.back();
        d.back();

        // Each menu entry is opened and backed out of in turn, so every waitForScreen starts from
        // Home.
        d.click(R.id.menu_list);
        d.waitForScreen(AnimalListActivity.class);
        d.back();
        d.click(R.id.menu_shot);
        d.waitForScreen(ScanFrameActivity.class);
        d.back();
        d.click(R.id.menu_add);
        d.waitForScreen(AnimalEditActivity.class);
        d.back();
        d.click(R.id.menu_sync);
        d.waitForScreen(SyncActivity2.class);
        d.back();
        d.click(R.id.boxAccount);
        d.waitForScreen(UserProfileActivity2.class);
        d.back();
        d.menu(R.id.action_settings);
        d.waitForScreen(SettingActivity.class);
        d.back();
        d.menu(R.id.action_notifiche);
        d.waitForScreen(NotificheActivity.class);
        d.back();

        d.click(R.id.newFarm);
        // button1 is the positive button of the dialog that newFarm opens. The newest entry of the
        // outside list is the one this click produced, so that is the one checked.
        d.click(android.R.id.button1);
        Intent portal = d.outside().get(d.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://portal.example", portal.getDataString());

        // The guide shows until its box is ticked.
        assertTrue(d.texts().contains("Open the list of the farm's animals"));
        d.clickText("Do not show the guides");
        d.back();
        // Home is visited again after the box is ticked, and on this new visit the guide text must
        // be absent.
        d.home();
        assertFalse(d.texts().contains("Open the list of the farm's animals"));
    }
}
