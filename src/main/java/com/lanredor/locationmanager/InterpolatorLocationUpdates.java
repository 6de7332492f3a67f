/*
 * Animates movement between two locations by posting a runnable every 100 ms on a Handler. Each
 * tick derives a fraction t from the zoom level and a growing step counter, asks the
 * LatLngInterpolator for the point at t, and passes it with the previous point to the listener.
 * Either interpolateLocation overload resets the shared endpoint, previous-point and step fields
 * before restarting the runnable.
 */
package com.lanredor.locationmanager;

import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.lanredor.locationmanager.interpolator.LatLngInterpolator;
import com.lanredor.locationmanager.listeners.LMListener;

public class InterpolatorLocationUpdates {

    private Location startLocation;
    private Location endLocation;
    private LMListener.InterpolatorListener interpolatorListener;
    private LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Linear();
    private boolean isStopped = false;

    public void interpolateLocation(Location startLocation, Location endLocation,
                                    LMListener.InterpolatorListener interpolatorListener){
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.locationTmp = startLocation;
        this.interpolatorListener = interpolatorListener;
        step = 5;

        // A run still in progress is dropped, so only this one advances the step counter.
        handler.removeCallbacks(runableUpdates);
        handler.postDelayed(runableUpdates, 100);

    }

    public void interpolateLocation(double startLat, double startLong, float startBearing,
                                    double endLat, double endLong, float endBearing,
                                    LMListener.InterpolatorListener interpolatorListener){

        // Built with an empty provider string; only latitude, longitude and bearing are set.
        startLocation = new Location("");
        startLocation.setLatitude(startLat);
        startLocation.setLongitude(startLong);
        startLocation.setBearing(startBearing);

        endLocation = new Location("");
        endLocation.setLatitude(endLat);
        endLocation.setLongitude(endLong);
        endLocation.setBearing(endBearing);

        this.locationTmp = startLocation;
        this.interpolatorListener = interpolatorListener;
        step = 5;

        handler.removeCallbacks(runableUpdates);
        handler.postDelayed(runableUpdates, 100);

    }

    /**
     * Read again on every tick, so a change alters the speed of a run already in progress.
     */
    public void setMapZoomLevel(int zoomLvl){
        this.zoomLvl = zoomLvl;
    }

    private int step = 5;
    private int zoomLvl = 14;
    private Location locationTmp = null;

    /**
     * The no-argument constructor binds to the calling thread's Looper, which must exist.
     */
    Handler handler = new Handler();
    private Runnable runableUpdates = new Runnable(){

        @Override
        public void run() {
            Interpolator interpolator = new LinearInterpolator();
            // At the default zoom 14, elapsed is 16 * step, so t is 0.08, 0.16, … 0.96 for steps 5
            // to 60. Step 65 gives 1.04, which ends the run. A higher zoom gives smaller
            // increments and a slower animation.
            long elapsed = (30-zoomLvl) * step;
            long duration = 1000;
            float t = interpolator.getInterpolation((float) elapsed / duration);
            Log.e("runableUpdates", "t : "+t);
            if (t < 1.0) {
                Location newLocation = latLngInterpolator.interpolate(t, startLocation, endLocation);
                interpolatorListener.onInterpolatorUpdates(newLocation, locationTmp);
                // Passed on the next tick as the previous point.
                locationTmp = newLocation;
                handler.postDelayed(this, 100);    //looping same time
                step = step + 5;
            } else {
                // The last update reports the exact end location, with the start location as the
                // previous point.
                interpolatorListener.onInterpolatorUpdates(endLocation, startLocation);
                handler.removeCallbacks(runableUpdates);
            }
        }
    };

}
