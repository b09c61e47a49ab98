package com.symetix.neomapplib.data;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;

import com.symetix.mapmodel.FloarInfo;

/**
 * Callbacks for MapManager's map loading. initMapUI runs on the loading thread, not the UI thread.
 * MapManager closes the cursor passed to openPoiInfo after the call returns, but not the one
 * passed to openMapPoisList.
 */
public interface IMapIniter {
    // returns the context object
    // of the map activity
    Context getCtx();

    // method on ui thread
    // to call before init the map
    void preInitMap(Context ctx);

    //called from the loading thread
    //once the mapdata are initialized
    //should init the ui parts of the map
    //like floors button etc
    void initMapUI(final FloarInfo[] fos);

    //on UI thread
    //at the end of the initialization
    //this is called only if the map
    //has been loaded with success
    void postInitMap(final Context ctx, final String location_id);

    //on UI thread
    // method called in case
    //of init error
    void dialogandexit(final String message);

    //should open a class which
    //shows a list of pois on the map
    void openMapPoisList(SQLiteCursor res);

    //should open a dialog with a
    // single poi information
    void openPoiInfo(SQLiteCursor res);

    //get company info by destid
    SQLiteCursor companyInfoByDest(int destId);
}
