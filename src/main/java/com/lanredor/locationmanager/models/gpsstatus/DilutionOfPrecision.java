package com.lanredor.locationmanager.models.gpsstatus;

/**
 * Position, horizontal and vertical dilution of precision read from an NMEA GSA sentence by
 * {@link com.lanredor.locationmanager.utils.LMUtils#getDop(String)}.
 */
public class DilutionOfPrecision {

    private final double positionDop;
    private final double horizontalDop;
    private final double verticalDop;

    public DilutionOfPrecision(double positionDop, double horizontalDop, double verticalDop) {
        this.positionDop = positionDop;
        this.horizontalDop = horizontalDop;
        this.verticalDop = verticalDop;
    }

    public double getPositionDop() {
        return positionDop;
    }

    public double getHorizontalDop() {
        return horizontalDop;
    }

    public double getVerticalDop() {
        return verticalDop;
    }
}
