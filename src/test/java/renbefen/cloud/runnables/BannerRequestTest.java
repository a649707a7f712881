/*
 * Tests PostRequestDataLoader and PostRequestDataReloader against the local server: what a load
 * request carries, how the answer maps to BannerData, how a no-result answer or an unusable key
 * fails the load, and that cancel silences the listener. The shared listener keeps the last
 * BannerData in loaded and counts failures. Loaders usually run on their own thread while the test
 * polls with waitFor; the cancel test runs them on the test thread instead.
 */
package renbefen.cloud.runnables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import renbefen.cloud.data.BannerData;
import renbefen.cloud.enums.BannerType;
import renbefen.cloud.interfaces.OnBannerLoadingListener;
import renbefen.cloud.utils.DataUtils;
import renbefen.cloud.utils.DeviceUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class BannerRequestTest extends StandInTest {

    private Application application;
    private BannerData loaded;
    /**
     * A count rather than a flag, so a second failure, or a doubled callback, shows in the
     * assertions.
     */
    private int failures;

    private final OnBannerLoadingListener listener = new OnBannerLoadingListener() {
        @Override
        public void onBannerParamsLoaded(BannerData bannerData) {
            loaded = bannerData;
        }

        @Override
        public void onBannerDataLoadingFailed() {
            failures++;
        }
    };

    @Before
    public void register() {
        application = RuntimeEnvironment.getApplication();
        registerDemoApp(application);
    }

    private PostRequestDataLoader loader(String hash, BannerType type) {
        return new PostRequestDataLoader.Builder().setBannerHash(hash).setBannerType(type)
                .setContext(application).setListener(listener).build();
    }

    @Test
    public void loadRequestCarriesHashTypeAndUidAndItsAnswerBecomesBannerData() throws Exception {
        // Where it is now evening, the request's time says so on a 24-hour clock.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone zone = TimeZone.getDefault();
        // Shifting the default zone by 18 minus the UTC hour makes local time about 18:00: at UTC
        // 09 the zone is GMT+09:00, at UTC 23 it is GMT-05:00; %+03d gives the sign and two
        // digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 18 - utcHour)));
        try {
            new Thread(loader("demo-flex", BannerType.FLEX)).start();
            waitFor(() -> loaded != null || failures > 0);
        } finally {
            // The default zone is JVM-wide, so it is put back even when the wait times out.
            TimeZone.setDefault(zone);
        }

        JSONObject sent = server.lastRequest("/v4/banner");
        // Characters 11 and 12 of the time value are read as the hour. A 12-hour clock would give
        // 06 and fail, and >= lets the hour tick over to 19 during the run.
        assertTrue(sent.getString("time"), Integer.parseInt(sent.getString("time").substring(11, 13)) >= 18);
        assertEquals("demo-flex", sent.getString("rhash"));
        assertEquals("flex", sent.getString("type"));
        assertEquals(DeviceUtils.getHashedId(application), sent.getString("uid"));
        assertEquals("nortalia.cloud.muzzzapp", sent.getString("package"));
        assertEquals(20, loaded.getBannerHeight());
        assertEquals(BASE + "/banner.html", loaded.getBannerResourceUrl());
        assertEquals(BASE + "/show?hash=demo-flex", loaded.getBannerShowConfirmUrl());
        // The answer's reload data, "demo-flex:0", is what the reloader below sends back in
        // reload_data.
        assertEquals("demo-flex:0", loaded.getReloadData());
        assertTrue(loaded.getBannerData().contains("Headphones sale"));

        PostRequestDataReloader reloader = new PostRequestDataReloader.Builder().setReloadData("demo-flex:0")
                .setBannerType(BannerType.FLEX).setBannerHash("demo-flex").setContext(application)
                .setListener(listener).build();
        // Clearing loaded makes the wait end only on the reloader's own answer.
        loaded = null;
        new Thread(reloader).start();
        waitFor(() -> loaded != null);
        assertEquals("demo-flex:0", server.lastRequest("/v4/banner/reload").getString("reload_data"));

        // What the SDK encrypts, it decrypts back.
        String encrypted = new String(DataUtils.encrypt(SECRET_KEY, sent.toString()), "UTF-8");
        assertEquals(sent.toString(), new String(DataUtils.decrypt(SECRET_KEY, encrypted), "UTF-8"));
    }

    @Test
    public void noResultAnswerFailsTheLoadAndItsCodeIsLoggedByName() {
        // An unknown placement hash gets a no-result answer: exactly one failure callback, no
        // BannerData, and the result code logged by name.
        new Thread(loader("no-such-placement", BannerType.INLINE)).start();
        waitFor(() -> loaded != null || failures > 0);
        assertNull(loaded);
        assertEquals(1, failures);
        assertTrue(logged("Mobster SDK", "Error header : RESULT_NOT_FOUND_PLACE"));

        // A key the service doesn't know can't even encrypt the request: the load fails all the same.
        renbefen.cloud.Mobster.registerApp(application).setAppIdentifier(APP_ID).setSecretKey("YOUR_SECRET_KEY").init();
        new Thread(loader("demo-flex", BannerType.FLEX)).start();
        waitFor(() -> failures == 2);
        assertNull(loaded);
    }

    @Test
    public void cancelledRequestCallsNoListener() {
        PostRequestDataLoader request = loader("demo-flex", BannerType.FLEX);
        // run() on the test thread returns before the listener is called. The cancel that follows,
        // before the main looper is idled, must keep both loaded and failures untouched.
        request.run();
        request.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(loaded);
        assertEquals(0, failures);

        PostRequestDataLoader early = loader("demo-flex", BannerType.FLEX);
        // Cancelling before run likewise leaves the listener uncalled.
        early.cancel();
        early.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(loaded);
        assertFalse(failures > 0);
    }
}
