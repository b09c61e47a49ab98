/*
 * Holds schedule filter values whose entries are Pair<String, Boolean>, and builds no controls.
 * setFilter only updates the booleans of entries already present, matching first by group key and
 * then by entry key; it never adds or removes entries.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.List;

public class CabinetScheduleFilter extends UniFilter {

    public CabinetScheduleFilter(List<Pair<String, List<Object>>> filter) throws Exception {
        super(filter);
    }

    // copies the values of matching keys into the current filter values
    public void setFilter(List<Pair<String, List<Pair<String, Boolean>>>> filter) {
        for (Pair<String, List<Object>> pair : filter_vals) {
            int count = pair.value.size();
            for (Pair<String, List<Pair<String, Boolean>>> q : filter) {
                if (q.key.equals(pair.key)) {
                    for (int i = 0; i < count; ++i) {
                        // Every value in a matched group is cast to Pair<String, Boolean>, so the
                        // groups must hold only such pairs or a ClassCastException follows.
                        Pair<String, Boolean> el = (Pair<String, Boolean>) pair.value.get(i);
                        for (Pair<String, Boolean> newVal : q.value) {
                            // The first match wins, and entries missing from the new list keep
                            // their old value. For example, {a:false, b:true} updated with
                            // {a:true} gives {a:true, b:true}.
                            if (newVal.key.equals(el.key)) {
                                el.value = newVal.value;
                                break;
                            }
                        }
                    }
                    // Only the first incoming group whose key matches is applied.
                    break;
                }
            }
        }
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
