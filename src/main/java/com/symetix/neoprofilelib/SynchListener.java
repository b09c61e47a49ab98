/*
 * Callback contract of three no-argument notifications that implementers must each provide.
 */
package com.symetix.neoprofilelib;

public interface SynchListener {
    void startedSynch();

    void finishedSynch();

    void refresh();
}
