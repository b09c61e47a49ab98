/*
 * Hands the filter list straight to UniFilter and draws no controls in generate.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.List;

public class SpeakersFilter extends UniFilter {

    public SpeakersFilter(List<Pair<String, List<Object>>> filter_vals) {
        super(filter_vals);
    }

    @Override
    public void generate(LinearLayout container, Context c) {

    }
}
