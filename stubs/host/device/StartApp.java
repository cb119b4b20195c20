package device;

import android.view.View;

import com.f4t.snapanimal.LoginActivity;
import com.f4t.snapanimal.R;
import com.f4t.snapanimal.SplashActivity;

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
        if (device.top() instanceof LoginActivity && System.getProperty("signin.user") != null) {
            device.click(R.id.textViewLogin);
            device.settle();
        }
        if (device.top() instanceof SplashActivity
                && device.top().findViewById(R.id.textViewSnap).getVisibility() == View.VISIBLE) {
            device.home();
            device.settle();
        }
    }
}
