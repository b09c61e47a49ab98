/*
 * Drives the leads scanner end to end. openScanner logs in through the cabinet, moves to the leads
 * screen and taps the scanner image, then returns the permission request the activity made. scan
 * hands a code to CodeScanner and returns the confirmation dialog that follows. count reads
 * matching rows from the barcode database. The tests answer permission requests by calling
 * onRequestPermissionsResult themselves, so every grant array must follow the order of ASKED. One
 * test follows a confirmed scan to the leads list and its synch; the other covers denial toasts,
 * cancelling, and scanning the same code twice.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import static com.symetix.neoprofilelib.CabinetTest.cabinet;
import static com.symetix.neoprofilelib.CabinetTest.loginByCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoprofilelib.Profile;

import de.neom.neoreadersdk.CodeScanner;

import host.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends Screens {
    /**
     * Order matters: each grant array passed to onRequestPermissionsResult is read by position, so
     * its first entry answers the camera permission and its second the storage permission.
     */
    public static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Short aliases, so a grant array such as {NO, OK} reads as camera denied and storage granted.
     */
    public static final int OK = PackageManager.PERMISSION_GRANTED, NO = PackageManager.PERMISSION_DENIED;

    /** Logs in and opens the scan screen from the leads screen; returns the permission request. */
    public static ShadowActivity.PermissionsRequest openScanner(MainActivity loc) {
        // The caller must pass an activity already opened on a location; the cabinet reached from
        // the drawer header supplies the login form and the leads button.
        View cabinet = cabinet(loc).getView();
        loginByCode(cabinet, "1000001");
        cabinet.findViewById(R.id.leads_button).performClick();
        Phone.pass(500);
        // The leads screen's scanner image opens the scan screen; the assertion below fails if the
        // click led anywhere else.
        content(loc).getView().findViewById(R.id.image_scanner).performClick();
        Phone.pass(500);
        assertTrue(content(loc) instanceof ScanFragment);
        // Returns the last request Robolectric recorded for the activity; no system dialog runs,
        // so tests answer it by hand.
        return shadowOf(loc).getLastRequestedPermission();
    }

    /**
     * Callers must have granted both permissions first; the assertion fails if the latest dialog
     * is not showing after the pause.
     */
    public static AlertDialog scan(String text) {
        CodeScanner.present(text);
        Phone.pass(300);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Counts rows for one code in the barcode helper's leads table; the second test compares this
     * figure with the synched leads database.
     */
    static int count(String barcode) {
        return BarcodeDatabaseHelper.dbHelper.select("SELECT id FROM leads WHERE barcode = '" + barcode + "'").getCount();
    }

    @Test
    public void aScannedBadgeSavedFromTheLeadsScreenBecomesALead() {
        MainActivity loc = openLocation();
        ShadowActivity.PermissionsRequest asked = openScanner(loc);
        // Request code 0 is the one every later onRequestPermissionsResult call replies with.
        assertEquals(0, asked.requestCode);
        assertArrayEquals(ASKED, asked.requestedPermissions);
        // Both permissions granted gives the success toast checked next.
        loc.onRequestPermissionsResult(0, ASKED, new int[]{OK, OK});
        assertEquals("Permissions granted", ShadowToast.getTextOfLatestToast());

        AlertDialog dialog = scan("4600001000035");
        WebView code = dialog.findViewById(R.id.code_confirmation_dialog_WebViewCode);
        // The dialog loads the scanned code into its WebView through loadDataWithBaseURL, so the
        // check looks for the digits inside that loaded data.
        assertTrue(shadowOf(code).getLastLoadDataWithBaseURL().data.contains("4600001000035"));
        // Confirming saves the scan and returns to the leads screen, whose header then counts one
        // lead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(500);

        assertTrue(content(loc) instanceof UsersFragment);
        assertEquals("1", text(content(loc).getView(), R.id.text_header_users_count));
        // The lead reaches the leads database through a synch; the wait allows up to 30 seconds
        // for synched to become 1 and for the server's shortcode to arrive.
        assertTrue(Phone.waitFor(() -> {
            Cursor lead = Profile.leadsDbHelper.select("SELECT synched, shortcode FROM leads WHERE barcode = '4600001000035'");
            return lead.moveToFirst() && lead.getInt(0) == 1 && "1000003".equals(lead.getString(1));
        }, 30000));
    }

    @Test
    public void refusalsCancelAndRepeatedCodesAreHandled() {
        MainActivity loc = openLocation();
        openScanner(loc);
        // Each denial pattern gets its own toast: {NO, OK} reports the camera, {OK, NO} storage,
        // and {NO, NO} both.
        loc.onRequestPermissionsResult(0, ASKED, new int[]{NO, OK});
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
        loc.onRequestPermissionsResult(0, ASKED, new int[]{OK, NO});
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());
        loc.onRequestPermissionsResult(0, ASKED, new int[]{NO, NO});
        assertEquals("Camera and storage permissions denied", ShadowToast.getTextOfLatestToast());
        // A final grant of both permissions leaves the scanner ready for the scans below.
        loc.onRequestPermissionsResult(0, ASKED, new int[]{OK, OK});

        // Cancelling stores nothing and keeps the scan screen open, so the same code can be
        // scanned again right away.
        scan("1234567").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.pass(300);
        assertEquals(0, count("1234567"));
        assertTrue(content(loc) instanceof ScanFragment);

        // A confirmed scan leaves the scan screen, so the scanner is reopened and its new
        // permission request answered before the repeat scan.
        scan("1234567").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(500);
        content(loc).getView().findViewById(R.id.image_scanner).performClick();
        Phone.pass(500);
        loc.onRequestPermissionsResult(0, ASKED, new int[]{OK, OK});
        scan("1234567").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(500);
        // the locals keep every scan; the synched leads keep one row, updated
        assertEquals(2, count("1234567"));
        assertEquals(1, Profile.leadsDbHelper.select("SELECT id FROM leads WHERE barcode = '1234567'").getCount());
        // The header shows 2, matching the two scans kept locally rather than the single synched
        // row.
        assertEquals("2", text(content(loc).getView(), R.id.text_header_users_count));
    }
}
