package com.lanredor.locationmanager.snaptoroad;

import android.location.Location;
import android.os.AsyncTask;

import com.graphhopper.routing.QueryGraph;
import com.graphhopper.routing.util.EdgeFilter;
import com.graphhopper.routing.util.FlagEncoder;
import com.graphhopper.storage.Graph;
import com.graphhopper.storage.index.LocationIndexTree;
import com.graphhopper.storage.index.QueryResult;
import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint3D;
import com.lanredor.locationmanager.listeners.LMListener;
import com.lanredor.locationmanager.models.snaptoroadmodel.SnapToRoadModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Snaps points to the loaded road graph. The last lookup is kept in the fields locationIndexMatch,
 * queryResults and mQueryResult. isRoutingReady fills them, segmentCorrection may replace
 * mQueryResult, and getSnapToRoad reads mQueryResult and then clears it. Both public methods that
 * use these fields hold this instance's lock, so calls on one instance, background calls included,
 * run one at a time.
 */
public class SnapToRoad {

    private static final String TAG = "SnapToRoad";

    private OfflineRouting offlineRouting;

    public SnapToRoad(OfflineRouting offlineRouting){
        this.offlineRouting = offlineRouting;
    }
    /**
     * Default vehicle type is car
     */
    private String vehicleType = "car";

    /**
     * Set again from the GraphHopper location index on every isRoutingReady call.
     */
    private LocationIndexTree locationIndexMatch;
    private List<QueryResult> queryResults;
    private QueryResult mQueryResult;

    /**
     * GPS Accuracy in meter, also used as the number of closest results to look up.
     * <p>
     * Default value is 15 meter
     */
    private int gpsAccuracyValue = 15;


    private ArrayList<LMListener.SnapToRoadListener> snapToRoadListeners = new ArrayList<>();

    public void addSnapToRoadListener(LMListener.SnapToRoadListener snapToRoadListener){
        snapToRoadListeners.add(snapToRoadListener);
    }
    public void removeSnapToRoadListener(LMListener.SnapToRoadListener snapToRoadListener){
        snapToRoadListeners.remove(snapToRoadListener);
    }
    public void removeAllSnapToRoadListeners(){
        snapToRoadListeners.clear();
    }

    /**
     * @param vehicleType default = car. Can be changed to bike or foot for better mapatching
     */
    public void setVehicleType(String vehicleType) {
        // The name must match an encoder of the loaded graph, because segmentCorrection passes it
        // to EncodingManager.getEncoder.
        this.vehicleType = vehicleType;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    /**
     * List Of supported vehicle type. Need to check {@link OfflineRouting#checkRoutingData()} before using this
     *
     * @throws Exception throws exception if GraphHopper not ready
     */
    public List<FlagEncoder> getVehicleTypeList() throws Exception{
        return offlineRouting.getVehicleTypeList();
    }

    /**
     * GPS Accuracy in meter.
     * <p>
     * Default value is 15 meter
     *
     * @param gpsAccuracyValue
     */
    public void setGpsAccuracyValue(int gpsAccuracyValue) {
        // The same number is the count of candidates requested from findNClosest. That includes
        // the codes 0, 98 and 99, which only change the accuracy written to the result.
        this.gpsAccuracyValue = gpsAccuracyValue;
    }

    /**
     * GPS Accuracy in meter.
     * <p>
     * Default value is 15 meter
     *
     * @return GpsAccuracyValue
     */
    public int getGpsAccuracyValue() {
        return gpsAccuracyValue;
    }


    /**
     * GPS Accuracy value will use location.getAccuracy when GpsAccuracyValue is 0, 98 or 99
     *
     * @param location Android Location Object
     * @return {@link SnapToRoadModel} that related to snap to road data, null if failed. Need to check {@link OfflineRouting#checkRoutingData()} before using this
     * @Throws throws exception if Snap to Road not ready yet
     */
    public SnapToRoadModel getSnapToRoad(Location location) throws Exception{
        return getSnapToRoad(location, true);
    }

    /**
     * GPS Accuracy value will use location.getAccuracy when GpsAccuracyValue is 0, 98 or 99
     *
     * @param location            Android Location Object
     * @param segmentCorrection   if true, it will do post processing for segment(snapped road that has 2 direction),
     *                            bearing value will be overwrite in @return
     * @return {@link SnapToRoadModel} that related to snap to road data, null if failed. Need to check {@link OfflineRouting#checkRoutingData()} before using this
     * @Throws throws exception if Snap to Road not ready yet
     */
    public SnapToRoadModel getSnapToRoad(Location location, boolean segmentCorrection) throws Exception{
        // The base call runs with the configured value, and the accuracy is then overwritten from
        // the Location below.
        SnapToRoadModel snapToRoadModel = getSnapToRoad(location.getLatitude(), location.getLongitude(), location.getBearing(), segmentCorrection);
        if(getGpsAccuracyValue() == 0){
            // Code 0 scales the accuracy up. For example, 6.8 / 0.68 gives 10, and the int cast
            // truncates toward zero.
            snapToRoadModel.setGpsAccuracy((int)(location.getAccuracy()/0.68));
        }else if(getGpsAccuracyValue() == 98){
            snapToRoadModel.setGpsAccuracy((int)location.getAccuracy());
        }else if(getGpsAccuracyValue() == 99){
            // Code 99 adds a fixed 10 m margin. For example, an accuracy of 5.7 becomes 5 + 10 =
            // 15.
            snapToRoadModel.setGpsAccuracy(10+(int)location.getAccuracy());
        }else{
            snapToRoadModel.setGpsAccuracy(getGpsAccuracyValue());
        }
        return snapToRoadModel;
    }

    /**
     * Segment correction is enabled.
     *
     * @param realLatitude  real value latitude before snapped
     * @param realLongitude real value logitude before snapped
     * @param realBearing   real value bearing before snapped
     * @return {@link SnapToRoadModel} that related to snap to road data, null if failed. Need to check {@link OfflineRouting#checkRoutingData()} before using this
     * @Throws throws exception if Snap to Road not ready yet
     */
    public SnapToRoadModel getSnapToRoad(double realLatitude, double realLongitude, double realBearing) throws Exception{
        return getSnapToRoad(realLatitude, realLongitude, realBearing, true);
    }

    /**
     * @param realLatitude        real value latitude before snapped
     * @param realLongitude       real value logitude before snapped
     * @param realBearing         real value bearing before snapped
     * @param segmentCorrection   if true, it will do post processing for segment(snapped road that has 2 direction),
     *                            bearing value will be overwrite in @return
     * @return {@link SnapToRoadModel} that related to snap to road data, null if failed. Need to check {@link OfflineRouting#checkRoutingData()} before using this
     * @Throws throws exception if Snap to Road not ready yet
     */
    public synchronized SnapToRoadModel getSnapToRoad(double realLatitude, double realLongitude, double realBearing, boolean segmentCorrection) throws Exception{
        // isRoutingReady either returns true after filling mQueryResult or throws. This method
        // therefore returns a model or propagates the exception.
        if(isRoutingReady(realLatitude, realLongitude)){
            SnapToRoadModel snapToRoadModel = new SnapToRoadModel();
            snapToRoadModel.setRealLat(realLatitude);
            snapToRoadModel.setRealLon(realLongitude);
            snapToRoadModel.setGpsAccuracy(getGpsAccuracyValue());
            snapToRoadModel.setRealBearing(realBearing);
            snapToRoadModel.setNewBearing(realBearing);
            if (segmentCorrection) {
                // segmentCorrection may replace mQueryResult with another edge, so this call must
                // stay before the snapped fields are read below.
                snapToRoadModel.setNewBearing(segmentCorrection(realLatitude, realLongitude, realBearing));
            }
            GHPoint3D snappedPoint = mQueryResult.getSnappedPoint();
            snapToRoadModel.setSnappedLat(snappedPoint.getLat());
            snapToRoadModel.setSnappedLon(snappedPoint.getLon());
            snapToRoadModel.setRoadname(mQueryResult.getClosestEdge().getName());
            snapToRoadModel.setBasenode(mQueryResult.getClosestEdge().getBaseNode());
            snapToRoadModel.setAdj_node(mQueryResult.getClosestEdge().getAdjNode());
            // The additional field exists only when the graph's extension stores one per edge.
            if (offlineRouting.getGraphHopper().getGraphHopperStorage().getExtension().isRequireEdgeField()) {
                snapToRoadModel.setAdditional(mQueryResult.getClosestEdge().getAdditionalField());
            }
            snapToRoadModel.setFlags(mQueryResult.getClosestEdge().getFlags());
            snapToRoadModel.setEdge(mQueryResult.getClosestEdge().getEdge());

            // This is the closest edge's getDistance(), not a distance computed from the real
            // point.
            snapToRoadModel.setDistanceWithReal(mQueryResult.getClosestEdge().getDistance());
            Location location = new Location("");
            location.setLatitude(snappedPoint.getLat());
            location.setLongitude(snappedPoint.getLon());
            if (segmentCorrection) {
                // A second call repeats the whole lookup and correction from the real point, which
                // again may replace mQueryResult.
                location.setBearing((float)segmentCorrection(realLatitude, realLongitude, realBearing));
            }
            snapToRoadModel.setSnappedLocation(location);

            Location reallocation = new Location("");
            reallocation.setLatitude(realLatitude);
            reallocation.setLongitude(realLongitude);
            reallocation.setBearing((float)realBearing);
            snapToRoadModel.setRealLocation(reallocation);

            // Cleared so that the next call can only use a result that its own isRoutingReady
            // produced.
            mQueryResult = null;
            return snapToRoadModel;
        }else{
            return null;
        }
    }

    /**
     * Segment correction is enabled.
     *
     * @param location Android Location Object
     */
    public void getSnapToRoadInBackGroud(Location location) {
        getSnapToRoadInBackground(location, true);
    }

    /**
     * Listen to full or success snap to road operation result in {@link LMListener.SnapToRoadListener}
     *
     * @param location          Android Location Object
     * @param segmentCorrection if true, it will do post processing for segment(segmented road),
     *                          bearing value will be overwrite in @return
     */
    public void getSnapToRoadInBackground(Location location, boolean segmentCorrection) {
        getSnapToRoadInBackground(location.getLatitude(), location.getLongitude(), location.getBearing(), segmentCorrection);
    }

    /**
     * @param realLatitude  real value latitude before snapped
     * @param realLongitude real value logitude before snapped
     * @param realBearing   real value bearing before snapped
     */
    public void getSnapToRoadInBackground(double realLatitude, double realLongitude, double realBearing) {
        getSnapToRoadInBackground(realLatitude, realLongitude, realBearing, true);
    }

    /**
     * Listen to full or success snap to road operation result in {@link LMListener.SnapToRoadListener}
     *
     * @param realLatitude        real value latitude before snapped
     * @param realLongitude       real value logitude before snapped
     * @param realBearing         real value bearing before snapped
     * @param segmentCorrection   if true, it will do post processing for segment,
     *                            bearing value will be overwrite in @return
     */
    public synchronized void getSnapToRoadInBackground(double realLatitude, double realLongitude, double realBearing,
                                                       boolean segmentCorrection) {
        // The lock covers only creating and submitting the task. The lookup itself runs later on a
        // pool thread.
        new snaptoroadAsync(realLatitude, realLongitude, realBearing, segmentCorrection)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class snaptoroadAsync extends AsyncTask<Void, Void, SnapToRoadModel> {

        private double realLatitude;
        private double realLongitude;
        private double realBearing;
        private boolean segmentCorrection;
        /**
         * Holds the exception text passed to onFailedSnapped. It is null when the exception had no
         * message.
         */
        String message = "";

        public snaptoroadAsync(
                double realLatitude,
                double realLongitude,
                double realBearing,
                boolean segmentCorrection) {
            this.realLatitude = realLatitude;
            this.realLongitude = realLongitude;
            this.realBearing = realBearing;
            this.segmentCorrection = segmentCorrection;
        }

        @Override
        protected SnapToRoadModel doInBackground(Void... voids) {
            try {
                // Exceptions are caught here so that failures reach the listeners through
                // onFailedSnapped.
                return getSnapToRoad(realLatitude, realLongitude, realBearing, segmentCorrection);
            }catch (Exception e){
                e.printStackTrace();
                message = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SnapToRoadModel snapToRoadModel) {
            super.onPostExecute(snapToRoadModel);
            // Every registered listener receives the same result, after doInBackground has
            // finished.
            for(LMListener.SnapToRoadListener snapToRoadListener : snapToRoadListeners){
                if (snapToRoadModel != null) {
                    snapToRoadListener.onSuccessSnapped(snapToRoadModel);
                } else {
                    snapToRoadListener.onFailedSnapped(message);
                }
            }
        }
    }

    /**
     * Returns the bearing in degrees along the matched edge, as given by Location.bearingTo (-180
     * to 180). It may replace mQueryResult with a better edge, and callers read the snapped point
     * from mQueryResult afterwards.
     */
    public synchronized double segmentCorrection(double realLat, double realLon, double realBearing) throws Exception{
        if(isRoutingReady(realLat, realLon)){
            // retrieve the closest edge
            if (mQueryResult.getClosestEdge() != null) {
                // graph storage of the loaded routing data
                Graph graph = offlineRouting.getGraphHopper().getGraphHopperStorage();
                // create a query graph on the graph storage and look up the query results
                QueryGraph queryGraph = new QueryGraph(graph);
                // lookup inserts the query results into the query graph, so the closest node can
                // be one of its virtual nodes.
                queryGraph.lookup(queryResults);
                // use the direction of the user
                boolean passThrough = false;
                boolean enforceHeading = queryGraph.enforceHeading(mQueryResult.getClosestNode(), realBearing, passThrough);
                if (!enforceHeading) {
                    // enforceHeading is for tower nodes but we want to snap to a road
                    int wrongEdgeId = mQueryResult.getClosestEdge().getEdge();
                    // Repeat the search without the rejected edge, asking for up to
                    // gpsAccuracyValue candidates. If nothing else is found, the current result is
                    // kept.
                    List<QueryResult> qr2 = locationIndexMatch.findNClosest(realLat, realLon, new EdgeFilter() {
                        @Override
                        public boolean accept(EdgeIteratorState iter) {
                            return iter.getEdge() != wrongEdgeId;
                        }
                    }, getGpsAccuracyValue());
                    if(qr2.size()>0){
                        mQueryResult = qr2.get(0);
                    }
                }
            }


            if (mQueryResult.getClosestEdge() != null) {
                // Mode 3 includes both end nodes as well as the pillar points, so the indices
                // below cover the whole edge.
                PointList fullPL = mQueryResult.getClosestEdge().fetchWayGeometry(3);
                // Index of the geometry point where the snapped segment starts.
                int wayIndex = mQueryResult.getWayIndex();

                double tmpLat = fullPL.getLatitude(wayIndex);
                double tmpLon = fullPL.getLongitude(wayIndex);

                double adjLat = 0.0, adjLon = 0.0;
                // Use the segment from wayIndex to the next point. At the last point, step back
                // one, so with 4 points and wayIndex 3 the segment is points 2 to 3.
                if (wayIndex < fullPL.size() - 1) {
                    adjLat = fullPL.getLatitude(wayIndex + 1);
                    adjLon = fullPL.getLongitude(wayIndex + 1);
                } else {
                    // last point of the way: use the previous point as start
                    tmpLat = fullPL.getLatitude(wayIndex - 1);
                    tmpLon = fullPL.getLongitude(wayIndex - 1);
                    adjLat = fullPL.getLatitude(wayIndex);
                    adjLon = fullPL.getLongitude(wayIndex);
                }

                //current point on the edge
                Location locReal = new Location("");
                locReal.setLatitude(tmpLat);
                locReal.setLongitude(tmpLon);
                locReal.setBearing((float)realBearing);

                //next point on the edge
                Location locSnapped = new Location("");
                locSnapped.setLatitude(adjLat);
                locSnapped.setLongitude(adjLon);

                //bearing along the edge
                double newBearing = locReal.bearingTo(locSnapped);

                //Correct bearing value if edge is passed in the opposite direction
                float bearingForward = locReal.bearingTo(locSnapped);
                float bearingReverse = locSnapped.bearingTo(locReal);
                FlagEncoder flagEncoder = offlineRouting.getGraphHopper().getEncodingManager().getEncoder(getVehicleType());

                // An edge passable against its stored direction gets the reverse bearing when it
                // is closed forward or the heading points against the stored direction.
                // Otherwise it gets the bearing in the stored direction.
                if (mQueryResult.getClosestEdge().isBackward(flagEncoder)
                        && (!mQueryResult.getClosestEdge().isForward(flagEncoder) || absAngleDiff(realBearing, bearingForward) > 90)) {
                    newBearing = bearingReverse;
                } else {
                    newBearing = bearingForward;
                }

                // Re-matching happens only when the edge is not open in both directions for this
                // vehicle.
                if (!(mQueryResult.getClosestEdge().isBackward(flagEncoder) && mQueryResult.getClosestEdge().isForward(flagEncoder))) {
                    // A difference over 90 degrees means the heading points away from the edge
                    // direction. For example, 10 and 200 differ by 170, 350 and 0 by 10.
                    if (absAngleDiff(realBearing, newBearing) > 90) {
                        int wrongEdgeId = mQueryResult.getClosestEdge().getEdge();
                        List<QueryResult> qr3 = locationIndexMatch.findNClosest(realLat, realLon, new EdgeFilter() {
                            @Override
                            public boolean accept(EdgeIteratorState iter) {
                                return iter.getEdge() != wrongEdgeId;
                            }
                        }, getGpsAccuracyValue());
                        if(qr3.size()>0){
                            mQueryResult = qr3.get(0);
                            // The returned bearing follows the new edge, found as above from its
                            // snapped segment.
                            EdgeIteratorState edge = mQueryResult.getClosestEdge();
                            PointList edgePL = edge.fetchWayGeometry(3);
                            int start = Math.min(mQueryResult.getWayIndex(), edgePL.size() - 2);
                            locReal.setLatitude(edgePL.getLatitude(start));
                            locReal.setLongitude(edgePL.getLongitude(start));
                            locSnapped.setLatitude(edgePL.getLatitude(start + 1));
                            locSnapped.setLongitude(edgePL.getLongitude(start + 1));
                            newBearing = locReal.bearingTo(locSnapped);
                            if (edge.isBackward(flagEncoder)
                                    && (!edge.isForward(flagEncoder) || absAngleDiff(realBearing, newBearing) > 90)) {
                                newBearing = locSnapped.bearingTo(locReal);
                            }
                        }
                    }
                }
                return newBearing;
            } else {
                throw new Exception("Query Closest Edge not Ready yet");
            }
        }
        return 0.0;
    }

    /**
     * Return absolute value of the angle diff between two arguments.
     * return always the smaller angle between them, 0 to 180
     */
    private double absAngleDiff(double a1, double a2) {
        double diff = Math.abs(a1 - a2) % 360;
        return diff > 180 ? 360 - diff : diff;
    }

    /**
     * @param realLat
     * @param realLon
     * @return true if isRoutingReady
     */
    private boolean isRoutingReady(double realLat, double realLon) throws Exception{
        if(offlineRouting.isRoutingReady()){
            // The cast requires GraphHopper's location index to be a LocationIndexTree. Any other
            // index throws a ClassCastException.
            locationIndexMatch = (LocationIndexTree) offlineRouting.getGraphHopper().getLocationIndex();
            if (locationIndexMatch == null) {
                throw new Exception("locationIndexMatch Data not Ready yet");
            }

            // The full candidate list is kept because segmentCorrection passes all of it to
            // QueryGraph.lookup.
            queryResults = locationIndexMatch.findNClosest(realLat, realLon, EdgeFilter.ALL_EDGES, getGpsAccuracyValue());
            if (queryResults.size() == 0) {
                throw new Exception(" List<QueryResult> not Ready yet");
            }

            //Retrieve QueryResult
            mQueryResult = queryResults.get(0);
            if (mQueryResult == null) {
                throw new Exception( "QueryResult not Ready yet");
            }

            return true;
        }else{
            // Thrown until OfflineRouting has loaded its data, so every snap call fails before
            // checkRoutingData succeeds.
            throw new Exception( "Routing Data not Ready yet");
        }
    }
}
