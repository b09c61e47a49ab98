/*
 * End-to-end tests of the cabinet and the features behind a login: code login, a login restored on
 * restart and ended by logout, language switching, synchronisation of leads and participants, lead
 * comments, and messaging. cabinet and loginByCode are shared with other test classes. OtherPhone
 * plays a second member who talks to the stub server over HTTP, so a test can send data to the app
 * or read what the app uploaded. Most checks wait on database rows or server state, since those
 * change in the background after a UI action.
 */
package com.symetix.neoprofilelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.fragments.CabinetFragment;
import com.symetix.main.huntandfish2011.activities.fragments.DialogMessagingFragment;
import com.symetix.main.huntandfish2011.activities.fragments.ScanTest;
import com.symetix.main.huntandfish2011.activities.fragments.UserCommentFragment;
import com.symetix.main.huntandfish2011.activities.fragments.UserFragment;
import com.symetix.main.huntandfish2011.activities.fragments.UsersFragment;
import com.symetix.neoapplib.data.DataSettings;

import host.Phone;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

public class CabinetTest extends Screens {
    /**
     * Participant uids are the location, an underscore and the member code, the form the messaging
     * calls below use.
     */
    static final String IVAN = LOCATION + "_1000001", OLEG = LOCATION + "_1000003";
    /**
     * Person data as a lead carries it: name parts, a primary email, and a primary company with
     * its position and a primary address holding the city and a phone.
     */
    static final String PERSON = "{\"surname\":\"Sidorov\",\"name\":\"Oleg\",\"emails\":[{\"email\":\"oleg@example.org\",\"jvrel_prop\":{\"primary\":true}}],"
            + "\"companies\":[{\"name\":{\"en\":{\"str\":\"Gamma Optics\"}},\"position\":{\"other\":\"Buyer\"},\"jvrel_prop\":{\"primary\":true},"
            + "\"addresses\":[{\"jvrel_prop\":{\"primary\":true},\"city\":{\"en\":{\"str\":\"Tver\"}},\"phones_faxes\":[{\"str_number\":\"+7 482 000 00 03\"}]}]}]}";

    /** Opens the cabinet with a tap on the drawer header. */
    public static CabinetFragment cabinet(MainActivity loc) {
        // Row 0 of the drawer adapter is the header that opens the cabinet; its view is built and
        // clicked directly instead of through the list.
        ListView rows = loc.findViewById(R.id.left_drawer);
        rows.getAdapter().getView(0, null, rows).performClick();
        Phone.pass(500);
        // The cast fails if the content shown is not the cabinet.
        return (CabinetFragment) content(loc);
    }

    public static void loginByCode(View cabinet, String code) {
        ((EditText) cabinet.findViewById(R.id.code)).setText(code);
        // The wait ends on any state other than LOGGING_IN, so it returns after a failure as well
        // as a success; callers assert which one they got.
        cabinet.findViewById(R.id.sign_in_button).performClick();
        assertTrue(Phone.waitFor(() -> Profile.getLoggedInState() != LoggedInState.LOGGING_IN, 15000));
        Phone.pass(1000);
    }

    /** Another participant using the server from elsewhere, as a second phone would. */
    static class OtherPhone {
        String cookie;

        OtherPhone(String code) throws Exception {
            // Logs in as the member through the registration endpoint, then exchanges the returned
            // token and login for a session at auth/check.
            JSONObject login = new JSONObject(call("POST", "reg/" + LOCATION + "/member/en", "memberId=" + code));
            HttpURLConnection c = open("GET", "auth/check?ak-fivesec-token=" + login.getString("fivesectoken")
                    + "&ak-fivesec-token-email=" + URLEncoder.encode(login.getString("login"), "UTF-8"));
            assertTrue(read(c).contains("true"));
            // Keeps only the name=value part of the session cookie, dropping its attributes, for
            // the Cookie header of later calls.
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        }

        String call(String method, String path, String body) throws Exception {
            HttpURLConnection c = open(method, path);
            // A null body sends no request body, as the GET calls do.
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            return read(c);
        }

        HttpURLConnection open(String method, String path) throws Exception {
            // Every call goes to the stub server on local port 8090; the cookie is absent only
            // during the constructor's first call.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8090/" + path).openConnection();
            c.setRequestMethod(method);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            return c;
        }

        static String read(HttpURLConnection c) throws Exception {
            // getInputStream throws for an error status, so a failed call surfaces as an exception
            // rather than as an error body.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    public void codeLoginShowsTheUserAndAWrongCodeShowsTheError() {
        MainActivity loc = openLocation();
        View view = cabinet(loc).getView();
        // A code the server rejects leaves the user logged out and shows the server's message on
        // the form.
        loginByCode(view, "999");
        assertEquals(LoggedInState.NOT_LOGGED_IN, Profile.getLoggedInState());
        assertEquals("Invalid code or password", text(view, R.id.login_error_msg));

        loginByCode(view, "1000001");
        assertEquals(LoggedInState.LOGGED_IN, Profile.getLoggedInState());
        assertEquals(View.VISIBLE, view.findViewById(R.id.loggedin_block).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.login_block).getVisibility());
        assertEquals("Ivan Ilyich Petrov", text(view, R.id.name_surname));
        assertEquals("Alpha Rods\nSales manager", text(view, R.id.company_position));
        // The uid is the location joined to the member code, built the same way as IVAN.
        assertEquals(IVAN, Profile.getUserUID());
    }

    @Test
    public void theLoginSurvivesARestartThroughItsCookiesAndLogoutEndsIt() throws Exception {
        MainActivity loc = openLocation();
        loginByCode(cabinet(loc).getView(), "1000001");
        // Counts sessions on the stub server after the login; the restart below must add exactly
        // one.
        int sessions = StubServer.start().store.openSessions();
        // Tears down the activity opened above, the last entry in opened, as if the app had
        // closed.
        opened.remove(opened.size() - 1).pause().stop().destroy();

        // a start that cannot reach the server fails to log in and keeps the remembered login
        Field host = DataSettings.class.getDeclaredField("SECSERVERHOST");
        host.setAccessible(true);
        Object server = host.get(null);
        host.set(null, "http://localhost:1/");
        try {
            openLocation();
            // This start fails to log in, and the later restart shows the remembered login
            // survived that failure.
            assertTrue(Phone.waitFor(() -> Profile.getLoggedInState() == LoggedInState.NOT_LOGGED_IN, 15000));
            opened.remove(opened.size() - 1).pause().stop().destroy();
        } finally {
            host.set(null, server);
        }

        loc = openLocation();
        // A restart with the server reachable logs in again from the stored cookies, which shows
        // up as one more open session.
        assertTrue(Phone.waitFor(() -> StubServer.start().store.openSessions() == sessions + 1
                && Profile.getLoggedInState() == LoggedInState.LOGGED_IN, 15000));
        View view = cabinet(loc).getView();
        assertEquals("Ivan Ilyich Petrov", text(view, R.id.name_surname));

        view.findViewById(R.id.sign_out_button).performClick();
        // Logout must both reset the state and close that session on the server, bringing the
        // count back to its earlier value.
        assertTrue(Phone.waitFor(() -> Profile.getLoggedInState() == LoggedInState.NOT_LOGGED_IN
                && StubServer.start().store.openSessions() == sessions, 15000));
        Phone.pass(1000);
        assertEquals(View.VISIBLE, view.findViewById(R.id.login_block).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.loggedin_block).getVisibility());
    }

    @Test
    public void theLanguageSwitchChangesTextsAndThenTheData() {
        MainActivity loc = openLocation();
        View view = cabinet(loc).getView();
        view.findViewById(R.id.language_select).performClick();
        Phone.pass(500);
        LinearLayout panel = view.findViewById(R.id.language_select_panel);
        // The first entry in the panel selects ru; the texts asserted below are its translations.
        panel.getChildAt(0).performClick();
        Phone.pass(1000);
        assertEquals("ru", com.symetix.neoapplib.data.DataSettings.getSelectedLanguage());
        View again = content(loc).getView();
        assertEquals("Русский", text(again, R.id.language_select_text));
        ListView rows = loc.findViewById(R.id.left_drawer);
        assertEquals("Участники", text(rows.getAdapter().getView(1, null, rows), R.id.item_title));

        // Pausing and resuming the activity makes it offer the data for the new language, and
        // confirming opens that data.
        opened.get(opened.size() - 1).pause().resume();
        dialog("Новые данные загружены. Открыть сейчас?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> {
            try {
                Cursor c = Profile.myDbHelper.select("SELECT name FROM companies WHERE comp_id = 10");
                return c.moveToFirst() && c.getString(0).equals("Альфа Удилища");
            } catch (RuntimeException e) {
                return false;
            }
        }, 30000));
    }

    @Test
    public void synchronisationBringsParticipantsAndSettingsAndUploadsScans() {
        MainActivity loc = openLocation();
        loginByCode(cabinet(loc).getView(), "1000001");
        // Adds a lead with a comment and no shortcode; the synch that follows fills in the
        // shortcode and the person data from the server.
        Profile.upsertLead("4600001000035", null, "met at the stand");
        assertTrue(Phone.waitFor(() -> {
            Cursor c = Profile.leadsDbHelper.select("SELECT synched, shortcode, data FROM leads WHERE barcode = '4600001000035'");
            return c.moveToFirst() && c.getInt(0) == 1 && "1000003".equals(c.getString(1)) && c.getString(2).contains("Sidorov");
        }, 30000));
        // The synch also brings three participants, stored with lowercased name and surname and an
        // uppercased company name.
        assertEquals(3, Profile.leadsDbHelper.select("SELECT uid FROM participants").getCount());
        Cursor p = Profile.leadsDbHelper.select("SELECT name, surname, c_name FROM participants WHERE uid = '" + OLEG + "'");
        assertTrue(p.moveToFirst());
        assertEquals("oleg|sidorov|ГАММА ОПТИКА", p.getString(0) + "|" + p.getString(1) + "|" + p.getString(2));
        // Settings for the location arrive as a single ModelSettings row.
        assertEquals(1, Profile.selectSettings("SELECT jval FROM ModelSettings WHERE uid = '" + LOCATION + "'").getCount());
    }

    @Test
    public void aScannedLeadShowsItsPersonAndItsEditedCommentReachesTheServer() throws Exception {
        MainActivity loc = openLocation();
        ScanTest.openScanner(loc);
        loc.onRequestPermissionsResult(0, ScanTest.ASKED, new int[]{ScanTest.OK, ScanTest.OK});
        // No pause follows the confirmation, because the wait below polls the synch flag.
        ScanTest.scan("4600001000028").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the synch uploads the lead; the leads screen, opened again, lists it with its person
        assertTrue(Phone.waitFor(() -> Profile.barcodeDbHelper.getByBarcode("4600001000028", 0).getSynched() == 1, 30000));
        cabinet(loc).getView().findViewById(R.id.leads_button).performClick();
        Phone.pass(500);
        View leads = content(loc).getView();
        assertTrue(content(loc) instanceof UsersFragment);
        assertEquals("1", text(leads, R.id.text_header_users_count));
        // Once synched, the lead appears in the synched list and not in the unsynched one.
        assertEquals(0, ((LinearLayout) leads.findViewById(R.id.non_synched_users_list)).getChildCount());
        LinearLayout synchedList = leads.findViewById(R.id.synched_users_list);
        assertEquals(1, synchedList.getChildCount());
        assertEquals("Orlova Maria", text(synchedList.getChildAt(0), R.id.text_user_name));

        // Tapping the row opens the person card, which shows the name in upper case and the other
        // fields from the person data.
        synchedList.getChildAt(0).performClick();
        Phone.pass(500);
        View card = content(loc).getView();
        assertTrue(content(loc) instanceof UserFragment);
        assertEquals("ORLOVA MARIA", text(card, R.id.text_user_name));
        assertEquals("Дельта Чучела", text(card, R.id.text_company_value));
        assertEquals("Director", text(card, R.id.text_position_value));
        assertEquals("+7 843 000 00 02", text(card, R.id.text_phone_value));
        assertEquals("maria@example.org", text(card, R.id.text_email_value));
        assertEquals("Казань", text(card, R.id.text_address_value));

        ((LinearLayout) card.findViewById(R.id.llCommentsList)).getChildAt(0).performClick();
        Phone.pass(500);
        assertTrue(content(loc) instanceof UserCommentFragment);
        View edit = content(loc).getView();
        ((EditText) edit.findViewById(R.id.edit_comment)).setText("send the catalogue\\price list");
        edit.findViewById(R.id.save_button).performClick();
        // Logs in as a second member to read what the server stored for the app's leads.
        OtherPhone server = new OtherPhone("1000003");
        assertTrue(Phone.waitFor(() -> {
            try {
                // The loop goes through every tracked lead returned and looks for the scanned
                // barcode among them.
                JSONArray held = new JSONObject(server.call("POST", "tracked/ScanUserRef", "extraId=zone_0&from_time=0")).getJSONArray("arr");
                for (int i = 0; i < held.length(); i++) {
                    JSONObject lead = held.getJSONObject(i).getJSONObject("obj");
                    // The Java literal holds a single backslash; the check confirms it reaches the
                    // server unchanged and that the lead is still synched.
                    if (lead.getString("barcode").equals("4600001000028")) return lead.getString("comment").equals("send the catalogue\\price list")
                            && Profile.barcodeDbHelper.getByBarcode("4600001000028", 0).getSynched() == 1;
                }
                return false;
            } catch (Exception e) {
                // A failing server call stops the wait with an error instead of being retried.
                throw new AssertionError(e);
            }
        }, 30000));
    }

    @Test
    public void participantsNeedALoginAndOpenConversationsBothWays() throws Exception {
        MainActivity loc = openLocation();
        ListView rows = loc.findViewById(R.id.left_drawer);
        // Drawer item 10 asks for a login when nobody is logged in.
        shadowOf(rows).performItemClick(10);
        Phone.pass(500);
        AlertDialog gate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please log in to open this section", shadowOf(gate).getMessage().toString());
        // The positive button leads to a login form, which loginByCode then fills.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(500);
        loginByCode(content(loc).getView(), "1000001");
        // The other member sends a message to the app's user through the messaging endpoint before
        // the list is opened.
        new OtherPhone("1000003").call("GET", "reg_messaging/send/" + LOCATION + "?fromUid=" + OLEG + "&toUid=" + IVAN + "&message=Hello%20Ivan", null);

        shadowOf(rows).performItemClick(10);
        Phone.pass(500);
        ListView list = content(loc).getView().findViewById(R.id.usersListView);
        // The list must reach two entries; the expected full-name texts end with a space.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 2, 30000));
        assertEquals("Orlova Maria ", text(list.getAdapter().getView(0, null, list), R.id.full_name));
        assertEquals("ДЕЛЬТА ЧУЧЕЛА", text(list.getAdapter().getView(0, null, list), R.id.c_name));
        SearchView search = (SearchView) loc.getMenu().findItem(R.id.action_search).getActionView();
        // The lowercase query still matches the capitalised name, and the list narrows to one
        // entry.
        search.setQuery("oleg", false);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
        assertEquals("Sidorov Oleg ", text(list.getAdapter().getView(0, null, list), R.id.full_name));

        shadowOf(list).performItemClick(0);
        Phone.pass(500);
        assertTrue(content(loc) instanceof DialogMessagingFragment);
        View dialog = content(loc).getView();
        ListView messages = dialog.findViewById(R.id.msg_list);
        assertTrue(Phone.waitFor(() -> {
            if (messages.getAdapter().getCount() != 1) return false;
            View m = messages.getAdapter().getView(0, null, messages);
            // The single message must be the received one, with item_right_shift visible on its
            // row.
            return text(m, R.id.msgtxt).equals("Hello Ivan") && m.findViewById(R.id.item_right_shift).getVisibility() == View.VISIBLE;
        }, 30000));

        EditText input = dialog.findViewById(R.id.msg_edit);
        input.setText("See you at A1");
        // Fires the input's editor action, which sends the typed text.
        input.onEditorAction(0);
        assertTrue(Phone.waitFor(() -> {
            Cursor sent = Profile.leadsDbHelper.select("SELECT status, dir FROM messages WHERE msg = 'See you at A1'");
            // The sent message is expected in the messages table with status 0 and dir 1.
            return sent.moveToFirst() && sent.getInt(0) == 0 && sent.getInt(1) == 1;
        }, 30000));
        // Reads the conversation as the other member; the first message of the first entry is the
        // newest one and is marked in for that member.
        JSONArray seen = new JSONArray(new OtherPhone("1000003").call("GET", "reg_messaging/load/" + LOCATION + "?fromUid=" + OLEG + "&toUid=" + IVAN + "&fromT=0", null));
        JSONObject newest = seen.getJSONObject(0).getJSONArray("msgs").getJSONObject(0);
        assertEquals("See you at A1", newest.getString("msg"));
        assertTrue(newest.getBoolean("in"));
    }
}
