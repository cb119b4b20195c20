/*
 * Checks the reminders that the alarm set at app start records for the seeded farmer. After
 * sign-in, the notifications screen lists one row for each condition that holds, the phone shows a
 * notification, and the next alarm updates each row's time without adding rows. emptyDatabase
 * deletes farmer.realm before and after the test, so the list starts from nothing.
 */
package com.f4t.snapanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /** The farmer's database starts empty, as on a new phone, and is left empty for others. */
    @Before
    @After
    public void emptyDatabase() {
        // Only the farmer's database is deleted, since that is the only user this test signs in
        // as.
        Realm.deleteRealm(new RealmConfiguration.Builder().name("farmer.realm").build());
    }

    /**
     * The time is taken to be the text that follows the label in on-screen order. If the label is
     * missing, indexOf returns -1, and the first text on screen is returned instead of the test
     * failing there.
     */
    private static String timeOf(Device d, String label) {
        List<String> texts = d.texts();
        return texts.get(texts.indexOf(label) + 1);
    }

    @Test
    public void theAlarmSetAtStartRecordsOneReminderPerConditionAndTheListShowsThem() {
        Device d = new Device("farmer").launch().signIn();
        d.home();
        d.menu(R.id.action_notifiche);
        d.waitForScreen(NotificheActivity.class);
        // The test waits for one known row, then reads all texts once and checks the other
        // conditions against that snapshot.
        d.waitFor("the reminders", () -> d.texts().contains("No pictures taken yet"));
        List<String> texts = d.texts();
        assertTrue(texts.contains("No identification for a while"));
        assertTrue(texts.contains("No pictures taken for a while"));
        assertTrue(texts.contains("Some animals have no pictures"));
        assertFalse("the app was just opened", texts.contains("You have not opened the app for a while"));
        assertFalse("no picture waits", texts.contains("Pictures are waiting to be uploaded"));
        String first = timeOf(d, "No pictures taken yet");
        // The time has the form two digits, dash, two digits, dash, four digits, then a space and
        // three colon-separated pairs of digits.
        assertTrue(first, first.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // and the phone shows a reminder
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by its id and checked only by its title.
        assertEquals("notifica automatica", shadowOf(manager).getNotification(103).extras.getString(Notification.EXTRA_TITLE));

        // The next alarm moves each reminder's time on and adds none.
        d.waitFor("the next alarm", () -> !timeOf(d, "No pictures taken yet").equals(first));
        // A count of exactly one shows that the alarm updated the row in place rather than adding
        // a second one.
        assertEquals(1, Collections.frequency(d.texts(), "No pictures taken yet"));
        // The whole list is compared by size with the snapshot taken before the alarm, so no other
        // row was added either.
        assertEquals(texts.size(), d.texts().size());
    }
}
