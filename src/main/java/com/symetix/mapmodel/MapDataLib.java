/*
 * Static bindings to native map code: loadMap returns a long handle that getFloors and cleanMap
 * take. The three libraries load in the listed order when the class initialises.
 */
package com.symetix.mapmodel;

public class MapDataLib {
    static
    {
        System.loadLibrary("eigen");
        System.loadLibrary("texturetext");
        System.loadLibrary("mapmodel");
    }
    
    public native static long loadMap(String mapPath);
    
    public native static FloarInfo[] getFloors(long mapMathcontainer);
    
    public native static void cleanMap(long mapMathcontainer);
}
