package com.symetix.neoapplib.controls.list;

import com.symetix.neoapplib.controls.cursor.IListCursor;

/**
 * Told after the adapter has taken a new cursor.
 */
public interface IUniAdapterRefreshListener {
    void refreshed(IListCursor cursor);
}
