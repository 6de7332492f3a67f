package com.lanredor.locationmanager.mocklocation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import com.lanredor.locationmanager.GPSStatusData;

/**
 * This class for mocking gps
 */
public class MockLocationProvider {
    private String providerName;
    private Context ctx;
    private final LocationManager lm;
    private GPSStatusData gpsStatusData;
    public MockLocationProvider(String name, Context ctx) {
        this.providerName = name;
        this.ctx = ctx;

        this.lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm!=null){
            // Registers the provider as supporting speed and bearing but not altitude, with no
            // network, satellite, cell or cost requirement, at the lowest power and finest accuracy
            // the platform accepts. Android rejects this unless the app is allowed to mock locations.
            lm.addTestProvider(providerName, false, false, false, false, false, true,
                    true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            lm.setTestProviderEnabled(providerName, true);

            gpsStatusData = new GPSStatusData(ctx,lm);
        }

    }

    public GPSStatusData getGpsStatusData(){
        return gpsStatusData;
    }
    public void pushLocation(double lat, double lon, double bearing,double altitude,float accuracy, double speed) {
        Location mockLocation = new Location(providerName);
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        mockLocation.setAltitude(altitude);
        mockLocation.setAccuracy(accuracy);
        mockLocation.setSpeed((float) speed);
        mockLocation.setBearing((float) bearing);
        // Time and elapsed realtime are set because setTestProviderLocation rejects a location
        // without them.
        mockLocation.setTime(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        if (lm!=null){
            lm.setTestProviderLocation(providerName, mockLocation);
        }

    }
    /**
     * Sends a fixed altitude of 16.71053696 and 10 m accuracy.
     */
    public void pushLocation(double lat, double lon, double bearing, double speed) {
        pushLocation(lat, lon, bearing, 16.71053696,10f, speed);

    }

    /**
     * After removal the provider's mock fixes stop.
     */
    public void shutdown() {
        if (lm!=null)
            lm.removeTestProvider(providerName);
    }
}
