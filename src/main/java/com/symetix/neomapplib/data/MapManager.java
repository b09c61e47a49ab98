/*
 * Keeps one loaded native map, referenced by a static pointer, and the IMapIniter that the UI
 * registers through getInstance. Static methods pass floor switches, destination jumps and bubble
 * clicks to the native layer and back to that caller. load_map starts an InitMapTask: onPreExecute
 * calls preInitMap on the UI thread if no map is held, doInBackground loads the map file once and
 * hands the floors to initMapUI, and onPostExecute either reports failure through dialogandexit or
 * prepares bubble bitmaps, attaches the map and calls postInitMap. A caller must be registered
 * before load_map or bubbleClicked, since both use it directly. An instance also holds a stack of
 * parameter maps, built by staging key/value pairs and pushing them as a new top.
 */
package com.symetix.neomapplib.data;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;
import android.util.Log;

import com.symetix.mapmodel.FloarInfo;
import com.symetix.mapmodel.MapDataLib;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neomapplib.controls.GL2JNILib;
import com.symetix.neomapplib.sprites.MapBubble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * map data stuff
 * an asynctask here to init mapdata native node with mapfile
 */

public final class MapManager {
    /**
     * Shared by all static methods and the task; replaced only by a non-null argument to
     * getInstance.
     */
    private static IMapIniter caller;

    /**
     * Handle of the native map, 0 when none is loaded; set by the background task and reset to 0
     * only by cleanAndDetachMapData.
     */
    static private long mapDataPointer;
    static private MapManager instance;
    /**
     * At -1 the floor switch right after a fresh load is skipped.
     */
    private int currentFloor = -1;
    /**
     * Stack of parameter maps; its last element is the top that getParameter reads.
     */
    private List<Map<String, Object>> parametersMap = new ArrayList<Map<String, Object>>();
    /**
     * Staging map filled by pretopParameter and copied into a new top by addTopParameter.
     */
    private Map<String, Object> pretopParametersMap = new HashMap<String, Object>();

    public void pretopParameter(final String key, final Object value) {
        pretopParametersMap.put(key, value);
    }

    public void clearPreTopParameters() {
        pretopParametersMap.clear();
    }

    /**
     * Copies the staged entries into a fresh map so later staging cannot change the pushed top,
     * then clears staging; an empty staging map still pushes an empty top, which hides all earlier
     * keys from getParameter.
     */
    public void addTopParameter() {
        Log.d("MY", "addTopParameter: " + pretopParametersMap.entrySet().size());
        Map<String, Object> tm = new HashMap<String, Object>();
        for (Map.Entry<String, Object> item : pretopParametersMap.entrySet()) {
            tm.put(item.getKey(), item.getValue());
        }
        parametersMap.add(tm);
        pretopParametersMap.clear();
    }

    /**
     * On an empty stack nothing happens and the staging map is left as is.
     */
    public void removeTopParameters() {
        if (parametersMap.size() > 0) {
            parametersMap.remove(parametersMap.size() - 1);
            pretopParametersMap.clear();
        }
    }

    /**
     * Reads only the top map, not lower levels; null for an empty stack or an absent key.
     */
    public Object getParameter(final String key) {
        if (parametersMap.size() > 0) {
            return parametersMap.get(parametersMap.size() - 1).get(key);
        }
        return null;
    }

    /**
     * Lazy singleton without locking; load_map passes null here, which keeps whatever caller was
     * registered before.
     */
    static public MapManager getInstance(final IMapIniter ca) {
        if (caller == null || !caller.equals(ca)) {
            if (ca != null) {
                caller = ca;
            }
        }
        if (instance != null) {
            return instance;
        }

        instance = new MapManager();
        return instance;
    }

    /**
     * A non-numeric id is ignored. Several matches open the list, and the cursor stays open for
     * it. A single match opens the info, then the cursor is closed; so is an empty one.
     */
    static public synchronized void bubbleClicked(final String dest_id) {
        try {
            final int dest = Integer.parseInt(dest_id);
            Log.d("MAP", "Bubble clicked: " + dest);
            // The row count of this cursor picks list, single info, or nothing.
            final SQLiteCursor res = caller.companyInfoByDest(dest);
            res.moveToFirst();
            if (res.getCount() > 1) {
                caller.openMapPoisList(res);
            } else if (res.getCount() > 0) {
                caller.openPoiInfo(res);
                res.close();
            } else {
                res.close();
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Detaches from the renderer but keeps the map loaded, so a later load_map skips the file load
     * and only reattaches.
     */
    static public synchronized void detachMapData() {
        if (mapDataPointer != 0) {
            GL2JNILib.detachMapData(mapDataPointer);
        }
    }

    /**
     * cleanMap runs even when the pointer is already 0; afterwards the next InitMapTask loads the
     * file again.
     */
    static public synchronized void cleanAndDetachMapData() {
        if (mapDataPointer != 0) {
            GL2JNILib.detachMapData(mapDataPointer);
        }
        MapDataLib.cleanMap(mapDataPointer);
        mapDataPointer = 0;
    }

    /**
     * getInstance(null) is needed to build the inner task without changing the caller; the "/bin/"
     * suffix is appended to the locations path in doInBackground.
     */
    static public synchronized void load_map(final String location_id, final String binPath) {
        final InitMapTask initMapTask = getInstance(null).new InitMapTask();
        initMapTask.ctx = caller.getCtx();
        initMapTask.location_id = location_id;
        initMapTask.execute(binPath + "/bin/");
    }

    static public long getMapDataPointer() {
        return mapDataPointer;
    }

    /**
     * Switches to the floor holding the destination before moving to it.
     */
    static public void goToDest(final int destId) {
        GL2JNILib.switchFloor(mapDataPointer, GL2JNILib.getFloorByDestId(mapDataPointer, destId));
        GL2JNILib.goToDest(mapDataPointer, destId);
    }

    static public void switchFloor(final int floor) {
        GL2JNILib.switchFloor(mapDataPointer, floor);
    }

    static public int getCurrentFloorNum() {
        return GL2JNILib.getCurrentFloorNum(mapDataPointer);
    }

    /**
     * Inner class so it can read the singleton's currentFloor; ctx and location_id must be set
     * before execute.
     */
    public class InitMapTask extends AsyncTask<String, Integer, Integer> {
        Context ctx;
        String location_id;
        boolean badresult = false;

        @Override
        protected void onPreExecute() {
            Log.d("ASYNCTASK", "ListUni InitMapTask start");
            // preInitMap runs only when a load will happen, not when a held map is reused.
            if (mapDataPointer == 0) {
                caller.preInitMap(ctx);
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            Log.d("ASYNCTASK", "ListUni InitMapTask stop");
            Log.d("ASYNC", "SwitchToMapTask onpostexec");
            // badresult is written in doInBackground and read here after it finishes.
            if (badresult) {
                caller.dialogandexit("switch to map fail");
            } else {
                //init bubbles
                MapBubble.initBubble(ctx);

                // Attaches the loaded or reused map only after the bubble bitmaps are ready.
                GL2JNILib.attachMapData(mapDataPointer, 0);
                caller.postInitMap(ctx, location_id);
            }
        }

        @Override
        protected Integer doInBackground(final String... params) {
            Log.d("ASYNC", "SwitchToMapTask doinback: " + params[0]);

            // Loads only when no map is held; otherwise the pointer is reused and just the floor
            // UI is rebuilt.
            if (mapDataPointer == 0) {
                try {
                    mapDataPointer = MapDataLib.loadMap(DataSettings.getLocationsPath() + params[0]);
                    Log.d("ASYNC", "SwitchToMapTask mappointer: " + mapDataPointer);


                    if (currentFloor > -1) {
                        GL2JNILib.switchFloor(mapDataPointer, currentFloor);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    badresult = true;
                }
            }

            if (mapDataPointer == 0) {
                badresult = true;
                return 0;
            } else {
                final FloarInfo[] fos = MapDataLib.getFloors(mapDataPointer);
                // initMapUI runs on this background thread, before onPostExecute.
                caller.initMapUI(fos);
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
        }
    }
}
