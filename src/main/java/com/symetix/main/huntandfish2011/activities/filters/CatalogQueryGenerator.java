/*
 * Builds the SQLite query for the company catalog list, and accepts only DB requests. getQuery
 * reads the filter pairs through getCatWhere, getVenuedWhere and the new-mark check, then pastes
 * their fragments into one UNION of four selects: a featured header row, the featured companies,
 * an all-companies header row and the remaining companies. The two header labels are loaded from
 * string resources at construction, and is_comp fixes the is_comp column for every company row.
 * The finished query is logged in pieces and returned with the request type unchanged.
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

public class CatalogQueryGenerator implements IUniFilterQueryGenerator{

    /**
     * Used as the name of the two section header rows, whose ids are -1 and -2.
     */
    private final String strFeatured, strAllCompanies;

    /**
     * Written as a literal 1 or 0 into the is_comp column of each company row; the one-argument
     * constructor sets it to true.
     */
    private final boolean is_comp;

    public CatalogQueryGenerator(Context ctx) {
        strFeatured = ctx.getResources().getString(R.string.catalogactivity_featured_companies);
        strAllCompanies = ctx.getResources().getString(R.string.catalogactivity_all_companies);

        is_comp = true;
    }

    public CatalogQueryGenerator(Context ctx, boolean is_comp) {
        strFeatured = ctx.getResources().getString(R.string.catalogactivity_featured_companies);
        strAllCompanies = ctx.getResources().getString(R.string.catalogactivity_all_companies);

        this.is_comp = is_comp;
    }

    /**
     * Joins every Long value of every pair into "key=value" terms separated by OR, skipping values
     * that are not Long. For [("k", [3L, 7L])] it returns "WHERE k=3 OR k=7"; with no Long values
     * it returns an empty string.
     */
    private String getWhere(List<Pair<String,List<Object>>> filters) {
        String where = "";
        for ( int i = 0, count = filters.size(); i < count; i++ ) {
            Pair<String,List<Object>> p = filters.get(i);
            for( int j = 0, count_j = p.value.size(); j < count_j; j++ ) {
                Object value = p.value.get(j);
                if(value instanceof Long) {
                    Long category = (Long)value; //all filters' values are category's ids, i.e. of type long
                    if(category != null) {
                        if(where.length() != 0)
                            where += " OR ";
                        where += p.key + "=" + category;
                    }
                }
            }
        }
        if(where.length() > 0)
            where = "WHERE " + where;
        return where;
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String,List<Object>>> filters, DBRequestType requestType,
                                                int from_number, int limit_number) throws URISyntaxException {
        // Any request type other than DB is refused with a URISyntaxException.
        if (requestType != DBRequestType.DB) {
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");
        }

        // getCatWhere returns null when no cat_id values are set. catIdWhere then stays empty, so
        // neither half is filtered by category.
        String where = getCatWhere(filters),
                catIdWhere = "";
        // With category values 3 and 7 this becomes "AND companies.comp_id IN (SELECT comp_id FROM
        // cat_to_comp WHERE  key = 3 OR key = 7)", so a company passes if it is linked to any
        // chosen category.
        if (where != null) {
            catIdWhere = String.format("AND companies.comp_id IN (SELECT comp_id FROM cat_to_comp %s)", where);
        }

        // Either "" or " AND dest_id NOT NULL ". Like catIdWhere, it is appended after the featured
        // condition in both halves.
        String venued = getVenuedWhere(filters);

        Log.d("MY", "catIdWhere: " + catIdWhere);
        // Becomes ", 1" or ", 0". It is placed directly after the is_new expression, so the column
        // list reads "... as is_new, 1 as is_comp".
        String strIsCompUnion = ", ";
        if(!is_comp)  { strIsCompUnion += "0"; } else { strIsCompUnion += "1"; }

        // the new mark column is only taken from the table when the new-mark filter is on
        String strIsnewmark = "0 as is_new";
        // Only the first value of the HAS_NEW pair counts, and only a Boolean true switches it on.
        // The key is matched with ==, so the pair must hold the same String instance as the
        // constant.
        for (Pair<String,List<Object>> p : filters)
            if (p.key == CatalogFilter.HAS_NEW && p.value.size() > 0) {
                if (p.value.get(0) instanceof Boolean && (Boolean)p.value.get(0)) strIsnewmark = "companies.isnewmark as is_new";
        }
        // The header rows are selected unconditionally, so both headers appear even when no
        // company matches. Values '1' to '4' in myorder keep each header above its own companies,
        // and sort1 orders companies by lowercased name with ' "+-({[' trimmed from both ends. A
        // company linked to several pavilions yields one row per pavilion from the join with t;
        // GROUP BY id folds these into one row, and GROUP_CONCAT lists their pav_id values. _sep
        // is 0 for headers and -1 for companies. added and note are 1 when a comp_fav or
        // comp_notes row exists. The join with s only supplies an empty search_snippet.
        String query = "SELECT _sep, sort1, link, id, counter, name, type, search_snippet, GROUP_CONCAT(pav_id, ', ') as pav_id, dest_id, icon, myorder, bolded, is_new, is_comp, added, note FROM " +
                "(SELECT 0 as _sep, '' as sort1, '' as link, -1 as id, 0 as counter, '"+strFeatured+"' as name, -1 as type, '' as search_snippet, '' as pav_id, -1 as dest_id, '' as icon, '1' as myorder, 0 as bolded, 0 as is_new, 0 as is_comp, 0 as added, 0 as note " +
                "UNION SELECT -1 as _sep, trim(lower(companies.name),' \"+-({[') as sort1, companies.description as link, companies.comp_id as id, 0 as counter, companies.name as name, 1 as type, s.search as search_snippet, t.name_id as pav_id, t.dest_id as dest_id, companies.icon as icon, '2' as myorder, " +
                "companies.bolded as bolded, " + strIsnewmark + strIsCompUnion + " as is_comp, case when comp_fav.comp_id IS NULL then 0 else 1 end as added, " +
                "case when comp_notes.comp_id IS NULL then 0 else 1 end as note " +
                "FROM companies " +
                "LEFT OUTER JOIN (SELECT '' as search) as s " +
                "LEFT OUTER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
                "LEFT OUTER JOIN comp_notes ON companies.comp_id = comp_notes.comp_id " +
                "LEFT OUTER JOIN (SELECT  pavilions.name_id as name_id, pavilions.level as level_id, dest_id, pav_to_comp.comp_id as comp_id FROM pavilions INNER JOIN pav_to_comp ON (name_id = pav_name_id AND level_id = pav_to_comp.level)) as t " +
                "ON (companies.comp_id = t.comp_id) " +
                "WHERE featured=1 "+catIdWhere+" "+venued+" " +
                "UNION " +
                "SELECT 0 as _sep, '' as sort1, '' as link, -2 as id, 0 as counter, '" + strAllCompanies + "' as name, -1 as type, '' as search_snippet, '' as pav_id, -1 as dest_id, '' as icon, '3' as myorder, 0 as bolded, 0 as is_new, 0 as is_comp, 0 as added, 0 as note " +
                "UNION SELECT -1 as _sep, trim(lower(companies.name),' \"+-({[') as sort1, companies.description as link, companies.comp_id as id, 0 as counter, companies.name as name, 1 as type, s.search as search_snippet, t.name_id as pav_id, t.dest_id as dest_id, companies.icon as icon, '4' as myorder, companies.bolded as bolded, " +
                strIsnewmark + strIsCompUnion + " as is_comp, case when comp_fav.comp_id IS NULL then 0 else 1 end as added, case when comp_notes.comp_id IS NULL then 0 else 1 end as note " +
                "FROM companies " +
                "LEFT OUTER JOIN (SELECT '' as search) as s " +
                "LEFT OUTER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
                "LEFT OUTER JOIN comp_notes ON companies.comp_id = comp_notes.comp_id " +
                "LEFT OUTER JOIN (SELECT pavilions.name_id as name_id, pavilions.level as level_id, dest_id, pav_to_comp.comp_id as comp_id FROM pavilions INNER JOIN pav_to_comp ON (name_id = pav_name_id AND level_id = pav_to_comp.level)) as t " +
                "ON (companies.comp_id = t.comp_id) " +
                "WHERE featured=0 "+catIdWhere+" "+venued+") " +
                "GROUP BY id " +
                "ORDER BY myorder,sort1 COLLATE NOCASE";


        // log the query in chunks so it is not truncated
        int start = 0;
        int step = 500;
        int size = query.length();
        // For a 1200-character query this logs characters 0–500, 500–1000 and 1000–1200.
        while(start < size) {
            Log.d("CAT FILTER", query.substring(start, Math.min(size, start + step)));
            start += step;
        }

        return new Pair<String,DBRequestType>(query, requestType);
    }

    /**
     * No total-count query is offered; this returns null.
     */
    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filters,
                                DBRequestType requestType) {
        return null;
    }


    /**
     * Returns the first value of the first "parent" pair as a string, or null when no such pair
     * has values.
     */
    private String getCatId(List<Pair<String,List<Object>>> filtersFormatted) {
        String id = null;
        for(Pair<String,List<Object>> p : filtersFormatted)
            if(p.key == "parent" && p.value.size() > 0) {
                id = p.value.get(0).toString();
                break;
            }
        return id;
    }

    /**
     * Builds "WHERE  key = v1 OR key = v2" from every value of the CATEGORY_KEY pairs, or returns
     * null when there are none. Tracing values 3 and 7: the first pass gives " key = 3"; the
     * second pass first appends " OR" and then " key = 7".
     */
    private String getCatWhere(List<Pair<String,List<Object>>> filtersFormatted) {
        String filters = "";

        for(Pair<String, List<Object>> p : filtersFormatted)
            if(p.key == CatalogFilter.CATEGORY_KEY)
                for(Object o : p.value) {
                    if(!filters.isEmpty()) {
                        filters = String.format("%s OR", filters);
                    }
                    filters = String.format("%s %s = %s", filters, p.key, o.toString());
                }


        if(!filters.isEmpty()) {
            return String.format("WHERE %s", filters);
        }
        return null;

    }

    /**
     * Returns " AND dest_id NOT NULL " when the first ONLY_VENUED value is Boolean true, which
     * keeps only rows whose joined pavilion has a dest_id. Otherwise it returns an empty string.
     */
    private String getVenuedWhere(List<Pair<String,List<Object>>> filtersFormatted) {

        String filters = "";

        for (Pair<String, List<Object>> p : filtersFormatted)
            if (p.key == CatalogFilter.ONLY_VENUED && p.value.size() > 0) {
                if (p.value.get(0) instanceof Boolean && (Boolean) p.value.get(0) == true) {
                        filters = " AND dest_id NOT NULL ";
                        return filters;
                }
            }

        return "";
    }
}
