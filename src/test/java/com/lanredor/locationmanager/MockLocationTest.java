/*
 * Checks MockLocation playback and MockLocationProvider pushes by listening through a
 * LocationHandler. The TestProviders shadow turns a fix set on a test provider into a simulated
 * host fix, so mock output reaches the Recorder the way a real fix would. Before each test,
 * listen() grants fine location and starts updates. fixes() then waits for enough calls and
 * returns the distinct fixes.
 */
package com.lanredor.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.lanredor.locationmanager.location.LocationHandler;
import com.lanredor.locationmanager.mocklocation.MockLocation;
import com.lanredor.locationmanager.mocklocation.MockLocationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MockLocationTest.TestProviders.class)
public class MockLocationTest {

    /**
     * Test-only shadow standing in for the platform's test providers, which Robolectric's
     * LocationManager ignores: a fix set on an added test provider is delivered as a simulated
     * fix, and one set on any other provider is refused, as the platform does.
     */
    @Implements(LocationManager.class)
    public static class TestProviders extends ShadowLocationManager {
        /**
         * Names of providers currently added as test providers; setTestProviderLocation refuses
         * any other name.
         */
        private final Set<String> added = new HashSet<>();

        @Implementation
        protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties, Set<String> tags) {
            // The properties and tags are ignored; only the name is kept.
            added.add(provider);
        }

        @Implementation
        protected void removeTestProvider(String provider) {
            added.remove(provider);
        }

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            if (!added.contains(provider)) throw new IllegalArgumentException(provider + " is not a test provider");
            simulateLocation(location);
        }
    }

    private Application context;
    private final Recorder recorder = new Recorder();

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHandler handler = new LocationHandler(context);
        handler.addLocationListener(recorder);
        handler.startLocationUpdates(0, 0);
    }

    private List<Location> fixes(int expected) throws InterruptedException {
        // Twice as many location calls are awaited as fixes expected, because each fix is
        // delivered twice.
        recorder.await("location", 2 * expected);
        return recorder.fixes();
    }

    @Test
    public void playsTheListInOrderWithSpeedAndFixedAltitude() throws Exception {
        MockLocation mock = new MockLocation(context);
        // Four points are added at latitudes 52.50 to 52.53 in steps of 0.01. removeLocation(1)
        // drops 52.51 and leaves three points, so index 3 is past the end. The test expects that
        // second removal to change nothing, so 52.50, 52.52 and 52.53 are played.
        for (int i = 0; i < 4; i++) mock.addLocations(13.40 + i / 100.0, 52.50 + i / 100.0, 99, 3f);
        mock.removeLocation(1);
        mock.removeLocation(3);
        mock.setSpeed(7);
        // A zero delay and a 20 period start playback at once with short gaps, so the await loop
        // sees every fix.
        mock.setDelayTime(0);
        mock.setPeriodeTime(20);
        mock.enabled();

        List<Location> fixes = fixes(3);
        assertEquals(3, fixes.size());
        double[] latitudes = {52.50, 52.52, 52.53};
        for (int i = 0; i < 3; i++) {
            Location fix = fixes.get(i);
            assertEquals(latitudes[i], fix.getLatitude(), 1e-9);
            assertEquals(7f, fix.getSpeed(), 0f);
            // Every fix must carry speed 7, altitude 16.71053696 and accuracy 10, not the 99 and 3
            // passed to addLocations, and a bearing between 278 and 282.
            assertEquals(16.71053696, fix.getAltitude(), 1e-9);
            assertEquals(10f, fix.getAccuracy(), 0f);
            assertTrue(fix.getBearing() >= 278 && fix.getBearing() <= 282);
        }
    }

    @Test
    public void enabledWithAListKeepsItsBearing() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1);
        location.setBearing(45);
        ArrayList<Location> list = new ArrayList<>();
        list.add(location);
        MockLocation mock = new MockLocation(context);
        mock.setDelayTime(0);
        // A list passed to enabled keeps each Location's own bearing, 45 here. A second enabled
        // call replays the list and gives a second distinct fix.
        mock.enabled(list);
        assertEquals(45f, fixes(1).get(0).getBearing(), 0f);
        mock.enabled(list);
        assertEquals("played again", 2, fixes(2).size());
    }

    @Test
    public void providerPushesUntilShutdown() throws Exception {
        MockLocationProvider provider = new MockLocationProvider(LocationManager.GPS_PROVIDER, context);
        provider.pushLocation(1, 2, 3, 4, 5f, 6);
        Location fix = fixes(1).get(0);
        // Altitude 4 and accuracy 5 from the push arrive unchanged.
        assertEquals(4, fix.getAltitude(), 0);
        assertEquals(5f, fix.getAccuracy(), 0);
        provider.shutdown();
        // In the shadow, a push throws only for a name not in the added set. Expecting
        // IllegalArgumentException here therefore requires shutdown to remove the test provider.
        assertThrows(IllegalArgumentException.class, () -> provider.pushLocation(1, 2, 3, 4));
    }
}
