/*
 * Drives LocationHandler's GNSS status path through Robolectric's shadow LocationManager and
 * checks what reaches a Recorder. The test registers the Recorder as the status listener, then
 * simulates a started, first-fix, satellite, NMEA and stopped sequence. It idles the main looper
 * so the queued callbacks run, then reads the recorded calls. The expected values fix how status
 * events become GpsStatus event codes with text, how each satellite becomes a SatelliteType with a
 * GnssType, and that NMEA lines pass through with their timestamp. A last phase checks that
 * stopGPSStatusListener cuts off every later event.
 */
package com.lanredor.locationmanager;

import static android.location.GnssStatus.CONSTELLATION_GPS;
import static android.location.GnssStatus.CONSTELLATION_SBAS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.lanredor.locationmanager.location.LocationHandler;
import com.lanredor.locationmanager.models.gpsstatus.GnssType;
import com.lanredor.locationmanager.models.gpsstatus.SatelliteType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSStatusDataTest {

    @Test
    public void statusSatellitesAndNmeaReachTheListenerUntilStopped() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager host = shadowOf(context.getSystemService(LocationManager.class));
        LocationHandler handler = new LocationHandler(context);
        Recorder recorder = new Recorder();
        handler.setGPSStatusListener(recorder);

        host.simulateGnssStatusStarted();
        host.simulateGnssStatusFirstFix(1234);
        // Builder arguments are constellation, SVID, C/N0, elevation, azimuth, then ephemeris,
        // almanac and used-in-fix flags. Only the first satellite is used in the fix, so the
        // expected counts are 5 in view and 1 used. The SBAS SVIDs 139, 135, 138 and 130 should
        // map to GAGAN, GALAXY_15, ANIK and UNKNOWN.
        host.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(CONSTELLATION_GPS, 5, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(CONSTELLATION_SBAS, 139, 20f, 10f, 180f, false, true, false, false, 0f, false, 0f)
                .addSatellite(CONSTELLATION_SBAS, 135, 20f, 10f, 180f, false, false, false, false, 0f, false, 0f)
                .addSatellite(CONSTELLATION_SBAS, 138, 20f, 10f, 180f, false, false, false, false, 0f, false, 0f)
                .addSatellite(CONSTELLATION_SBAS, 130, 20f, 10f, 180f, false, false, false, false, 0f, false, 0f)
                .build());
        host.simulateNmeaMessage("$GPGGA,1", 42L);
        host.simulateGnssStatusStopped();
        // Idling the main looper runs any callbacks the shadow queued there before the assertions
        // read the Recorder.
        shadowOf(getMainLooper()).idle();

        List<Object[]> events = recorder.of("event");
        assertArrayEquals(new Object[]{GpsStatus.GPS_EVENT_STARTED, "Gps Event Started"}, events.get(0));
        // The first-fix event carries the time to first fix as text, so 1234 arrives as "1234".
        assertArrayEquals(new Object[]{GpsStatus.GPS_EVENT_FIRST_FIX, "1234"}, events.get(1));
        // Only the event code is checked for satellite status; its text is left open.
        assertEquals(GpsStatus.GPS_EVENT_SATELLITE_STATUS, events.get(2)[0]);
        assertArrayEquals(new Object[]{GpsStatus.GPS_EVENT_STOPPED, "Gps Event Stopped"}, events.get(3));

        Object[] satellites = recorder.of("satellites").get(0);
        assertEquals("total in view, then used in fix", Arrays.asList(5, 1), Arrays.asList(satellites[1], satellites[2]));
        SatelliteType[] types = (SatelliteType[]) satellites[0];
        // getSnr is expected to report the C/N0 given to the builder, 30 here.
        assertEquals(5, types[0].getPrn());
        assertEquals(30f, types[0].getSnr(), 0f);
        // Satellite 0 had its ephemeris and used-in-fix flags set, and satellite 1 had only its
        // almanac flag set.
        assertEquals(true, types[0].usedInFix() && types[0].hasEphemeris() && types[1].hasAlmanac());
        assertEquals(CONSTELLATION_SBAS, types[1].getConstellationType());
        assertEquals(Arrays.asList(GnssType.NAVSTAR, GnssType.GAGAN, GnssType.GALAXY_15, GnssType.ANIK, GnssType.UNKNOWN),
                Arrays.asList(types[0].getGnssType(), types[1].getGnssType(), types[2].getGnssType(),
                        types[3].getGnssType(), types[4].getGnssType()));
        assertArrayEquals(new Object[]{"$GPGGA,1", 42L}, recorder.of("nmea").get(0));

        handler.stopGPSStatusListener();
        // The call count is taken after stopping, so any status or NMEA callback from the
        // simulations below would change it.
        int calls = recorder.names.size();
        host.simulateGnssStatusStarted();
        host.simulateNmeaMessage("$GPGGA,2", 43L);
        shadowOf(getMainLooper()).idle();
        assertEquals(calls, recorder.names.size());
    }
}
