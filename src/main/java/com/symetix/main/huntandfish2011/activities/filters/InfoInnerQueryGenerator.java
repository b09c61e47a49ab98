/*
 * Builds the SQL listing info_categories rows ordered by sort, narrowed by the checked entries in
 * the filter pairs, and accepts only DB requests.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class InfoInnerQueryGenerator implements IUniFilterQueryGenerator {

    /**
     * Only values that are Pairs count: pObj.key is the id, and a true value keeps it. For
     * ("parent", [(5, true), (9, false), (12, true)]) it returns "WHERE parent=5 OR parent=12".
     * With nothing checked it returns "", and the query reads the whole table. A Pair whose value
     * is not a Boolean throws ClassCastException.
     */
    private String getWhere(List<Pair<String, List<Object>>> filters) {
        String where = "";
        for (int i = 0, count = filters.size(); i < count; i++) {
            Pair<String, List<Object>> p = filters.get(i);
            for (int j = 0, count_j = p.value.size(); j < count_j; j++) {
                Object value = p.value.get(j);
                if (value instanceof Pair) {
                    @SuppressWarnings("unchecked")
                    Pair<Object, Object> pObj = (Pair<Object, Object>) value;
                    // pObj.value is the Boolean checked state
                    if ((Boolean) pObj.value && pObj.key != null) {
                        if (where.length() != 0)
                            where += " OR ";
                        where += p.key + "=" + pObj.key;
                    }
                }
            }
        }
        if (where.length() > 0)
            where = "WHERE " + where;
        return where;
    }

    /**
     * Request types other than DB are refused with a URISyntaxException.
     */
    @Override
    public Pair<String, DBRequestType> getQuery(
            List<Pair<String, List<Object>>> filters,
            DBRequestType requestType, int from_number, int limit_number)
            throws URISyntaxException {
        if (requestType != DBRequestType.DB)
            throw new URISyntaxException("cannot process rest requests",
                    "incorrect request type");

        String query = "SELECT count, link, name, cat_id FROM info_categories "
                + getWhere(filters) + " ORDER BY sort";
        Log.d("MY", "Inner activity query: " + query);
        return new Pair<String, DBRequestType>(query, requestType);
    }

    /**
     * No total-count query is offered; this returns null.
     */
    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filters,
                                DBRequestType requestType) {
        return null;
    }
}
