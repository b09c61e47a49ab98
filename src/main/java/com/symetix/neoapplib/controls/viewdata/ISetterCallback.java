package com.symetix.neoapplib.controls.viewdata;

import com.symetix.neoapplib.db.DataSetType;

/**
 * Told when the user changes a bound value, e.g. a checkbox.
 */
public interface ISetterCallback {
    void callback(DataSetType type, Object[] params);
}
