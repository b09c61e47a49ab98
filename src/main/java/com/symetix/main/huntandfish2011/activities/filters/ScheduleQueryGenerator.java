/*
 * Builds the SQLite query behind the event schedule list from key/value filter pairs and refuses
 * any request type other than DB. getQuery turns the pairs into a WHERE clause through getWhere,
 * pages the joined event rows, then folds them into one row per event. When a "day_filter" pair
 * holds a date string, getDayFilter picks it out and getQuery unions three labelled separator rows
 * for morning, afternoon and evening of that day. getTotalQuery supplies no count query.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleQueryGenerator implements IUniFilterQueryGenerator {
    /**
     * Each pair becomes one parenthesised group of key=value tests joined by OR, and groups are
     * joined by AND. Null values are skipped, and a pair with no other values adds nothing.
     * Strings are quoted with single quotes doubled; other objects go in through toString.
     * Example: [("a", [1, "x'y"]), ("b", [null])] gives "WHERE  ( a=1 OR a='x''y' ) ". When
     * nothing remains it returns "", so the query gets no WHERE.
     */
    private String getWhere(List<Pair<String, List<Object>>> additional_filter_vals) {
        String ret = "";
        for(int i = 0; i < additional_filter_vals.size(); i++) {
            String cur = "";
            for(int j = 0; j < additional_filter_vals.get(i).value.size(); j++) {
                Object o = additional_filter_vals.get(i).value.get(j);
                if(o == null) {
                    continue;
                }
                if(cur.length()!=0) {
                    cur += " OR ";
                }
                if(o instanceof String) {
                    cur += additional_filter_vals.get(i).key + "='" + o.toString().replace("'", "''") + "'";
                } else {
                    cur += additional_filter_vals.get(i).key + "=" + o;
                }
            }
            if(cur.length() == 0) {
                continue;
            }
            if(ret.length() != 0) {
                ret += " AND ";
            }
            ret += " ( " + cur + " ) ";
        }
        if(ret.length() > 0) {
            ret = "WHERE " + ret;
        }
        Log.d("SCHEDULE", ret);
        return ret;
    }

    /**
     * Scans pairs in order and stops after the first "day_filter" pair that holds a String; inside
     * that pair the last String value wins. Null and non-String values are ignored, and null is
     * returned when no such value exists.
     */
    private String getDayFilter(List<Pair<String, List<Object>>> additional_filter_vals) {
        String retval = null;
        for(int i = 0; i < additional_filter_vals.size(); i++) {
            for(int j = 0; j < additional_filter_vals.get(i).value.size(); j++) {
                Object o = additional_filter_vals.get(i).value.get(j);
                if(additional_filter_vals.get(i).key.equals("day_filter")) {
                    if(o != null) {
                        if (o instanceof String) {
                            retval = o.toString();
                        }
                    }
                }
            }

            if(retval != null) {
                break;
            }
        }
        return retval;
    }

    // Составить запрос на получение событий
    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> additional_filter_vals,
                                                DBRequestType request_type,
                                                int skip, int limit)
            throws URISyntaxException{

        if(request_type == DBRequestType.DB) {
            // Составить строку запроса
            String where = getWhere(additional_filter_vals);
            String day_filter = getDayFilter(additional_filter_vals);
            Log.d("MY", "SCHEDULE WHERE: " + where);
            // The inner select joins each event date to favourites, notes, themes and pavilions.
            // Day is null when a free-text str_time exists. Time is str_time, or empty for a
            // negative start, or "HH:MM" for a negative end, or else "HH:MM - HH:MM". The now
            // label appears only when today lies strictly between the start and end dates. The
            // outer GROUP_CONCAT joins an event's pavilion names with ", " as GROUP BY id merges
            // its rows.
            String query = "SELECT day, _sep, id, time, title, icon, iconloc, sort2, sort3, now_text, added, note, color, GROUP_CONCAT(pav_id, ', ') as pav_id FROM " +
                    "(SELECT case when str_time!='' then null else date(start_time,'unixepoch') end as day, -1 as _sep, ev_dates.ev_id as id, case when str_time!='' then str_time when " +
                    "start_time<0 then '' when end_time<0 then strftime('%H:%M',start_time, 'unixepoch') else strftime('%H:%M',start_time, 'unixepoch')||' - '|| strftime('%H:%M',end_time, 'unixepoch') " +
                    "end as time, title, 'fa-clock-o' as icon, 'fa-map-marker' as iconloc, start_time||''as sort2, end_time||''as sort3, " +
                    "case when (date() > date(start_time,'unixepoch') and date() < date(end_time,'unixepoch') )!=1 then null else 'сейчас' end as now_text, " +
                    "case when ev_fav.ev_id IS NULL then 0 else 1 end as added, " +
                    "case when ev_notes.ev_id IS NULL then 0 else 1 end as note, " +
                    "ev_themes.color as color, " +
                    "t.name_id as pav_id " +
                    "FROM ev_dates " +
                    "OUTER LEFT JOIN ev_fav ON ev_dates.ev_id = ev_fav.ev_id "+
                    "OUTER LEFT JOIN ev_notes ON ev_dates.ev_id = ev_notes.ev_id " +
                    "OUTER LEFT JOIN theme_to_ev ON theme_to_ev.ev_id = ev_dates.ev_id " +
                    "OUTER LEFT JOIN ev_themes ON theme_to_ev.th_id = ev_themes.th_id " +
                    "LEFT OUTER JOIN " +
                    "(SELECT  pavilions.name_id as name_id, pavilions.level as level_id, dest_id, pav_to_ev.ev_id as ev_id FROM pavilions " +
                    "INNER JOIN pav_to_ev ON (name_id = pav_name_id AND level_id = pav_to_ev.level)) as t "+
                    "ON (ev_dates.ev_id = t.ev_id)" +
                    " " + where + " ";
            // A positive limit with a negative skip starts from 0, so the limit is still added.
            // With a negative skip and no positive limit, neither clause is added. Without a
            // positive limit, LIMIT -1 lets the OFFSET stand alone.
            if(limit > 0 && skip < 0) {
                skip = 0;
            }
            String page = "";
            if(skip > -1) {
                page = "LIMIT " + (limit > 0 ? limit : -1) + " OFFSET " + skip + " ";
            }
            // Paging sits inside the inner select, so LIMIT and OFFSET count joined rows before
            // GROUP BY id merges them. For example, skip 20 with limit 10 gives "LIMIT 10 OFFSET
            // 20", and skip 5 with limit 0 gives "LIMIT -1 OFFSET 5".
            query += "ORDER BY day, sort2 " + page + ") GROUP BY id";

            Log.d("EVENT", "EVENT DAY FILTER: " + day_filter);
            if(day_filter != null) {
                // The day string is month.day.two-digit-year read as UTC midnight, so seconds is
                // that midnight in Unix time; "03.15.11" gives 1300147200.
                DateFormat format = new SimpleDateFormat("MM.dd.yy");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date date = null;
                try {
                    date = format.parse(day_filter);
                    long seconds = date.getTime()/1000;
                    Log.d("DATE", "" + (date.getTime() / 1000 +5*3600+30*60));

                    String morning = "Утром";
                    String day = "Днем";
                    String evening = "Вечером";

                    // A separator row fills the 14 result columns with _sep 0, the day's date and
                    // a sort2 text of midnight plus an offset, so ORDER BY day, sort2 slots it
                    // among that day's events. The offsets are 19800 s (5h30m), 43200 s and 61200
                    // s, giving 1300167000, 1300190400 and 1300208400 for "03.15.11". Selecting
                    // from ev_dates yields one copy per row there, and UNION drops the copies.
                    query += " UNION SELECT date("+seconds+",'unixepoch'), 0 as _sep,'-1', '-1', '" + morning + "', '-1', '-1','"
                            + (seconds + 5 * 3600 + 30 * 60) + "', '', '', 0, 0, -1, '' FROM ev_dates "
                            + "ORDER BY day, sort2";

                    // Wrapping the query so far in SELECT * FROM (...) lets another UNION and
                    // ORDER BY follow the previous ORDER BY.
                    query = "SELECT * FROM (" + query + ") UNION SELECT date("+seconds+",'unixepoch'), 0 as _sep,'-1', '-1', '" + day + "', '-1','-1','"
                            + (seconds + 12 * 3600) + "', '', '', 0, 0, -1, '' FROM ev_dates "
                            + "ORDER BY day, sort2";

                    query = "SELECT * FROM (" + query + ") UNION SELECT date("+seconds+",'unixepoch'), 0 as _sep,'-1', '-1', '" + evening + "', '-1','-1','"
                            + (seconds + 17 * 3600) + "', '', '', 0, 0, -1, '' FROM ev_dates "
                            + "ORDER BY day, sort2";

                } catch (ParseException e) {
                    // A day string that does not parse leaves the query without separator rows;
                    // only the stack trace is printed.
                    e.printStackTrace();
                }
            }

            return new Pair<String, DBRequestType>(query, request_type);
        }
        // Any request type other than DB ends here with a URISyntaxException.
        throw new URISyntaxException("cannot process rest requests", "incorrect request type");
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> additional_filter_vals,
                                DBRequestType request_type) {
        return null;
    }
}
