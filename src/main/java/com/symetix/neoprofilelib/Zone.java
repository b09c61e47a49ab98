/*
 * Holds an id, name, managers array and uid; constructor order differs from field order, and the
 * array is stored by reference, so its elements stay mutable.
 */
package com.symetix.neoprofilelib;

public class Zone {
    public final long id;
    public final String name;
    public final Manager[] managers;
    public final String uid;

    public Zone(long id, Manager[] managers, String name, String uid) {
        this.id = id;
        this.name = name;
        this.managers = managers;
        this.uid = uid;
    }
}
