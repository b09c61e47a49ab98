/*
 * Drives the map module through the drawer and checks its floor bar, floor switching, stand taps
 * and the data behind them. loaded waits for the map's preparing dialog to be dismissed and then
 * hands over to floors, which waits until the bar holds two entries with one label in bold, the
 * marker of the current floor. Each test waits through one of them before touching the map. tapMap
 * turns a point in a 1000 by 1000 space into view pixels and sends a down and an up touch there.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import static com.symetix.main.huntandfish2011.activities.fragments.ModulesTest.html;
import static com.symetix.main.huntandfish2011.activities.fragments.ModulesTest.module;
import static com.symetix.main.huntandfish2011.activities.fragments.ModulesTest.pageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.mapmodel.FloarInfo;
import com.symetix.neomapplib.data.MapManager;

import host.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MapTest extends Screens {

    /** Waits for the map to load, past its progress dialog, and returns its floor bar. */
    static LinearLayout loaded(MainActivity loc) {
        assertTrue(content(loc) instanceof MapFragment);
        // Passes only once the latest dialog is the map's progress dialog, matched by its message,
        // and it is no longer showing; waits up to 15 seconds.
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && "Preparing the map…".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString())
                && !ShadowDialog.getLatestDialog().isShowing(), 15000));
        return floors(loc);
    }

    /** The floor bar, once the map shown has marked its current floor. */
    static LinearLayout floors(MainActivity loc) {
        LinearLayout floors = content(loc).getView().findViewById(R.id.ln_floors);
        // Both floor entries must exist and one label must be bold, so the wait also covers the
        // marking of the current floor.
        assertTrue(Phone.waitFor(() -> floors.getChildCount() == 2 && (bold(floors, 0) || bold(floors, 1)), 10000));
        return floors;
    }

    static boolean bold(LinearLayout floors, int i) {
        // Each floor entry is a LinearLayout whose first child is its label; a null typeface
        // counts as not bold.
        Typeface t = ((TextView) ((LinearLayout) floors.getChildAt(i)).getChildAt(0)).getTypeface();
        return t != null && t.getStyle() == Typeface.BOLD;
    }

    /** Taps the map at this point of its 1000 x 1000 space. */
    static void tapMap(MainActivity loc, float x, float y) {
        View map = content(loc).getView().findViewById(R.id.loc_map);
        // e.g. x = 250 on an 800-pixel-wide view gives 250 * 800 / 1000 = 200 pixels.
        float px = x * map.getWidth() / 1000, py = y * map.getHeight() / 1000;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        // The up event follows the down 50 ms later at the same point, so the view receives a
        // short tap in one place.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        // Gives the app 300 ms to react before the caller looks at dialogs or pages.
        Phone.pass(300);
    }

    @Test
    public void theMapModuleShowsFloorsAndSwitchesThem() {
        MainActivity loc = openLocation();
        module(loc, 4);
        LinearLayout floors = loaded(loc);
        assertEquals(View.VISIBLE, floors.getVisibility());
        assertEquals("Hall A", ((TextView) ((LinearLayout) floors.getChildAt(0)).getChildAt(0)).getText());
        assertEquals("Hall B", ((TextView) ((LinearLayout) floors.getChildAt(1)).getChildAt(0)).getText());
        // After loading, the first floor, index 0, is current and its label is bold.
        assertEquals(0, MapManager.getCurrentFloorNum());
        assertTrue(bold(floors, 0));

        // Clicking the second entry switches MapManager's floor and moves the bold marker off the
        // first entry.
        floors.getChildAt(1).performClick();
        assertEquals(1, MapManager.getCurrentFloorNum());
        assertTrue(bold(floors, 1));
        assertTrue(!bold(floors, 0));
    }

    @Test
    public void aPavilionLinkShowsItsStandOnItsFloor() {
        MainActivity loc = openLocation();
        View catalog = module(loc, 0).getView();
        // The catalogue must hold its seven rows before the click at position 5.
        ModulesTest.rows(catalog, R.id.list, 7);
        shadowOf((ListView) catalog.findViewById(R.id.list)).performItemClick(5);
        assertEquals(html("13.html"), pageOf(loc));
        // A pavilion link that names a stand opens the map on that stand's floor, here index 1.
        PagesTest.tap(loc, "file:///local_pavilion/B1");
        LinearLayout floors = loaded(loc);
        assertEquals(1, MapManager.getCurrentFloorNum());
        assertTrue(bold(floors, 1));
    }

    @Test
    public void tappingAStandListsItsCompaniesAndOpensOneThatTheDrawerLeaves() {
        MainActivity loc = openLocation();
        module(loc, 4);
        loaded(loc);
        // The point (250, 200) falls on a stand with two companies, so a chooser dialog lists
        // both.
        tapMap(loc, 250, 200);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        assertEquals(2, choice.getListView().getAdapter().getCount());
        CursorAdapter companies = (CursorAdapter) choice.getListView().getAdapter();
        // Choosing the second company opens its page, and the chooser's cursor must be closed
        // within 5 seconds.
        shadowOf(choice.getListView()).performItemClick(1);
        assertEquals(html("11.html"), pageOf(loc));
        assertTrue(Phone.waitFor(() -> companies.getCursor().isClosed(), 5000));

        loc.onBackPressed();
        Phone.pass(500);
        floors(loc);
        // The point (650, 200) falls on a stand with one company, which opens its page directly,
        // with no chooser.
        tapMap(loc, 650, 200);
        assertEquals(html("12.html"), pageOf(loc));

        // a drawer row leaves the stand's company page for its section
        module(loc, 6);
        // Switching module from a company page opened off the map must put the info screen in
        // place while the activity stays open.
        Phone.pass(1000);
        assertTrue(content(loc) instanceof InfoFragment);
        assertTrue(!loc.isFinishing());
    }

    @Test
    public void leavingAndComingBackAttachesTheMapAgain() {
        MainActivity loc = openLocation();
        module(loc, 4);
        loaded(loc);
        module(loc, 6);
        // Map data is dropped while another module shows, so returning to the map has to attach it
        // again; the tap afterwards proves the stand data is back.
        MapManager.detachMapData();
        module(loc, 4);
        floors(loc);
        tapMap(loc, 650, 200);
        assertEquals(html("12.html"), pageOf(loc));
    }

    @Test
    public void floorButtonsAndStandCompaniesFollowTheMapData() {
        MainActivity loc = openLocation();
        MapFragment map = (MapFragment) module(loc, 4);
        loaded(loc);
        // A single floor hides the floor bar.
        map.initMapUI(new FloarInfo[]{new FloarInfo("Ground", 0)});
        Phone.pass(100);
        assertEquals(View.GONE, map.getView().findViewById(R.id.ln_floors).getVisibility());
        // Three floors give three entries in the bar.
        map.initMapUI(new FloarInfo[]{new FloarInfo("G", 0), new FloarInfo("1", 1), new FloarInfo("2", 2)});
        Phone.pass(100);
        LinearLayout floors = map.getView().findViewById(R.id.ln_floors);
        assertEquals(3, floors.getChildCount());
        assertEquals(1002, floors.getChildAt(2).getId());

        // companyInfoByDest returns the companies on a destination with the name in column 1;
        // destination 200 holds two, and an unknown destination gives an empty cursor.
        SQLiteCursor stand = map.companyInfoByDest(200);
        StringBuilder names = new StringBuilder();
        while (stand.moveToNext()) names.append(stand.getString(1)).append(';');
        assertEquals("Alpha Rods;Delta Decoys;", names.toString());
        assertEquals(0, map.companyInfoByDest(999).getCount());
    }
}
