/*
 * Exercises the drawer modules of the location screen, such as catalogue, schedule, speakers,
 * search, info, news and an HTML page, by tapping a drawer row and checking the rows, their
 * styling and the page a row opens. The shared helpers are also imported by the map and page
 * tests: a drawer tap returns the fragment now shown, a list wait returns the adapter once it
 * holds the expected count, and a page check returns the URL last loaded into the WebView screen,
 * compared with a file URL built inside the current map directory.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import host.Phone;

import org.junit.Test;

public class ModulesTest extends Screens {

    /** Taps the drawer row of the module at this place in settings.json (0 = first). */
    static Fragment module(MainActivity loc, int place) {
        ListView rows = loc.findViewById(R.id.left_drawer);
        // The drawer's first row sits above the module rows, hence place + 1; the 500 ms pass lets
        // the new module appear before it is read.
        shadowOf(rows).performItemClick(place + 1);
        Phone.pass(500);
        return content(loc);
    }

    /** Waits until the list holds this many rows, then returns its adapter. */
    static ListAdapter rows(View root, int listId, int count) {
        ListView list = root.findViewById(listId);
        // Polls for up to 15 seconds; the count must match exactly, and a failure reports the
        // expected count in its message.
        assertTrue("rows: " + count, Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 15000));
        return list.getAdapter();
    }

    static String pageOf(MainActivity loc) {
        // Waits first so that a page opened by the preceding click is in place, then fails unless
        // the content is the WebView screen.
        Phone.pass(500);
        Fragment page = content(loc);
        assertTrue(page instanceof WebviewFragment);
        return shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    static String html(String page) {
        return "file:///" + MainActivity.currentMapDir() + "/data/html/" + page;
    }

    @Test
    public void catalogListsFeaturedFirstAndStarsAndOpensTheRightCompany() {
        MainActivity loc = openLocation();
        View screen = module(loc, 0).getView();
        ListAdapter rows = rows(screen, R.id.list, 7);
        ListView list = screen.findViewById(R.id.list);
        String[] names = new String[6];
        // Rows 1 to 6 are read and row 0 is skipped; a row whose second layout is visible is a
        // separator whose label sits in another view, so the name is read from whichever view
        // applies.
        for (int i = 0; i < 6; i++) {
            View row = rows.getView(i + 1, null, list);
            names[i] = text(row, row.findViewById(R.id.catalog_list_category_item2).getVisibility() == View.VISIBLE
                    ? R.id.separator_category_name : R.id.category_name);
        }
        assertEquals("Featured companies|Alpha Rods|Beta Boats|All companies|Delta Decoys|Gamma Optics", String.join("|", names));
        // Row 2 is the first featured company: it shows a loaded icon and its name in bold.
        View alpha = rows.getView(2, null, list);
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.company_icon).getVisibility());
        assertNotNull(((ImageView) alpha.findViewById(R.id.company_icon)).getDrawable());
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) alpha.findViewById(R.id.category_name)).getTypeface());

        // the star of Beta Boats saves it and clears it
        CheckBox star = rows.getView(3, null, list).findViewById(R.id.list_item_category_checkbox);
        // Two clicks on company 11's star add it and then remove it, so the star toggles the
        // stored favourite.
        star.performClick();
        assertTrue(Profile.isFavorite(11, FavoriteType.COMPANY));
        star.performClick();
        assertTrue(!Profile.isFavorite(11, FavoriteType.COMPANY));

        // Row 6, the last company, opens its own page file.
        shadowOf(list).performItemClick(6);
        assertEquals(html("12.html"), pageOf(loc));
    }

    @Test
    public void scheduleShowsDaysThemesAndKeepsTheChosenDay() {
        MainActivity loc = openLocation();
        View screen = module(loc, 1).getView();
        LinearLayout days = screen.findViewById(R.id.day_buttons);
        // Two day buttons appear once the schedule loads; a button shows its day and month in
        // separate views.
        assertTrue(Phone.waitFor(() -> days.getChildCount() == 2, 10000));
        assertEquals("10", text(days.getChildAt(0), R.id.date));
        assertEquals("March", text(days.getChildAt(0), R.id.month));
        ListView list = screen.findViewById(R.id.list);
        // Six rows for the first day; row 2 is an event row with time, title and colour strip.
        ListAdapter first = rows(screen, R.id.list, 6);
        View opening = first.getView(2, null, list);
        assertEquals("09:00 - 10:00", text(opening, R.id.list_item_schedule_part2_tv_time));
        assertEquals("Opening ceremony", text(opening, R.id.list_item_schedule_part2_tv_title));
        assertEquals(0xFFFF0000, ((ColorDrawable) opening.findViewById(R.id.list_item_event_color).getBackground()).getColor());

        // Clicking the second day reloads the list; the wait checks a title too, because both days
        // give six rows.
        days.getChildAt(1).performClick();
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 6
                && text(list.getAdapter().getView(2, null, list), R.id.list_item_schedule_part2_tv_title).equals("Hunting dogs show"), 10000));
        // Row 2 on the second day opens that event's page.
        shadowOf(list).performItemClick(2);
        assertEquals(html("ev302.html"), pageOf(loc));

        loc.onBackPressed();
        Phone.pass(500);
        LinearLayout again = content(loc).getView().findViewById(R.id.day_buttons);
        assertTrue(Phone.waitFor(() -> again.getChildCount() == 2, 10000));
        // Back rebuilds the schedule, and only the second button shows the chosen-day background,
        // so the selected day survives the return.
        assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.date_button_bg).getVisibility());
        assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.date_button_bg).getVisibility());
    }

    @Test
    public void speakersListNamesAndOpensTheSpeakerPage() {
        MainActivity loc = openLocation();
        View screen = module(loc, 2).getView();
        // Two speakers are listed; clicking the second opens its own page.
        ListAdapter rows = rows(screen, R.id.list, 2);
        ListView list = screen.findViewById(R.id.list);
        View anna = rows.getView(0, null, list);
        assertEquals("Anna Smirnova", text(anna, R.id.speaker_name));
        assertEquals("Wildlife biologist", text(anna, R.id.speaker_regaliums));
        assertNotNull(((ImageView) anna.findViewById(R.id.speaker_icon)).getDrawable());
        shadowOf(list).performItemClick(1);
        assertEquals(html("sp1.html"), pageOf(loc));
    }

    @Test
    public void searchFindsCompaniesAndEventsAndOpensTheRightPage() {
        MainActivity loc = openLocation();
        View screen = module(loc, 3).getView();
        EditText text = screen.findViewById(R.id.search_text);
        // Setting the text alone starts the search, with no submit step.
        text.setText("alp");
        ListView list = screen.findViewById(R.id.list);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 4 && list.getVisibility() == View.VISIBLE, 10000));
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A visible second layout marks a separator row whose label sits in another view; item
            // titles come back in upper case.
            shown[i] = row.findViewById(R.id.search_list_item2).getVisibility() == View.VISIBLE
                    ? text(row, R.id.separator_name) : text(row, R.id.title);
        }
        assertEquals("Companies|ALPHA RODS|Programme|FLY FISHING WORKSHOP", String.join("|", shown));
        // Row 3 is the event under the programme heading.
        shadowOf(list).performItemClick(3);
        assertEquals(html("ev301.html"), pageOf(loc));

        loc.onBackPressed();
        Phone.pass(500);
        EditText again = content(loc).getView().findViewById(R.id.search_text);
        // Unbalanced brackets and quotes are typed one after another; the test only needs the
        // search to keep working afterwards, which the query that follows checks.
        for (String bad : new String[]{"(", "alpha\"", "rods)", "\"(\""}) {
            again.setText(bad);
            // A condition that never holds turns waitFor into a plain 300 ms wait; its result is
            // ignored.
            Phone.waitFor(() -> false, 300);
        }
        again.setText("gamma");
        ListView list2 = content(loc).getView().findViewById(R.id.list);
        // Three rows for the last query, with the company match at row 1.
        assertTrue(Phone.waitFor(() -> list2.getAdapter().getCount() == 3
                && text(list2.getAdapter().getView(1, null, list2), R.id.title).equals("GAMMA OPTICS"), 10000));
    }

    @Test
    public void infoListsCategoriesThatOpenTheirPages() {
        MainActivity loc = openLocation();
        View screen = module(loc, 6).getView();
        // The info rows are children of a LinearLayout, not a ListView, and the click goes to an
        // inner view of the row.
        LinearLayout rows = screen.findViewById(R.id.wvMain);
        assertEquals(2, rows.getChildCount());
        assertEquals("Opening hours", text(rows.getChildAt(1), R.id.category_name));
        rows.getChildAt(1).findViewById(R.id.empty_about_line_click).performClick();
        assertEquals(html("hours.html"), pageOf(loc));
    }

    @Test
    public void htmlAndNewsModulesShowTheirContent() {
        MainActivity loc = openLocation();
        // Place 8 is the HTML module, which loads its page straight away; place 7 is news, whose
        // list items are RssItem objects.
        module(loc, 8);
        assertEquals(html("guide.html"), pageOf(loc));
        View news = module(loc, 7).getView();
        ListAdapter items = rows(news, R.id.rssListView, 2);
        assertEquals("Meet the exhibitors", ((com.symetix.main.huntandfish2011.activities.news.RssItem) items.getItem(0)).getTitle());
    }
}
