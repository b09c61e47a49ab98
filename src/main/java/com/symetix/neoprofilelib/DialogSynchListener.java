/*
 * Callback contract of three no-argument notifications that implementers must each provide.
 */
package com.symetix.neoprofilelib;

public interface DialogSynchListener {
    void dStartedSynch();

    void dFinishedSynch();

    void dRefresh();
}
