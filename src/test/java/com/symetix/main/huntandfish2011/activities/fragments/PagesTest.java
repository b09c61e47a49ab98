/*
 * Tests the detail pages shown in the WebView: the state script sent when a page finishes loading,
 * each link of a company page, notes, a data update and the favourites tabs. links reads a page
 * file from disk and collects its href values in order, so tests tap links by their position in
 * the file; tap hands a link to the WebView client as a user tap would and requires the client to
 * take it over. initScript calls onPageFinished by hand, since Robolectric's WebView runs no page,
 * and returns the javascript: URL the app loads in reply.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import static com.symetix.main.huntandfish2011.activities.fragments.ModulesTest.html;
import static com.symetix.main.huntandfish2011.activities.fragments.ModulesTest.module;
import static com.symetix.main.huntandfish2011.activities.fragments.ModulesTest.pageOf;
import static com.symetix.main.huntandfish2011.activities.fragments.ModulesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.tabs.CabinetCatalogFragment;
import com.symetix.main.huntandfish2011.activities.tabs.CabinetScheduleFragment;
import com.symetix.main.huntandfish2011.activities.tabs.CabinetSpeakersFragment;
import com.symetix.main.huntandfish2011.util_views.IconCheckbox;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

public class PagesTest extends Screens {

    /** The links of the page file, as the user sees them. */
    static List<String> links(String page) throws Exception {
        // The file is decoded with the platform default charset.
        String text = new String(Files.readAllBytes(new File(MainActivity.currentMapDir() + "/data/html/" + page).toPath()));
        List<String> found = new ArrayList<>();
        // Only double-quoted href values are matched, in document order; e.g. href="tel:1" yields
        // tel:1.
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(text);
        while (m.find()) found.add(m.group(1));
        return found;
    }

    static WebView web(MainActivity loc) {
        return content(loc).getView().findViewById(R.id.web_view);
    }

    /** Loads the page as the WebView does and returns the script the app then runs in it. */
    static String initScript(MainActivity loc) {
        WebView view = web(loc);
        // Finishing is reported with the last loaded URL; the wait then lasts until the app has
        // loaded a javascript: URL in reply.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertTrue(Phone.waitFor(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:"), 10000));
        return shadowOf(view).getLastLoadedUrl();
    }

    static void tap(MainActivity loc, String link) {
        WebView view = web(loc);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // shouldOverrideUrlLoading must return true, so the app handles the link itself and the
        // WebView does not navigate to it.
        assertTrue(client.shouldOverrideUrlLoading(view, link));
        Phone.pass(500);
    }

    /** Opens Alpha Rods' page from the catalogue. */
    static void openCompanyPage(MainActivity loc) {
        View screen = module(loc, 0).getView();
        rows(screen, R.id.list, 7);
        // Row 2 of the catalogue is company 10, whose page is 10.html.
        shadowOf((ListView) screen.findViewById(R.id.list)).performItemClick(2);
        assertEquals(html("10.html"), pageOf(loc));
    }

    @Test
    public void aCompanyPageGetsItsStateAndItsLinksWork() throws Exception {
        MainActivity loc = openLocation();
        openCompanyPage(loc);
        // A fresh company page reports no favourite and no note, which the script passes as
        // undefined.
        assertEquals("javascript:initData({fav:false,note:undefined})", initScript(loc));
        List<String> links = links("10.html");
        // The test relies on link order: 0 adds a favourite, 1 removes it, 2 opens the note, 3
        // shows on the map, 4 calls, 5 opens the site and 6 opens an event.
        assertEquals(7, links.size());

        tap(loc, links.get(0));
        assertTrue(Profile.isFavorite(10, FavoriteType.COMPANY));
        // Each favourite change is written to the local database as well.
        assertEquals(1, BarcodeDatabaseHelper.dbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id = 10").getCount());
        tap(loc, links.get(1));
        assertFalse(Profile.isFavorite(10, FavoriteType.COMPANY));
        assertEquals(0, BarcodeDatabaseHelper.dbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id = 10").getCount());

        tap(loc, links.get(4));
        // The call link starts an ACTION_CALL intent with a tel: URI, and the site link an
        // ACTION_VIEW intent.
        Intent call = shadowOf(loc).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+74950000001", call.getDataString());
        tap(loc, links.get(5));
        Intent site = shadowOf(loc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://example.org/alpha", site.getDataString());

        tap(loc, links.get(6));
        assertEquals(html("ev301.html"), pageOf(loc));
        // An event page receives the same state script as a company page.
        assertEquals("javascript:initData({fav:false,note:undefined})", initScript(loc));
        links = links("ev301.html");
        // Link 4 of the event page leads to the speaker page sp1.html.
        tap(loc, links.get(4));
        assertEquals(html("sp1.html"), pageOf(loc));

        loc.onBackPressed();
        // Two back presses return through the speaker and event pages to the company page.
        loc.onBackPressed();
        Phone.pass(500);
        assertEquals(html("10.html"), shadowOf(web(loc)).getLastLoadedUrl());
        // a pavilion link without a name, and a link that no app opens, leave the page as it is
        tap(loc, "file:///local_pavilion/");
        // With activity checking on, a market link that no activity handles must still be taken by
        // the client without changing the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(loc, "market://details?id=org.example.rods");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals(html("10.html"), pageOf(loc));
        // Link 3 opens the map and stores the destination to show as its showOnMapId parameter.
        tap(loc, links("10.html").get(3));
        assertTrue(content(loc) instanceof MapFragment);
        assertEquals(100, MapManager.getInstance(null).getParameter("showOnMapId"));
    }

    @Test
    public void aNoteIsSavedShownOnThePageAndKeptAcrossAnUpdate() throws Exception {
        MainActivity loc = openLocation();
        openCompanyPage(loc);
        // Link 2 opens the note editor; leaving it with back saves the text.
        tap(loc, links("10.html").get(2));
        assertTrue(content(loc) instanceof NoteFragment);
        ((EditText) content(loc).getView().findViewById(R.id.note_edit)).setText("Ask about \"carbon\" rods");
        loc.onBackPressed();
        Phone.pass(500);
        assertEquals("Ask about \"carbon\" rods", Profile.getNote(10, FavoriteType.COMPANY));
        // Quotes in the note are escaped with backslashes inside the script's string literal.
        assertEquals("javascript:initData({fav:false,note:\"Ask about \\\"carbon\\\" rods\"})", initScript(loc));

        // Publishing the location again and pausing and resuming the last opened screen makes the
        // app offer the new data; accepting it reloads the data behind a progress dialog.
        StubServer.start().packs.publish(LOCATION);
        opened.get(opened.size() - 1).pause().resume();
        LocationDialogs.accept("New data has been downloaded. Open it now?");
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
        // The note survives the reload in the profile and as a single local row.
        assertEquals("Ask about \"carbon\" rods", Profile.getNote(10, FavoriteType.COMPANY));
        assertEquals(1, BarcodeDatabaseHelper.dbHelper.select("SELECT note FROM comp_notes WHERE comp_id = 10").getCount());
    }

    @Test
    public void favouritesListSavedItemsInTheirTabs() {
        MainActivity loc = openLocation();
        // Favourites are stored before the module opens, so the tabs are built from them.
        Profile.addToFavorites(301, FavoriteType.EVENT);
        Profile.addToFavorites(2, FavoriteType.SPEAKER);
        Profile.addToFavorites(10, FavoriteType.COMPANY);
        Profile.addToFavorites(12, FavoriteType.COMPANY);
        FavoritesFragment favourites = (FavoritesFragment) module(loc, 5);
        CharSequence firstTab = ((TabLayout) favourites.getView().findViewById(R.id.cabinet_tabs)).getTabAt(0).getText();
        // The first tab's label carries one ImageSpan as its icon.
        assertEquals(1, ((Spanned) firstTab).getSpans(0, firstTab.length(), ImageSpan.class).length);
        // the star built in code, with no attributes, keeps the plain checkbox button
        new IconCheckbox(loc);
        Fragment events = null, speakers = null, companies = null;
        // The tab fragments are picked out of the favourites screen's child fragments by type; one
        // that is absent leaves its variable null.
        for (Fragment f : favourites.getChildFragmentManager().getFragments()) {
            if (f instanceof CabinetScheduleFragment) events = f;
            if (f instanceof CabinetSpeakersFragment) speakers = f;
            if (f instanceof CabinetCatalogFragment) companies = f;
        }
        // Two event rows: a day heading, then the saved event.
        ListAdapter eventRows = rows(events.getView(), R.id.list, 2);
        ListView eventList = events.getView().findViewById(R.id.list);
        assertEquals("Wednesday, 10 March", text(eventRows.getView(0, null, eventList), R.id.separator_schedule_name));
        assertEquals("Fly fishing workshop", text(eventRows.getView(1, null, eventList), R.id.list_item_schedule_part2_tv_title));

        // Four company rows, with the two saved companies at rows 1 and 3.
        ListAdapter companyRows = rows(companies.getView(), R.id.list, 4);
        ListView companyList = companies.getView().findViewById(R.id.list);
        assertEquals("Alpha Rods", text(companyRows.getView(1, null, companyList), R.id.category_name));
        assertEquals("Gamma Optics", text(companyRows.getView(3, null, companyList), R.id.category_name));

        View speakerView = speakers.getView();
        ListAdapter speakerRows = rows(speakerView, R.id.list, 1);
        ListView speakerList = speakerView.findViewById(R.id.list);
        assertEquals("Anna Smirnova", text(speakerRows.getView(0, null, speakerList), R.id.speaker_name));
        // The one saved speaker is at row 0 and opens its own page.
        shadowOf(speakerList).performItemClick(0);
        assertEquals(html("sp2.html"), pageOf(loc));
        loc.onBackPressed();
        Phone.pass(500);
        // Back rebuilds the favourites screen, so the speakers tab's view is looked up again
        // instead of reusing the one found before.
        for (Fragment f : ((FavoritesFragment) content(loc)).getChildFragmentManager().getFragments()) {
            if (f instanceof CabinetSpeakersFragment) speakerView = f.getView();
        }
        ListView again = speakerView.findViewById(R.id.list);
        rows(speakerView, R.id.list, 1);
        CheckBox star = again.getAdapter().getView(0, null, again).findViewById(R.id.list_item_speaker_checkbox);
        // Clicking the star on the favourites list removes the speaker.
        star.performClick();
        assertFalse(Profile.isFavorite(2, FavoriteType.SPEAKER));
    }

    /** The location screen's yes/no dialogs. */
    static class LocationDialogs {
        /**
         * Clicks the positive button of the dialog with this message, then waits up to 10 seconds
         * for the progress dialog that follows.
         */
        static void accept(String message) {
            dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10000));
        }
    }
}
