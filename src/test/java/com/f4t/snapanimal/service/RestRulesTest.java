/*
 * Checks two REST-layer rules without a server. The first is how an id is read from a Location
 * header value. The second is that, with no active network, a request throws
 * NoConnectivityException before anything is sent.
 */
package com.f4t.snapanimal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.f4t.snapanimal.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestRulesTest {

    @Test
    public void locationHeaderGivesTheIdOrZero() {
        assertEquals(42, Constants.parseLocation("https://records-api.example/api/v1/farms/1/indv_animals/42"));
        assertEquals(42, Constants.parseLocation("/indv_animals/42/"));
        // As these cases show, the id is the last path segment read as a number, and a trailing
        // slash is ignored. Slashes alone, a non-numeric segment or null each give 0.
        assertEquals(0, Constants.parseLocation("///"));
        assertEquals(0, Constants.parseLocation("/indv_animals/abc"));
        assertEquals(0, Constants.parseLocation(null));
    }

    @Test
    public void offlineRequestsFailBeforeTheyAreSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on the shadow connectivity manager reports no active network to anything that
        // asks.
        shadowOf(cm).setActiveNetworkInfo(null);
        WifiService.getInstance().initializeWithApplicationContext(context);
        try {
            RestClient.getClientF4T().create(RestApi.class).me().execute();
            fail("an offline call must not reach the network");
        } catch (NoConnectivityException expected) {
            // thrown by ConnectivityInterceptor
        }
    }
}
