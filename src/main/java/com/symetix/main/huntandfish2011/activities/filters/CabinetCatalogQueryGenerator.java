/*
 * Builds a fixed SQL query for the catalog of companies the user has added, split into featured
 * and other groups, each under its own header row. The two header titles are read from string
 * resources once, in the constructor. getQuery ignores the filter, offset and limit and serves
 * only DB requests; any other type throws. getTotalQuery returns null, so this list has no count
 * query.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class CabinetCatalogQueryGenerator implements IUniFilterQueryGenerator {

    /**
     * Header titles, placed into the SQL as quoted string literals.
     */
    private final String strFeatured;
    private final String strAllCompanies;

    public CabinetCatalogQueryGenerator(Context context) {
        strFeatured = context.getResources().getString(R.string.catalogactivity_featured_companies);
        strAllCompanies = context.getResources().getString(R.string.catalogactivity_all_companies);
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter, DBRequestType type, int offset, int limit) throws URISyntaxException {
        if (type == DBRequestType.DB) {
            // All four SELECTs share one column list so that UNION can join them. Header rows have
            // _sep 0, id -1 and is_comp 0. Company rows have _sep -1 and is_comp 1, and added or
            // note is 1 when a comp_fav or comp_notes row exists; WHERE added=1 keeps only those
            // in comp_fav. myorder '1' to '4' orders the rows as featured header, featured
            // companies, all-companies header, then the rest. Within a group, sort1 is the
            // lower-cased name trimmed of spaces and double quotes, so ' "Acme" ' sorts as acme.
            // The derived table t is grouped by comp_id, giving each company one pavilion and
            // destination.
            String sql = "SELECT 0 as _sep, '' as sort1, '' as link, -1 as id, 0 as counter, '" + strFeatured + "' as name, -1 as type, '' as pav_id, -1 as dest_id, '' as icon, '1' as myorder, 0 as bolded, 0 as is_comp, 0 as added, 0 as note " +

                    "UNION SELECT -1 as _sep, trim(lower(companies.name),' \"') as sort1, companies.description as link," +
                    " companies.comp_id as id, 0 as counter, companies.name as name, 1 as type," +
                    " t.name_id as pav_id, t.dest_id as dest_id, companies.icon as icon, '2' as myorder, companies.bolded as bolded, 1 as is_comp, " +
                    "case when comp_fav.comp_id IS NULL then 0 else 1 end as added, " +
                    "case when comp_notes.comp_id IS NULL then 0 else 1 end as note " +
                    "FROM companies LEFT OUTER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
                    "LEFT OUTER JOIN comp_notes ON companies.comp_id = comp_notes.comp_id " +
                    "LEFT OUTER JOIN (SELECT  pavilions.name_id as name_id, pavilions.level as level_id," +
                    " dest_id, pav_to_comp.comp_id as comp_id FROM pavilions INNER JOIN pav_to_comp" +
                    " ON (name_id = pav_name_id AND level_id = pav_to_comp.level) GROUP BY comp_id) as t ON (companies.comp_id = t.comp_id) " +
                    "WHERE added=1 AND featured=1 " +


                    "UNION SELECT 0 as _sep, '' as sort1, '' as link, -1 as id, 0 as counter, '"+ strAllCompanies +"' as name, -1 as type, '' as pav_id, -1 as dest_id, '' as icon, '3' as myorder, 0 as bolded, 0 as is_comp, 0 as added, 0 as note " +

                    "UNION SELECT -1 as _sep, trim(lower(companies.name),' \"') as sort1, companies.description as link," +
                    " companies.comp_id as id, 0 as counter, companies.name as name, 1 as type," +
                    " t.name_id as pav_id, t.dest_id as dest_id, companies.icon as icon, '4' as myorder, companies.bolded as bolded, 1 as is_comp, " +
                    "case when comp_fav.comp_id IS NULL then 0 else 1 end as added, " +
                    "case when comp_notes.comp_id IS NULL then 0 else 1 end as note " +
                    "FROM companies LEFT OUTER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
                    "LEFT OUTER JOIN comp_notes ON companies.comp_id = comp_notes.comp_id " +
                    "LEFT OUTER JOIN (SELECT  pavilions.name_id as name_id, pavilions.level as level_id," +
                    " dest_id, pav_to_comp.comp_id as comp_id FROM pavilions INNER JOIN pav_to_comp" +
                    " ON (name_id = pav_name_id AND level_id = pav_to_comp.level) GROUP BY comp_id) as t ON (companies.comp_id = t.comp_id) " +
                    "WHERE added=1 AND featured=0 " +

                    "ORDER BY myorder,sort1 COLLATE NOCASE";

            return new Pair<String, DBRequestType>(sql, type);
        }
        else {
            // Any type other than DB throws, with the first text as the input and the second as
            // the reason.
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");
        }
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filter, DBRequestType type) {
        return null;
    }
}
