package com.lanredor.locationmanager.models.gpsstatus;

/**
 * Custom {@link SatelliteType#getGnssType()} returned by {@link com.lanredor.locationmanager}
 * and can be converted to text in {@link com.lanredor.locationmanager.utils.LMUtils#getGssTypeToString(GnssType)}
 *
 */
public enum GnssType {
    NAVSTAR,
    GLONASS,
    QZSS,

    BEIDOU,
    GALILEO,
    GAGAN,
    ANIK,
    GALAXY_15,

    UNKNOWN
}
