package com.lanredor.locationmanager.models.gpsstatus;

import android.os.Build;

import com.lanredor.locationmanager.utils.LMUtils;

/**
 * Contain Satellite data properties, details of each properties can be found in
 * {@link android.location.GnssStatus.Callback#onSatelliteStatusChanged(GnssStatus)}
 *
 */
public class SatelliteType {

    /**
     * Plain holder of one satellite's status. Every setter stores its value as given, with no
     * range checks. The only exception is setConstellationType, which depends on the platform
     * version.
     */
    private int prn;
    private float snr;
    private float elevation;
    private float azimuth;
    private boolean hasEphemeris;
    private boolean hasAlmanac;
    private boolean usedInFix;

    // below are custom properties
    private GnssType gnssType;
    private int constellationType;

    public int getPrn() {
        return prn;
    }

    /**
     * @return The signal to noise ratio of the satellite
     */
    public float getSnr() {
        return snr;
    }

    /**
     * @return The elevation of the satellite in degrees above the horizon
     */
    public float getElevation() {
        return elevation;
    }

    /**
     * @return The azimuth of the satellite in degrees
     */
    public float getAzimuth() {
        return azimuth;
    }

    public boolean hasEphemeris() {
        return hasEphemeris;
    }

    public boolean hasAlmanac() {
        return hasAlmanac;
    }

    /**
     * @return true if the satellite was currently used in generating a location fix
     */
    public boolean usedInFix() {
        return usedInFix;
    }


    public void setPrn(int prn) {
        this.prn = prn;
    }

    public void setSnr(float snr) {
        this.snr = snr;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public void setHasEphemeris(boolean hasEphemeris) {
        this.hasEphemeris = hasEphemeris;
    }

    public void setHasAlmanac(boolean hasAlmanac) {
        this.hasAlmanac = hasAlmanac;
    }

    public void setUsedInFix(boolean usedInFix) {
        this.usedInFix = usedInFix;
    }

    @Override
    public String toString() {
        return "Satellite Data" +
                "\nPrn = " + prn +
                "\nSnr = " + snr +
                "\nElevation = " + elevation +
                "\nAzimuth = " + azimuth +
                "\nHasEphemeris = " + hasEphemeris +
                "\nHasAlmanac = " + hasAlmanac +
                "\nUsedInFix = " + usedInFix +
                "\nGnssType = " + LMUtils.getGssTypeToString(gnssType);
    }

    /**
     * gnssType stays null until this is called, and toString passes it to
     * LMUtils.getGssTypeToString as it is.
     */
    public void setGnssType(GnssType gnssType) {
        this.gnssType = gnssType;
    }

    public GnssType getGnssType() {
        return gnssType;
    }

    public void setConstellationType(int constellationType) {
        // Below Android N (API 24) the value is dropped, so the field keeps its default of 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            this.constellationType = constellationType;
        }
    }

    public int getConstellationType() {
        // Below Android N this always returns 0. That matches the setter, which never stores a
        // value on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return constellationType;
        } else {
            return 0;
        }
    }
}
