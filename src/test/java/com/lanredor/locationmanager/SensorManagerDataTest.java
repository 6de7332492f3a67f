/*
 * Checks, through Robolectric shadows, that SensorManagerData registers an orientation listener
 * only when the compass feature is declared. It turns rotation-vector events, or
 * orientation-sensor events as the fallback, into azimuth and pitch in degrees passed to the
 * recorder, and it unregisters on stop. A last test checks that DeviceFeatures reports exactly the
 * declared features. JUnit builds a new instance for each test, so each test starts with a fresh
 * activity, sensor manager shadow and recorder, and fills in features and sensors before it
 * constructs the object under test.
 */
package com.lanredor.locationmanager;

import static android.content.pm.PackageManager.FEATURE_LOCATION_GPS;
import static android.content.pm.PackageManager.FEATURE_SENSOR_COMPASS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lanredor.locationmanager.utils.DeviceFeatures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerDataTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
    private final Recorder recorder = new Recorder();

    /**
     * Declares the compass feature and registers one shadow sensor of the given type, returning it
     * so the test can push events from that sensor.
     */
    private Sensor withCompassAnd(int type) {
        shadowOf(activity.getPackageManager()).setSystemFeature(FEATURE_SENSOR_COMPASS, true);
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    @Test
    public void rotationVectorTurnsIntoDegreesUntilStopped() {
        Sensor rotation = withCompassAnd(Sensor.TYPE_ROTATION_VECTOR);
        SensorManagerData data = new SensorManagerData(activity);
        assertTrue(data.addOrientationSensorListener(recorder));
        // sin(π/4) ≈ 0.7071, so the quaternion (0, 0, 0.7071, 0.7071) is a rotation of 2 × 45 = 90
        // degrees about z.
        float half = (float) Math.sin(Math.PI / 4);
        // a 90 degree turn about z as a unit quaternion (x, y, z, w)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, half, half}).build());
        // The first recorded "orientation" call carries azimuth then pitch: a counterclockwise
        // quarter turn about z gives azimuth -90, and pitch stays 0 because nothing tilts.
        Object[] orientation = recorder.of("orientation").get(0);
        assertEquals(-90f, (float) orientation[0], 0.01f);
        assertEquals(0f, (float) orientation[1], 0.01f);

        data.stopOrientationSensorListener();
        // Stopping must leave no listener at all registered with the sensor manager.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void orientationSensorIsTheFallbackAndAlreadyInDegrees() {
        Sensor orientation = withCompassAnd(Sensor.TYPE_ORIENTATION);
        assertTrue(new SensorManagerData(activity).addOrientationSensorListener(recorder));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{120, -10, 0}).build());
        // The orientation sensor already reports degrees, so 120 and -10 arrive unchanged and the
        // third value is not passed on.
        assertArrayEquals(new Object[]{120f, -10f}, recorder.of("orientation").get(0));
    }

    @Test
    public void noCompassFeatureMeansNoListener() {
        // The sensor exists but the compass feature is not declared, so registration is refused
        // and nothing is attached.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        assertFalse(new SensorManagerData(activity).addOrientationSensorListener(recorder));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void deviceFeaturesAreTheDeclaredOnes() {
        shadowOf(activity.getPackageManager()).setSystemFeature(FEATURE_LOCATION_GPS, true);
        DeviceFeatures features = new DeviceFeatures(activity);
        assertTrue(features.hasGpsLocationFeature());
        // Only GPS was declared, so each of the four sensor queries must read false.
        assertFalse(features.hasSensorCompass() || features.hasSensorGyroscope()
                || features.hasSensorAccelerometer() || features.hasSensorProximity());
    }
}
