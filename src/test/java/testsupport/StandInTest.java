/*
 * Base class of the Robolectric tests: it starts the local StandInServer once per test class and
 * holds the app id and key it knows. Its helpers register the app, poll a condition while running
 * the main looper, play a web page's navigations, read logs, and read private fields by
 * reflection. The @After hook resets the app's and the SDK's singletons, since each test gets a
 * new application.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import nortalia.cloud.muzzzapp.configs.ConfigManager;
import nortalia.cloud.muzzzapp.configs.InjectedConfig;
import renbefen.cloud.Mobster;
import renbefen.cloud.consent.ConsentManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * Base of the tests: the stand-in server on this machine, and what a test needs to wait for it.
 */
public abstract class StandInTest {
    public static final String BASE = "http://localhost:" + StandInServer.PORT;
    public static final String APP_ID = "demo-app";
    public static final String SECRET_KEY = "DemoSecretKey16!";

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandInServer.start();
    }

    /** Each test gets a new application; the app's and the SDK's singletons must not outlive it. */
    @After
    public void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{ConsentManager.class, InjectedConfig.class, ConfigManager.class}) {
            // Each listed class must declare a field named instance, or getDeclaredField throws
            // and the teardown fails; setting it on a null target works only because the field is
            // static.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Registers the app the stand-in knows, as an app using the SDK does. */
    protected static void registerDemoApp(Context context) {
        Mobster.registerApp(context).setAppIdentifier(APP_ID).setSecretKey(SECRET_KEY).init();
        // Debug mode is set after init on every registration.
        Mobster.setSdkMode(Mobster.DEBUG);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, checked before each round, so a condition that already
        // holds returns at once without idling the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Idling runs the tasks background threads have posted to the main looper, which is
            // how their results reach listeners; the 20 ms sleep lets those threads progress,
            // giving about 500 rounds before the timeout.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Plays a page's part: the page navigates to url, and the web view's client hears of it. */
    protected static boolean navigate(WebView webView, String url) {
        // Returns the client's own answer, true when it handled the URL rather than letting the
        // view load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The analytics events logged so far, each as "name key=value ...". */
    protected static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        return events;
    }

    protected static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so any log message under the tag containing the text counts.
            if (item.msg.contains(message)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) {
        // Walking up the superclasses finds fields declared in a parent class. The first class
        // declaring the name wins, so a subclass field hides a parent's field of the same name.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast is unchecked: a wrong T fails only at the caller's assignment, with a
                // ClassCastException.
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
