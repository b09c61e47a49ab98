/*
 * Robolectric tests of push handling. push sends a GCM broadcast, then runs the service that the
 * receiver starts and waits for that service to stop itself. The tests check that a visible app
 * shows the message as a dialog whose button carries the title. With no activity shown, it is
 * posted instead as notification 11 on the push channel. A launcher started with a PushMessage
 * extra shows it once, and messages that cannot be used are dropped. The last test covers the
 * Firebase token log and the message-body log.
 */
package com.symetix.huntandfish2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.Screens;

import host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends Screens {

    /** A GCM message as the phone's GCM client broadcasts it to the app, run through the service the receiver starts. */
    private static void push(String message) {
        Application app = RuntimeEnvironment.getApplication();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.symetix.main.huntandfish2011").putExtra("message", message).putExtra("from", "sender");
        app.sendBroadcast(gcm);
        // Gives the broadcast time to reach the receiver before asking which service it started.
        Phone.pass(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the GCM receiver starts the service", started);
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as for the service's
        // first start.
        service.create().startCommand(0, 1);
        // the service stops itself once its worker has handled the message
        assertTrue(Phone.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
    }

    /** Waits for the push dialog and returns the label of its only button. */
    private static String pushDialogButton() {
        AlertDialog d = dialog("New message");
        String label = d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return label;
    }

    @Test
    public void visibleAppShowsThePushAsADialogOnTheLauncherAndInALocation() {
        launch();
        push("{\"alert\":\"Hall 2 is open\",\"title\":\"Hall 2\",\"type\":1,\"id\":5}");
        assertEquals("Hall 2", pushDialogButton());

        openLocation();
        push("{\"title\":\"Talk at noon\",\"type\":2,\"id\":9}");
        assertEquals("Talk at noon", pushDialogButton());
        // Both pushes were shown as dialogs, so nothing was posted under the notification id the
        // service uses.
        assertNull(shadowOf(notifications()).getNotification(11));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void withNoAppVisibleThePushPostsTheNotificationOnItsChannel() {
        // the push starts the process: no activity has run
        MainActivityTemplate.currentActivity = null;
        // Together with the null currentActivity, this leaves the app with no visible screen,
        // which is the case that makes the service post a notification.
        MainActivityTemplate.activityPaused();
        push("{\"title\":\"Hall 2\",\"alert\":\"Hall 2 is open\"}");
        Notification n = shadowOf(notifications()).getNotification(11);
        assertNotNull(n);
        assertEquals(GCMIntentService.PUSH_CHANNEL_ID, n.getChannelId());
        // The channel itself must exist as well, since on Android 8 and later a notification on a
        // missing channel is not shown.
        assertNotNull(notifications().getNotificationChannel(GCMIntentService.PUSH_CHANNEL_ID));
        assertEquals("Hall 2", shadowOf(n).getContentTitle().toString());
        assertEquals("Hall 2 is open", shadowOf(n).getContentText().toString());
    }

    @Test
    public void aPushThatStartedTheLauncherIsShownOnce() {
        Phone.boot();
        Intent fromPush = new Intent(RuntimeEnvironment.getApplication(), com.symetix.main.huntandfish2011.MainActivity.class)
                .putExtra("PushMessage", "Hall 2");
        ActivityController<com.symetix.main.huntandfish2011.MainActivity> app = start(com.symetix.main.huntandfish2011.MainActivity.class, fromPush);
        Phone.pass(3000);
        // The first pause and resume lets the launcher show the PushMessage extra; the second
        // pair, after the click, must not bring the dialog back.
        app.pause().resume();
        assertEquals("Hall 2", pushDialogButton());
        app.pause().resume();
        Phone.pass(500);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void messageParsingRules() {
        launch();
        // the alert stands in for a missing title
        push("{\"alert\":\"Doors close at six\"}");
        assertEquals("Doors close at six", pushDialogButton());
        // Clears the recorded dialogs so that the null check below sees only what the three bad
        // messages produce.
        ShadowAlertDialog.reset();
        // nothing to show, bad JSON, and a non-numeric type are all dropped without a crash
        push("{\"type\":1}");
        push("not json");
        push("{\"title\":\"Hall 2\",\"type\":\"news\"}");
        // Leaves time in which a dialog from a late message would have appeared.
        Phone.pass(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firebaseTokenRequestCompletesAndMessagesAreLogged() {
        launch();
        // Up to 30 s are allowed for the token request to log ONCOMPLETE.
        assertTrue(Phone.waitFor(() -> ShadowLog.getLogsForTag("FirebaseInstanceId").stream()
                .anyMatch(l -> l.msg.contains("ONCOMPLETE")), 30000));
        TheFirebaseMessagingService fcm = Robolectric.buildService(TheFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("from", "sender");
        // With gcm.n.e set to 1, RemoteMessage treats the bundle as carrying a notification part,
        // so getNotification returns the gcm.n.body text that the service logs.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", "Hall 2 is open");
        data.putString("hall", "2");
        fcm.onMessageReceived(new RemoteMessage(data));
        // Called only to show it runs; the assertion checks just the body log written for the
        // message.
        fcm.onNewToken("token-1");
        assertTrue(ShadowLog.getLogsForTag("TheFirebaseMS").stream().anyMatch(l -> l.msg.equals("Message Notification Body: Hall 2 is open")));
    }
}
