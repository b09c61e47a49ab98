/*
 * Returns one fixed query that lists every speaker, ordered by trimmed name. added and note are 1
 * when a favourite or note row exists for that speaker. Filters, paging and request type are
 * passed over, and no total query is given.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class SpeakersQueryGenerator implements IUniFilterQueryGenerator {
    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> additional_filter_vals,
                                                DBRequestType request_type,
                                                int skip, int limit)
            throws URISyntaxException {

        // Name and regaliums are trimmed on output, and name is trimmed again in ORDER BY, so
        // leading spaces do not move a speaker in the list.
        String query = "SELECT speakers.sp_id as id, TRIM(name) as name, TRIM(regaliums) as regaliums, icon, " +
                "case when sp_fav.sp_id IS NULL then 0 else 1 end as added, " +
                "case when sp_notes.sp_id IS NULL then 0 else 1 end as note " +
                "FROM speakers " +
                "LEFT JOIN sp_fav ON sp_fav.sp_id = speakers.sp_id " +
                "LEFT JOIN sp_notes ON sp_notes.sp_id = speakers.sp_id " +
                "ORDER BY TRIM(name)";
        return new Pair<String, DBRequestType>(query, request_type);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> additional_filter_vals, DBRequestType request_type) {
        return null;
    }
}
