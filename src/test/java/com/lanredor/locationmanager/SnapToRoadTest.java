/*
 * Tests offline road snapping against a graph imported once per class from a small OSM file with a
 * two-way Main Street heading east and a one-way North Lane heading north. OfflineRouting loads
 * the graph folder, either synchronously through checkRoutingData or in the background while
 * reporting to a listener. It then hands out a SnapToRoad that turns a position and bearing into a
 * SnapToRoadModel carrying the road name, snapped coordinates, corrected bearing and accuracy. The
 * tests cover the not-ready state, weighting checks, bearing and one-way handling, accuracy codes,
 * and delivery of background results to several listeners.
 */
package com.lanredor.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.lanredor.locationmanager.models.snaptoroadmodel.SnapToRoadModel;
import com.lanredor.locationmanager.snaptoroad.OfflineRouting;
import com.lanredor.locationmanager.snaptoroad.SnapToRoad;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnapToRoadTest {

    /**
     * Static class rule, so the folder lives across all tests and the import in importRoads runs
     * once.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static String graph;

    @BeforeClass
    public static void importRoads() throws Exception {
        graph = RoadGraph.build(tmp.newFolder());
    }

    /**
     * Loads synchronously and asserts success first, so a broken import fails here rather than
     * inside a later assertion.
     */
    private static SnapToRoad loaded() {
        OfflineRouting routing = new OfflineRouting(graph);
        assertTrue(routing.checkRoutingData());
        return routing.getSnapToRoad();
    }

    @Test
    public void loadsInTheBackgroundAndReportsToTheListener() throws Exception {
        Recorder recorder = new Recorder();
        OfflineRouting routing = new OfflineRouting(graph, recorder);
        // The constructor returns after reporting only "prepared"; "done" arrives later from the
        // background load, with true as its first argument.
        assertEquals(Arrays.asList("prepared"), recorder.names);
        assertEquals(true, recorder.await("done", 1).get(0)[0]);
        assertTrue(routing.isRoutingReady());
        // The single vehicle type comes from the "car" encoding used when the graph was built.
        assertEquals("[car]", routing.getVehicleTypeList().toString());
        assertEquals("car", routing.getSnapToRoad().getVehicleTypeList().get(0).toString());
    }

    @Test
    public void nothingIsReadyBeforeALoadSucceeds() throws Exception {
        // An empty folder holds no graph, so every accessor below must refuse.
        OfflineRouting routing = new OfflineRouting(tmp.newFolder().getPath());
        assertFalse(routing.checkRoutingData());
        // The two classes spell the message with different capitals, and each assertion matches
        // its own spelling exactly.
        assertEquals("Routing Data Not Ready Yet", assertThrows(Exception.class, routing::getGraphHopper).getMessage());
        assertThrows(Exception.class, routing::getVehicleTypeList);
        SnapToRoad snapToRoad = routing.getSnapToRoad();
        assertEquals("Routing Data not Ready yet",
                assertThrows(Exception.class, () -> snapToRoad.getSnapToRoad(52.5, 13.4, 0)).getMessage());

        Recorder recorder = new Recorder();
        snapToRoad.addSnapToRoadListener(recorder);
        // In the background the failure does not throw; it reaches the listener as "snapFailed"
        // with the message.
        snapToRoad.getSnapToRoadInBackground(52.5, 13.4, 0);
        assertEquals("Routing Data not Ready yet", recorder.await("snapFailed", 1).get(0)[0]);

        assertTrue(routing.checkRoutingData(graph));
        // A failed reload after a good one clears readiness instead of keeping the earlier graph.
        assertFalse("a failed reload leaves it not ready", routing.checkRoutingData(tmp.newFolder().getPath()));
        assertFalse(routing.isRoutingReady());
    }

    @Test
    public void weightingMustMatchThePreparedGraph() {
        OfflineRouting routing = new OfflineRouting(graph);
        // An unknown name falls back to FASTEST, while "Shortest" is stored as given but then
        // fails to load on a graph prepared for fastest.
        routing.setWeightingAsString("walk");
        assertEquals(OfflineRouting.FASTEST, routing.getWeightingAsString());
        routing.setWeightingAsString("Shortest");
        assertEquals("Shortest", routing.getWeightingAsString());
        assertFalse("the graph was prepared for fastest only", routing.checkRoutingData());
    }

    @Test
    public void snapsBesideEachWay() throws Exception {
        SnapToRoad snapToRoad = loaded();
        // 52.50005 lies about 0.00005° × 111 km ≈ 5.6 m north of Main Street at 52.5. Without
        // correction the point drops straight onto the road, the bearing of 90 is passed through,
        // and the snapped Location carries no bearing.
        SnapToRoadModel plain = snapToRoad.getSnapToRoad(52.50005, 13.4005, 90, false);
        assertEquals("Main Street", plain.getRoadname());
        assertEquals(52.5, plain.getSnappedLat(), 1e-6);
        assertEquals(13.4005, plain.getSnappedLon(), 1e-6);
        assertEquals(90, plain.getNewBearing(), 0);
        assertFalse(plain.getSnappedLocation().hasBearing());
        assertEquals(0, plain.getAdditional());
        assertEquals(15, plain.getGpsAccuracy());

        SnapToRoadModel corrected = snapToRoad.getSnapToRoad(52.50005, 13.4005, 90);
        assertEquals("Main Street", corrected.getRoadname());
        assertEquals(90, corrected.getNewBearing(), 0.01);
        assertEquals(90, corrected.getSnappedLocation().getBearing(), 0.01);
        // Heading west on the two-way street keeps that direction, reported as -90 in the model
        // and 270 on the Location.
        SnapToRoadModel westward = snapToRoad.getSnapToRoad(52.50005, 13.4005, 270);
        assertEquals(-90, westward.getNewBearing(), 0.01);
        assertEquals(270, westward.getSnappedLocation().getBearing(), 0.01);

        // Longitude 13.40205 is about 3.4 m east of North Lane at 13.402. Headings 10 and 350 both
        // lie close to north and are corrected to 0.
        SnapToRoadModel withTheOneWay = snapToRoad.getSnapToRoad(52.5015, 13.40205, 10);
        assertEquals("North Lane", withTheOneWay.getRoadname());
        assertEquals(0, withTheOneWay.getNewBearing(), 0.01);
        SnapToRoadModel acrossNorth = snapToRoad.getSnapToRoad(52.5015, 13.40205, 350);
        assertEquals("North Lane", acrossNorth.getRoadname());
        assertEquals(0, acrossNorth.getNewBearing(), 0.01);
        // Without correction the one-way direction is not checked, so heading south still names
        // North Lane.
        assertEquals("North Lane", snapToRoad.getSnapToRoad(52.5015, 13.40205, 180, false).getRoadname());

        // Heading south against the one-way, correction rejects North Lane and matches Main Street
        // at longitude 13.402. A heading of 200 there is nearer west than east, so it gives -90.
        SnapToRoadModel againstTheOneWay = snapToRoad.getSnapToRoad(52.5015, 13.40205, 180);
        assertEquals("re-matched off the one-way street", "Main Street", againstTheOneWay.getRoadname());
        assertEquals(13.402, againstTheOneWay.getSnappedLon(), 1e-6);
        assertEquals("Main Street's bearing", -90, snapToRoad.getSnapToRoad(52.5015, 13.40205, 200).getNewBearing(), 0.01);
    }

    @Test
    public void accuracyCodesTakeTheLocationsAccuracy() throws Exception {
        SnapToRoad snapToRoad = loaded();
        Location location = new Location("gps");
        location.setLatitude(52.50005);
        location.setLongitude(13.4005);
        location.setAccuracy(6.8f);
        // Pairs of code and expected accuracy for a 6.8 m fix: codes 98 and 99 yield 6 and 16 from
        // the location's own accuracy, while 0 and 20 yield 10 and 20.
        int[][] codeAndAccuracy = {{0, 10}, {98, 6}, {99, 16}, {20, 20}};
        for (int[] pair : codeAndAccuracy) {
            snapToRoad.setGpsAccuracyValue(pair[0]);
            assertEquals(pair[1], snapToRoad.getSnapToRoad(location).getGpsAccuracy());
        }
    }

    @Test
    public void backgroundSnappingReachesEveryListener() throws Exception {
        SnapToRoad snapToRoad = loaded();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        snapToRoad.addSnapToRoadListener(first);
        snapToRoad.addSnapToRoadListener(second);
        Location location = new Location("gps");
        location.setLatitude(52.5015);
        location.setLongitude(13.40205);
        // false skips bearing correction, since this location has no bearing set.
        snapToRoad.getSnapToRoadInBackground(location, false);
        List<Object[]> snapped = first.await("snapped", 1);
        assertEquals("North Lane", ((SnapToRoadModel) snapped.get(0)[0]).getRoadname());
        // Both listeners must receive the very same model instance.
        assertSame(snapped.get(0)[0], second.of("snapped").get(0)[0]);
        // Twenty requests fired back to back must each yield a result, making 21 with the first
        // one, so none are dropped while another is running.
        for (int i = 0; i < 20; i++) snapToRoad.getSnapToRoadInBackground(52.50005, 13.4005, 90);
        assertEquals("one at a time", 21, first.await("snapped", 21).size());
    }
}
