/*
 * Passes the given filter list to UniFilter and builds no controls: fillVals reports success
 * without doing any work, and generate leaves the layout untouched.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.List;

public class CabinetCatalogFilter extends UniFilter {

    public CabinetCatalogFilter(List<Pair<String, List<Object>>> filter) throws Exception {
        super(filter);
    }

    @Override
    protected boolean fillVals() {
        return true;
    }

    @Override
    public void generate(LinearLayout window, Context context) {
        // do nothing
    }
}
