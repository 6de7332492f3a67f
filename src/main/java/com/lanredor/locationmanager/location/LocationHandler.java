/*
 * Gathers device location fixes from the GPS, network and passive providers and passes each fix to
 * the registered LocationUpdatesListener objects. startLocationUpdates first stops earlier
 * requests, delivers the last known fix, then requests all three providers. Each provider has its
 * own LocationListener wrapper so it can be removed alone, and every wrapper forwards to
 * locationListener, which may drop the network or passive feed once a better source is on. A
 * broadcast receiver reports changes of the location switch to the same listeners, and each
 * permission check tells those listeners when permission is missing.
 */
package com.lanredor.locationmanager.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanredor.locationmanager.GPSStatusData;
import com.lanredor.locationmanager.listeners.LMListener;

import java.util.ArrayList;

/**
 * This class for handle get location
 */
@SuppressLint("MissingPermission")
public class LocationHandler {
    private static final String TAG = "LocationHandler";
    private final Context context;
    private final LocationManager locationManager;
    private Criteria criteria;
    private String bestProvider;
    /**
     * Listeners get each fix, setting change and permission failure in the order they were added;
     * a listener added twice is called twice, and remove drops only its first copy.
     */
    private ArrayList<LMListener.LocationUpdatesListener> locationUpdatesListeners = new ArrayList<>();
    /**
     * Built once per handler; GPS status listeners are handed on to it rather than kept in this
     * class.
     */
    private final GPSStatusData gpsStatusData;

    public LocationHandler(Context context) {
        this(context, getDefaultCriteria());
    }

    /**
     * The provider choice is made once here from the given criteria; it is the last fallback in
     * getLastLocation.
     */
    public LocationHandler(Context context, Criteria criteria) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.criteria = criteria;
        getBestProvider();
        gpsStatusData = new GPSStatusData(context);
    }

    /**
     * Only stores the criteria; bestProvider keeps its old value until getBestProvider is called
     * again.
     */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Unregisters first so that repeated calls leave a single registration of the receiver instead
     * of stacking copies.
     */
    public void startGPSSettingStatusChanged(){
        stopGPSSettingChangedListener();
        context.registerReceiver(mGpsSwitchStateReceiver,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Android throws when the receiver is not registered, so the exception is caught and printed;
     * this makes the method callable at any time.
     */
    public void stopGPSSettingChangedListener(){
        try{
            context.unregisterReceiver(mGpsSwitchStateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addLocationListener(LMListener.LocationUpdatesListener locationUpdatesListener){
        locationUpdatesListeners.add(locationUpdatesListener);
    }

    public void removeLocationListener(LMListener.LocationUpdatesListener locationUpdatesListener){
        locationUpdatesListeners.remove(locationUpdatesListener);
    }

    public void removeAllLocationListeners(){
        locationUpdatesListeners.clear();
    }

    public void setGPSStatusListener(LMListener.GPSStatusChangedListener gpsStatusListener){
        gpsStatusData.addGpsStatusListener(gpsStatusListener);
    }

    public void stopGPSStatusListener(){
        gpsStatusData.removeGpstatusListener();
    }

    /**
     * Tries GPS, then network, then passive, then the criteria-chosen provider; the next one is
     * tried only when a call throws. A provider that answers with no cached fix returns null, and
     * that null is returned without trying the rest. Without location permission it returns null
     * after the listeners are told.
     */
    public Location getLastLocation() {
        if (isPermissionGranted()){
            try {
                return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception el) {
                try {
                    return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Exception en) {
                    try {
                        return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    } catch (Exception ep) {
                        return locationManager.getLastKnownLocation(bestProvider);
                    }
                }
            }
        }
        return null;

    }

    /**
     * Earlier requests are removed first so only one set runs at a time. The cached fix goes
     * through locationListener, so listeners get a position before the first live fix. minTime is
     * in milliseconds and minDistance in metres, shared by all three providers.
     */
    public void startLocationUpdates(long minTime, float minDistance) {
        stopLocationUpdates();
        if (isPermissionGranted()){
            Location lastKnownLoc = getLastLocation();

            if (lastKnownLoc != null) {
                locationListener.onLocationChanged(lastKnownLoc);
            }

            // Each request has its own try so a missing or refused provider does not stop the
            // others from starting.
            try{
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,minTime,minDistance,locationPassiveListener);
            }
            catch (Exception ignore){}
            try{
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,minTime,minDistance,locationNetworkListener);
            }
            catch (Exception ignore){}
            try{
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,minTime,minDistance,locationGpsListener);
            }
            catch (Exception ignore){}

        }
    }


    /**
     * Without permission nothing is removed, and the listeners are told of the missing permission
     * instead.
     */
    public void stopLocationUpdates(){
        if (!isPermissionGranted())return;
        stopGpsUpdates();
        stopNetworkUpdates();
        stopPassiveUpdates();
    }

    private void stopPassiveUpdates() {
        try {
            locationManager.removeUpdates(locationPassiveListener);
        } catch (Exception ignore) {
        }
    }

    private void stopNetworkUpdates() {
        try {
            locationManager.removeUpdates(locationNetworkListener);
        } catch (Exception ignore) {
        }
    }

    private void stopGpsUpdates() {
        try {
            locationManager.removeUpdates(locationGpsListener);
        } catch (Exception ignore) {
        }
    }


    /**
     * Results of the last isGPSSettingON call below Android P, read by locationListener; on
     * Android P and later that method does not set them, so they stay false there.
     */
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    /**
     * On Android P and later this is the single location switch; earlier it is true when either
     * GPS or network is enabled, and a provider that throws counts as off. Example: GPS off and
     * network on gives true.
     */
    public boolean isGPSSettingON(){

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            return locationManager.isLocationEnabled();
        }else{
            gps_enabled = false;
            network_enabled = false;
            try{
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch (Exception ex){}

            try{
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }catch (Exception ex){}

            return gps_enabled || network_enabled;
        }
    }

    /**
     * Passes when fine or coarse permission is held, or below Android M. On failure each listener
     * gets onFailedGetLocation, so any method that checks permission can trigger that callback.
     */
    private boolean isPermissionGranted(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            // The caller has to request the location permission itself, e.g. with ActivityCompat#requestPermissions.
            for (LMListener.LocationUpdatesListener listener : locationUpdatesListeners) {
                listener.onFailedGetLocation("Need request Location Permission for Marshmallow and up (SDK >= 23)");
            }
            return false;
        }
        return true;
    }

    /**
     * With enabledOnly set to true, only enabled providers are considered, and the result may be
     * null when none fits. The result is cached in bestProvider and logged.
     */
    public String getBestProvider() {
        if (locationManager!=null){
            bestProvider = locationManager.getBestProvider(criteria, true);
            Log.e(TAG, "bestProvider : " + bestProvider);
        }

        return bestProvider;
    }

    /**
     * Medium power and accuracy, with speed, altitude and bearing required and no paid provider
     * allowed.
     */
    private static Criteria getDefaultCriteria() {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(false);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);

        return criteria;
    }

    /**
     * Shared sink for all three provider wrappers and for the cached fix. A network fix stops
     * network updates when GPS was last seen enabled, and a passive fix stops passive updates when
     * GPS or network was, so the feeds narrow to the better sources. The fix still goes to every
     * listener.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            switch (location.getProvider()){
                case LocationManager.NETWORK_PROVIDER:
                    if (gps_enabled) stopNetworkUpdates();
                    break;
                case LocationManager.PASSIVE_PROVIDER:
                    if (gps_enabled || network_enabled)stopPassiveUpdates();
                    break;
            }

            for (LMListener.LocationUpdatesListener listener : locationUpdatesListeners) {
                listener.onLocationUpdates(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Fires on PROVIDERS_CHANGED_ACTION once startGPSSettingStatusChanged has registered it.
     * isGPSSettingON runs once for the log and again for each listener, and below Android P each
     * run refreshes the provider flags.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "intent result : " + intent.toString());
            if (intent.getAction().contains(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                Log.e(TAG, "gps status : " + isGPSSettingON());
                for (LMListener.LocationUpdatesListener listener : locationUpdatesListeners) {
                    listener.onGPSSSettingListener(isGPSSettingON());
                }
            }
        }
    };

    private static final int TIME_DIFFERENCE_THRESHOLD = 60 * 1000; // Set a Minute period
    /**
     * Only logs when the new fix beats the last known one; nothing is stored or sent to listeners,
     * and with no last known fix nothing is logged.
     */
    void doWorkWithNewLocation(Location location) {

        // Compare the new location with the last known one
        Location oldLocation = getLastLocation();

        if (oldLocation != null && isBetterLocation(oldLocation, location)) {
            // means location is better than the last location.
            Log.e(TAG,"location (" + location.toString() + ") \nis better than last location ("+oldLocation.toString()+")");
        }
    }

    /**
     * Checks whether a new location is better than the old one.
     *
     * @param oldLocation the last accepted location
     * @param newLocation the new location that you got
     * @return true if newLocation is newer and more accurate than oldLocation, or oldLocation is null
     */
    public boolean isBetterLocation(Location oldLocation, Location newLocation) {
        if (oldLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        boolean isNewer = newLocation.getTime() > oldLocation.getTime();

        // Check whether the new location fix is more or less accurate
        boolean isMoreAccurate = newLocation.getAccuracy() < oldLocation.getAccuracy();

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate && isNewer) {
            // Both conditions must hold, and ties fail. Example: an old fix at 1000 ms with 20 m
            // accuracy and a new fix at 2000 ms with 10 m gives true; the same new fix with 20 m
            // gives false.
            return true;
        }
        return false;

    }


    /**
     * Each provider has a separate wrapper so removeUpdates can cancel one provider's feed without
     * touching the others; every callback is forwarded to locationListener.
     */
    private LocationListener locationNetworkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            locationListener.onStatusChanged(provider,status,extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            locationListener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            locationListener.onProviderDisabled(provider);
        }
    };
    /**
     * GPS wrapper, removed only by stopGpsUpdates.
     */
    private LocationListener locationGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            locationListener.onStatusChanged(provider,status,extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            locationListener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            locationListener.onProviderDisabled(provider);
        }
    };
    /**
     * Passive wrapper; locationListener removes it once GPS or network is seen enabled.
     */
    private LocationListener locationPassiveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            locationListener.onStatusChanged(provider,status,extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            locationListener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            locationListener.onProviderDisabled(provider);
        }
    };
}
