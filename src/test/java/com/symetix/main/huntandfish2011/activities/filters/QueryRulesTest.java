/*
 * Checks the SQL that the catalogue and schedule query builders produce against the location's
 * database, how the profile stores favourites and notes, and how detail links are split into
 * parameters. The two helpers build a single-key filter list and flatten one column of a query's
 * rows into a pipe-joined string, so a whole result order can be compared in one assertion. The
 * first two tests open the location before any query or profile call, while the link parsing test
 * needs no location.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.symetix.main.MyWebViewClient;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class QueryRulesTest extends Screens {

    /**
     * Builds a filter list holding one key with its values; the values are copied into a new
     * ArrayList, so the list handed on can be resized, unlike the fixed-size view from
     * Arrays.asList.
     */
    private static List<Pair<String, List<Object>>> filter(String key, Object... values) {
        List<Pair<String, List<Object>>> f = new ArrayList<>();
        f.add(new Pair<>(key, new ArrayList<>(Arrays.asList(values))));
        return f;
    }

    /**
     * Runs the SQL on the profile database helper and joins the given column of every row with
     * "|", with no separator before the first value; e.g. rows A, B, C give "A|B|C", and no rows
     * give an empty string.
     */
    private static String rows(String sql, int column) {
        Cursor c = Profile.myDbHelper.select(sql);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(b.length() > 0 ? "|" : "").append(c.getString(column));
        // The cursor is closed once read.
        c.close();
        return b.toString();
    }

    @Test
    public void catalogAndScheduleQueriesFilterGroupAndSeparate() throws Exception {
        openLocation();
        CatalogQueryGenerator catalog = new CatalogQueryGenerator(launcher.get());
        // Two category ids are OR-ed inside one subquery over cat_to_comp; -1, -1 returns every
        // row, unlike the paged 1, 1 call further down.
        String byCategory = catalog.getQuery(filter("cat_id", 2L, 3L), DBRequestType.DB, -1, -1).key;
        assertTrue(byCategory.contains("(SELECT comp_id FROM cat_to_comp WHERE  cat_id = 2 OR cat_id = 3)"));
        // Column 5 holds row labels: the two separator rows sit between company rows, so featured
        // companies come first and the others follow under the second heading.
        assertEquals("Featured companies|Alpha Rods|Beta Boats|All companies|Delta Decoys|Gamma Optics", rows(byCategory, 5));
        // With category 3 alone no featured company is left, yet both separator rows are still
        // returned.
        assertEquals("Featured companies|All companies|Delta Decoys|Gamma Optics", rows(catalog.getQuery(filter("cat_id", 3L), DBRequestType.DB, -1, -1).key, 5));
        // The venued flag adds a condition that keeps only rows with a destination id.
        assertTrue(catalog.getQuery(filter("venued", true), DBRequestType.DB, -1, -1).key.contains("AND dest_id NOT NULL"));

        List<Pair<String, List<Object>>> day = filter("day_filter", "03.11.2027");
        String schedule = new ScheduleQueryGenerator().getQuery(day, DBRequestType.DB, -1, -1).key;
        // Column 1 tells heading rows (0) from event rows (-1); the three headings stay in place
        // even where no event follows them, as the second and third headings show.
        assertEquals("0|-1|0|0|-1", rows(schedule, 1));
        assertEquals("Утром|Hunting dogs show|Днем|Вечером|Closing talk", rows(schedule, 4));
        // Heading rows hold -1 where event rows hold their time range.
        assertEquals("-1|11:00 - 12:00|-1|-1|18:00 - 19:00", rows(schedule, 3));
        // Column 12 is compared after two raw values are swapped for their expected counterparts,
        // so the check passes whichever of the two forms the database returns; heading rows hold
        // -1 here too.
        assertEquals("-1|-16744448|-1|-1|-65536", rows(schedule, 12).replace("32768", "-16744448").replace("16711680", "-65536"));
        // a page of the schedule: skip one event, take one
        ScheduleQueryGenerator paged = new ScheduleQueryGenerator();
        String all = rows(paged.getQuery(new ArrayList<>(), DBRequestType.DB, -1, -1).key, 4);
        String one = rows(paged.getQuery(new ArrayList<>(), DBRequestType.DB, 1, 1).key, 4);
        // One row, with no separator, that also appears in the full list shows the paged query
        // returns a single row from the same set.
        assertTrue(!one.isEmpty() && !one.contains("|") && all.contains(one));
    }

    @Test
    public void favouritesAndNotesAreWrittenToBothDatabases() {
        openLocation();
        Profile.addToFavorites(300, FavoriteType.EVENT);
        Profile.addToFavorites(300, FavoriteType.EVENT);
        // Adding the same event twice leaves one row in each database, so a duplicate add is not
        // stored again.
        assertEquals(1, Profile.myDbHelper.select("SELECT ev_id FROM ev_fav").getCount());
        assertEquals(1, BarcodeDatabaseHelper.dbHelper.select("SELECT ev_id FROM ev_fav").getCount());
        Profile.removeFromFavorites(300, FavoriteType.EVENT);
        assertFalse(Profile.isFavorite(300, FavoriteType.EVENT));
        // Removal clears both the profile check and the copy in the local database.
        assertEquals(0, BarcodeDatabaseHelper.dbHelper.select("SELECT ev_id FROM ev_fav").getCount());

        Profile.addToNotes(1, FavoriteType.SPEAKER, "Ivan's talk");
        Profile.addToNotes(1, FavoriteType.SPEAKER, "Ivan's second talk");
        // A second note for the same speaker replaces the first rather than adding another.
        assertEquals("Ivan's second talk", Profile.getNote(1, FavoriteType.SPEAKER));
        // The local database holds the latest note as well.
        Cursor locals = BarcodeDatabaseHelper.dbHelper.select("SELECT note FROM sp_notes WHERE sp_id = 1");
        assertTrue(locals.moveToFirst());
        assertEquals("Ivan's second talk", locals.getString(0));
        // A note of only spaces counts as empty: it deletes the note, so getNote returns null and
        // no note rows are left in the local table.
        Profile.addToNotes(1, FavoriteType.SPEAKER, "  ");
        assertNull(Profile.getNote(1, FavoriteType.SPEAKER));
        assertEquals(0, BarcodeDatabaseHelper.dbHelper.select("SELECT note FROM sp_notes").getCount());
    }

    @Test
    public void detailLinksParseTheirParameters() {
        Map<String, String> args = MyWebViewClient.getQueryParams("go_to_details?id=301&type=event&empty=&odd=a=b");
        assertEquals("301", args.get("id"));
        assertEquals("event", args.get("type"));
        // Parameters with an empty value (empty=) or a second "=" in the value (odd=a=b) are
        // dropped, which leaves only id and type.
        assertEquals(2, args.size());
        // A link with no "?" gives an empty map rather than null.
        assertTrue(MyWebViewClient.getQueryParams("go_to_details").isEmpty());
    }
}
