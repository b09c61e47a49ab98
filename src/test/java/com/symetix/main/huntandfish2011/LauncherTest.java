/*
 * Robolectric tests of the launcher's three tabs, each started through Screens.launch. The expos
 * tab is checked for its two rows, their date text, the icon, the once-a-minute refresh,
 * pull-to-refresh and a tap that opens the location screen. The news tab is checked for its items,
 * the new marker, the detail page and read marks that persist across resume and are pruned to
 * titles still in the feed. Further tests cover a failing feed leaving an empty list, the date
 * surviving a Parcel round trip, and the bundled About page.
 */
package com.symetix.main.huntandfish2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.symetix.main.huntandfish2011.activities.fragments.NewsDescriptionActivity;
import com.symetix.main.huntandfish2011.activities.news.AlreadyReadItem;
import com.symetix.main.huntandfish2011.activities.news.RssItem;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.data.DataSettings;

import host.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends Screens {

    @Test
    public void startShowsToolbarAndTabsWithExposSelected() {
        MainActivity app = launch();
        assertEquals("Expo Guide", ((Toolbar) app.findViewById(R.id.my_toolbar)).getTitle());
        TabLayout tabs = app.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("News", tabs.getTabAt(0).getText());
        assertEquals("About", tabs.getTabAt(2).getText());
        // Position 1 of the three tabs, the one between News and About, is selected at start; the
        // splash layout is already gone after launch's 3000 ms wait.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.GONE, app.findViewById(R.id.splash_layout).getVisibility());
    }

    @Test
    public void exposTabListsTheOrganizersExposAndOpensOne() throws Exception {
        MainActivity app = launch();
        ListView list = app.findViewById(R.id.expos_list);
        ListUniAdapter adapter = (ListUniAdapter) list.getAdapter();
        // The first row's name is part of the condition, so the wait passes only once the loaded
        // data is bound, not merely when the count reaches 2.
        assertTrue(Phone.waitFor(() -> adapter.getCount() == 2
                && text(adapter.getView(0, null, list), R.id.expo_name).equals("Outdoor Trade Fair 2027"), 15000));
        View first = adapter.getView(0, null, list);
        // A two-day expo shows start and end joined by " - ", while the one-day expo below shows a
        // single date.
        assertEquals("10.03.2027 - 11.03.2027", text(first, R.id.expo_dates));
        View second = adapter.getView(1, null, list);
        assertEquals("Angler Day 2027", text(second, R.id.expo_name));
        assertEquals("15.09.2027", text(second, R.id.expo_dates));
        ImageView icon = first.findViewById(R.id.expo_icon);
        assertTrue("icon loaded", Phone.waitFor(() -> icon.getDrawable() != null, 15000));

        // the list refreshes by itself once a minute
        Field every = ListUniAdapter.class.getDeclaredField("autoretry_schedule_milliseconds");
        every.setAccessible(true);
        assertEquals(60000L, every.getLong(adapter));

        // pull to refresh loads the list again
        Object before = adapter.cursor;
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(app.findViewById(R.id.swipe_container))).onRefresh();
        assertTrue(Phone.waitFor(() -> adapter.cursor != before && adapter.getCount() == 2, 15000));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(app).getNextStartedActivity();
        // A tap starts the location activity with the expo id of row 0 as the expo_id extra.
        assertEquals(com.symetix.main.huntandfish2011.activities.MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LOCATION, next.getStringExtra("expo_id"));
    }

    private static ListView newsList(MainActivity app, int count) {
        ListView list = app.findViewById(R.id.rssListView);
        // Fails the test unless the feed adapter reaches exactly count rows within 15 s.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == count, 15000));
        return list;
    }

    @Test
    public void newsTabShowsTheFeedAndAnOpenedItemStaysRead() throws Exception {
        MainActivity app = launch();
        ListView list = newsList(app, 3);
        RssItem newest = (RssItem) list.getAdapter().getItem(0);
        assertEquals("Free shuttle from the station", newest.getTitle());
        assertEquals("Registration for the spring fairs is open", ((RssItem) list.getAdapter().getItem(2)).getTitle());
        View row = list.getAdapter().getView(0, null, list);
        // The list row formats pubDate with newsFormat, while the detail page below uses
        // dateFormat, so the two screens may show the same date differently.
        assertEquals(RssItem.newsFormat().format(newest.getPubDate()), text(row, R.id.tvDate));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivNew).getVisibility());

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsDescriptionActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the started intent, so the detail activity is built by hand
        // from it.
        NewsDescriptionActivity page = start(NewsDescriptionActivity.class, open).get();
        assertEquals(RssItem.dateFormat().format(newest.getPubDate()), text(page.getWindow().getDecorView(), R.id.tvDate));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.wvNewsDesc)).getLastLoadData().data.contains("Free shuttle"));

        launcher.pause().resume();
        // After the launcher resumes, the opened item 0 loses its new flag and its marker is GONE,
        // while item 1, never opened, stays new.
        assertTrue(Phone.waitFor(() -> !((RssItem) list.getAdapter().getItem(0)).isNew(), 15000));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivNew).getVisibility());
        assertTrue(((RssItem) list.getAdapter().getItem(1)).isNew());
    }

    @Test
    public void readMarksOfItemsGoneFromTheFeedAreDropped() throws Exception {
        Phone.boot();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // a damaged marks file is started again
        Files.write(new File(app.getExternalFilesDir(null), app.getString(R.string.already_read_filename)).toPath(), "{\"read\": [".getBytes());
        AlreadyReadItem marks = new AlreadyReadItem(app);
        marks.addNews("New hall for boat makers");
        marks.addNews("An item no longer in the feed");
        marks.addNews("Free shuttle from the station");
        marks.addNews("Another item no longer in the feed");
        ListView list = newsList(launch(), 3);
        // Of the four marks, only the two titles still in the feed remain, in the order they were
        // added; the first two rows then read as old and the third as new.
        assertTrue(Phone.waitFor(() -> marks.getNews().length() == 2, 15000));
        JSONArray kept = marks.getNews();
        assertEquals("New hall for boat makers", kept.getJSONObject(0).getString("title"));
        assertEquals("Free shuttle from the station", kept.getJSONObject(1).getString("title"));
        assertFalse(((RssItem) list.getAdapter().getItem(0)).isNew());
        assertFalse(((RssItem) list.getAdapter().getItem(1)).isNew());
        assertTrue(((RssItem) list.getAdapter().getItem(2)).isNew());
    }

    @Test
    public void aFailingFeedLeavesAnEmptyList() {
        MainActivity app = launch();
        ListView list = newsList(app, 3);
        // Points the HTTP proxy at port 1, so the next feed request cannot connect; the finally
        // block puts 8090 back for the tests that follow.
        System.setProperty("http.proxyPort", "1");
        try {
            launcher.pause().resume();
            assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 0, 15000));
            // Measuring and laying out at 480 by 800 makes the list build its row views, so zero
            // children proves that no rows are drawn.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            assertEquals(0, list.getChildCount());
        } finally {
            System.setProperty("http.proxyPort", "8090");
        }
    }

    @Test
    public void aNewsItemKeepsItsDateWhenParcelled() {
        // A fixed instant in milliseconds; equality after writeToParcel and CREATOR shows that no
        // precision is lost.
        Date date = new Date(1804669200000L);
        RssItem item = new RssItem("t", "d", date, "l", "c");
        Parcel p = Parcel.obtain();
        item.writeToParcel(p, 0);
        // Rewinds the parcel so that createFromParcel reads from the start of what was written.
        p.setDataPosition(0);
        assertEquals(date, RssItem.CREATOR.createFromParcel(p).getPubDate());
    }

    @Test
    public void aboutTabShowsTheBundledCompanyPage() throws Exception {
        MainActivity app = launch();
        String url = shadowOf((WebView) app.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The About tab loads the bundled company page as a file URL under the locations path;
        // reading the file confirms that it exists and has the expected heading.
        assertEquals("file:///" + DataSettings.getLocationsPath() + "about/company/en/company.html", url);
        String page = new String(Files.readAllBytes(new File(DataSettings.getLocationsPath() + "about/company/en/company.html").toPath()));
        assertTrue(page.contains("About the organizer"));
    }
}
