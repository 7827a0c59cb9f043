/*
 * Drives GpsStatusManager on Robolectric's shadow LocationManager and handler looper. Each test
 * starts or hand-builds a session, feeds it satellite updates or looper time, and then checks the
 * strings gathered by listener together with the manager's package-visible state. Wall-clock rules
 * are tested by moving the session's time stamps back rather than by waiting. setUp clears the
 * singleton's LocationManager reference and grants permission with GPS on; tearDown stops
 * listening and drains the looper, so no session carries over into the next test.
 */
package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GpsStatusManagerTest {
    /**
     * Successes are stored as they come and errors with an "error:" prefix, so one ordered list
     * shows both kinds of outcome.
     */
    private final List<String> results = new ArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onSuccess(String location) {
            results.add(location);
        }

        @Override
        public void onError(String message) {
            results.add("error:" + message);
        }
    };
    private Application app;
    private GpsStatusManager manager;
    private ShadowLocationManager device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        manager = GpsStatusManager.getInstance();
        // The manager keeps the LocationManager of the first test's application; each test has its own.
        Field ref = GpsStatusManager.class.getDeclaredField("locationManagerRef");
        ref.setAccessible(true);
        ((AtomicReference) ref.get(manager)).set(null);
        device = shadowOf(app.getSystemService(LocationManager.class));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        manager.stopListening();
        idle();
    }

    private void idle() {
        // Runs every task already due on the manager's handler looper, where the session's work is
        // posted.
        shadowOf(manager.handler.getLooper()).idle();
    }

    // The session reads the wall clock: moving its time stamps back stands for time passing.
    private void pass(long millis) {
        manager.sessionStartTime.addAndGet(-millis);
        manager.lastAttemptTime.addAndGet(-millis);
    }

    private void advance(long millis) {
        // Moves the looper's clock forward, running delayed tasks such as the session timeout.
        shadowOf(manager.handler.getLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The accuracy of 5 shows up as the last field, "5.000000".
        location.setAccuracy(5f);
        return location;
    }

    private static LocationConfig config(long interval, long distance) throws Exception {
        // The interval is in ms and the distance in metres, under the keys that LocationConfig
        // reads.
        return new LocationConfig(new JSONObject().put("gps_update_interval", interval).put("gps_update_distance", distance));
    }

    // Starts a session with no fix at hand, so it listens for satellite updates.
    private void startSession(long interval, long distance) throws Exception {
        manager.startLocating(config(interval, distance), listener);
        idle();
        // Still listening shows that no fix was delivered at start.
        assertTrue(manager.listening.get());
    }

    private void satelliteUpdate() {
        // An empty status is enough to reach the registered GNSS callback; idle then drains
        // whatever the callback posts.
        device.simulateGnssStatus(new GnssStatus.Builder().build());
        idle();
    }

    @Test
    @Config(qualifiers = "de")
    public void lastKnownFixIsDeliveredAtOnce() throws Exception {
        // A fix already exists before the start, so the request can be answered at once.
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        manager.startLocating(config(60000, 10), listener);
        idle();

        assertEquals(1, results.size());
        // The German locale writes decimals with a comma, so the dots here show the formatting
        // does not follow the locale; longitude comes before latitude, after the time and
        // provider, and two zero fields precede the accuracy.
        assertTrue(results.get(0), results.get(0).matches("\\d+\\|gps\\|116\\.400000\\|39\\.900000\\|0\\.000000\\|0\\.000000\\|5\\.000000"));
        assertFalse(manager.listening.get());
        // A request answered at once never registers a GNSS callback.
        assertNull(manager.gnssCallback);
    }

    @Test
    public void refusalsStartNoSession() throws Exception {
        // The permission is granted again before the looper runs, so the first error shows the
        // permission check happens during startLocating itself.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.startLocating(config(60000, 10), listener);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.startLocating(config(60000, 10), listener);
        idle();

        assertEquals(List.of("error:Location permission not granted", "error:GPS is disabled"), results);
        assertFalse(manager.listening.get());
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatsReporter")) {
            reports.add(item.msg);
        }
        // The two refusals log their status codes through StatsReporter, in the same order as the
        // errors.
        assertEquals(List.of("report:3018", "report:3024"), reports);
    }

    @Test
    public void sessionWhoseHandlerThreadHasQuitIsReleased() throws Exception {
        // A fresh manager with its own handler thread; join waits until that thread has really
        // ended before the task runs.
        GpsStatusManager quit = new GpsStatusManager();
        quit.handler.getLooper().quit();
        quit.handler.getLooper().getThread().join();
        // Run directly on the test thread, so the task meets a dead handler.
        new LocationTask(quit, listener, config(60000, 10)).run();

        assertEquals(List.of("error:Internal error"), results);
        assertFalse(quit.listening.get());
        assertNull(quit.gnssCallback);
    }

    @Test
    public void listeningSessionDeliversTheFirstFixAndRefusesASecondSession() throws Exception {
        startSession(60000, 10);
        assertNotNull(manager.gnssCallback);
        manager.startLocating(config(60000, 10), listener);
        idle();
        // The refused second start reports an error but leaves the first session listening.
        assertEquals(List.of("error:GPS already listening"), results);
        assertTrue(manager.listening.get());

        satelliteUpdate();
        // With no fix available, the update adds nothing to results.
        assertEquals(1, results.size());
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        // Updates shortly after the previous one are answered from the cached fix, as the near-fix
        // test shows; moving the clock 2.5 s lets this one read the new last known fix.
        pass(2500);
        satelliteUpdate();

        assertEquals(2, results.size());
        assertTrue(results.get(1), results.get(1).contains("|gps|116.400000|39.900000|"));
        assertFalse(manager.listening.get());
        assertNull(manager.gnssCallback);
    }

    @Test
    public void nearFixIsHeldBackAndUpdatesWithin2sGetTheCachedFix() throws Exception {
        // A 100 m distance setting, against which the 11 m move below is too small.
        startSession(60000, 100);
        manager.lastLocation.set(fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        // About 11 m north of the cached fix.
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9001, 116.4));
        // The new fix lies within 100 m of the cached one, so nothing is delivered and the session
        // keeps listening.
        satelliteUpdate();
        assertEquals(List.of(), results);
        assertTrue(manager.listening.get());

        // Only 1 s after the last attempt, so the next update returns the cached fix.
        pass(1000);
        satelliteUpdate();
        assertEquals(1, results.size());
        // These are the cached fix's coordinates, not those of the 39.9001 fix.
        assertTrue(results.get(0), results.get(0).contains("|116.400000|39.900000|"));
        assertFalse(manager.listening.get());
    }

    @Test
    public void attemptsAreCappedPerIntervalWindow() throws Exception {
        // A 6 s window with updates 2.6 s apart.
        startSession(6000, 10);
        for (int i = 0; i < 4; i++) {
            pass(2600);
            satelliteUpdate();
        }
        // The third update, 7.8 s in, reopened the 6 s window: two attempts count in it.
        assertEquals(List.of(), results);
        assertEquals(2, manager.attemptCount.get());
        // Ends the first session, otherwise the next start would be refused with "GPS already
        // listening".
        manager.stopListening();

        // With a 60 s window, all four updates fall in one window and exceed the cap.
        startSession(60000, 10);
        for (int i = 0; i < 4; i++) {
            satelliteUpdate();
            pass(2600);
        }
        assertEquals(List.of("error:Max attempts reached without valid location"), results);
        assertFalse(manager.listening.get());
    }

    @Test
    public void timeoutFallsBackToCachedThenNetworkFix() throws Exception {
        startSession(60000, 10);
        // Set after the start, since a new session begins with lastLocation cleared, as the
        // hand-built session below shows.
        manager.lastLocation.set(fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        // No satellite updates arrive, so the timeout within these 20 s ends the session with the
        // cached GPS fix.
        advance(20000);
        assertFalse(manager.listening.get());

        // The new session starts with no cached fix, so the timeout falls back to this network
        // fix.
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.5));
        startSession(60000, 10);
        advance(20000);
        assertFalse(manager.listening.get());

        // With neither a cached nor a network fix, the timeout has nothing to deliver.
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        startSession(60000, 10);
        advance(20000);
        assertFalse(manager.listening.get());
        // Run directly after the third session has ended.
        new LocationTimeoutTask(manager, listener).run();

        // Only three results, so the third session's timeout and this direct run yield a single
        // error between them.
        assertEquals(3, results.size());
        assertTrue(results.get(0), results.get(0).contains("|gps|116.400000|39.900000|"));
        assertTrue(results.get(1), results.get(1).contains("|network|121.500000|31.200000|"));
        assertEquals("error:No valid location available", results.get(2));
    }

    @Test
    public void gpsStatusListenerPathBelowApi24() throws Exception {
        // Set by hand because registerGpsListener is called directly, without startLocating.
        manager.listening.set(true);
        manager.registerGpsListener(listener);
        // Only the prefix is checked, since the text after it is the failure's own message.
        assertTrue(results.get(0), results.get(0).startsWith("error:Failed to register GPS listener: "));
        assertFalse(manager.listening.get());
        results.clear();

        // A session as LocationTask sets it up, driven directly.
        manager.listening.set(true);
        manager.sessionConfig.set(config(60000, 10));
        manager.sessionStartTime.set(System.currentTimeMillis());
        manager.lastAttemptTime.set(0);
        manager.attemptCount.set(0);
        manager.lastLocation.set(null);
        // Built directly from the manager and listener, outside the looper.
        GpsStatusCallback callback = new GpsStatusCallback(manager, listener);
        // Three status events 2.6 s apart, inside one 60 s window and with no fix, give no result.
        for (int i = 0; i < 3; i++) {
            callback.onGpsStatusChanged(4);
            pass(2600);
        }
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        callback.onGpsStatusChanged(1);
        assertEquals(List.of(), results);
        // The event with a new last known fix still delivers nothing and leaves the session
        // listening.
        assertTrue(manager.listening.get());
        manager.lastLocation.set(fix(LocationManager.GPS_PROVIDER, 31.2, 121.5));
        callback.onGpsStatusChanged(4);

        assertEquals(1, results.size());
        // The final event delivers the cached fix, 121.5 and 31.2, not the 39.9 fix from the
        // LocationManager.
        assertTrue(results.get(0), results.get(0).contains("|gps|121.500000|31.200000|"));
        assertFalse(manager.listening.get());
    }
}
