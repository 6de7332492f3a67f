package com.lanredor.locationmanager;

import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.lanredor.locationmanager.interpolator.LatLngInterpolator;
import com.lanredor.locationmanager.listeners.LMListener;

/**
 * This class for inputing calcutation distance between old pos to new pos
 * And make smooth position changes on the map
 */
public class SmoothChangesPosition {
    private static final String TAG = "SmoothChangePosition";
    private Handler handler = new Handler();
    private Runnable runnableSmooth;
    /**
     * Moves longer than this many meters are not animated and end at once. setMinDistanceForSmooth
     * sets it.
     */
    private float MAX_DISTANCE = 20;
    private LMListener.SmoothChangeListener mListener;

    public void setMinDistanceForSmooth(float max_distance) {
        MAX_DISTANCE = max_distance;
    }

    public void setSmoothChangeListener(LMListener.SmoothChangeListener smoothChangeListener) {
        this.mListener = smoothChangeListener;
    }


    public void smoothPosition(final Location fromPos, final Location toPos) {
        if (mListener != null) {
            mListener.onStartUpdateLocation(fromPos, toPos);
        }
        Log.e(TAG, "onStartUpdateLocation : " + fromPos.toString() + ", \n" + toPos.toString());
        // Resetting the step counter makes the next run start from the first step.
        step = 5;
        // An animation still running is stopped, whether or not this move is animated.
        if (runnableSmooth != null)
            handler.removeCallbacks(runnableSmooth);
        float distance = fromPos.distanceTo(toPos);
        if (distance <= MAX_DISTANCE) {
            // Each animated move gets a runnable built for its own endpoints.
            setRunnable(fromPos, toPos);
            handler.post(runnableSmooth);
        } else {
            if (mListener != null) {
                mListener.onEndUpdated(fromPos, toPos);
            }
            Log.e(TAG, "onEndUpdated : " + fromPos.toString() + ", \n" + toPos.toString());
        }
    }

    private void setRunnable(final Location pointA, final Location pointB) {
        runnableSmooth = new Runnable() {

            @Override
            public void run() {
                float elapsed;
                float t;
                float distance = pointA.distanceTo(pointB);
                // Progress is t = |distance - 8| * step / (2 * distance²), with |distance - 8| taken
                // as at least 1 so that a move of about 8 m still ends, after 26 runs. For a 10 m
                // move, duration is 200 and each step adds 0.05 to t. About 20 runs at 5 ms spacing
                // reach t = 1.
                float duration = distance * distance * 2;
                elapsed = Math.max(Math.abs(distance - 8), 1) * step;
                t = interpolator.getInterpolation(elapsed / duration);
                t = Math.abs(t);
                Log.e(TAG, "onUpdatingLocation : elapsed" + elapsed);
                Log.e(TAG, "onUpdatingLocation : duration" + duration);
                Log.e(TAG, "onUpdatingLocation : t" + t);

                if (t < 1.0) {
                    Location interpolatedPos = latLngInterpolator.interpolate(t, pointA, pointB);

                    if (mListener != null) {
                        mListener.onUpdatingLocation(pointA, pointB, interpolatedPos);
                    }
                    step += 5;
                    Log.e(TAG, "onUpdatingLocation : new Position" + interpolatedPos.toString());
                    handler.postDelayed(runnableSmooth, 5);
                } else {
                    if (mListener != null) {
                        mListener.onEndUpdated(pointA, pointB);
                    }
                    Log.e(TAG, "onEndUpdated : inside Runnable" + pointB.toString());
                    // Cleared, so the next smoothPosition has no ended animation to stop.
                    handler.removeCallbacks(runnableSmooth);
                    runnableSmooth = null;
                }
            }
        };
    }

    private Interpolator interpolator = new LinearInterpolator();
    private LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Linear();
    private int step = 5;

}
