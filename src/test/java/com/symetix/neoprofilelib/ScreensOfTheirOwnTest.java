/*
 * Two end-to-end screen tests, run on the shared setup inherited from Screens. The first puts a
 * zone-7 lead on the server from a second phone, then signs in through the login screen and polls
 * the local leads table until that lead is pulled down. The second stores a lead locally and walks
 * from the lead list to the lead, then to its comment and the comment editor. At each step it
 * takes the intent the screen fired from the Robolectric shadow and launches it by hand, then
 * checks what each screen shows and what was saved.
 */
package com.symetix.neoprofilelib;

import static com.symetix.neoprofilelib.CabinetTest.PERSON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.LoginActivity;
import com.symetix.main.huntandfish2011.activities.UserActivity;
import com.symetix.main.huntandfish2011.activities.UserCommentActivity;
import com.symetix.main.huntandfish2011.activities.UserCommentEditActivity;
import com.symetix.main.huntandfish2011.activities.UsersActivity;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.Comment;

import host.Phone;

import org.junit.Test;

/** The login and lead activities, which do the cabinet's work as screens of their own. */
public class ScreensOfTheirOwnTest extends Screens {

    @Test
    public void loginScreenLogsInByPasswordWithTheUsersZone() throws Exception {
        openLocation();
        // The lead is uploaded through another phone's session before this phone signs in, so it
        // can only arrive here by being fetched after login.
        new CabinetTest.OtherPhone("1000002").call("POST", "leadgenapi/upload",
                "vals=" + java.net.URLEncoder.encode("[{\"barcode\":\"4600001000035\",\"comment\":\"seen by Maria\",\"manager\":4,\"zone\":7}]", "UTF-8"));
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        ((EditText) login.findViewById(R.id.login)).setText("ivan@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("rods2027");
        // The click starts a sign-in whose result comes from background work, so the checks below
        // must wait instead of asserting at once.
        login.findViewById(R.id.sign_in_button).performClick();
        // waitFor idles the main looper in 100 ms steps until the state is LOGGED_IN or 15 s of
        // real time pass; a timeout fails this assertion.
        assertTrue(Phone.waitFor(() -> Profile.getLoggedInState() == LoggedInState.LOGGED_IN, 15000));
        assertTrue(login.isFinishing());
        // The result is read from the shadow because no calling activity exists to receive it.
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("LOGGEDIN", false));
        assertEquals(7, Profile.getActiveScanZone());
        // The expected manager id is 3, regardless of the manager value 4 carried in the uploaded
        // lead.
        assertEquals(3, Profile.getManagerId());
        // the zone's leads held by the server arrive
        assertTrue(Phone.waitFor(() -> {
            // A new query runs on each poll, so a row written since the last poll is seen; the
            // poll holds only once the comment matches and synched is 1.
            Cursor c = Profile.leadsDbHelper.select("SELECT comment, synched FROM leads WHERE barcode = '4600001000035' AND zone = 7");
            return c.moveToFirst() && c.getString(0).equals("seen by Maria") && c.getInt(1) == 1;
        }, 30000));
    }

    @Test
    public void leadScreensShowALeadAndEditItsComment() {
        openLocation();
        Barcode lead = new Barcode(0, System.currentTimeMillis(), "4600001000035");
        lead.setData(PERSON);
        lead.setComment("call after the fair");
        Profile.barcodeDbHelper.add(lead);
        Profile.barcodeDbHelper.update(lead, true);

        UsersActivity users = start(UsersActivity.class, new Intent()).get();
        LinearLayout synched = users.findViewById(R.id.synched_users_list);
        assertEquals("Sidorov Oleg", text(synched.getChildAt(0), R.id.text_user_name));
        synched.getChildAt(0).performClick();
        // Robolectric does not launch started activities itself, so the intent the list fired is
        // taken from its shadow and started here.
        Activity user = start(UserActivity.class, shadowOf(users).getNextStartedActivity()).get();
        assertEquals("Gamma Optics", text(user.getWindow().getDecorView(), R.id.text_company_value));
        assertEquals("Tver", text(user.getWindow().getDecorView(), R.id.text_address_value));
        ((LinearLayout) user.findViewById(R.id.llCommentsList)).getChildAt(0).performClick();
        Activity comment = start(UserCommentActivity.class, shadowOf(user).getNextStartedActivity()).get();
        assertEquals("call after the fair", text(comment.getWindow().getDecorView(), R.id.text_comment));
        comment.findViewById(R.id.llEditComment).performClick();
        Activity edit = start(UserCommentEditActivity.class, shadowOf(comment).getNextStartedActivity()).get();
        ((EditText) edit.findViewById(R.id.edit_comment)).setText("send the catalogue");
        // Saving writes the new comment to the database before any result reaches the comment
        // screen, which the next check relies on.
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("send the catalogue", Profile.barcodeDbHelper.getByBarcode("4600001000035", 0).getComment());
        // The edit screen's result is handed back against the comment screen's pending request;
        // only after this does the comment screen show the new text.
        shadowOf(comment).receiveResult(shadowOf(comment).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("send the catalogue", text(comment.getWindow().getDecorView(), R.id.text_comment));
        // a second edit starts from the saved text
        comment.findViewById(R.id.llEditComment).performClick();
        Intent again = shadowOf(comment).getNextStartedActivity();
        // Both the comment and the barcode passed to the next edit carry the saved text, so the
        // comment screen updated both of its copies.
        assertEquals("send the catalogue", ((Comment) again.getSerializableExtra("comment")).getComment());
        assertEquals("send the catalogue", ((Barcode) again.getSerializableExtra("barcode")).getComment());
    }
}
