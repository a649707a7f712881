/*
 * Robolectric tests of the Mobster entry point: setup storing the app id and secret key and
 * fetching the advertising id off the main thread, the user-data sender posting to the local
 * server, and location taken from a set value or from the device. Each test registers the app
 * through Mobster.registerApp(...).init(), directly or via registerDemoApp, then starts background
 * work. It then polls with waitFor, which idles the main looper, until the server's records or
 * Mobster's static getters show the result.
 */
package renbefen.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Parcel;

import renbefen.cloud.runnables.PostRequestDataLoader;
import renbefen.cloud.enums.BannerType;
import renbefen.cloud.utils.AdvertisingIdClient;
import renbefen.cloud.utils.DeviceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class MobsterTest extends StandInTest {

    /** Google Play services' advertising id service, as a device that has it answers. */
    private static final class AdvertisingIdService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws a SecurityException when the caller wrote another interface
            // token, so a client binding with the wrong descriptor fails instead of reading an
            // answer.
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            reply.writeNoException();
            // Transaction 1 answers with the id that the test later expects from getGoogleAdId.
            // Transaction 2 answers with 1, which the test expects as isGoogleAdLimited() true.
            // Any other code gets only the no-exception header, and returning true marks the call
            // as handled.
            if (code == 1) reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
            if (code == 2) reply.writeInt(1);
            return true;
        }
    }

    @Test
    public void setupFetchesTheAdvertisingIdInTheBackgroundWhereThereIsPlayServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Mobster.registerApp(application).setAppIdentifier(APP_ID).setSecretKey(SECRET_KEY).init();
        assertEquals(APP_ID, Mobster.getAppIdentifier());
        assertEquals(SECRET_KEY, Mobster.getSecretKey());
        // The test thread is Robolectric's main thread, so the client must refuse here with
        // IllegalStateException; reaching the AssertionError means it did not.
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(application);
            throw new AssertionError("ran on the main thread");
        } catch (IllegalStateException expected) {
            // must not run on the main thread
        }
        waitFor(() -> logged(Mobster.TAG, ""));
        // No Play services package is installed yet, so the first background fetch leaves the ad
        // id null.
        assertNull(Mobster.getGoogleAdId());

        // The service first, then the package: the app's own start may still be fetching, and
        // must not find the package without its service.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        // Robolectric answers bindService for an intent equal to this one, same action and
        // package, with the binder below, so the client must bind with exactly this action and
        // package.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(application.getPackageManager()).installPackage(playServices);
        // A second init starts a new background fetch, which now finds the package and binds to
        // the service above; the result comes from another thread, hence the wait.
        Mobster.registerApp(application).setAppIdentifier(APP_ID).setSecretKey(SECRET_KEY).init();
        waitFor(() -> Mobster.getGoogleAdId() != null);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", Mobster.getGoogleAdId());
        assertTrue(Mobster.isGoogleAdLimited());
    }

    @Test
    public void userDataIsPostedToTheAdService() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        registerDemoApp(application);
        // The test expects age "21", so the later setAge(0) leaves the earlier value in place.
        // FEMALE is expected as "1", and the two interests are expected joined by a comma.
        Mobster.newUserData(application)
                .setAge(21)
                .setAge(0)
                .setSex(Mobster.UserDataSender.FEMALE)
                .setCity("Vinnytsia")
                .setInterests("Rock", "Jazz")
                .setLanguage("uk")
                .send();
        // The server files user records under the hashed device id, so the same hash finds this
        // post.
        String uid = DeviceUtils.getHashedId(application);
        // Checking the city as well keeps a record stored for this uid before this send from
        // ending the wait.
        waitFor(() -> server.user(uid) != null && "Vinnytsia".equals(server.user(uid).optString("city")));
        JSONObject user = server.user(uid);
        assertEquals("21", user.getString("age"));
        assertEquals("1", user.getString("sex"));
        assertEquals("Rock,Jazz", user.getString("interests"));
        assertEquals("uk", user.getString("lang"));
    }

    @Test
    public void locationIsTakenFromTheDeviceWithPermissionAndSentWithAdRequests() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        registerDemoApp(application);
        Location set = new Location(LocationManager.GPS_PROVIDER);
        set.setLatitude(49.23);
        set.setLongitude(28.47);
        set.setAccuracy(12f);
        Mobster.setLocation(set);

        Location lastFix = new Location(LocationManager.GPS_PROVIDER);
        lastFix.setLatitude(50.45);
        lastFix.setLongitude(30.52);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets the same last fix, so whichever provider getLocation reads, it finds
        // 50.45/28... rather than nothing.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setLastKnownLocation(provider, lastFix);
        }
        // With no location permission granted, the device fix is not used and the value set above
        // stays: latitude 49.23.
        Mobster.getLocation(application);
        assertEquals(49.23, Mobster.getLatitude(), 1e-9);

        // The loader runs on its own thread; its /v4/banner body carries lat, lon and accuracy of
        // the set location (49.23, 28.47, 12).
        new Thread(new PostRequestDataLoader.Builder().setBannerHash("demo-flex").setBannerType(BannerType.FLEX)
                .setContext(application).build()).start();
        waitFor(() -> server.lastRequest("/v4/banner") != null
                && server.lastRequest("/v4/banner").optDouble("lat") == 49.23);
        assertEquals(28.47, server.lastRequest("/v4/banner").getDouble("lon"), 1e-9);
        assertEquals(12.0, server.lastRequest("/v4/banner").getDouble("accuracy"), 1e-6);

        // Once ACCESS_FINE_LOCATION is granted, getLocation replaces the set location with the
        // device's last fix: latitude 50.45, longitude no longer 28.47.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Mobster.getLocation(application);
        assertTrue(Mobster.isHasLocation());
        assertEquals(50.45, Mobster.getLatitude(), 1e-9);
        assertFalse(Mobster.getLongitude() == 28.47);
    }
}
