/*
 * Tests the location animators through a Recorder. InterpolatorLocation and
 * InterpolatorLocationUpdates must emit steps that chain from a start to an end position.
 * SmoothChangesPosition must report start, updating and end callbacks for one move. The work is
 * queued on Robolectric's main looper, so results appear only after idling it, and timed steps are
 * played by advancing virtual time. The step tests also check that zoom level 6 gives 9 steps
 * instead of 13, and that a newer request replaces one still queued.
 */
package com.lanredor.locationmanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import com.lanredor.locationmanager.interpolator.InterpolatorLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterpolationTest {

    private static Location at(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static List<Object[]> played(Recorder recorder, String name) {
        // Advances the main looper by 10 s of virtual time so every delayed step fires before the
        // calls are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        return recorder.of(name);
    }

    /** Steps chain from start toward end, each passing the one before, then (end, start). */
    private static void assertSteps(List<Object[]> steps, int count, double startLatitude, double endLatitude) {
        assertEquals(count, steps.size());
        // The first step's second argument is the starting point, so its latitude must equal the
        // start.
        Location before = (Location) steps.get(0)[1];
        assertEquals(startLatitude, before.getLatitude(), 1e-9);
        // Every step but the last must lie strictly between the previous step and the end. It must
        // also pass the exact previous Location object (assertSame) as its second argument, so the
        // steps form one chain.
        for (Object[] step : steps.subList(0, count - 1)) {
            Location now = (Location) step[0];
            assertSame(before, step[1]);
            assertTrue(now.getLatitude() > before.getLatitude() && now.getLatitude() < endLatitude);
            before = now;
        }
        // The last step breaks the chain: it reports the end position with the original start, not
        // the previous step, as its second argument.
        Object[] last = steps.get(count - 1);
        assertEquals(endLatitude, ((Location) last[0]).getLatitude(), 1e-9);
        assertEquals(startLatitude, ((Location) last[1]).getLatitude(), 1e-9);
    }

    @Test
    public void interpolatorLocationStepsFewerWhenZoomedOut() {
        Recorder recorder = new Recorder();
        InterpolatorLocation interpolator = new InterpolatorLocation();
        // Raw-coordinate overload, from (0, 0) to (1, 2).
        interpolator.interpolateLocation(0, 0, 1, 2, recorder);
        List<Object[]> steps = played(recorder, "step");
        assertSteps(steps, 13, 0, 1);
        // The first step's longitude is expected at 0.08 of the 2-degree span, that is 0.16.
        assertEquals(0.08 * 2, ((Location) steps.get(0)[0]).getLongitude(), 1e-6);

        Recorder zoomedOut = new Recorder();
        interpolator.setMapZoomLevel(6);
        interpolator.interpolateLocation(at(5, 5), at(6, 6), zoomedOut);
        // This request arrives while the 5→6 run is still queued. After 100 ms only one step
        // exists, and the full run is nine steps from latitude 1 to 2, so the earlier request
        // yields no step.
        interpolator.interpolateLocation(at(1, 1), at(2, 1), zoomedOut);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("one run at a time", 1, zoomedOut.of("step").size());
        assertSteps(played(zoomedOut, "step"), 9, 1, 2);
    }

    @Test
    public void interpolatorLocationUpdatesStepsFewerWhenZoomedOut() {
        Recorder recorder = new Recorder();
        InterpolatorLocationUpdates interpolator = new InterpolatorLocationUpdates();
        interpolator.interpolateLocation(at(0, 0), at(1, 2), recorder);
        assertSteps(played(recorder, "step"), 13, 0, 1);

        Recorder zoomedOut = new Recorder();
        interpolator.setMapZoomLevel(6);
        interpolator.interpolateLocation(5, 5, 0, 6, 6, 0, zoomedOut);
        // The same replacement check runs through the six-number overload.
        interpolator.interpolateLocation(1, 1, 0, 2, 1, 90, zoomedOut);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("one run at a time", 1, zoomedOut.of("step").size());
        assertSteps(played(zoomedOut, "step"), 9, 1, 2);
    }

    @Test
    public void shortMoveIsAnimatedToItsEnd() {
        Location from = at(52.5, 13.4);
        Location to = at(52.50009, 13.4);
        Recorder recorder = new Recorder();
        SmoothChangesPosition smooth = new SmoothChangesPosition();
        smooth.setSmoothChangeListener(recorder);
        // The reverse move comes first. Every update below must carry from as old and to as new,
        // so only the second move produces updates.
        smooth.smoothPosition(to, from);
        smooth.smoothPosition(from, to);
        List<Object[]> updates = played(recorder, "updating");
        assertEquals("start", recorder.names.get(0));
        assertEquals("end", recorder.names.get(recorder.names.size() - 1));
        assertSame(to, recorder.of("end").get(0)[1]);
        // At least three intermediate updates are required, each strictly north of the previous
        // one and south of the end.
        assertTrue(updates.size() > 2);
        double previous = from.getLatitude();
        for (Object[] update : updates) {
            assertSame(from, update[0]);
            assertSame(to, update[1]);
            double latitude = ((Location) update[2]).getLatitude();
            assertTrue(latitude > previous && latitude < to.getLatitude());
            previous = latitude;
        }

        Recorder eightMetres = new Recorder();
        smooth.setSmoothChangeListener(eightMetres);
        // 0.00009° of latitude is about 10 m, so this point is roughly 8 m away; the test requires
        // only that exactly one end callback arrives.
        smooth.smoothPosition(from, at(52.500071893, 13.4));
        assertEquals(1, played(eightMetres, "end").size());
    }

    @Test
    public void moveLongerThanTheSetDistanceEndsAtOnce() {
        Recorder recorder = new Recorder();
        SmoothChangesPosition smooth = new SmoothChangesPosition();
        smooth.setSmoothChangeListener(recorder);
        // With the minimum set to 5, the roughly 10 m move exceeds it, so the test expects only
        // start and end with no updating calls.
        smooth.setMinDistanceForSmooth(5);
        smooth.smoothPosition(at(52.5, 13.4), at(52.50009, 13.4));
        played(recorder, "end");
        assertEquals("start end", String.join(" ", recorder.names));
    }
}
