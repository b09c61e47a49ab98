/*
 * Produces the SQL for the user's added events, laid out as a schedule grouped by day. The first
 * inner SELECT gives one row per added event, with its day, a time text, the theme colour, a fixed
 * icon name and the added and note flags. The second gives one header row per day. getQuery serves
 * DB requests only and ignores the filter, offset and limit; getTotalQuery counts the rows of
 * ev_fav.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class CabinetScheduleQueryGenerator implements IUniFilterQueryGenerator {

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter, DBRequestType type, int offset, int limit) throws URISyntaxException {
        // Any type other than DB throws before any SQL is built.
        if (type != DBRequestType.DB) {
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");
        }
        // Time text: a non-empty str_time is used as it is and leaves day null. Otherwise a
        // negative start gives '', a negative end gives only the start as HH:MM, and two valid
        // times give text such as '09:00 - 10:30', taken from unix seconds in UTC. now_text
        // carries a fixed label when today's date lies strictly between the start and end dates.
        // Header rows have _sep 0, id -1 and sort4 0, and GROUP BY day reduces them to one per
        // day. The outer ORDER BY sorts by sort2 then sort4, so a header comes before an event
        // that has the same sort2.
        String sql = ""
                + "SELECT * FROM ("
                + "SELECT day, _sep, id, time, title, icon, now_text, added, note, sort2, 1 as sort4, color FROM ("
                    + "SELECT case when str_time!='' then null else date(start_time,'unixepoch') end as day, -1 as _sep, ev_dates.ev_id as id, "
                    + "case when str_time!='' then str_time "
                    + "when start_time<0 then '' when end_time<0 then strftime('%H:%M',start_time, 'unixepoch') else strftime('%H:%M',start_time, 'unixepoch')||' - '|| strftime('%H:%M',end_time, 'unixepoch') end as time, title, 'fa-clock-o' as icon, start_time||''as sort2, end_time||''as sort3, "
                    + "case when (date() > date(start_time,'unixepoch') and date() < date(end_time,'unixepoch') )!=1 then null else 'сейчас' end as now_text, "
                    + "case when ev_fav.ev_id IS NULL then 0 else 1 end as added, "
                    + "ev_themes.color as color, "
                    + "case when ev_fav.ev_id IS NULL then 0 else 1 end as added, "
                    + "case when ev_notes.ev_id IS NULL then 0 else 1 end as note "
                    + "FROM ev_dates OUTER LEFT JOIN ev_fav ON ev_dates.ev_id = ev_fav.ev_id "
                    + "OUTER LEFT JOIN ev_notes ON ev_dates.ev_id = ev_notes.ev_id "
                    + "OUTER LEFT JOIN theme_to_ev ON ev_dates.ev_id = theme_to_ev.ev_id "
                    + "OUTER LEFT JOIN ev_themes ON ev_themes.th_id = theme_to_ev.th_id "
                    + "WHERE added=1 "
                    + "ORDER BY day, sort2) "
                + "UNION "
                + "SELECT day, 0 as _sep, -1 as id, '' as time, '' as title, '' as icon, null as now_text, 1 as added, 0 as note, sort2, 0 as sort4, -1 as color FROM (SELECT case when str_time!='' then null else date(start_time,'unixepoch') end as day, start_time||''as sort2, end_time||''as sort3, "
                + "case when ev_fav.ev_id IS NULL then 0 else 1 end as added "
                + "FROM ev_dates OUTER LEFT JOIN ev_fav ON ev_dates.ev_id = ev_fav.ev_id "
                + "WHERE added=1 "
                + "ORDER BY day ASC, sort2 DESC) GROUP BY day) "
                + "ORDER BY sort2, sort4";
        return new Pair<String, DBRequestType>(sql, type);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filter, DBRequestType type) {
        // Counts every ev_fav row, whatever the schedule query itself returns.
        return "SELECT COUNT(*) FROM (SELECT ev_id FROM ev_fav)";
    }
}
