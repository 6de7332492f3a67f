/*
 * Reports which hardware features the device declares, by asking the PackageManager taken from the
 * given Context. A caller can list every declared feature, test any feature name, or use the
 * shortcuts for GPS location and the accelerometer, proximity, compass and gyroscope sensors, all
 * of which route through hasFeature.
 */
package com.lanredor.locationmanager.utils;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

public class DeviceFeatures {

    private final PackageManager packageManager;

    public DeviceFeatures(Context context) {
        // Taken once from the Context and reused for every later query.
        packageManager = context.getPackageManager();
    }

    /**
     * Returns whatever the system reports as available features, with no filtering.
     */
    public FeatureInfo[] getDevicesFeatures() {
        return   this.packageManager.getSystemAvailableFeatures();
    }

    /**
     * The name should be a PackageManager feature constant; the shortcuts below pass those
     * constants here.
     */
    public boolean hasFeature( String featureName){
        return packageManager.hasSystemFeature(featureName);
    }

    public boolean hasGpsLocationFeature(){
        return hasFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public boolean hasSensorAccelerometer(){
        return hasFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

    }

    public boolean hasSensorProximity(){
        return hasFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
    }

    public boolean hasSensorCompass(){
        return hasFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }

    public boolean hasSensorGyroscope(){
        return hasFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

}
