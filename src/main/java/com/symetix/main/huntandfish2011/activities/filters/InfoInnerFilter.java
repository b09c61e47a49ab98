/*
 * Narrows a filter list to one info category level. The list must hold exactly one "parent" pair
 * with a single value, and a category id can then be added through setFilter.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class InfoInnerFilter extends UniFilter {

    private static final String CATEGORY_KEY = "parent";

    /**
     * Throws "Incorrect filters" unless the list has one pair, its key is the "parent" instance,
     * and the first pair of the base filter_vals has one value. A catId of -1 or less adds
     * nothing.
     */
    public InfoInnerFilter(List<Pair<String, List<Object>>> filters, long catId) throws Exception {
        super(filters);

        if (filters.size() != 1)
            throw new Exception("Incorrect filters");
        if (filters.get(0).key != CATEGORY_KEY)
            throw new Exception("Incorrect filters");
        if (filter_vals.get(0).value.size() != 1)
            throw new Exception("Incorrect filters");
        if (catId > -1)
            setFilter(catId);
    }

    /**
     * Adds the id, boxed as a Long, under "parent".
     */
    public void setFilter(long catId) {
        List<Pair<String, List<Object>>> fv = new ArrayList<Pair<String, List<Object>>>();
        List<Object> list = new ArrayList<Object>();
        list.add(new Long(catId));
        Pair<String, List<Object>> filter = new Pair<String, List<Object>>(CATEGORY_KEY, list);
        fv.add(filter);

        addFilters(fv);
    }

    @Override
    public void generate(LinearLayout root, Context ctx) {

    }
}
