/*
 * Bridges platform GPS status and NMEA updates to one LMListener.GPSStatusChangedListener.
 * addGpsStatusListener stores the listener and picks a path: the GnssStatus.Callback on API 24 and
 * later when GNSS APIs are enabled, or the legacy GpsStatus.Listener otherwise. It records that
 * choice in usesGnssStatusCallback and then registers NMEA listening, and removeGpstatusListener
 * reads the flag to undo the same path. Both status paths forward start, stop, first-fix and
 * satellite events with GpsStatus event codes. On each satellite update they fill the shared
 * satelliteTypes array and report it with the visible and used-in-fix counts.
 */
package com.lanredor.locationmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.util.Log;

import com.lanredor.locationmanager.listeners.LMListener;
import com.lanredor.locationmanager.models.gpsstatus.SatelliteType;
import com.lanredor.locationmanager.utils.LMUtils;

import java.util.Iterator;

/**
 * This class get Gps update status and nmea mesages from gps satelites.
 * And give feedback to LManager class and Developer.
 */
public class GPSStatusData {

    private static final String TAG = "GPSStatusData";
    private Context context;
    /**
     * Defaults to true, so the GnssStatus path is chosen on any device at API 24 or later unless
     * setUseGnssApis turns it off.
     */
    private boolean useGnssApis = true;
    private LocationManager locationManager;
    private LMListener.GPSStatusChangedListener gpsStatusChangedListener;
    /**
     * Both counters are recomputed from zero on every satellite update; totalSv also serves as the
     * next write index into satelliteTypes while a list is being filled.
     */
    private int totalSv = 0, totalUsedInFixCount = 0;
    /**
     * Allocated on the first satellite update and reused afterwards. Slots at and past totalSv may
     * still hold entries from an earlier, larger update, so readers take only the first totalSv
     * entries.
     */
    private SatelliteType[] satelliteTypes;
    /**
     * Array size used when the GnssStatus path allocates satelliteTypes first, so that path holds
     * up to 255 satellites per update.
     */
    private static final int MAX_LENGTH = 255;

    public GPSStatusData(Context context) {
        this(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public GPSStatusData(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
        // A null manager is only logged, and the constructor still completes.
        if (locationManager == null) {
            Log.e(TAG, "locationManager == null");
        }
    }

    /**
     * Add the Gps Status Listener
     *
     * @param gpsStatusChangedListener an callback it will be called when the callback is called
     */
    public void addGpsStatusListener(LMListener.GPSStatusChangedListener gpsStatusChangedListener) {
        this.gpsStatusChangedListener = gpsStatusChangedListener;
        // Runtime permission checks exist from API 23 (M); below that the manifest grant is
        // enough, so the check is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Need Permission ACCESS_FINE_LOCATION");
                // Returning here registers nothing, although the listener has already been stored
                // above.
                return;
            }
        }
        // The GNSS path needs both API 24 and useGnssApis; if either is false, the legacy listener
        // is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && isUseGnssApis()) {
            // Records the path taken, so that removeGpstatusListener unregisters the matching
            // object.
            usesGnssStatusCallback = true;
            registerGpsStatusCallback();
        } else {
            usesGnssStatusCallback = false;
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
        // NMEA listening is added after the status path and applies the same permission rule
        // again.
        addNmeaStatusListener();
    }

    public void addNmeaStatusListener() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Need Permission ACCESS_FINE_LOCATION");
                return;
            }
        }
        // From API 24 the platform takes an OnNmeaMessageListener, which receives the message
        // first and the timestamp second. Older levels take a GpsStatus.NmeaListener with the
        // reverse order. Both forward as onNmeaMessage(message, timestamp). Each call on API 24
        // and later removes the instance registered before and registers a new one in the field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (nmeaMessageListener != null) locationManager.removeNmeaListener(nmeaMessageListener);
            nmeaMessageListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    if (gpsStatusChangedListener != null) {
                        gpsStatusChangedListener.onNmeaMessage(message, timestamp);
                    }
                }
            };
            locationManager.addNmeaListener(nmeaMessageListener);
        } else {
            locationManager.addNmeaListener(nmeaListener);
        }
    }

    /**
     * Remove the Gps Status Listener
     */
    public void removeGpstatusListener() {
        //Remove GpsStatus Listener
        if (gpsStatusListener != null) {
            // Only what addGpsStatusListener registered is removed: the GNSS callback on the
            // GnssStatus path, the legacy listener otherwise.
            if (usesGnssStatusCallback) {
                unregisterGpsStatusCallback();
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
        } else {
            Log.e(TAG, "removeGpstatusListener failed. gpsStatusListener == null");
        }
        removeNmeaListener();
    }

    /**
     * Unlike addNmeaStatusListener, removal has no permission check. On API 24 and later nothing
     * is removed if no OnNmeaMessageListener was ever created.
     */
    public void removeNmeaListener() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (nmeaMessageListener != null) {
                locationManager.removeNmeaListener(nmeaMessageListener);
            }
        } else {
            locationManager.removeNmeaListener(nmeaListener);
        }
    }

    /**
     * Holds the current GNSS callback, so a later registration or unregisterGpsStatusCallback
     * removes exactly that instance.
     */
    private GnssStatus.Callback mGnssStatusListener;

    /**
     * Reused buffer that starts null. Each legacy event passes it back to getGpsStatus, which
     * fills the given object in place instead of allocating a new one.
     */
    private GpsStatus mLegacyStatus;

    //-- should added in API 24
    @TargetApi(android.os.Build.VERSION_CODES.N)
    private void registerGpsStatusCallback() {
        // Repeats the permission check without the API-level guard, since this method is only
        // reached on API 24 and later.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Need Permission ACCESS_FINE_LOCATION");
            return;
        }
        // Each GnssStatus event is reported with the matching GpsStatus event constant, so the
        // listener sees the same codes from both paths. The first-fix text carries the time to
        // first fix in milliseconds. A callback registered before is unregistered first.
        if (mGnssStatusListener != null) locationManager.unregisterGnssStatusCallback(mGnssStatusListener);
        mGnssStatusListener = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                super.onStarted();
                if (gpsStatusChangedListener != null) {
                    gpsStatusChangedListener.onGPSStatusEvent(GpsStatus.GPS_EVENT_STARTED, "Gps Event Started");
                }
            }

            @Override
            public void onStopped() {
                super.onStopped();
                if (gpsStatusChangedListener != null) {
                    gpsStatusChangedListener.onGPSStatusEvent(GpsStatus.GPS_EVENT_STOPPED, "Gps Event Stopped");
                }
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                super.onFirstFix(ttffMillis);
                if (gpsStatusChangedListener != null) {
                    gpsStatusChangedListener.onGPSStatusEvent(GpsStatus.GPS_EVENT_FIRST_FIX, String.valueOf(ttffMillis));
                }
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                super.onSatelliteStatusChanged(status);
                if (gpsStatusChangedListener != null) {
                    gpsStatusChangedListener.onGPSStatusEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS, "Gps Event Satellite Status");
                }
                // Satellite details are rebuilt after the status event is sent, so on each update
                // onGetSatelliteTypes follows onGPSStatusEvent.
                getGPSData(status);
            }
        };
        locationManager.registerGnssStatusCallback(mGnssStatusListener);
    }

    private void unregisterGpsStatusCallback() {
        // The guard keeps the API 24 method off older devices, where usesGnssStatusCallback is
        // never set true anyway.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(mGnssStatusListener);
        }
    }

    /**
     * Legacy path: the platform reports only an event code, so the full status is pulled from the
     * manager on each event.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Need Permission ACCESS_FINE_LOCATION");
                    return;
                }
            }
            // Refreshed before the switch, so the first-fix time and the satellite list match this
            // event.
            mLegacyStatus = locationManager.getGpsStatus(mLegacyStatus);
            // Event codes other than these four are ignored and nothing is forwarded.
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    if (gpsStatusChangedListener != null) {
                        gpsStatusChangedListener.onGPSStatusEvent(event, "Gps Event Started");
                    }
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    if (gpsStatusChangedListener != null) {
                        gpsStatusChangedListener.onGPSStatusEvent(event, "Gps Event Stopped");
                    }
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    if (gpsStatusChangedListener != null) {
                        // getTimeToFirstFix gives milliseconds, which are sent as text; for
                        // example 4200 becomes "4200".
                        gpsStatusChangedListener.onGPSStatusEvent(event, String.valueOf(mLegacyStatus.getTimeToFirstFix()));
                    }
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if (gpsStatusChangedListener != null) {
                        gpsStatusChangedListener.onGPSStatusEvent(event, "Gps Event Satellite Status");
                    }
                    getGPSData(mLegacyStatus);
                    break;
            }


        }
    };

    /**
     * Used only below API 24. The platform passes the timestamp first, and the call below swaps
     * the order to message first.
     */
    private GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {

        public void onNmeaReceived(long timestamp, String nmea) {
            if (gpsStatusChangedListener != null) {
                gpsStatusChangedListener.onNmeaMessage(nmea, timestamp);
            }
        }
    };

    private OnNmeaMessageListener nmeaMessageListener;

    /**
     * Builds one SatelliteType per satellite from the legacy status and fills satelliteTypes from
     * index 0. For example, with three satellites of which two are used in the fix, slots 0 to 2
     * are written and the listener gets counts 3 and 2. The array size comes from
     * getMaxSatellites, and only on the first call.
     */
    private void getGPSData(GpsStatus gpsStatus) {
        GpsSatellite gpsSatellite;
        SatelliteType satelliteType;
        Iterator<GpsSatellite> iterator;

        iterator = gpsStatus.getSatellites().iterator();

        if (satelliteTypes == null) {
            int maxSatellites = gpsStatus.getMaxSatellites();
            satelliteTypes = new SatelliteType[maxSatellites];
        }

        // Resetting here makes each update report only its own satellites.
        totalSv = 0;
        totalUsedInFixCount = 0;
        while (iterator.hasNext()) {

            gpsSatellite = iterator.next();
            satelliteType = new SatelliteType();
            satelliteType.setPrn(gpsSatellite.getPrn());
            satelliteType.setSnr(gpsSatellite.getSnr());
            satelliteType.setAzimuth(gpsSatellite.getAzimuth());
            satelliteType.setElevation(gpsSatellite.getElevation());
            // On this path the constellation is derived from the PRN alone, while the GNSS path
            // also passes the constellation type.
            satelliteType.setGnssType(LMUtils.getGnssType(gpsSatellite.getPrn()));
            satelliteType.setHasAlmanac(gpsSatellite.hasAlmanac());
            satelliteType.setHasEphemeris(gpsSatellite.hasEphemeris());
            satelliteType.setUsedInFix(gpsSatellite.usedInFix());

            if (gpsSatellite.usedInFix()) {
                ++totalUsedInFixCount;
            }

            satelliteTypes[totalSv] = satelliteType;
            totalSv++;
        }
        if (gpsStatusChangedListener != null) {
            gpsStatusChangedListener.onGetSatelliteTypes(satelliteTypes, totalSv, totalUsedInFixCount);
        }
    }


    @SuppressLint("WrongConstant")
    private void getGPSData(GnssStatus gnssStatus) {
        // Mirrors the API 24 requirement of the GnssStatus accessors used below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (satelliteTypes == null) {
                satelliteTypes = new SatelliteType[MAX_LENGTH];
            }
            // Satellites are addressed by index 0 to satelliteCount - 1; totalSv serves as that
            // index and ends equal to the count.
            int satelliteCount = gnssStatus.getSatelliteCount();
            totalSv = 0;
            totalUsedInFixCount = 0;
            while (totalSv < satelliteCount) {
                SatelliteType satelliteType = new SatelliteType();
                satelliteType.setPrn(gnssStatus.getSvid(totalSv));
                // Carrier-to-noise density in dB-Hz goes into the snr field, which the legacy path
                // fills from getSnr.
                satelliteType.setSnr(gnssStatus.getCn0DbHz(totalSv));
                satelliteType.setAzimuth(gnssStatus.getAzimuthDegrees(totalSv));
                satelliteType.setElevation(gnssStatus.getElevationDegrees(totalSv));
                // Both the constellation type and the svid go to the lookup, because svid
                // numbering is defined per constellation.
                satelliteType.setGnssType(LMUtils.getGnssConstellationType(gnssStatus.getConstellationType(totalSv), gnssStatus.getSvid(totalSv)));
                satelliteType.setConstellationType(gnssStatus.getConstellationType(totalSv));
                satelliteType.setHasAlmanac(gnssStatus.hasAlmanacData(totalSv));
                satelliteType.setHasEphemeris(gnssStatus.hasEphemerisData(totalSv));
                satelliteType.setUsedInFix(gnssStatus.usedInFix(totalSv));

                if (gnssStatus.usedInFix(totalSv)) {
                    ++totalUsedInFixCount;
                }

                satelliteTypes[totalSv] = satelliteType;
                totalSv++;
            }
            if (gpsStatusChangedListener != null) {
                gpsStatusChangedListener.onGetSatelliteTypes(satelliteTypes, totalSv, totalUsedInFixCount);
            }
        }
    }


    /**
     * Set use gnss APIs or old gps status APIs
     * Default useGnssApis = true use from API 24
     *
     * @param useGnssApis true to use the GNSS APIs where available
     */
    public void setUseGnssApis(boolean useGnssApis) {
        // Takes effect at the next addGpsStatusListener call; a registration already made keeps
        // its path.
        this.useGnssApis = useGnssApis;
    }

    public boolean isUseGnssApis() {
        return useGnssApis;
    }

    /**
     * Set by each addGpsStatusListener call that passes the permission check, and read by
     * removeGpstatusListener to undo the same path.
     */
    private boolean usesGnssStatusCallback = false;

    public boolean isUseLegacyGnssApi() {
        // Returns true when the last registration used the GnssStatus callback.
        return usesGnssStatusCallback;
    }
}
