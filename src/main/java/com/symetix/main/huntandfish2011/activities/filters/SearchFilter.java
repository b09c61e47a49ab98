/*
 * Filter that carries one search string under the "search" key and draws no controls in generate.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class SearchFilter extends UniFilter {
    public static final String SEARCH_KEY = "search";

    /**
     * The list must hold exactly one pair keyed by SEARCH_KEY, or an Exception is thrown. An empty
     * list fails earlier, at get(0) in the log call. An empty search string skips setFilter.
     */
    public SearchFilter(List<Pair<String, List<Object>>> filter_vals, String search_str) throws Exception {
        super(filter_vals);
        Log.d("SEARCH", filter_vals.size()+" "+filter_vals.get(0).key);
        if(filter_vals.size() != 1 || filter_vals.get(0).key != SEARCH_KEY) {
            throw new Exception("Incorrect filters");
        }

        // запомнить фильтры по умолчанию
        if(search_str.length() > 0) {
            setFilter(search_str);
        }
    }

    /**
     * Wraps the string in a one-value list under SEARCH_KEY and passes that single pair to
     * addFilters.
     */
    public void setFilter(String search_str) {
        List<Object> vals = new ArrayList<Object>();
        vals.add(search_str);
        List<Pair<String, List<Object>>> filter_vals = new ArrayList<Pair<String, List<Object>>>();
        filter_vals.add(new Pair<String, List<Object>>(SEARCH_KEY, vals));
        addFilters(filter_vals);
    }

    @Override
    public void generate(LinearLayout container, Context c) {
    }
}
