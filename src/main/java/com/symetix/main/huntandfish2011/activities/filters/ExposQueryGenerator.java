/*
 * Builds the REST URL for one organizer's expo list, and accepts only REST requests. The organizer
 * comes from the ExposFilter pair and the language from DataSettings.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class ExposQueryGenerator implements IUniFilterQueryGenerator {

    /**
     * Read once, when the generator is built.
     */
    private final String strHost = DataSettings.getSecureHost();

    /**
     * The context is not kept.
     */
    public ExposQueryGenerator(Context ctx) {
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filters, DBRequestType requestType, int from_number, int limit_number)
            throws URISyntaxException {

        if (requestType != DBRequestType.REST)
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");

        String org = getOrg(filters);

        // With org "12" and language "en" this yields host + "expos/rest/orgexpolist/12/en"; a
        // missing org appears as "null".
        String query = strHost + "expos/rest/orgexpolist/" + org + "/" + DataSettings.getSelectedLanguage();
        Log.d("MY", query);

        return new Pair<String, DBRequestType>(query, requestType);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filters,
                                DBRequestType requestType) {
        return null;
    }

    /**
     * Returns the first value of the first pair keyed "organizer". The == test matches
     * ExposFilter's ORG_KEY because string literals are interned. An empty value list throws.
     */
    private String getOrg(List<Pair<String, List<Object>>> filtersFormatted) {
        for (Pair<String, List<Object>> p : filtersFormatted) {
            Log.d("MY", "ORG FILTER KEY: " + p.key);
            if (p.key == "organizer")
                return p.value.get(0).toString();
        }

        return null;
    }
}
