/*
 * Static helpers that turn raw GNSS and location data into values the app uses. One chooses a
 * bearing from a GPS fix and a network fix. Others map satellite numbers or a constellation code
 * plus satellite id onto GnssType and turn GnssType into a label. Two parse comma-separated NMEA
 * sentences by field position: one reads altitude, the other reads dilution of precision into a
 * DilutionOfPrecision. Both NMEA parsers log and return null when the sentence type is not
 * accepted or the fields are empty.
 */
package com.lanredor.locationmanager.utils;

import android.location.GnssStatus;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.lanredor.locationmanager.models.gpsstatus.DilutionOfPrecision;
import com.lanredor.locationmanager.models.gpsstatus.GnssType;

public class LMUtils {

    private static final String TAG = "ContentValues";

    /**
     * Will guess which bearing to return using the GPS location or the Network location if a bearing from the GPS
     * location isn't available.
     * <p>
     * If neither location has a bearing, 0.0 will be returned.
     *
     * @param gpsLocation     The GPS location data
     * @param networkLocation The Network location data
     *
     * @return The bearing from the device's last known location, otherwise 0.0
     */
    public static float getBearingFromLocations(Location gpsLocation, Location networkLocation) {
        // Neither argument may be null, because hasBearing is called on both before anything else.
        if (gpsLocation.hasBearing() && !networkLocation.hasBearing()) {
            return gpsLocation.getBearing();
        } else if (!gpsLocation.hasBearing() && networkLocation.hasBearing()) {
            return networkLocation.getBearing();
        } else if (gpsLocation.hasBearing() && networkLocation.hasBearing()) {
            // When both fixes carry a bearing, neither recorded bearing is used; the result is the
            // direction from the GPS position to the network position.
            return gpsLocation.bearingTo(networkLocation);
        } else {
            return 0.0F;
        }
    }

    @Deprecated
    public static GnssType getGnssType(int prn) {

        // Ranges are checked in order and the first match wins: for example, 70 falls in 65 to 96
        // and gives GLONASS, 10 gives NAVSTAR, and 0 or 250 gives UNKNOWN.
        if (prn >= 40 && prn <= 41) {
            return GnssType.GAGAN;
        } else if (prn >= 65 && prn <= 96) {
            return GnssType.GLONASS;
        } else if (prn >= 201 && prn <= 235) {
            return GnssType.BEIDOU;
        } else if (prn >= 193 && prn <= 200) {
            return GnssType.QZSS;
        } else if (prn >= 301 && prn <= 330) {
            return GnssType.GALILEO;
        } else if (prn >= 1 && prn <= 32) {
            return GnssType.NAVSTAR;
        }
        return GnssType.UNKNOWN;

    }

    public static String getGssTypeToString(GnssType gnssType) {

        // An enum value with no case below leaves the result as this initial value.
        String result = "";

        switch (gnssType) {
            case NAVSTAR:
                result = "NAVSTAR";
                break;
            case GLONASS:
                result = "GLONASS";
                break;
            case QZSS:
                result = "QZSS";
                break;
            case BEIDOU:
                result = "BEIDOU";
                break;
            case GALILEO:
                result = "GALILEO";
                break;
            case GAGAN:
                result = "GAGAN";
                break;
            case ANIK:
                result = "ANIK";
                break;
            case GALAXY_15:
                result = "GALAXY_15";
                break;
            case UNKNOWN:
                result = "UNKNOWN";
                break;

        }
        return result;
    }



    /**
     * The constellation decides the type directly. Only SBAS also looks at svid: for example,
     * (SBAS, 135) gives GALAXY_15, while (GPS, 135) gives NAVSTAR.
     */
    public static  GnssType getGnssConstellationType(int gnssConstellationType, int svid) {

        switch (gnssConstellationType) {
            case GnssStatus.CONSTELLATION_UNKNOWN:
                return GnssType.UNKNOWN;
            case GnssStatus.CONSTELLATION_GPS:
                 return GnssType.NAVSTAR;
            case GnssStatus.CONSTELLATION_SBAS:
                // Any SBAS svid not listed in these branches falls through to UNKNOWN.
                if (svid == 127 || svid == 128 || svid == 139){
                     return GnssType.GAGAN;
                } else  if (svid == 135){
                     return GnssType.GALAXY_15;
                }else  if (svid == 138 ){
                    return GnssType.ANIK;
                }else {
                    return GnssType.UNKNOWN;
                }
            case GnssStatus.CONSTELLATION_GLONASS:
                return GnssType.GLONASS;
            case GnssStatus.CONSTELLATION_QZSS:
                return GnssType.QZSS;
            case GnssStatus.CONSTELLATION_BEIDOU:
                return GnssType.BEIDOU;
            case GnssStatus.CONSTELLATION_GALILEO:
                return GnssType.GALILEO;
            default:
                return GnssType.UNKNOWN;
        }
    }

    private static final int GGA_ALTITUDE_INDEX = 9;

    public static Double getAltitudeMeanSeaLevel(String nmeaSentence) {
        // Splitting keeps the tag as tokens[0], so field n of the sentence is tokens[n].
        String[] tokens = nmeaSentence.split(",");
        if (!(nmeaSentence.startsWith("$GPGGA")
                || nmeaSentence.startsWith("$GNGNS"))) {
            Log.w("getAltitudeMeanSeaLevel", "Input must be a $GPGGA or $GNGNS NMEA: "
                    + nmeaSentence);
            return null;
        }
        // The sentence must have at least ten comma-separated fields.
        String altitude = tokens[GGA_ALTITUDE_INDEX];
        if (!TextUtils.isEmpty(altitude)) {
            // A non-empty value that is not numeric throws NumberFormatException to the caller; it
            // is not caught here.
            return Double.parseDouble(altitude);
        } else {
            Log.w("getAltitudeMeanSeaLevel",
                    "Couldn't parse geoid altitude from NMEA: " + nmeaSentence);
            return null;
        }
    }

    private static final int PDOP_INDEX = 15;
    private static final int HDOP_INDEX = 16;
    private static final int VDOP_INDEX = 17;

    public static DilutionOfPrecision getDop(String nmeaSentence) {
        // The sentence must have at least eighteen fields, because index 17 is read below.
        String[] tokens = nmeaSentence.split(",");
        if (!(nmeaSentence.startsWith("$GNGSA")
                || nmeaSentence.startsWith("$GPGSA"))) {
            Log.w(TAG, "Input must be a $GNGSA NMEA: "
                    + nmeaSentence);
            return null;
        }
        String pdop = tokens[PDOP_INDEX];
        String hdop = tokens[HDOP_INDEX];
        String vdop = tokens[VDOP_INDEX];
        // The last field carries the checksum after '*', for example "1.2*XX", so only the text
        // before '*' is kept as the vertical value.
        if (vdop.contains("*")) {
            String[] vdopTokens = vdop.split("\\*");
            vdop = vdopTokens[0];
        }
        // All three values must be present; if any one is empty, the method logs and returns null.
        if (!TextUtils.isEmpty(pdop) && !TextUtils.isEmpty(hdop) && !TextUtils.isEmpty(vdop)) {
            DilutionOfPrecision dop = null;
            try {
                dop = new DilutionOfPrecision(Double.valueOf(pdop), Double.valueOf(hdop),
                        Double.valueOf(vdop));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid DOP values in NMEA: " + nmeaSentence);
            }
            // This is null when any value failed to parse, so a bad number and a missing number
            // give the same result.
            return dop;
        } else {
            Log.w(TAG, "Empty DOP values in NMEA: " + nmeaSentence);
            return null;
        }
    }

}
