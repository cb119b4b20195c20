package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.f4t.snapanimal.HomeActivity;
import com.f4t.snapanimal.LoginActivity;
import com.f4t.snapanimal.R;
import com.f4t.snapanimal.SplashActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device that runs the app: Robolectric gives the Android framework, and this
 * class does the part the system and the user do on a phone. Time passes on it as on the wall
 * clock while it runs. It starts the launcher activity,
 * keeps the back stack (pause, stop, results to the caller, resume), runs the services the app
 * starts (those its manifest declares), fires the alarms it sets, plays the browser for sign-in (the stand-in sign-in server's
 * login form, then the redirect back into the app), brings a screen back from its saved state as after
 * the system ended the app, and shows each screen it reaches: its visible
 * texts printed and, with -Ddevice.screens=&lt;dir&gt; under native graphics, a PNG of it, drawn
 * again once the screen is quiet.
 * It also starts the stand-in server (stubs/server) when nothing answers on port 443.
 */
public class Device {

    private static final String BROWSER = "device.browser";
    private static Process server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();
    private final Map<PendingIntent, Long> alarmsFired = new HashMap<>();
    private final Set<Object> shown = new LinkedHashSet<>();
    private final List<Intent> outside = new ArrayList<>();
    private final String user;
    private NetworkInfo network;
    private int toasts;
    private int screenCount;
    private long lastStep = System.currentTimeMillis();
    private long quietSince = lastStep;
    private File picture;
    private Object pictured;
    private long pictureDrawn;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity requester;
        final Intent intent;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Activity requester, Intent intent, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * The user name the browser signs in with, e.g. "farmer" from the seed.
     */
    public Device(String user) {
        this.user = user;
        runsOnDalvik();
        startServer();
        installBrowser();
        forgetFileProviderPaths();
        forgetLocalBroadcasts();
    }

    /**
     * Taps the launcher icon: SplashActivity, then runs until the app is quiet.
     */
    public Device launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        open(intent, null, -1);
        settle();
        return this;
    }

    /**
     * From the sign-in screen: taps its button, the browser signs in as the user, and waits for
     * the start screen's title, shown once the user's farms are downloaded.
     */
    public Device signIn() {
        waitForScreen(LoginActivity.class);
        click(R.id.textViewLogin);
        waitFor("the start screen's title", () -> top() instanceof SplashActivity
                && top().findViewById(R.id.textViewSnap).getVisibility() == View.VISIBLE);
        return this;
    }

    /**
     * Taps the start screen's title into Home.
     */
    public HomeActivity home() {
        click(R.id.textViewSnap);
        return waitForScreen(HomeActivity.class);
    }

    /**
     * Ends the app as the system does: every screen is closed, top first, so none is left to lay
     * out or to answer in a later test of the same JVM.
     */
    public void quit() {
        while (!stack.isEmpty()) {
            close(stack.remove(stack.size() - 1));
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + describe(top));
        }
        return (T) top;
    }

    /**
     * Runs the device until nothing has happened for a second.
     */
    public void settle() {
        quietSince = System.currentTimeMillis();
        long end = quietSince + 60_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince <= 1000) {
            step();
            pause(20);
        }
    }

    /**
     * Runs the device until the condition holds, at most 30 seconds.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + describe(top()) + " " + texts());
            }
            step();
            pause(20);
        }
        step();
    }

    public <T extends Activity> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        return top(type);
    }

    // ---- what a user does ----

    public void click(int id) {
        View view = find(id);
        if (!view.performClick()) {
            throw new AssertionError("view " + name(id) + " did not take the click");
        }
        step();
    }

    /**
     * Clicks the visible view, in the dialog if one is showing, whose text is the given one.
     */
    public void clickText(String text) {
        View view = findText(root(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                step();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        step();
    }

    public void type(int id, String text) {
        View view = find(id);
        view.requestFocus();
        ((EditText) view).setText(text);
        step();
    }

    /**
     * Clicks a view the caller found itself, e.g. on the page a pager shows.
     */
    public void click(View view) {
        if (!view.performClick()) {
            throw new AssertionError("view " + name(view.getId()) + " did not take the click");
        }
        step();
    }

    public void type(View view, String text) {
        view.requestFocus();
        ((EditText) view).setText(text);
        step();
    }

    public String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    public void menu(int itemId) {
        Activity top = top();
        if (!shadowOf(top).clickMenuItem(itemId)) {
            throw new AssertionError("menu item " + name(itemId) + " not handled by " + describe(top));
        }
        step();
    }

    /**
     * Taps the notification whose title starts with the given text, as in the notification shade.
     */
    public void tapNotification(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (text != null && text.toString().startsWith(title) && notification.contentIntent != null) {
                try {
                    notification.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                step();
                return;
            }
        }
        throw new AssertionError("no notification \"" + title + "\" shown");
    }

    /**
     * Turns the network off (airplane mode) or on again; the system announces the change.
     */
    public void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager.getActiveNetworkInfo() != null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        step();
    }

    public void back() {
        top().onBackPressed();
        step();
    }

    /**
     * The system ends the app while it is in the background and, when the user comes back,
     * brings the top screen back from the state it saved: a new instance, nothing else kept.
     */
    public void restoreTop() {
        Screen screen = stack.remove(stack.size() - 1);
        Activity old = screen.controller.get();
        Bundle state = new Bundle();
        screen.controller.pause().saveInstanceState(state).stop();
        screen.stopped = true;
        close(screen);
        Screen again = new Screen(Robolectric.buildActivity(old.getClass(), screen.intent),
                screen.requester, screen.intent, screen.requestCode);
        stack.add(again);
        again.controller.setup(state);
        step();
    }

    public <T extends View> T find(int id) {
        T view = root().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + name(id) + " on " + describe(top()));
        }
        return view;
    }

    /**
     * The visible texts of the screen, the showing dialog's included.
     */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            collect(top.getWindow().getDecorView(), out);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    // ---- the host's part ----

    /**
     * One pass: runs the main looper, lets the time pass that passed since the last pass (at
     * most a tenth of a second), so that frames come due and delayed work and animations run,
     * then delivers what the app asked of the system. Returns whether anything but time passing
     * happened.
     */
    private boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(Math.max(now - lastStep, 0), 100)));
        lastStep = now;
        busy |= startActivities();
        busy |= finishActivities();
        busy |= startServices();
        busy |= fireAlarms();
        if (busy) {
            quietSince = now;
        }
        showScreen();
        return busy;
    }

    private boolean startActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            started.add(next);
        }
        shadowOf(app).clearNextStartedActivities();
        Activity requester = top();
        for (ShadowActivity.IntentForResult intent : started) {
            open(intent.intent, requester, intent.requestCode);
        }
        return !started.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity requester, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && !BROWSER.equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || BROWSER.equals(component.getPackageName())) {
            external(intent, requester);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("[device] no activity " + component.getClassName());
            return;
        }
        int flags = intent.getFlags();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            boolean same = type.isInstance(screen.controller.get()) && screen.controller.get().getClass() == type;
            boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (same && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTop && i == stack.size() - 1)) {
                while (stack.size() - 1 > i) {
                    close(stack.remove(stack.size() - 1));
                }
                if (!singleTop) {
                    // as on a phone, CLEAR_TOP alone finishes that instance too and starts it anew
                    close(stack.remove(i));
                    break;
                }
                screen.controller.newIntent(intent);
                resume(screen);
                return;
            }
        }
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), requester, intent, requestCode);
        stack.add(screen);
        screen.controller.setup();
        for (Screen below : stack) {
            if (below != screen && !below.stopped && !below.controller.get().isFinishing()) {
                below.controller.stop();
                below.stopped = true;
            }
        }
    }

    private boolean finishActivities() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.controller.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            close(screen);
            any = true;
            if (screen.requester != null && screen.requestCode >= 0 && !screen.requester.isFinishing()) {
                ShadowActivity result = shadowOf(screen.controller.get());
                shadowOf(screen.requester).receiveResult(screen.intent, result.getResultCode(), result.getResultIntent());
            }
            // What the finished activity started before it finished comes first, as on a phone.
            if (shadowOf(app).peekNextStartedActivityForResult() != null) {
                startActivities();
            } else if (wasTop && !stack.isEmpty()) {
                resume(stack.get(stack.size() - 1));
            }
        }
        return any;
    }

    private void close(Screen screen) {
        Activity activity = screen.controller.get();
        if (!screen.stopped) {
            screen.controller.pause().stop();
        }
        if (!activity.isDestroyed()) {
            screen.controller.destroy();
        }
    }

    private void resume(Screen screen) {
        if (screen.controller.get().isFinishing()) return;
        if (screen.stopped) {
            screen.controller.restart();
            screen.stopped = false;
        }
        screen.controller.resume().visible();
    }

    /**
     * A link the app opens outside itself: the sign-in page is played as a browser would, the
     * other pages and apps are only shown.
     */
    private void external(Intent intent, Activity requester) {
        Uri uri = intent.getData();
        if (uri != null && "login.example".equals(uri.getHost()) && uri.getPath().endsWith("/auth")) {
            signIn(uri);
        } else {
            outside.add(intent);
            System.out.println("[device] outside the app: " + intent);
        }
    }

    /**
     * The links and apps the app opened outside itself (other than the sign-in page), oldest first.
     */
    public List<Intent> outside() {
        return outside;
    }

    /**
     * The browser part of sign-in: the login form of the stand-in sign-in server is submitted
     * with the user's name, and its redirect comes back to the app as a link.
     */
    private void signIn(Uri authorization) {
        if (user == null) {
            System.out.println("[device] sign-in page shown; no user given to sign in with");
            return;
        }
        try {
            HttpURLConnection form = (HttpURLConnection) new URL(authorization.toString()).openConnection();
            form.getInputStream().readAllBytes();
            HttpURLConnection post = (HttpURLConnection) new URL(authorization.toString()).openConnection();
            post.setInstanceFollowRedirects(false);
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = post.getOutputStream()) {
                out.write(("username=" + Uri.encode(user)).getBytes(StandardCharsets.UTF_8));
            }
            String location = post.getHeaderField("Location");
            System.out.println("[device] browser: signed in as " + user + ", back to the app");
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(location))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            open(back, null, -1);
        } catch (IOException e) {
            throw new IllegalStateException("sign-in page failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean startServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            String name = intent.getComponent().getClassName();
            try {
                app.getPackageManager().getServiceInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // as on a phone, a service the manifest does not declare is not started
                System.out.println("[device] service not declared in the manifest: " + name);
                continue;
            }
            ServiceController<? extends Service> controller = services.get(name);
            int startId = startIds.merge(name, 1, Integer::sum);
            // as on a phone, stopSelf(startId) stops it only when no later start came in, so an
            // IntentService handles its intents one after the other
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()
                    && (shadowOf(controller.get()).getStopSelfId() == 0 || shadowOf(controller.get()).getStopSelfId() == startId - 1)) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    System.out.println("[device] no service " + name);
                    continue;
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, startId);
        }
        return any;
    }

    /**
     * Fires each alarm when its time comes, and a repeating one again after its interval.
     */
    private boolean fireAlarms() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarmManager);
        long now = System.currentTimeMillis();
        boolean any = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
            Long last = alarmsFired.get(alarm.operation);
            long due = last == null ? alarm.triggerAtTime : last + Math.max(alarm.interval, 1000);
            if (alarm.operation == null || due > now) continue;
            alarmsFired.put(alarm.operation, now);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (shadowOf(alarm.operation).isBroadcast() && intent.getComponent() != null) {
                try {
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
                    receiver.onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                shadow.fireAlarm(alarm);
            }
            if (alarm.interval == 0) {
                alarmManager.cancel(alarm.operation);
            }
            any = true;
        }
        return any;
    }

    // ---- what the device shows ----

    private void showScreen() {
        Activity top = top();
        Dialog dialog = dialog();
        Object key = dialog != null ? dialog : top;
        List<String> toastTexts = new ArrayList<>();
        for (; toasts < shadowOf(app).getShownToasts().size(); toasts++) {
            toastTexts.add(ShadowToast.getTextOfLatestToast());
        }
        for (String toast : toastTexts) {
            System.out.println("[device] toast: " + toast);
        }
        if (key == pictured && picture != null && pictureDrawn < quietSince
                && System.currentTimeMillis() - quietSince > 500) {
            // drawn again once quiet, with what it loaded since it was drawn
            draw(picture);
            pictureDrawn = System.currentTimeMillis();
        }
        if (key == null || shown.contains(key)) return;
        shown.add(key);
        picture = null;
        pictured = key;
        System.out.println("[device] screen " + describe(top) + (key == dialog ? " with a dialog" : "")
                + ": " + String.join(" | ", texts()));
        String dir = System.getProperty("device.screens");
        if (dir != null && GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode", "NATIVE"))) {
            picture = new File(dir, String.format("%02d-%s.png", ++screenCount, top.getClass().getSimpleName()));
            screenshot(picture);
            pictureDrawn = System.currentTimeMillis();
        }
    }

    /**
     * Draws the screen, and a showing dialog over it, into a PNG file.
     */
    public void screenshot(File file) {
        draw(file);
        System.out.println("[device] picture of the screen: " + file);
    }

    private void draw(File file) {
        View decor = top().getWindow().getDecorView();
        int width = decor.getRootView().getWidth() > 0 ? decor.getRootView().getWidth() : 480;
        int height = decor.getRootView().getHeight() > 0 ? decor.getRootView().getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The dialog in front of the top screen: the last one shown over it that still shows.
     */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (owner == top() || !(owner instanceof Activity))) {
                return dialog;
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    private static String describe(Activity activity) {
        if (activity == null) return "nothing";
        CharSequence title = activity.getTitle();
        return activity.getClass().getSimpleName() + (title != null ? " \"" + title + "\"" : "");
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- set-up ----

    /**
     * Retrofit picks its platform once, from the VM's name: on the phone's Dalvik VM it answers
     * enqueued calls on the main thread. It is shown that name while it starts.
     */
    private static synchronized void runsOnDalvik() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Device.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * The app's local broadcast manager is one per JVM, while each device runs the app anew: the
     * receivers that an earlier run left registered are gone, as with its process on a phone.
     */
    private static void forgetLocalBroadcasts() {
        try {
            java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * FileProvider keeps the folders it resolved once per JVM, while each test's app has folders
     * of its own: they are resolved again, as after an install on a phone.
     */
    private static void forgetFileProviderPaths() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A browser is installed, as on a phone, so AppAuth finds one to open the sign-in page with.
     */
    private void installBrowser() {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.signatures = new Signature[]{new Signature(new byte[]{1})};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = BROWSER;
        shadowOf(pm).installPackage(info);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = BROWSER;
        browser.activityInfo.name = BROWSER + ".Browser";
        browser.activityInfo.applicationInfo = info.applicationInfo;
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        browser.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.filter.addDataScheme("http");
        browser.filter.addDataScheme("https");
        Intent view = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        shadowOf(pm).addResolveInfoForIntent(view, browser);
    }

    /**
     * Starts stubs/server in its own process unless something already answers on port 443.
     */
    private static synchronized void startServer() {
        if (answers()) return;
        File project = new File(System.getProperty("user.dir"));
        String classes = codeSource(Device.class);
        String gson = codeSource(com.google.gson.Gson.class);
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        try {
            // It listens where this JVM's hosts file sends the app's host names.
            String address = InetAddress.getByName("localhost").getHostAddress();
            server = new ProcessBuilder(java, "-cp", classes + File.pathSeparator + gson,
                    "-Dstub.bind=" + address, "stubserver.StubServer", new File(project, "stubs/server").getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(new File(project, "target/stub-server.log"))
                    .start();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 30_000;
        while (!answers()) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("stand-in server did not start: see target/stub-server.log");
            }
            pause(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("localhost", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The jar or folder a class is loaded from (read from its resource URL, since Robolectric's
     * class loader gives no code source).
     */
    private static String codeSource(Class<?> type) {
        String resource = type.getName().replace('.', '/') + ".class";
        String url = Device.class.getClassLoader().getResource(resource).toString();
        String path = url.startsWith("jar:file:") ? url.substring(9, url.indexOf('!'))
                : url.substring(5, url.length() - resource.length());
        return Uri.decode(path);
    }

    /**
     * The stand-in server's data and the seeded farmer's database on the phone as they start, for
     * a test that changes them.
     */
    public static void fromTheSeed() {
        resetServer();
        Realm.deleteRealm(new RealmConfiguration.Builder().name("farmer.realm").build());
    }

    /**
     * Empties the stand-in server's data back to its seed, for a test that needs it as it started.
     */
    public static void resetServer() {
        startServer();
        try {
            HttpURLConnection reset = (HttpURLConnection) new URL("https://localhost/reset").openConnection();
            reset.setRequestMethod("POST");
            try (InputStream in = reset.getInputStream()) {
                in.readAllBytes();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
