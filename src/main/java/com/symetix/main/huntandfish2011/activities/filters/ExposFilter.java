/*
 * Holds one "organizer" pair whose value is the organizer id that ExposQueryGenerator reads.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class ExposFilter extends UniFilter {

    private static final String ORG_KEY = "organizer";

    /**
     * Starts the base filter with an empty list, then adds the organizer through setFilter.
     */
    public ExposFilter(String org) throws Exception {
        super(new ArrayList<Pair<String, List<Object>>>());
        setFilter(org);
    }

    /**
     * Each call wraps the id in a new "organizer" pair and passes it to addFilters.
     */
    public void setFilter(String org) {

        List<Pair<String, List<Object>>> fv = new ArrayList<Pair<String, List<Object>>>();

        List<Object> list = new ArrayList<Object>();
        list.add(org);
        Pair<String, List<Object>> filter = new Pair<String, List<Object>>(ORG_KEY, list);

        fv.add(filter);

        addFilters(fv);
    }

    @Override
    public void generate(LinearLayout root, Context ctx) {

    }
}
