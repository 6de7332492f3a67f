/*
 * Groups the callback interfaces the library uses to hand results back to the app: location fixes
 * and location-setting changes, GPS status with satellites and NMEA sentences, sensor orientation,
 * offline routing, snap-to-road results, and smoothed or interpolated movement between two fixes.
 */
package com.lanredor.locationmanager.listeners;

import android.hardware.Sensor;
import android.location.Location;

import com.lanredor.locationmanager.models.gpsstatus.SatelliteType;
import com.lanredor.locationmanager.models.snaptoroadmodel.SnapToRoadModel;

/**
 * This class for all callback
 */
public interface LMListener {

    interface LocationUpdatesListener{
        void  onLocationUpdates(Location location);
        /**
         * LocationHandler calls this from its providers-changed receiver with whether location is
         * switched on.
         */
        void onGPSSSettingListener(boolean on);
        /**
         * LocationHandler calls this with a message when neither fine nor coarse location
         * permission is granted.
         */
        void onFailedGetLocation(String message);
    }

    interface GPSStatusChangedListener{
        void onGPSStatusEvent(int event, String status);
        void onGetSatelliteTypes(SatelliteType[]satelliteTypes,int totalView,int totalSatelliteInUsed);
        void onNmeaMessage(String message,long timestamp);
    }

    interface SensorDataListener{
        void onAccuracyChanged(Sensor sensor, int accuracy);
        void onOrientationChanged(float azimuth,float pitch);
    }

    interface OfflineRoutingListener{
        void onRoutingPrepared();
        void onRoutingDone(boolean status);
    }

    interface SnapToRoadListener{
        void onSuccessSnapped(SnapToRoadModel snapToRoadModel);
        void onFailedSnapped(String msg);
    }

    interface SmoothChangeListener{
        void onStartUpdateLocation(Location oldLocation,Location newLocation);
        void onUpdatingLocation(Location old,Location newLocation,Location newLocationAfterCalculationLatLong);
        void onEndUpdated(Location oldLocation,Location newLocation);
    }

    interface InterpolatorListener{
        /**
         * newLocation is the position of this step, oldLocation the one reported before it.
         */
        void onInterpolatorUpdates(Location newLocation, Location oldLocation);
    }

}
