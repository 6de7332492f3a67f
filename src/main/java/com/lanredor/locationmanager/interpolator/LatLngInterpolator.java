package com.lanredor.locationmanager.interpolator;

import android.location.Location;

/**
 * Computes a position between two locations for a fraction of the way from a to b.
 */
public interface LatLngInterpolator {

    Location interpolate(float fraction, Location a, Location b);

    /**
     * Moves latitude and longitude linearly: fraction 0 gives a, 1 gives b.
     */
    class Linear implements LatLngInterpolator {
        @Override
        public Location interpolate(float fraction, Location a, Location b) {
            Location location = new Location("");
            location.setLatitude((b.getLatitude() - a.getLatitude()) * fraction + a.getLatitude());
            location.setLongitude((b.getLongitude() - a.getLongitude()) * fraction + a.getLongitude());
            return location;
        }
    }
}
