/*
 * Turns catalog choices into keyed value lists for UniFilter: categories, a venued-only switch, a
 * search text and a new-marks switch. Both setFilter forms end in the list form, which builds the
 * lists and passes them to the inherited addFilters. The constructor stores the new-marks flag
 * first, and later setFilter calls reuse it.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class CatalogFilter extends UniFilter {

    /**
     * Keys under which the value lists are passed on.
     */
    public static final String CATEGORY_KEY = "cat_id";
    public static final String ONLY_VENUED = "venued";
    public static final String SEARCH = "search";
    public static final String HAS_NEW = "has_new_mark";

    private boolean hasNewMarks = false;

    public CatalogFilter(List<Pair<String, List<Object>>> filter, List<Long> categoryFilter, boolean onlyVenued, String search, boolean hasNewMarksFilter) throws Exception {
        super(filter);
        hasNewMarks = hasNewMarksFilter;
        // get(0) throws unless filter_vals has at least one group at this point.
        Log.d("MY", "CATALOG FILTER: " + filter_vals.get(0).value.size());
        setFilter(categoryFilter, onlyVenued, search);
    }

    public void setFilter(long categoryFilter, boolean onlyVenued, String search) {
        List<Long> ll = new ArrayList<Long>();
        // A negative id means no category. For example, -1 gives an empty list, so no category
        // pair is added, while 5 gives [5].
        if (categoryFilter > -1) {
            ll.add(categoryFilter);
        }
        setFilter(ll, onlyVenued, search);
    }

    public void setFilter(List<Long> categoryFilter, boolean onlyVenued, String search) {
        List<Object> cat = new ArrayList<Object>();
        for (Long l : categoryFilter) {
            cat.add(l);
        }

        List<Object> ven = new ArrayList<Object>();
        if (onlyVenued) {
            ven.add(new Boolean(true));
        }

        List<Object> srch = new ArrayList<Object>();
        // The search text is trimmed and kept only if something remains, so "  " gives an empty
        // list. A null search throws here.
        String tmp = search.trim();
        if (tmp.length() > 0) {
            srch.add(tmp);
        }

        List<Object> news = new ArrayList<Object>();
        if (hasNewMarks) {
            news.add(new Boolean(hasNewMarks));
        }

        List<Pair<String, List<Object>>> filters = new ArrayList<Pair<String, List<Object>>>();
        // The category pair is added only when there are ids. The other three pairs are always
        // added, each with an empty list when its option is off.
        if (categoryFilter.size() > 0) {
            filters.add(new Pair<String, List<Object>>(CATEGORY_KEY, cat));
        }
        filters.add(new Pair<String, List<Object>>(ONLY_VENUED, ven));
        filters.add(new Pair<String, List<Object>>(SEARCH, srch));
        filters.add(new Pair<String, List<Object>>(HAS_NEW, news));

        addFilters(filters);
    }

    /**
     * Builds no controls.
     */
    public void generate(LinearLayout w, Context context) {

    }
}
