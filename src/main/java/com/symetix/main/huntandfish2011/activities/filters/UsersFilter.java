/*
 * Filter that carries a single "zone" pair whose one value is a Long zone id, drawing no controls.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class UsersFilter extends UniFilter {
    public static final String ZONE_KEY = "zone";

    // при инициализации
    public UsersFilter(List<Pair<String, List<Object>>> filter_vals, long default_zone) throws Exception {
        super(filter_vals);
        // The list must have exactly one pair keyed by ZONE_KEY, and the inherited filter_vals
        // read after super() must hold exactly one value in that pair; otherwise an Exception is
        // thrown. A negative default_zone skips setFilter.
        if(filter_vals.size() != 1 || filter_vals.get(0).key != ZONE_KEY) {
            throw new Exception("Incorrect filters");
        }
        if(this.filter_vals.get(0).value.size() != 1) {
            throw new Exception("Incorrect filters");
        }

        // запомнить фильтры по умолчанию
        if(default_zone > -1)
            setFilter(default_zone);
    }

    /**
     * Builds the one-pair zone list itself and passes it to initFilters without checks, so any
     * zone value is stored, negative ones included.
     */
    public UsersFilter(long default_zone) {
        List<Object> vals = new ArrayList<Object>();
        vals.add(new Long(default_zone));
        List<Pair<String, List<Object>>> filter_vals = new ArrayList<Pair<String, List<Object>>>();
        filter_vals.add(new Pair<String, List<Object>>(ZONE_KEY, vals));
        initFilters(filter_vals);
    }

    /**
     * Passes a fresh one-pair ZONE_KEY list holding new_zone to addFilters.
     */
    public void setFilter(long new_zone) {
        List<Object> vals = new ArrayList<Object>();
        vals.add(new Long(new_zone));
        List<Pair<String, List<Object>>> filter_vals = new ArrayList<Pair<String, List<Object>>>();
        filter_vals.add(new Pair<String, List<Object>>(ZONE_KEY, vals));
        addFilters(filter_vals);
    }

    @Override
    public void generate(LinearLayout container, Context c) {
    }
}
