/*
 * Gives the SQL for the speakers the user has added, with trimmed name and regaliums, the icon and
 * a note flag, sorted by trimmed name. The filter, offset and limit are not used. Whatever request
 * type comes in is returned with the SQL. getTotalQuery returns null.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class CabinetSpeakersQueryGenerator implements IUniFilterQueryGenerator {

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter, DBRequestType type, int offset, int limit) throws URISyntaxException {

        String sql = ""
                + "SELECT " +
                "speakers.sp_id as id, TRIM(name) as name, TRIM(regaliums) as regaliums, icon, " +
                "case when sp_fav.sp_id IS NULL then 0 else 1 end as added, " +
                "case when sp_notes.sp_id IS NULL then 0 else 1 end as note " +
                "FROM speakers " +
                "LEFT JOIN sp_fav ON sp_fav.sp_id = speakers.sp_id " +
                "LEFT JOIN sp_notes ON sp_notes.sp_id = speakers.sp_id " +
                "WHERE added = 1 " +
                "ORDER BY TRIM(name)";
        return new Pair<String, DBRequestType>(sql, type);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filter, DBRequestType type) {
        return null;
    }
}
