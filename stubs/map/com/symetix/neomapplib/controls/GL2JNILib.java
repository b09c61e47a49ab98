/*
 * Stand-in of the native indoor-map renderer's Java facade. The renderer itself (OpenGL drawing
 * of the map) is not rebuilt; these calls reach the map stand-in library of stubs/native
 * (libmapmodel), which keeps the attached map, its current floor and the chosen destination.
 */
package com.symetix.neomapplib.controls;

public class GL2JNILib {
    static {
        System.loadLibrary("mapmodel");
    }

    public static native void attachMapData(long mapData, int arg);

    public static native void detachMapData(long mapData);

    public static native void switchFloor(long mapData, int floor);

    public static native int getFloorByDestId(long mapData, int destId);

    public static native void goToDest(long mapData, int destId);

    public static native int getCurrentFloorNum(long mapData);

    /** Destinations of the current floor of an attached map: id, x, y, width, height each. */
    static native int[] getFloorDests(long mapData);
}
