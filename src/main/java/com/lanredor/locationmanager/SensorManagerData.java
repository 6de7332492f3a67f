/*
 * Turns device rotation sensor events into orientation (azimuth) and tilt (pitch) angles in
 * degrees for an LMListener.SensorDataListener. addOrientationSensorListener registers one shared
 * SensorEventListener, on the rotation vector sensor or, when that is absent, on the older
 * orientation sensor. stopOrientationSensorListener unregisters whichever sensor was found.
 * Rotation vector events go through calculateRotationVector, which builds a rotation matrix,
 * remaps it for the current display rotation and writes the orientation and tilt fields that
 * onSensorChanged then forwards.
 */
package com.lanredor.locationmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.lanredor.locationmanager.listeners.LMListener;
import com.lanredor.locationmanager.utils.DeviceFeatures;

/**
 * This class will listen sensor and give feedback to lManager
 */
public class SensorManagerData {

    private static final String TAG = "SensorManagerData";
    private SensorManager sensorManager;
    private final DeviceFeatures deviceFeatures;
    private Context context;
    private LMListener.SensorDataListener sensorDataListener;

    public SensorManagerData(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        deviceFeatures = new DeviceFeatures(context);
    }

    /**
     * Returns true once a sensor is registered, and false when the device lacks a compass feature
     * or neither sensor exists. The listener is stored before those checks in every case.
     */
    public boolean addOrientationSensorListener(LMListener.SensorDataListener sensorDataListener) {
        this.sensorDataListener = sensorDataListener;
        if (hasSensorCompass()) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // This is the preferred sensor, registered at 16000 microseconds (16 ms), about 62
            // events per second.
            if (rotationVectorSensor != null) {
                Log.d(TAG, "SensorManagerData using TYPE_ROTATION_VECTOR");
                // sampling period in microseconds
                sensorManager.registerListener(mSensorEventListener, rotationVectorSensor, 16000);
                return true;
            } else {
                sensorOrientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                if (sensorOrientation != null) {
                    Log.d(TAG, "SensorManagerData using TYPE_ORIENTATION");
                    // The fallback sensor uses SENSOR_DELAY_GAME rather than a fixed period.
                    sensorManager.registerListener(mSensorEventListener, sensorOrientation, SensorManager.SENSOR_DELAY_GAME);
                    return true;
                }
            }

        }

        Log.e(TAG, "Your Device has\'nt have sensor compass!");
        return false;
    }

    /**
     * Output buffer for remapCoordinateSystem, overwritten on each event while the display is
     * rotated.
     */
    private static float mRemappedMatrix[] = new float[16];
    private Sensor sensorOrientation;
    private Sensor rotationVectorSensor;

    public boolean hasSensorCompass() {
        return deviceFeatures.hasSensorCompass();
    }

    public void stopOrientationSensorListener() {
        //Remove SensorEventListener
        if (rotationVectorSensor != null) {
            sensorManager.unregisterListener(mSensorEventListener, rotationVectorSensor);
        }
        if (sensorOrientation != null) {
            sensorManager.unregisterListener(mSensorEventListener, sensorOrientation);
        }

    }

    /**
     * Becomes true after the first IllegalArgumentException and never resets, so every later event
     * uses the four-element copy.
     */
    private boolean mTruncateVector = false;
    private float[] mRotationMatrix = new float[16];

    /**
     * Written by onSensorChanged and calculateRotationVector, then read back for the listener
     * during the same event.
     */
    float orientation = 0f;
    float tilt = 0f;
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Reset on each event, so angles from an earlier event are never forwarded.
            orientation = 0f;
            tilt = 0f;
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION:
                    // The orientation sensor already reports degrees, so no conversion is needed.
                    orientation = event.values[0];//azimuth_angle
                    tilt = event.values[1];//pitch_angle
                    break;

                case Sensor.TYPE_ROTATION_VECTOR:
                    calculateRotationVector(event.values);
                    break;

                default:
                    // Other sensor types return here, before the listener call.
                    return;
            }


            if (sensorDataListener != null) {
                sensorDataListener.onOrientationChanged(orientation, tilt);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensorDataListener != null) {
                sensorDataListener.onAccuracyChanged(sensor, accuracy);
            }
        }
    };

    /**
     * Converts a rotation vector into azimuth and pitch in degrees. getOrientation writes radians
     * into values, which is the event's own array, so the input is overwritten; for example, an
     * azimuth of π/2 becomes 90.
     */
    private void calculateRotationVector(float values[]) {

        if (!mTruncateVector) {
            try {
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, values);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Samsung device error? Will truncate vectors - " + ex);
                mTruncateVector = true;
                getRotationMatrixFromTruncatedVector(values);
            }
        } else
            getRotationMatrixFromTruncatedVector(values);
        // The context must be an Activity for this cast. The display rotation chooses the axis
        // remap, so the angles follow the screen's orientation.
        switch (((Activity) context).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                SensorManager.getOrientation(mRotationMatrix, values);
                break;

            case Surface.ROTATION_90:

                SensorManager.remapCoordinateSystem(mRotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                        mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, values);
                break;

            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(mRotationMatrix,
                        SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                        mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, values);
                break;

            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(mRotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                        mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, values);
                break;

            default:
                SensorManager.getOrientation(mRotationMatrix, values);
                break;
        }


        orientation = (float) Math.toDegrees(values[0]); // azimuth
        tilt = (float) Math.toDegrees(values[1]); // pitch
    }

    /**
     * Holds the first four rotation vector components, the length getRotationMatrixFromVector
     * accepts here.
     */
    private static float[] mTruncatedRotationVector = new float[4];

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void getRotationMatrixFromTruncatedVector(float[] vector) {
        // Copies exactly four values, so the input must have at least four.
        System.arraycopy(vector, 0, mTruncatedRotationVector, 0, 4);
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, mTruncatedRotationVector);
    }


}
