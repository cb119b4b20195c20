package device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app on the stand-in device, signs in with
 * -Dsignin.user when the sign-in screen shows, and goes on as far as the app leads by itself,
 * then taps the start screen's title into Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        Device device = new Device(System.getProperty("signin.user"));
        device.launch();
        if (device.top() instanceof com.f4t.snapanimal.LoginActivity && System.getProperty("signin.user") != null) {
            device.click(com.f4t.snapanimal.R.id.textViewLogin);
            device.settle();
        }
        if (device.top() instanceof com.f4t.snapanimal.SplashActivity) {
            device.waitFor("the start screen's title", () -> device.top().findViewById(com.f4t.snapanimal.R.id.textViewSnap).getVisibility() == android.view.View.VISIBLE);
            device.click(com.f4t.snapanimal.R.id.textViewSnap);
            device.settle();
        }
    }
}
