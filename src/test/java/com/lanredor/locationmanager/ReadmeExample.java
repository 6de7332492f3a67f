/*
 * Runs the README's usage flow end to end with no assertions; any exception fails the test. It
 * builds a road graph in a temporary folder, loads it with OfflineRouting, snaps two points and
 * prints their road names. It then registers an anonymous listener that prints each fix, simulates
 * two GPS fixes and stops updates.
 */
package com.lanredor.locationmanager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.lanredor.locationmanager.listeners.LMListener;
import com.lanredor.locationmanager.location.LocationHandler;
import com.lanredor.locationmanager.snaptoroad.OfflineRouting;
import com.lanredor.locationmanager.snaptoroad.SnapToRoad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run under Robolectric: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void example() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String folder = RoadGraph.build(tmp.newFolder()); // the maker's desktop import step

        OfflineRouting routing = new OfflineRouting(folder);
        // checkRoutingData is called before getSnapToRoad, the order this flow uses.
        routing.checkRoutingData();
        SnapToRoad snapToRoad = routing.getSnapToRoad();
        System.out.println("snapped: " + snapToRoad.getSnapToRoad(52.50005, 13.4005, 90).getRoadname());
        System.out.println("snapped: " + snapToRoad.getSnapToRoad(52.5015, 13.40205, 0).getRoadname());

        // Fine location is granted before updates start; without a permission, LocationHandlerTest
        // shows listeners get a failure message instead of fixes.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHandler locationHandler = new LocationHandler(context);
        locationHandler.addLocationListener(new LMListener.LocationUpdatesListener() {
            public void onLocationUpdates(Location location) {
                System.out.println("fix: " + location.getLatitude() + ", " + location.getLongitude());
            }
            // These two callbacks are left empty because only fixes are printed.
            public void onGPSSSettingListener(boolean on) {}
            public void onFailedGetLocation(String message) {}
        });
        locationHandler.startLocationUpdates(0, 0);

        LocationManager locationManager = context.getSystemService(LocationManager.class);
        for (double lat : new double[]{52.5001, 52.5002}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(13.4005);
            shadowOf(locationManager).simulateLocation(fix);
            // Idling after each fix lets its callback print before the next fix is simulated.
            shadowOf(getMainLooper()).idle();
        }
        locationHandler.stopLocationUpdates();
    }
}
