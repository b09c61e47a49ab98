/*
 * Builds SQLite queries for a search list that shows companies and events, each section led by a
 * header row whose title comes from string resources. getFilterString takes the search text from
 * the filter pairs. Empty or absent text lists every company and event, while other text runs a
 * full-text MATCH prefix search with snippet excerpts. getQuery accepts only DB requests and
 * ignores skip and limit. getTotalQuery wraps the same union in SELECT COUNT(*), so its count
 * includes the header rows.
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

public class SearchQueryGenerator implements IUniFilterQueryGenerator {
    /**
     * Header titles are read once in the constructor and spliced into the SQL as quoted literals.
     */
    private final String strCompanies;
    private final String strEvents;

    public SearchQueryGenerator(Context parent_context) {
        super();
        this.strCompanies = parent_context.getResources().getString(R.string.searchactivity_companies);
        this.strEvents = parent_context.getResources().getString(R.string.searchactivity_events);
    }

    /**
     * Returns the first String value found across all pairs in order, whatever their key. Null and
     * non-String values are skipped, and null comes back when there is none.
     */
    private String getFilterString(List<Pair<String, List<Object>>> additional_filter_vals) {
        for(int i = 0; i < additional_filter_vals.size(); i++) {
            Log.d("SEARCH", "Getting filter string: " + additional_filter_vals.get(i).key + " "+ additional_filter_vals.get(i).value.size());
            for(int j = 0; j < additional_filter_vals.get(i).value.size(); j++) {
                Object o = additional_filter_vals.get(i).value.get(j);
                Log.d("SEARCH", "Getting filter string: " + o);
                if(o instanceof String) {
                    return o.toString();
                }
            }
        }

        return null;
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> additional_filter_vals,
                                                DBRequestType request_type,
                                                int skip, int limit)
            throws URISyntaxException {

        String str;
        if(request_type == DBRequestType.DB) {
            String filter_str = this.getFilterString(additional_filter_vals);
            Log.d("SEARCH", "FILTER STRING: " + filter_str);

            // Empty or missing text takes the listing branch. Any other text is upper-cased,
            // stripped of double quotes and parentheses and matched as a prefix, so "o'neil (ltd)"
            // is searched as O'NEIL LTD*.
            if(filter_str == null || filter_str.equals("")) {
                // _sep is 0 for the two header rows and -1 for data rows. myorder '1' holds the
                // companies header and the companies, '2' holds the events header and '3' holds
                // the events. The header's empty sort1 sorts before any lowercased title within
                // '1'. The CASE keeps a row's own type only when ct is '4', empty or '-1'; any
                // other ct reports type '2'.
                str =   "SELECT " +
                        "_sep, sort1, myorder, " +
                        "CASE " +
                            "WHEN ct ='4' OR ct='' OR ct='-1' THEN type " +
                            "ELSE '2' END as type, " +
                        "search, id, title, speakers, organizers, ct " +
                        "FROM(" +
                            // Компании
                            "SELECT " +
                                "0 as _sep, '' as sort1, '1' as myorder, '0' as type,-1 as ct,-1 as id," +
                                "'" + strCompanies + "' as title," +
                                "'' as search," +
                                "'-1' as speakers," +
                                "'-1' as organizers " +
                            "UNION " +
                            "SELECT " +
                                "-1 as _sep, lower(comp_search.title) as sort1, '1' as myorder, '0' as type,cat_type as ct," +
                                "comp_id as id,comp_search.title as title,comp_search.descr as search," +
                                "'-1' as speakers," +
                                "'-1' as organizers " +
                            "FROM comp_search " +

                            // События
                            "UNION " +
                            "SELECT " +
                                "0 as _sep, '' as sort1, '2' as myorder, '0' as type,-1 as ct,-1 as id," +
                                "'" + strEvents + "' as title," +
                                "'' as search," +
                                "'-1' as speakers," +
                                "'-1' as organizers " +
                            "UNION " +
                            "SELECT " +
                                "-1 as _sep, lower(event_search.title) as sort1, '3' as myorder, '1' as type,'-1' as ct," +
                                "id_ev as id,event_search.title as title,event_search.descr as search," +
                                "event_search.speakers as speakers, event_search.organizers as organizers " +
                            "FROM event_search" +
                        ")" +
                        "ORDER BY myorder,sort1 COLLATE NOCASE";
            } else {
                // кавычки экранируются для SQL-литерала
                filter_str = filter_str.toUpperCase().replace("'", "''").replaceAll("[\"()]", "");

                // sort1 is 1 when a title begins with the text (LIKE ignores ASCII case) and 0
                // otherwise. So ORDER BY myorder, sort1 DESC, sort2 puts prefix hits first, then
                // the rest by lowercased title. Headers get myorder '0' and '2' with their rows at
                // '1' and '3', so each header leads its section. A trailing * in MATCH finds rows
                // where an indexed column has a word starting with the text, and snippet() returns
                // an excerpt around the hit.
                str = "SELECT _sep, sort1, myorder, " +
                	"CASE " +
                            "WHEN ct ='4' OR ct='' OR ct='-1' THEN type " +
                            "ELSE '2' END as type, " +
                            "id, title, search, "+
                        "speakers, organizers, ct, sort1, sort2, myorder " +
                        "FROM(" +

                            // Компании
                            "SELECT "+
                                "0 as _sep, " +
                                "'' as sort1, '' as sort2, '0' as myorder, '0' as type,-1 as ct,-1 as id," +
                                "'" + strCompanies + "' as title," +
                                "'' as search, " +
                                "'-1' as speakers," +
                                "'-1' as organizers " +
                            "UNION " +
                            "SELECT " +
                                "-1 as _sep, " +
                                "comp_search.title LIKE '" + filter_str + "%' as sort1, " +
                                "lower(comp_search.title) as sort2, " +
                                "'1' as myorder, " +
                                "'0' as type," +
                                "cat_type as ct," +
                                "comp_id as id, " +
                                "comp_search.title as title, " +
                                "snippet(comp_search) as search," +
                                "'-1' as speakers," +
                                "'-1' as organizers " +
                            "FROM comp_search " +
                            "WHERE comp_search MATCH '" + filter_str + "*' " +

                            // События
                            "UNION " +
                            "SELECT "+
                                "0 as _sep, " +
                                "'' as sort1,  '' as sort2, '2' as myorder, '0' as type,-1 as ct,-1 as id," +
                                "'" + strEvents + "' as title," +
                                "'' as search, " +
                                "'-1' as speakers," +
                                "'-1' as organizers " +
                            "UNION " +
                            "SELECT " +
                                "-1 as _sep, " +
                                "event_search.title LIKE '" + filter_str + "%' as sort1, " +
                                "lower(event_search.title) as sort2, " +
                                "'3' as myorder, " +
                                "'1' as type," +
                                "'-1' as ct," +
                                "id_ev as id, " +
                                "event_search.title as title, " +
                                "snippet(event_search) as search, " +
                                "event_search.speakers as speakers, " +
                                "event_search.organizers as organizers " +
                            "FROM event_search " +
                            "WHERE event_search MATCH '" + filter_str + "*'" +
                        ") " +
                        "ORDER BY myorder ASC, sort1 DESC, sort2 ASC";
            }
        } else {
            // Non-DB requests are refused here, before any SQL is built.
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");
        }
        return new Pair<String, DBRequestType>(str, request_type);
    }

    /**
     * Counts the rows the list query would return, header rows included, so the total is the
     * matching companies and events plus the two headers. Unlike getQuery it does not check
     * request_type, and the search text is upper-cased with single quotes doubled.
     */
    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> additional_filter_vals, DBRequestType request_type) {
        String filter_str = this.getFilterString(additional_filter_vals);
        String str;

        if(filter_str == null || filter_str.equals("")) {
            str =   "SELECT COUNT(*) FROM(" +
                    // Компании
                    "SELECT " +
                        "0 as _sep, '' as sort1, '1' as myorder, '0' as type,-1 as ct,-1 as id," +
                        "'" + strCompanies + "' as title," +
                        "'' as search," +
                        "'-1' as speakers," +
                        "'-1' as organizers " +
                    "UNION " +
                    "SELECT " +
                        "-1 as _sep, lower(comp_search.title) as sort1, '1' as myorder, '0' as type,cat_type as ct," +
                        "comp_id as id,comp_search.title as title,comp_search.descr as search," +
                        "'-1' as speakers," +
                        "'-1' as organizers " +
                    "FROM comp_search " +

                    // События
                    "UNION " +
                    "SELECT " +
                        "0 as _sep, '' as sort1, '2' as myorder, '0' as type,-1 as ct,-1 as id," +
                        "'" + strEvents + "' as title," +
                        "'' as search," +
                        "'-1' as speakers," +
                        "'-1' as organizers " +
                    "UNION " +
                    "SELECT " +
                        "-1 as _sep, lower(event_search.title) as sort1, '3' as myorder, '1' as type,'-1' as ct," +
                        "id_ev as id,event_search.title as title,event_search.descr as search," +
                        "event_search.speakers as speakers, event_search.organizers as organizers " +
                    "FROM event_search" +
                ")";
        } else {
            // кавычки экранируются для SQL-литерала
            filter_str = filter_str.toUpperCase().replace("'", "''");

            // Header titles here are fixed literals rather than the resource strings; a header row
            // counts once whatever its title.
            str =   "SELECT COUNT(*) FROM(" +

                    // Компании
                    "SELECT "+
                        "0 as _sep, " +
                        "'' as sort1, '' as sort2, '0' as myorder, '0' as type,-1 as ct,-1 as id," +
                        "'Компании' as title," +
                        "'' as search, " +
                        "'-1' as speakers," +
                        "'-1' as organizers " +
                    "UNION " +
                    "SELECT " +
                        "-1 as _sep, " +
                        "comp_search.title LIKE '" + filter_str + "%' as sort1, " +
                        "lower(comp_search.title) as sort2, " +
                        "'1' as myorder, " +
                        "'0' as type," +
                        "cat_type as ct," +
                        "comp_id as id, " +
                        "comp_search.title as title, " +
                        "snippet(comp_search) as search," +
                        "'-1' as speakers," +
                        "'-1' as organizers " +
                    "FROM comp_search " +
                    "WHERE comp_search MATCH '" + filter_str + "*' " +

                    // События
                    "UNION " +
                    "SELECT "+
                        "0 as _sep, " +
                        "'' as sort1,  '' as sort2, '2' as myorder, '0' as type,-1 as ct,-1 as id," +
                        "'Программа' as title," +
                        "'' as search, " +
                        "'-1' as speakers," +
                        "'-1' as organizers " +
                    "UNION " +
                    "SELECT " +
                        "-1 as _sep, " +
                        "event_search.title LIKE '" + filter_str + "%' as sort1, " +
                        "lower(event_search.title) as sort2, " +
                        "'3' as myorder, " +
                        "'1' as type," +
                        "'-1' as ct," +
                        "id_ev as id, " +
                        "event_search.title as title, " +
                        "snippet(event_search) as search, " +
                        "event_search.speakers as speakers, " +
                        "event_search.organizers as organizers " +
                    "FROM event_search " +
                    "WHERE event_search MATCH '" + filter_str + "*'" +
                ") ";
        }

        return str;
    }
}
