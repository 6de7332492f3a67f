/*
 * Records every LMListener callback as a name plus its arguments in two parallel lists, so tests
 * can query calls by name in arrival order. of() filters by name, and await() idles the
 * Robolectric main looper until enough calls of one name exist. fixes() collapses repeated
 * location deliveries. add and of are synchronized on the Recorder.
 */
package com.lanredor.locationmanager;

import android.hardware.Sensor;
import android.location.Location;

import com.lanredor.locationmanager.listeners.LMListener;
import com.lanredor.locationmanager.models.gpsstatus.SatelliteType;
import com.lanredor.locationmanager.models.snaptoroadmodel.SnapToRoadModel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a listener for every LMListener callback that records each call, in order, as its
 * method name and arguments.
 */
public class Recorder implements LMListener.LocationUpdatesListener, LMListener.GPSStatusChangedListener,
        LMListener.SensorDataListener, LMListener.OfflineRoutingListener, LMListener.SnapToRoadListener,
        LMListener.SmoothChangeListener, LMListener.InterpolatorListener {

    /**
     * names and args share indexes, so entry i of each describes one call. names is public because
     * tests read its order and size directly.
     */
    public final List<String> names = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();

    /**
     * Both lists are appended under the same lock, so of() never pairs a name with the wrong
     * arguments.
     */
    private synchronized void add(String name, Object... values) {
        names.add(name);
        args.add(values);
    }

    /** The arguments of every call of the named method, in order. */
    public synchronized List<Object[]> of(String name) {
        List<Object[]> found = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) found.add(args.get(i));
        }
        return found;
    }

    /**
     * Idles the main looper until the named method has been called count times, or 10 s have
     * passed, and returns its calls.
     */
    public List<Object[]> await(String name, int count) throws InterruptedException {
        // The loop runs at most 1000 rounds of a 10 ms sleep plus a looper idle, about 10 s in
        // all. It returns whatever was recorded even if count was not reached, leaving the
        // caller's size check to fail.
        for (int i = 0; i < 1000 && of(name).size() < count; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return of(name);
    }

    /** The distinct fixes delivered, in order; the passive listener repeats each one. */
    public List<Location> fixes() {
        List<Location> fixes = new ArrayList<>();
        for (Object[] call : of("location")) {
            Location fix = (Location) call[0];
            // A fix is skipped only when its time equals that of the last kept fix, so only
            // adjacent repeats are removed, and two different fixes with equal times also merge
            // into one.
            if (fixes.isEmpty() || fixes.get(fixes.size() - 1).getTime() != fix.getTime()) fixes.add(fix);
        }
        return fixes;
    }

    public void onLocationUpdates(Location location) { add("location", location); }
    public void onGPSSSettingListener(boolean on) { add("setting", on); }
    public void onFailedGetLocation(String message) { add("failed", message); }
    public void onGPSStatusEvent(int event, String status) { add("event", event, status); }
    public void onGetSatelliteTypes(SatelliteType[] satellites, int totalView, int totalUsed) { add("satellites", satellites, totalView, totalUsed); }
    public void onNmeaMessage(String message, long timestamp) { add("nmea", message, timestamp); }
    public void onAccuracyChanged(Sensor sensor, int accuracy) { add("accuracy", sensor, accuracy); }
    public void onOrientationChanged(float azimuth, float pitch) { add("orientation", azimuth, pitch); }
    public void onRoutingPrepared() { add("prepared"); }
    public void onRoutingDone(boolean status) { add("done", status); }
    public void onSuccessSnapped(SnapToRoadModel model) { add("snapped", model); }
    public void onFailedSnapped(String msg) { add("snapFailed", msg); }
    public void onStartUpdateLocation(Location oldLocation, Location newLocation) { add("start", oldLocation, newLocation); }
    public void onUpdatingLocation(Location old, Location newLocation, Location calculated) { add("updating", old, newLocation, calculated); }
    public void onEndUpdated(Location oldLocation, Location newLocation) { add("end", oldLocation, newLocation); }
    /**
     * The new location comes first and the old one second, which is the order assertSteps reads as
     * current and previous.
     */
    public void onInterpolatorUpdates(Location newLocation, Location oldLocation) { add("step", newLocation, oldLocation); }
}
