/*
 * Camera scanning screen that registers itself with MainActivity and asks for permissions when its
 * view is created, but scans only after init builds and starts the scanner. A decoded code stops
 * the scanner and opens a confirmation dialog that reports back to this fragment. Saving stores a
 * timestamped barcode and a lead, then closes the screen. Cancelling, or choosing parameters,
 * restarts scanning.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.readerutils.dialog.CodeConfirmationDialog;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoprofilelib.Profile;

import de.neom.neoreadersdk.Code;
import de.neom.neoreadersdk.CodeScanner;

/**
 * Scans visitor badges with the camera. Scanning starts once the activity has the camera and
 * storage permissions (request code 0) and calls init; each code is confirmed in a dialog, and a
 * saved code becomes a lead of the active zone.
 */
public class ScanFragment extends StackableFragment implements CodeScanner.OnCodeListener,
        CodeConfirmationDialog.OnCodeConfirmationDialogListener {

    private CodeScanner scanner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered with the stacker before the view is built; onCodeOpen later closes this
        // screen through the same stacker.
        stacker.meCurrent(this);
        View v = inflater.inflate(R.layout.scan_fragment, container, false);
        ((MainActivity) getActivity()).setScanningFragment(this);
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        return v;
    }

    public void init() {
        scanner = new CodeScanner(this);
        scanner.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // scanner stays null until init has run, for example when the permissions were refused, so
        // the check avoids a NullPointerException.
        if (scanner != null) scanner.stop();
    }

    @Override
    public void onCode(Code code) {
        // Stopped first so that no further codes arrive while one awaits confirmation; the dialog
        // callbacks decide whether it starts again.
        scanner.stop();
        new CodeConfirmationDialog(getActivity(), code, this, false).show();
    }

    @Override
    public void onCodeOpen(Code code) {
        Profile.barcodeDbHelper.add(new Barcode(Profile.getActiveScanZone(), System.currentTimeMillis(), code.toString()));
        Profile.upsertLead(code.toString(), null, "");
        // The scanner is left stopped here, because the screen closes instead of resuming.
        stacker.removeLastFragment();
    }

    @Override
    public void onCodeCancel(Code code) {
        scanner.start();
    }

    @Override
    public void onCodeParameters(Code code) {
        scanner.start();
    }
}
