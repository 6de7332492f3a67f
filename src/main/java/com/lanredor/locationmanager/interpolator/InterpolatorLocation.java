package com.lanredor.locationmanager.interpolator;

import android.location.Location;
import android.os.Handler;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.lanredor.locationmanager.listeners.LMListener;

/**
 * Moves a position from a start to an end location in timed steps. Each step reports to an
 * InterpolatorListener on the thread that owns the handler.
 */
public class InterpolatorLocation {

    private Location startLocation;
    private Location endLocation;
    /**
     * Change this function for costumized interpolation
     */
    private LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Linear();
    private LMListener.InterpolatorListener interpolatorListener;
    private boolean isStopped = false;

    public InterpolatorLocation() {
    }

    /**
     * Execute new interpolation of position
     */
    public void interpolateLocation(Location _startLocation, Location _endLocation, LMListener.InterpolatorListener _interpolatorListener) {
        startLocation = _startLocation;
        endLocation = _endLocation;
        // Seeds the "previous" position so the first callback gets the start location as its
        // second argument.
        locationTmp = startLocation;
        interpolatorListener = _interpolatorListener;
        // Resets the step counter so every call starts again from the first step.
        step = 5;

        // A run still in progress is dropped, so only this one advances the step counter.
        handler.removeCallbacks(runAnimationMarker);
        handler.postDelayed(runAnimationMarker, 100);
    }

    public void interpolateLocation(double start_lat, double start_lng, double end_lat, double end_lng, LMListener.InterpolatorListener _interpolatorListener) {
        startLocation = new Location("");
        startLocation.setLatitude(start_lat);
        startLocation.setLongitude(start_lng);

        endLocation = new Location("");
        endLocation.setLatitude(end_lat);
        endLocation.setLongitude(end_lng);

        locationTmp = startLocation;
        interpolatorListener = _interpolatorListener;
        step = 5;
        handler.removeCallbacks(runAnimationMarker);
        handler.postDelayed(runAnimationMarker, 100);
    }

    public void setMapZoomLevel(int zoomLevel) {
        zoomLvl = zoomLevel;
    }

    private int step = 5;
    private int zoomLvl = 14;
    private Location locationTmp = null;
    /**
     * Handler() binds to the looper of the thread that builds this object, so construct it on a
     * thread with a looper.
     */
    Handler handler = new Handler();
    /**
     * Run runnable to move marker to destination
     */
    private Runnable runAnimationMarker = new Runnable() {

        @Override
        public void run() {
            Interpolator interpolator = new LinearInterpolator();
            long duration = 1000;

            // Step size grows as the map is zoomed out
            long elapsed = (30 - zoomLvl) * step;
            // t = (30 - zoomLvl) * step / 1000. At zoom 14 each step adds 0.08: 0.08, 0.16 … 0.96
            // gives 12 updates 100 ms apart. Step 65 gives 1.04 and ends the run. zoomLvl must
            // stay below 30 or t never grows.
            float t = interpolator.getInterpolation((float) elapsed / duration);
            if (t < 1.0) {
                Location newPos = latLngInterpolator.interpolate(t, startLocation, endLocation);
                // First argument is the new position and the second is the one reported before.
                interpolatorListener.onInterpolatorUpdates(newPos, locationTmp);
                locationTmp = newPos;
                handler.postDelayed(this, 100);
                step += 5;
            } else {
                // The final call passes end and start, not end and the last step.
                interpolatorListener.onInterpolatorUpdates(endLocation, startLocation);
                handler.removeCallbacks(runAnimationMarker);
            }
        }
    };


}
