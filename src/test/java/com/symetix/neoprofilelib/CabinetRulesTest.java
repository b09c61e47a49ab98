/*
 * Covers cabinet edge cases: a login while the stub server is stopped, a member whose profile has
 * no patronymic, and how a Barcode turns stored person JSON into display fields.
 */
package com.symetix.neoprofilelib;

import static com.symetix.neoprofilelib.CabinetTest.PERSON;
import static com.symetix.neoprofilelib.CabinetTest.cabinet;
import static com.symetix.neoprofilelib.CabinetTest.loginByCode;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.BarcodeDataInfo;

import org.junit.Test;

import server.StubServer;

public class CabinetRulesTest extends Screens {

    @Test
    public void aLoginWithoutTheServerSaysThereIsNoConnection() {
        MainActivity loc = openLocation();
        View view = cabinet(loc).getView();
        // Stopped inside the try, so the finally restarts the server for later tests whatever the
        // assertions do.
        StubServer.stop();
        try {
            loginByCode(view, "1000001");
            assertEquals(LoggedInState.NOT_LOGGED_IN, Profile.getLoggedInState());
            assertEquals("No connection", text(view, R.id.login_error_msg));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void aMemberWithoutAPatronymicLogsIn() {
        MainActivity loc = openLocation();
        View view = cabinet(loc).getView();
        loginByCode(view, "1000003");
        assertEquals(LoggedInState.LOGGED_IN, Profile.getLoggedInState());
        // Company and position share one text view, separated by a newline.
        assertEquals("Gamma Optics\nBuyer", text(view, R.id.company_position));
    }

    @Test
    public void aLeadsDataGivesItsFieldsOrDashes() {
        openLocation();
        // The data argument is the shared person JSON, so every field has a value to show.
        Barcode lead = new Barcode(1, 1, "4600001000035", 0, 0L, PERSON, "");
        BarcodeDataInfo info = lead.getDataInfo();
        assertEquals("Sidorov Oleg|Gamma Optics|Buyer|+7 482 000 00 03|oleg@example.org|Tver",
                info.getFullName() + "|" + info.getCompany() + "|" + info.getPosition() + "|" + info.getPhone() + "|" + info.getEmail() + "|" + info.getAddress());
        // Truncated JSON does not throw; each field falls back to a dash.
        BarcodeDataInfo broken = new Barcode(1, 1, "x", 0, 0L, "{\"surname\": [", "").getDataInfo();
        assertEquals("-|-", broken.getFullName() + "|" + broken.getCompany());
    }
}
