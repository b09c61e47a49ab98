package com.symetix.neoapplib.controls.viewdata;

import android.view.View;

/**
 * Sets a row's background from its place in the list.
 */
public interface IBackgroundResourceCallback {
    void setBackground(View view, boolean isFirst, boolean isLast, boolean aboveIsSep, boolean belowIsSep);
}
