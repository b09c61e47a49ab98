/*
 * Accepts only DB requests, reads the zone id from the filter pairs and logs it. The synched and
 * unsynched user labels are read from resources once, in the constructor.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.util.Log;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class UsersQueryGenerator implements IUniFilterQueryGenerator {
    private final String strSynched;
    private final String strUnsynched;

    public UsersQueryGenerator(Context parent_context) {
        super();
        this.strSynched = parent_context.getResources().getString(R.string.synched_users);
        this.strUnsynched = parent_context.getResources().getString(R.string.non_synched_users);
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> additional_filter_vals,
                                                DBRequestType request_type,
                                                int skip, int limit)
            throws URISyntaxException {

        // Non-DB request types are refused before the filters are read.
        if(request_type != DBRequestType.DB) {
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");
        }

        String zone = getZoneId(additional_filter_vals);

        Log.d("UsersQG", "Zone: " + zone);

        return null;
    }

    /**
     * Returns, as text, the first value of the first pair whose key is the ZONE_KEY constant, or
     * null when no pair has it. An empty value list in that pair throws IndexOutOfBoundsException.
     */
    private String getZoneId(List<Pair<String, List<Object>>> additional_filter_vals) {
        for(Pair<String, List<Object>> filter_val : additional_filter_vals) {
            if(filter_val.key == UsersFilter.ZONE_KEY) {
                return filter_val.value.get(0).toString();
            }
        }
        return null;
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> additional_filter_vals, DBRequestType request_type) {
        return null;
    }
}
