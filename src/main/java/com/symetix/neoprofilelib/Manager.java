/*
 * Immutable holder of an id and two strings; the constructor takes pseudonym before name.
 */
package com.symetix.neoprofilelib;

public class Manager {
    public final long id;
    public final String name;
    public final String pseudonym;

    public Manager(long id, String pseudonym, String name) {
        this.id = id;
        this.name = name;
        this.pseudonym = pseudonym;
    }
}
