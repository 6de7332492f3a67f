package com.lanredor.locationmanager.snaptoroad;

import android.os.AsyncTask;
import android.util.Log;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.FlagEncoder;
import com.lanredor.locationmanager.listeners.LMListener;

import java.io.File;
import java.util.List;

/**
 * Call this after checkRoutingData() completed to start with snap to road abilities
 * {@link SnapToRoad}
 * <p>
 * The {@link java.io.File} path folder can be changed using {@link #setPathFile(String)}.
 * <p>
 * {@link LMListener.OfflineRoutingListener} is the listener call back to indicate when checkRoutingData() is ready
 * <p>
 * Default Weighting for Vehicle is {@link #FASTEST}
 * <p>
 * There are 2 types of Weighting, {@link #FASTEST} and {@link #SHORTEST}
 */
public class OfflineRouting {

    /**
     * Holds one GraphHopper instance for the folder in pathFile. SnapToRoad reads it through
     * getGraphHopper, which refuses access until isReady is true.
     */
    private String TAG = "OfflineRouting";
    /**
     * Folder to save cache file
     */
    private File pathFile;

    ///This instance only load data after calling GraphHopper.load
    public GraphHopper graphHopper;
    private boolean isReady = false;

    private LMListener.OfflineRoutingListener mListener;

    private SnapToRoad snapToRoad;

    public static final String FASTEST = "fastest";
    public static final String SHORTEST = "shortest";

    /**
     * Change this to change the weighting type
     */
    private String WEIGHTING = FASTEST;

    /**
     * @param FolderPath            FolderPath
     * @param loadRoutingListener   offlineRoutingListener
     *
     */
    public OfflineRouting(String FolderPath, LMListener.OfflineRoutingListener loadRoutingListener) {
        // The listener is set before the task starts because onPreExecute calls onRoutingPrepared
        // as soon as executeOnExecutor runs. Assigning it afterwards would miss that call.
        this(FolderPath);
        this.mListener = loadRoutingListener;
        checkRoutingDataInBackground();
    }

    /**
     * @param FolderPath FolderPath
     */
    public OfflineRouting(String FolderPath) {
        setPathFile(FolderPath);
        setWeightingAsString(FASTEST);
        // SnapToRoad keeps this instance rather than the GraphHopper object, so it always sees the
        // graph from the latest checkRoutingData.
        snapToRoad = new SnapToRoad(this);
    }

    /**
     * @param weighting FASTEST | SHORTEST
     */
    public void setWeightingAsString(String weighting) {
        // The match ignores case, but the string is stored as given, so "Shortest" stays
        // "Shortest". A null argument throws a NullPointerException here, and any other text falls
        // back to FASTEST.
        if(weighting.equalsIgnoreCase(FASTEST) || weighting.equalsIgnoreCase(SHORTEST)){
            WEIGHTING = weighting;
        }else{
            Log.e(TAG,"Weighting = "+weighting +". Must be "+FASTEST+" or "+SHORTEST);
            WEIGHTING = FASTEST;
            Log.e(TAG,"Weighting changed to "+FASTEST);
        }
    }

    /**
     * Default there are 2 types
     * {@link #FASTEST} or {@link #SHORTEST}
     *
     * @return weighting fastest | shortest
     */
    public String getWeightingAsString(){
        return WEIGHTING;
    }

    /**
     * Set {@link java.io.File} path folder to save cache file.
     *
     * @param FolderPath FolderPath
     */
    public void setPathFile(String FolderPath) {
        // Changing the folder does not reload anything. checkRoutingData must run again before the
        // new data is used.
        this.pathFile = new File(FolderPath);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
    }

    public File getPathFile() {
        return pathFile;
    }

    /**
     * Start checking routing data in background
     * The result can be called in {@link LMListener.OfflineRoutingListener}
     */
    public void checkRoutingDataInBackground(){
        // Each call creates a new task because an AsyncTask runs only once. The thread pool lets
        // this load run without waiting behind other AsyncTasks on the serial executor.
        new checkRoutingDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Start checking routing data in background
     * The result can be called in {@link LMListener.OfflineRoutingListener}
     * @param FolderPath
     */
    public void checkRoutingDataInBackground(String FolderPath){
        setPathFile(FolderPath);
        checkRoutingDataInBackground();
    }

    /**
     * Start GraphHopper processing in background thread
     */
    public class checkRoutingDataAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.onRoutingPrepared();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkRoutingData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // This overwrites the value checkRoutingData already set on the worker thread, here on
            // the thread that delivers onPostExecute.
            isReady = result;
            if (mListener != null) {
                mListener.onRoutingDone(isReady);
            }
        }
    }

    /**
     * IMPORTANT! checkRoutingData() needs to be called before this can call snap to road function
     * <p>
     * Loads the {@link com.graphhopper} data from the path folder.
     *
     * @return true if the {@link com.graphhopper} data was loaded from the path folder
     */
    public boolean checkRoutingData(){
        try{
            // Reset first so that a failed or throwing reload leaves the object not ready, even
            // when an earlier load succeeded.
            isReady = false;
            // The graph loaded before is closed, so its mapped storage is released.
            if (graphHopper != null) graphHopper.close();
            graphHopper = new GraphHopper().forMobile();

            // Contraction hierarchies stay enabled, but disabling is allowed, so a request may
            // still turn them off.
            graphHopper.getCHFactoryDecorator().setEnabled(true);
            graphHopper.getCHFactoryDecorator().setDisablingAllowed(true);
            /**
             * List of PrepareCHs that should be constructed.
             */
            graphHopper.getCHFactoryDecorator().setWeightingsAsStrings(new String[]{getWeightingAsString()});

            // load the existing graph data from the path folder
            isReady = graphHopper.load(getPathFile().getAbsolutePath());
        }catch (Exception e){
            e.printStackTrace();
        }
        return isReady;
    }
    /**
     * @param FolderPath Folder path to load osm cache
     * @return true if the {@link com.graphhopper} data was loaded from the path folder
     */
    public boolean checkRoutingData(String FolderPath){
        setPathFile(FolderPath);
        return checkRoutingData();
    }
    /**
     * @return Is {@link com.graphhopper} ready to call
     */
    public boolean isRoutingReady() {
        return isReady;
    }

    public SnapToRoad getSnapToRoad() {
        return snapToRoad;
    }

    /**
     * You have full control about GraphHopper
     *
     * @return {@link GraphHopper} object, throws exception if GraphHopper not ready
     */
    public GraphHopper getGraphHopper() throws Exception{
        if(isRoutingReady()){
            return graphHopper;
        }else{
            // Every accessor that goes through here, including getVehicleTypeList, throws while no
            // load has succeeded.
            throw new Exception("Routing Data Not Ready Yet");
        }
    }

    /**
     * @return List Of supported vehicle type. Need to check {@link #checkRoutingData()} before using this
     * throws exception if GraphHopper not ready
     */
    public List<FlagEncoder> getVehicleTypeList() throws Exception{
        return getGraphHopper().getEncodingManager().fetchEdgeEncoders();
    }
}
