/*
 * Holds one snap-to-road result: an input position and bearing next to the position snapped onto
 * the nearest road edge of the loaded graph, plus that edge's attributes. SnapToRoad.getSnapToRoad
 * creates it and fills each field through the setters. The Location overload then overwrites
 * gpsAccuracy. Every field is mutable and unchecked, so the setters accept any value.
 */
package com.lanredor.locationmanager.models.snaptoroadmodel;

import android.location.Location;

/**
 * Contains snaped location to Road result.
 * Based on point {@link com.lanredor.locationmanager.snaptoroad.SnapToRoad#getSnapToRoad(double, double, double)}
 * or {@link com.lanredor.locationmanager.snaptoroad.SnapToRoad#getSnapToRoad(double, double, double, boolean)}
 * or {@link com.lanredor.locationmanager.snaptoroad.SnapToRoad#getSnapToRoad(Location)}
 * or {@link com.lanredor.locationmanager.snaptoroad.SnapToRoad#getSnapToRoad(Location, boolean)}
 * <p>
 * If Snap is succes, {@link com.lanredor.locationmanager.snaptoroad.SnapToRoad#getSnapToRoad(double, double, double)}
 * and other same method will return {@link SnapToRoadModel} object
 * <p>
 * SnapToRoadModel also can be retreve using {@link com.lanredor.locationmanager.listeners.LMListener.SnapToRoadListener}
 */
public class SnapToRoadModel {

    /**
     * The input coordinates are kept as given. SnapToRoad also builds realLocation from the same
     * latitude, longitude and bearing.
     */
    private double realLat;
    private double realLon;
    private Location realLocation;
    private double realBearing;


    /**
     * Snapped data properties
     */
    private double snappedLat;
    /**
     * SnapToRoad takes these from the query result's snapped point. snappedLocation carries the
     * same coordinates, and a bearing only when segment correction ran.
     */
    private double snappedLon;
    private Location snappedLocation;
    /**
     * Starts equal to realBearing and is replaced only when segment correction is requested.
     */
    private double newBearing;
    /**
     * SnapToRoad fills this from the closest edge's getDistance(), not from a distance measured
     * between the real and snapped points.
     */
    private double distanceWithReal;

    /**
     * SnapToRoad first sets the configured accuracy value. With a Location input, the value is
     * remapped. 0 gives accuracy/0.68, so an accuracy of 6.8 gives 10. 98 gives the raw accuracy,
     * and 99 gives accuracy plus 10.
     */
    private int gpsAccuracy;


    /**
     * Copied from the closest edge. additional stays 0 when the graph's extension keeps no
     * per-edge field.
     */
    private String roadname;
    private int basenode;
    private int adj_node;
    private int additional;
    private long flags;
    private int edge;
    private String type;

    public double getRealLat() {
        return realLat;
    }

    public void setRealLat(double realLat) {
        this.realLat = realLat;
    }

    public double getRealLon() {
        return realLon;
    }

    public void setRealLon(double realLon) {
        this.realLon = realLon;
    }

    public double getRealBearing() {
        return realBearing;
    }

    public void setRealBearing(double realBearing) {
        this.realBearing = realBearing;
    }

    public String getRoadname() {
        return roadname;
    }

    public void setRoadname(String roadname) {
        this.roadname = roadname;
    }

    public int getBasenode() {
        return basenode;
    }

    public void setBasenode(int basenode) {
        this.basenode = basenode;
    }

    public double getSnappedLat() {
        return snappedLat;
    }

    public void setSnappedLat(double snappedLat) {
        this.snappedLat = snappedLat;
    }

    public double getSnappedLon() {
        return snappedLon;
    }

    public void setSnappedLon(double snappedLon) {
        this.snappedLon = snappedLon;
    }

    public int getAdj_node() {
        return adj_node;
    }

    public void setAdj_node(int adj_node) {
        this.adj_node = adj_node;
    }

    public int getAdditional() {
        return additional;
    }

    public void setAdditional(int additional) {
        this.additional = additional;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public int getEdge() {
        return edge;
    }

    public void setEdge(int edge) {
        this.edge = edge;
    }

    public double getDistanceWithReal() {
        return distanceWithReal;
    }

    public void setDistanceWithReal(double distanceWithReal) {
        this.distanceWithReal = distanceWithReal;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getNewBearing() {
        return newBearing;
    }

    public void setNewBearing(double newBearing) {
        this.newBearing = newBearing;
    }

    public void setGpsAccuracy(int gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public int getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setSnappedLocation(Location snappedLocation) {
        this.snappedLocation = snappedLocation;
    }

    public Location getSnappedLocation() {
        return snappedLocation;
    }

    /**
     * Leaves out the two Location objects and type. The road fields are joined by commas on one
     * line.
     */
    @Override
    public String toString() {
        return "RealLat : "+realLat+" ==> SnappedLat : " + snappedLat + " ,\n" +
                "RealLon : "+realLon+" ==> SnappedLon : " + snappedLon + " ,\n" +
                "RealBearing : "+realBearing+" ==> NewBearing : " + newBearing + " ,\n" +
                "DistanceWithReal : " + distanceWithReal + ",\n" +
                "GpsAccuracy : " + gpsAccuracy + ",\n" +
                "Roadname : " + roadname + "," +
                "Basenode : " + basenode + "," +
                "Edge : " + edge + "," +
                "Adj Node : " + adj_node + "," +
                "Additional : " + additional + "," +
                "flags : " + flags;
    }

    public Location getRealLocation() {
        return realLocation;
    }

    public void setRealLocation(Location realLocation) {
        this.realLocation = realLocation;
    }
}
