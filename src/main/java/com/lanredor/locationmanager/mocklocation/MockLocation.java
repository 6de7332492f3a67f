/*
 * Replays a list of positions as fixes of a test GPS provider, one per timer tick. Positions are
 * collected with addLocations or passed to enabled, and then enabled registers the test provider
 * and starts a java.util.Timer. The timer waits DELAY_TIME ms and then fires every PERIODE_TIME ms
 * on its own thread, which reads locations and index. Each tick pushes the entry at index with a
 * bearing and the current speed, and after the last entry the timer is cancelled and the test
 * provider removed. Starting again cancels any running playback and restarts from the first entry.
 */
package com.lanredor.locationmanager.mocklocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class for mock location using arraylist of location
 */
public class MockLocation {
    private MockLocationProvider mock;
    private Context context;
    /**
     * Both values are in milliseconds and are read only when playback starts, so changing them
     * affects the next start, not a running one.
     */
    private long DELAY_TIME = 1000;
    private long PERIODE_TIME = 1000;
    /**
     * Read on every tick, so setSpeed changes the pushed speed from the next tick on; Location
     * speeds are in metres per second.
     */
    private int speed = 20;
    private Timer mockTimer;
    private TimerTask mockTimerTask;

    public MockLocation(Context context) {
        this.context = context;
    }


    private ArrayList<Location> locations = new ArrayList<>();
    /**
     * Advances once per tick and is reset each time playback starts.
     */
    private int index = 0;
    /**
     * Replaces the stored positions with the given list's entries and starts playback. An empty
     * list only logs and no timer starts, but the test provider is still registered.
     */
    public void enabled(ArrayList<Location> locations){
        if (this.locations.size()>0){
            this.locations.clear();
        }
        this.locations.addAll(locations);
        mock = new MockLocationProvider(LocationManager.GPS_PROVIDER, context);
        if (this.locations.size()>0){
            startMockTimer();
        }else {
            Log.e("MockLocation","locations.size() == 0");
        }
    }


    /**
     * Longitude comes before latitude here. The timer pushes only latitude, longitude and bearing
     * from each entry, so the altitude and accuracy given here do not reach the provider.
     */
    public void addLocations(double longitude,double latitude,double altitude,float accuracy){
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);

        Log.e("MockLocation","addLocations == " + location.toString());
        locations.add(location);
        Log.e("MockLocation","locations size == " + locations.size());

    }

    /**
     * An index at or past the end is logged instead of removed.
     */
    public void removeLocation(int index){
        if (index < locations.size()){
            locations.remove(index);
        }else {
            Log.e("MockLocation","removeLocation failed!\nlocations.size() < index");
        }
    }

    public void removeAllLocations(){
        locations.clear();
    }

    /**
     * Works like the other overload but plays the positions already added.
     */
    public void enabled(){
        mock = new MockLocationProvider(LocationManager.GPS_PROVIDER, context);
        if (locations.size()>0){
            startMockTimer();
        }else {
            Log.e("MockLocation","locations.size() == 0");
        }
    }

    public void setDelayTime(long DELAY_TIME){
        this.DELAY_TIME = DELAY_TIME;
    }

    public long getDelayTime(){
        return this.DELAY_TIME;
    }

    public void setPeriodeTime(long PERIODE_TIME){
        this.PERIODE_TIME = PERIODE_TIME;
    }

    public long getPeriodeTime(){
        return this.PERIODE_TIME;
    }

    /**
     * Cancels an earlier timer and creates a new one that plays from the first entry.
     */
    private void startMockTimer(){
        stopTimer();
        index = 0;
        this.mockTimer = new Timer();
        initializeMockTimerTask();
        // Example with the default times and three entries: fixes are pushed at 1 s, 2 s and 3 s,
        // and the third tick stops the timer.
        this.mockTimer.schedule(this.mockTimerTask,DELAY_TIME,PERIODE_TIME);
    }

    public void setSpeed(int speed){
        this.speed = speed;
    }

    public int getSpeed(){
        return speed;
    }

    private void initializeMockTimerTask() {
        mockTimerTask = new TimerTask() {
            @Override
            public void run() {
                // A stored bearing of exactly 0, which is also due north, is treated as unset.
                float bearing = locations.get(index).getBearing();
                // No bearing set: pick a random one between 278 and 282 degrees
                if (bearing==0){
                    Random random = new Random();
                    int Low = 278;
                    int High = 283;
                    bearing = random.nextInt(High-Low) + Low;
                }

                if (mock != null){
                    mock.pushLocation(locations.get(index).getLatitude(),
                            locations.get(index).getLongitude(),
                            bearing, speed);
                }


                // Cancels after the last entry has been pushed and removes the test provider, so
                // the real provider takes over again; the current run still finishes and
                // increments index.
                if (index >=locations.size()-1){
                    stopTimer();
                    if (mock != null) mock.shutdown();
                }

                Log.e("MockLocation","timer locations index == " + index);
                index++;
            }
        };
    }

    private void stopTimer() {
        if (mockTimer != null) {
            mockTimer.cancel();
            mockTimer = null;
            Log.e("TIMER","TIMER STOP");
        }
    }



}
