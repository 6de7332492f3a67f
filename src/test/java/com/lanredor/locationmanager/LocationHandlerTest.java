/*
 * Exercises LocationHandler against Robolectric's shadow LocationManager. Shared fields give each
 * test the application context, the shadow that simulates fixes and provider settings, and a
 * Recorder listener. The tests cover the missing-permission failure, delivery of the last and
 * later fixes to each listener until it is removed or updates stop, and the provider-changed
 * broadcast watch. They also cover best-provider choice and the isBetterLocation comparison. Fixes
 * are simulated, then the main looper is idled so queued callbacks reach the listeners.
 */
package com.lanredor.locationmanager;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.lanredor.locationmanager.location.LocationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager host = shadowOf(context.getSystemService(LocationManager.class));
    private final Recorder recorder = new Recorder();

    /**
     * Each fix is given its own time so Recorder.fixes, which merges adjacent fixes of equal time,
     * keeps them apart.
     */
    private static Location fix(String provider, double latitude, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /** The latitudes of the distinct fixes the listener got, in order. */
    private List<Double> latitudes(Recorder listener) {
        List<Double> latitudes = new ArrayList<>();
        for (Location fix : listener.fixes()) latitudes.add(fix.getLatitude());
        return latitudes;
    }

    @Test
    public void withoutPermissionEveryListenerIsTold() {
        LocationHandler handler = new LocationHandler(context);
        Recorder second = new Recorder();
        handler.addLocationListener(recorder);
        handler.addLocationListener(second);
        // No permission is granted. The host has a fix, yet getLastLocation must be null, and each
        // listener must get a failure message and no location.
        host.simulateLocation(fix(GPS_PROVIDER, 1, 1, 5));
        handler.startLocationUpdates(0, 0);
        assertNull(handler.getLastLocation());
        assertEquals("Need request Location Permission for Marshmallow and up (SDK >= 23)", second.of("failed").get(0)[0]);
        assertFalse(recorder.of("failed").isEmpty());
        assertTrue(recorder.of("location").isEmpty());
    }

    @Test
    public void lastFixAtOnceThenEachProvidersFixesUntilStopped() {
        // Only coarse location is granted, and the test expects updates to work with it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // This fix exists before the handler does, and startLocationUpdates must send it at once,
        // before any looper idle.
        host.simulateLocation(fix(GPS_PROVIDER, 1, 1, 5));
        LocationHandler handler = new LocationHandler(context);
        Recorder removed = new Recorder();
        handler.addLocationListener(recorder);
        handler.addLocationListener(removed);
        handler.startLocationUpdates(0, 0);
        assertEquals("the last fix goes out at once", Arrays.asList(1.0), latitudes(recorder));

        host.simulateLocation(fix(NETWORK_PROVIDER, 2, 2, 5));
        shadowOf(getMainLooper()).idle();
        // The removed listener gets fixes 1 and 2 but not 3.
        handler.removeLocationListener(removed);
        host.simulateLocation(fix(GPS_PROVIDER, 3, 3, 5));
        shadowOf(getMainLooper()).idle();
        handler.stopLocationUpdates();
        // After stop, fix 4 reaches no listener, yet getLastLocation returns it, so that call
        // reads the host rather than what listeners received.
        host.simulateLocation(fix(GPS_PROVIDER, 4, 4, 5));
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList(1.0, 2.0, 3.0), latitudes(recorder));
        assertEquals(Arrays.asList(1.0, 2.0), latitudes(removed));
        assertEquals(4, handler.getLastLocation().getLatitude(), 0);
    }

    @Test
    public void settingWatchReportsOffAndOnUntilStopped() {
        LocationHandler handler = new LocationHandler(context);
        handler.addLocationListener(recorder);
        handler.startGPSSettingStatusChanged();
        // Starting the watch twice must still give one callback per broadcast; the final count of
        // two checks this.
        handler.startGPSSettingStatusChanged();
        for (boolean on : new boolean[]{false, true}) {
            // isGPSSettingON follows the host's location-enabled state, and the broadcast that
            // follows reports that state to the listener.
            host.setLocationEnabled(on);
            assertEquals(on, handler.isGPSSettingON());
            context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            shadowOf(getMainLooper()).idle();
        }
        handler.stopGPSSettingChangedListener();
        // A broadcast after stopGPSSettingChangedListener must add no further call.
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(false, true), Arrays.asList(recorder.of("setting").get(0)[0], recorder.of("setting").get(1)[0]));
        assertEquals(2, recorder.of("setting").size());
    }

    @Test
    public void bestProviderIsAnEnabledOne() {
        // With the shadow's default providers GPS is best; after GPS, network and passive are
        // disabled, a blank Criteria gives null.
        assertEquals(GPS_PROVIDER, new LocationHandler(context).getBestProvider());
        for (String provider : new String[]{GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER}) {
            host.setProviderEnabled(provider, false);
        }
        assertNull(new LocationHandler(context, new Criteria()).getBestProvider());
    }

    @Test
    public void betterLocationIsNewerAndMoreAccurate() {
        LocationHandler handler = new LocationHandler(context);
        Location old = fix(GPS_PROVIDER, 0, 1000, 20);
        // Arguments are the old fix, then the candidate. A fix 1000 ms newer with accuracy 15
        // instead of 20 wins, but newer with equal accuracy loses, and so does more accurate at
        // the same time. Any candidate beats a null old fix.
        assertTrue(handler.isBetterLocation(old, fix(GPS_PROVIDER, 0, 2000, 15)));
        assertFalse(handler.isBetterLocation(old, fix(GPS_PROVIDER, 0, 2000, 20)));
        assertFalse(handler.isBetterLocation(old, fix(GPS_PROVIDER, 0, 1000, 15)));
        assertTrue(handler.isBetterLocation(null, old));
    }
}
