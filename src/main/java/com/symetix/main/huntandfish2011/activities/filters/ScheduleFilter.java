/*
 * Holds schedule filter pairs passed in by the caller, adds more through setFilter and logs its
 * contents. It draws no controls.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.List;

public class ScheduleFilter extends UniFilter {

    public ScheduleFilter(List<Pair<String, List<Object>>> filters) {
        super(filters);
    }

    /**
     * Returns the filter text unchanged after logging it.
     */
    private String getFilterTitle(Context ctx, String filter) {
        String ctg_label = filter;
        Log.d("FILTER", "get filter title: " + filter);
        return ctg_label;
    }

    @Override
    public void generate(LinearLayout root, Context ctx) {

    }

    /**
     * Hands the pairs to addFilters, then logs the size of filter_vals and each pair's key, value
     * count and values.
     */
    public void setFilter(List<Pair<String, List<String>>> filters) {
        addFilters(filters);
        Log.d("SCHEDULE", "" + this.filter_vals.size());
        for (Pair<String, List<Object>> p : this.filter_vals) {
            Log.d("SCHEDULE", "INSPECT FILTERS: " + p.key + ": " + p.value.size());
            for (Object o : p.value) {
                Log.d("SCHEDULE", o.toString());
            }
        }
        Log.d("SCHEDULE", "FILTER DONE");
    }
}
