/*
 * Declares a single no-argument callback, dataRefresh, for implementers that need a refresh
 * notice.
 */
package com.symetix.main.huntandfish2011.activities;

public interface DataUpdateListener {
    public void dataRefresh();
}
