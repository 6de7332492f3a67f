/*
 * Pins down LMUtils' parsing and lookup rules with literal inputs. These cover altitude from NMEA
 * GGA and GNS sentences, dilution of precision from GSA, and GnssType from a PRN or from a
 * constellation and SVID. They also cover the bearing chosen from two fixes. A null result marks
 * input the parser is expected to reject rather than turn into zeros.
 */
package com.lanredor.locationmanager;

import static android.location.GnssStatus.CONSTELLATION_BEIDOU;
import static android.location.GnssStatus.CONSTELLATION_GALILEO;
import static android.location.GnssStatus.CONSTELLATION_GLONASS;
import static android.location.GnssStatus.CONSTELLATION_GPS;
import static android.location.GnssStatus.CONSTELLATION_IRNSS;
import static android.location.GnssStatus.CONSTELLATION_QZSS;
import static android.location.GnssStatus.CONSTELLATION_SBAS;
import static android.location.GnssStatus.CONSTELLATION_UNKNOWN;
import static com.lanredor.locationmanager.models.gpsstatus.GnssType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.lanredor.locationmanager.models.gpsstatus.DilutionOfPrecision;
import com.lanredor.locationmanager.models.gpsstatus.GnssType;
import com.lanredor.locationmanager.utils.LMUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LMUtilsTest {

    @Test
    public void altitudeFromGgaAndGnsOnly() {
        // Altitude is the ninth comma-separated field in both sentence types: 545.4 in the GGA
        // line and 18.4 in the GNS line.
        assertEquals(545.4, LMUtils.getAltitudeMeanSeaLevel("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"), 0);
        assertEquals(18.4, LMUtils.getAltitudeMeanSeaLevel("$GNGNS,112257.00,3844.24011,N,00908.43828,W,AN,03,10.5,18.4,51.2,,*6B"), 0);
        // An empty altitude field gives null, and so does an RMC sentence, which has no altitude
        // field.
        assertNull(LMUtils.getAltitudeMeanSeaLevel("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,,M,46.9,M,,*47"));
        assertNull(LMUtils.getAltitudeMeanSeaLevel("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
    }

    @Test
    public void dopFromGsaWithoutTheChecksum() {
        // PDOP, HDOP and VDOP are fields 15 to 17, after the twelve satellite slots. The last
        // field "1.0*27" must have its checksum cut off to read as 1.0.
        DilutionOfPrecision dop = LMUtils.getDop("$GNGSA,A,3,21,5,29,25,12,10,26,2,,,,,1.2,0.7,1.0*27");
        assertEquals(1.2, dop.getPositionDop(), 0);
        assertEquals(0.7, dop.getHorizontalDop(), 0);
        assertEquals(1.0, dop.getVerticalDop(), 0);
        assertEquals(2.5, LMUtils.getDop("$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39").getPositionDop(), 0);
        // A no-fix GSA with empty fields, a non-numeric PDOP and a non-GSA sentence must each
        // yield null, not a partly filled object or an exception.
        assertNull(LMUtils.getDop("$GNGSA,A,1,,,,,,,,,,,,,,,*1E"));
        assertNull(LMUtils.getDop("$GPGSA,A,3,04,05,,,,,,,,,,,x,1.3,2.1*39"));
        assertNull(LMUtils.getDop("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"));
    }

    @Test
    public void prnRangesAndTheirGaps() {
        // Each pair samples one side of a range edge: 1 and 32 are NAVSTAR, 40 and 41 GAGAN, 65
        // and 96 GLONASS, 193 and 200 QZSS, 201 and 235 BEIDOU, and 301 and 330 GALILEO. The
        // neighbours just outside these ranges, and 0, are UNKNOWN.
        int[] prns = {0, 1, 32, 33, 40, 41, 42, 64, 65, 96, 97, 192, 193, 200, 201, 235, 236, 300, 301, 330, 331};
        GnssType[] types = {UNKNOWN, NAVSTAR, NAVSTAR, UNKNOWN, GAGAN, GAGAN, UNKNOWN, UNKNOWN, GLONASS, GLONASS,
                UNKNOWN, UNKNOWN, QZSS, QZSS, BEIDOU, BEIDOU, UNKNOWN, UNKNOWN, GALILEO, GALILEO, UNKNOWN};
        for (int i = 0; i < prns.length; i++) {
            assertEquals("prn " + prns[i], types[i], LMUtils.getGnssType(prns[i]));
        }
    }

    @Test
    public void constellationsWithSbasBySvid() {
        // SBAS needs the SVID: 127, 128 and 139 map to GAGAN, 135 to GALAXY_15, 138 to ANIK and
        // 120 to UNKNOWN. IRNSS and an unknown constellation both map to UNKNOWN.
        int[][] constellationAndSvid = {{CONSTELLATION_UNKNOWN, 1}, {CONSTELLATION_GPS, 1}, {CONSTELLATION_GLONASS, 1},
                {CONSTELLATION_QZSS, 193}, {CONSTELLATION_BEIDOU, 1}, {CONSTELLATION_GALILEO, 1}, {CONSTELLATION_IRNSS, 1},
                {CONSTELLATION_SBAS, 127}, {CONSTELLATION_SBAS, 128}, {CONSTELLATION_SBAS, 139}, {CONSTELLATION_SBAS, 135},
                {CONSTELLATION_SBAS, 138}, {CONSTELLATION_SBAS, 120}};
        GnssType[] types = {UNKNOWN, NAVSTAR, GLONASS, QZSS, BEIDOU, GALILEO, UNKNOWN, GAGAN, GAGAN, GAGAN, GALAXY_15, ANIK, UNKNOWN};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], LMUtils.getGnssConstellationType(constellationAndSvid[i][0], constellationAndSvid[i][1]));
        }
        for (GnssType type : GnssType.values()) {
            // The string form of every GnssType value is expected to be its enum name.
            assertEquals(type.name(), LMUtils.getGssTypeToString(type));
        }
    }

    @Test
    public void bearingFromWhicheverFixHasOne() {
        Location gps = new Location("gps");
        Location network = new Location("network");
        network.setLatitude(1);
        // With no bearing on either fix the result is 0, and with one bearing it is that bearing.
        // With both, the result is the bearing from the GPS position to the network position,
        // about 0° here since the network fix lies 1° due north. Neither stored value is used in
        // that case.
        assertEquals(0f, LMUtils.getBearingFromLocations(gps, network), 0);
        gps.setBearing(30);
        assertEquals(30f, LMUtils.getBearingFromLocations(gps, network), 0);
        network.setBearing(60);
        assertEquals("both: from the GPS fix to the network fix", 0f, LMUtils.getBearingFromLocations(gps, network), 0.01);
        gps.removeBearing();
        assertEquals(60f, LMUtils.getBearingFromLocations(gps, network), 0);
    }
}
