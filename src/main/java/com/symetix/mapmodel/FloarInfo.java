/*
 * Immutable pair of a floor's name and number, the element type getFloors returns.
 */
package com.symetix.mapmodel;

public class FloarInfo {
    public final String name;
    public final int num;

    public FloarInfo(String name, int num)
    {
        this.name = name;
        this.num = num;
    }
}
