package com.lanredor.locationmanager;

import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.File;

/**
 * Test helper: the desktop import step an app's maker runs, turning roads.osm (a two-way
 * "Main Street" heading east, then the one-way "North Lane" heading north) into a graph folder.
 */
public class RoadGraph {

    public static String build(File folder) throws Exception {
        File osm = new File(RoadGraph.class.getResource("/roads.osm").toURI());
        GraphHopperOSM hopper = new GraphHopperOSM();
        hopper.setDataReaderFile(osm.getPath());
        hopper.setGraphHopperLocation(folder.getPath());
        hopper.setEncodingManager(new EncodingManager("car"));
        hopper.importOrLoad();
        hopper.close();
        return folder.getPath();
    }
}
