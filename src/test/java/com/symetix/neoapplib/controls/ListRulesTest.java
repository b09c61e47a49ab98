/*
 * Exercises the list adapter together with the cursors and value setters behind list screens. The
 * first test feeds adapters from a filter whose self-defined cursor generator returns fixed rows,
 * then checks section filtering, which rows are enabled, and the expander row. The second checks
 * the database supporter's field test, value overrides on an SQLite cursor across a reset, and the
 * date setter's handling of empty or missing text. Both tests run on a bare Robolectric activity.
 */
package com.symetix.neoapplib.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.filters.CabinetCustomFilter;
import com.symetix.neoapplib.controls.cursor.ICustomDefinedListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.cursor.SQLiteListCursor;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.Setter;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.db.DataSetType;

import host.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The list adapter, its cursors and value setters, as the app's list screens use them. */
public class ListRulesTest extends Screens {

    /** Sections A, B and C with their items, and a total of 10 that leaves more to load. */
    static void load(ListUniAdapter adapter) throws Exception {
        // The filter gets a CUSTOM request type, so its rows come from the generator below;
        // setFilterListener makes the adapter the receiver of what applyFilters produces.
        CabinetCustomFilter filter = new CabinetCustomFilter();
        filter.setSelfDefinedCursorGenerator(new ICustomDefinedListCursorGenerator() {
            public int getTotal() { return 10; }
            public InMemListCursor getCursor() {
                List<InMemRaw> rows = new ArrayList<>();
                // Rows with 0 in _sep act as section headers, each followed by its items marked
                // -1; the test later finds the headers disabled and drawn in the separator view.
                Object[][] data = {{0, "Hall A"}, {-1, "Alpha"}, {-1, "Beta"}, {0, "Hall B"}, {-1, "Alpine"}, {0, "Hall C"}, {-1, "Gamma"}};
                for (Object[] r : data) rows.add(new InMemRaw(r));
                return new InMemListCursor(new String[]{"_sep", "title"}, rows);
            }
        });
        filter.defineQuerying(DBRequestType.CUSTOM, null);
        filter.setFilterListener(adapter);
        filter.applyFilters();
        // Seven rows plus one expander row make 8, because the reported total of 10 is more than
        // the rows delivered.
        assertTrue(Phone.waitFor(() -> adapter.getCount() == 8, 10000));
    }

    /**
     * Binds the title column to one view through the simple string setter; part names the layout
     * part the binding belongs to.
     */
    static ListUniParams titles(int part, int view) {
        return new ListUniParams(part, new String[]{"title"}, new int[]{view}, new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE});
    }

    @Test
    public void aTextFilterListsMatchingSectionsAndTheExpanderRow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        ListUniAdapter sections = new ListUniAdapter();
        // The first params entry fills item rows and the second fills header rows, as the title
        // and separator_name checks below show; R.id.description is the view the expander row
        // makes visible.
        sections.init("_sep", -1, "", "title", activity, R.layout.search_list_item, new ListUniParams[]{
                titles(R.id.search_list_item1, R.id.title), titles(R.id.search_list_item2, R.id.separator_name)}, R.id.description, false, null);
        load(sections);

        // "alp" matches Alpha and Alpine; Hall C has no match and is left out
        sections.resetStringFilter("xalp");
        // Filtered rows are 0 Hall A, 1 Alpha, 2 Hall B, 3 Alpine and 4 the expander; headers and
        // the expander are disabled and items are enabled.
        assertEquals(5, sections.getCount());
        assertEquals("Hall B", ((TextView) sections.getView(2, null, list).findViewById(R.id.separator_name)).getText());
        assertEquals("Alpine", ((TextView) sections.getView(3, null, list).findViewById(R.id.title)).getText());
        assertFalse(sections.isEnabled(2));
        assertTrue(sections.isEnabled(3));
        assertFalse(sections.isEnabled(4));
        assertEquals(View.VISIBLE, sections.getView(4, null, list).findViewById(R.id.description).getVisibility());

        // an adapter of items alone shows its expander after the rows
        ListUniAdapter items = new ListUniAdapter();
        // With no section column every row is an item, so row 0 hides separator_name and only the
        // expander at position 7, after the seven rows, shows it.
        items.init(null, -1, "", "", activity, R.layout.search_list_item, new ListUniParams[]{
                titles(R.id.search_list_item1, R.id.title)}, R.id.separator_name, false, null);
        load(items);
        assertEquals(View.GONE, items.getView(0, null, list).findViewById(R.id.separator_name).getVisibility());
        assertEquals(View.VISIBLE, items.getView(7, null, list).findViewById(R.id.separator_name).getVisibility());
    }

    @Test
    public void cursorsDatesAndFieldChecksFollowTheirRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The database file lives in the activity's files directory, under a name only this test
        // uses.
        DataBaseSupporter db = new DataBaseSupporter(activity, activity.getFilesDir() + "/", "rules.sqlite");
        db.openOrCreateDataBase();
        db.exec("CREATE TABLE t (a TEXT)");
        db.exec("INSERT INTO t VALUES ('first'), ('second'), ('third')");
        // isFieldExist answers false rather than failing when the table itself is absent.
        assertTrue(db.isFieldExist("t", "a"));
        assertFalse(db.isFieldExist("missing", "a"));

        // a reset to -1 after some rows starts the overrides again from the first row
        SQLiteListCursor rows = new SQLiteListCursor(db.select("SELECT a FROM t"));
        // The override is set for row 0, column 0 before the cursor has been positioned at all.
        rows.setString(0, 0, "changed");
        rows.moveToFirst();
        rows.moveToNext();
        rows.moveToNext();
        rows.moveToPosition(-1);
        assertTrue(rows.moveToNext());
        assertEquals("changed", rows.getString(0));
        assertTrue(rows.moveToNext());
        // A row without an override still returns its stored value.
        assertEquals("second", rows.getString(0));
        db.close();

        // text that is not a date stays as it is; a missing one hides its view
        Setter setter = Setter.getInstance(activity);
        assertEquals("", setter.getDate(""));
        TextView day = new TextView(activity);
        setter.set(null, day, DataSetType.STRING_TO_CUTE_DATE, null, null);
        assertEquals(View.GONE, day.getVisibility());
    }
}
