/*
 * Robolectric tests of a location screen opened through Screens.openLocation against StubServer.
 * On the first run the pack is downloaded and unpacked: the customisation files, the TIMER stamp,
 * the HTML, the local database, fonts, the drawer and the About page are all checked. Later runs
 * reuse the unpacked data. Newer packs are offered after a resume check and applied either now or
 * at the next start, and favourites survive the update. Other tests cover the server being down,
 * an expo with no data, ad rotation and the ad setting, logging out on back, and the local web
 * server.
 */
package com.symetix.main.huntandfish2011.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.Profile;

import host.Phone;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

public class LocationTest extends Screens {

    static File customs() {
        return new File(DataSettings.getLocationsPath() + LOCATION + "/appcustoms");
    }

    static File mapDir() {
        return new File(MainActivity.currentMapDir());
    }

    /**
     * TIMER holds the pack's stamp as text; trim drops surrounding whitespace so that it compares
     * with the number the server reports.
     */
    static String timer() throws Exception {
        return new String(Files.readAllBytes(new File(mapDir(), "bin/TIMER").toPath())).trim();
    }

    @Test
    public void firstRunDownloadsUnpacksAndShowsTheDrawerOnTheAboutPage() throws Exception {
        MainActivity loc = openLocation();
        for (String item : new String[]{"splash.png", "bg_main.png", "bg_other.png", "settings.json", "res/slide_header.png"}) {
            assertTrue(item, new File(customs(), item).isFile());
        }
        // The customisation files exist but res.zip does not, so the archive is removed once it
        // has been unpacked.
        assertFalse(new File(customs(), "res.zip").exists());
        // start() serves here to reach the server's pack store; the unpacked stamp must equal the
        // one it published.
        assertEquals(String.valueOf(StubServer.start().packs.stamp(LOCATION)), timer());
        assertTrue(new File(mapDir(), "data/html/about.html").isFile());
        assertTrue(new File(mapDir(), "data/db_locals.sqlite").isFile());
        assertFalse(new File(DataSettings.getLocationsPath() + LOCATION + "en.mp3").exists());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "SymeTix/fonts/arial.ttf").isFile());
        // The local database has been opened and holds the 4 companies of the pack.
        assertEquals(4, Profile.myDbHelper.select("SELECT comp_id FROM companies").getCount());

        ListView rows = loc.findViewById(R.id.left_drawer);
        assertEquals(1, rows.getHeaderViewsCount());
        // One header plus 10 items makes an adapter count of 11, so position 1 is the first item
        // after the header and position 10 is the last.
        assertEquals(11, rows.getAdapter().getCount());
        View catalog = rows.getAdapter().getView(1, null, rows);
        assertEquals("Exhibitors", ((TextView) catalog.findViewById(R.id.item_title)).getText());
        assertNotNull(((ImageView) catalog.findViewById(R.id.item_icon)).getDrawable());
        assertEquals("Participants", ((TextView) rows.getAdapter().getView(10, null, rows).findViewById(R.id.item_title)).getText());

        WebviewFragment about = (WebviewFragment) content(loc);
        assertEquals("file:///" + MainActivity.currentMapDir() + "/data/html/about.html",
                shadowOf((WebView) about.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void laterRunsUseTheLocalPackAndANewerOneIsOffered() throws Exception {
        openLocation();
        String stamp = timer();
        long unpacked = new File(mapDir(), "bin/TIMER").lastModified();
        // Added before the screen closes, so the checks at the end can show that it survives the
        // pack update.
        Profile.addToFavorites(12, FavoriteType.COMPANY);
        // Removing the controller from opened means closeScreens will not destroy it a second
        // time, and the next openLocation starts afresh.
        opened.remove(opened.size() - 1).pause().stop().destroy();

        MainActivity loc = openLocation();
        // An unchanged lastModified shows that the second start did not unpack the pack again.
        assertEquals(unpacked, new File(mapDir(), "bin/TIMER").lastModified());
        assertEquals(stamp, timer());

        // a newer pack found by the check on resume is downloaded, then offered; not now keeps it for the next start
        long next = StubServer.start().packs.publish(LOCATION);
        // The pause and resume run the check that finds the pack just published.
        opened.get(opened.size() - 1).pause().resume();
        dialog("New data has been downloaded. Open it now?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.pass(1000);
        // After "not now" the data in use is still the pack before next, whose stamp is one less;
        // the downloaded pack is applied only when the screen is opened again.
        assertEquals(String.valueOf(next - 1), timer());
        opened.remove(opened.size() - 1).pause().stop().destroy();
        openLocation();
        assertEquals(String.valueOf(next), timer());

        long newest = StubServer.start().packs.publish(LOCATION);
        opened.get(opened.size() - 1).pause().resume();
        dialog("New data has been downloaded. Open it now?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "Open now" shows a progress dialog while the update is applied; the test waits for it to
        // appear and then close before reading the stamp.
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10000));
        assertTrue(Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000));
        assertEquals(String.valueOf(newest), timer());
        // the favourite kept in the local data survives the update, in both databases
        assertEquals(1, Profile.myDbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id = 12").getCount());
        assertEquals(1, BarcodeDatabaseHelper.dbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id = 12").getCount());
    }

    @Test
    public void aServerFailureKeepsTheLocalData() throws Exception {
        openLocation();
        String stamp = timer();
        opened.remove(opened.size() - 1).pause().stop().destroy();
        // With the server stopped, the screen must still open from the unpacked pack with the same
        // stamp and company count; the finally block restarts the server for later tests.
        StubServer.stop();
        try {
            MainActivity loc = openLocation();
            assertEquals(stamp, timer());
            assertEquals(4, Profile.myDbHelper.select("SELECT comp_id FROM companies").getCount());
            assertFalse(loc.isFinishing());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void anExpoWithoutDataClosesWithItsDialog() {
        com.symetix.main.huntandfish2011.MainActivity launcher = launch();
        // An expo id for which no data is found, so the screen shows "No required data" and
        // finishes when the dialog is confirmed.
        Intent tap = new Intent(launcher, MainActivity.class).putExtra("expo_id", "K7QW2MZ4TB");
        MainActivity loc = start(MainActivity.class, tap).get();
        dialog("No required data").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(100);
        assertTrue(loc.isFinishing());
    }

    @Test
    public void theAdBannerShowsAdsInTurnAndOpensItsLink() throws Exception {
        MainActivity loc = openLocation();
        ImageView banner = content(loc).getView().findViewById(R.id.advertise_img);
        assertTrue(Phone.waitFor(() -> banner.getDrawable() != null, 10000));
        assertEquals(View.VISIBLE, banner.getVisibility());
        Object first = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        banner.performClick();
        // The first ad opens its link as an ACTION_VIEW intent.
        Intent view = shadowOf(loc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/outdoor", view.getDataString());

        // Within 12 s the banner shows another bitmap; a click on that ad starts no activity.
        assertTrue(Phone.waitFor(() -> ((BitmapDrawable) banner.getDrawable()).getBitmap() != first, 12000));
        banner.performClick();
        assertEquals(null, shadowOf(loc).getNextStartedActivity());
    }

    @Test
    public void adsAreHiddenWhenTheSettingsTurnThemOff() throws Exception {
        MainActivity loc = openLocation();
        File settings = new File(customs(), "settings.json");
        // Sets showAds to false in the unpacked settings text; the resume that follows makes the
        // screen read the settings again.
        Files.write(settings.toPath(), new String(Files.readAllBytes(settings.toPath())).replace("\"showAds\": true", "\"showAds\": false").getBytes());
        opened.get(opened.size() - 1).pause().resume();
        ListView rows = loc.findViewById(R.id.left_drawer);
        // The position counts the drawer header, so 7 is the seventh item below it.
        shadowOf(rows).performItemClick(7);
        Phone.pass(500);
        assertEquals(View.GONE, content(loc).getView().findViewById(R.id.advertise_img).getVisibility());
    }

    @Test
    public void backAtTheRootAsksAndLeavesLoggedOut() {
        MainActivity loc = openLocation();
        Profile.loginToServer(null, null, "1000001", true, false);
        assertTrue(Phone.waitFor(() -> Profile.getLoggedInState() == LoggedInState.LOGGED_IN, 15000));
        // The count of open sessions is kept, so that logging out can be shown as a drop of
        // exactly one.
        int sessions = StubServer.start().store.openSessions();

        loc.onBackPressed();
        // Lets frames run for 1000 ms after the first back press, so the second press happens at
        // the root, where the exit question is asked.
        Phone.frames(loc.findViewById(R.id.drawer_layout), 1000);
        loc.onBackPressed();
        dialog("Go to the expos list?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(100);
        assertTrue(loc.isFinishing());
        // Confirming finishes the screen, logs the profile out and closes the session on the
        // server.
        assertTrue(Phone.waitFor(() -> Profile.getLoggedInState() == LoggedInState.NOT_LOGGED_IN
                && StubServer.start().store.openSessions() == sessions - 1, 15000));
    }

    @Test
    public void theLocalWebServerServesRegistrationTemplates() throws Exception {
        openLocation();
        try (InputStream in = new URL("http://127.0.0.1:8080/regtempl/badge.html").openStream()) {
            String page = new String(in.readAllBytes());
            assertEquals(new String(Files.readAllBytes(new File(DataSettings.getMainDir() + "/registration/badge.html").toPath())), page);
            assertTrue(page.contains("<h2 id=\"badge-name\"></h2>\n"));
        }
        HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:8080/regtempl/missing.html").openConnection();
        assertEquals(404, missing.getResponseCode());
    }
}
